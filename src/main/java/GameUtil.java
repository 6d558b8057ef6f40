/**
 * Static helpers: a 256-entry sine approximation, a 48-bit linear congruential generator with the
 * same multiplier, increment and mask as java.util.Random, color blending, and digit-grouped
 * number formatting. initSineTable also seeds the generator from the clock.
 */
public class GameUtil {
    public static long seed;
    public static short[] sineTable = null;

    /**
     * Reseeds on every call but builds the table only once.
     */
    public static void initSineTable() {
        int step = 25;
        int value = 0;
        int velocity = 1024;
        setSeed(System.currentTimeMillis());
        if (sineTable == null) {
            sineTable = new short[256];
            // Steps a simple oscillator to approximate a sine wave
            for (int index = 0; index < 256; index++) {
                sineTable[index] = (short) value;
                // The velocity and value updates trace value ≈ 1024·sin(25/1024·index), so the
                // peaks are near 1024 and the 256 entries span about 6.25 radians, close to one
                // period. The first steps give 0, then 25.
                velocity -= (value * step) >> 10;
                value += (velocity * step) >> 10;
            }
        }
    }

    public static final void setSeed(long value) {
        // Scrambles the seed with the multiplier and keeps the low 48 bits.
        seed = (value ^ 25214903917L) & 281474976710655L;
    }

    public static final int nextRandom() {
        long seed2 = (seed * 25214903917L) + 11;
        seed = 281474976710655L & seed2;
        // Returns bits 16..39 of the state, in the range 0..16777215.
        return ((int) (seed >>> 16)) & 16777215;
    }

    public static final int blendColor(int colorA, int colorB, int alpha) {
        // Alpha 0..255 weights colorB. Green is blended alone, and red and blue together under
        // 0xFF00FF, since their 16-bit products do not overlap. The top byte is dropped, and the
        // divide by 256 darkens slightly: 255 at alpha 0 gives 254.
        return ((((colorB >> 8) & 255) * alpha + ((colorA >> 8) & 255) * (255 - alpha)) & 65280) + (((((colorB & 16711935) * alpha) + ((colorA & 16711935) * (255 - alpha))) >> 8) & 16711935);
    }

    public static String formatNumber(int value) {
        return formatNumberLocalized(value, false);
    }

    /**
     * For non-negative values, splits the number into groups of three from the right, zero-padding
     * inner groups, with GameConfig.titleText before each. For example, 1234567 yields "1", then
     * titleText "234", then titleText "567".
     */
    public static String formatNumberLocalized(int value, boolean localized) {
        StringBuffer sb = new StringBuffer();
        do {
            int rem = value % 1000;
            value /= 1000;
            if (value > 0) {
                if (rem < 10) {
                    sb.insert(0, GameConfig.titleText + "00" + String.valueOf(rem));
                } else if (rem < 100) {
                    sb.insert(0, GameConfig.titleText + "0" + String.valueOf(rem));
                } else {
                    sb.insert(0, GameConfig.titleText + String.valueOf(rem));
                }
            } else {
                sb.insert(0, String.valueOf(rem));
            }
        } while (value != 0);
        // When localized, the grouped digits fill the GameConfig.subtitleText template through
        // GameScreen.formatText.
        return localized ? GameScreen.formatText(GameConfig.subtitleText, new String[]{sb.toString()}) : sb.toString();
    }
}
