/*
 * Tests ImageEffect against the emulator's device images. One test only needs a wide image,
 * stretched and rotated, to draw without throwing; the other checks blur on a half-black,
 * half-white picture, both called directly and through a draw. The effect helper loads a source,
 * applies a grey tint and sets a 1024 by 1024 scale, and drawnBlue then draws into a fresh 20 x 20
 * image and reads back the blue byte of one pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The effects an animation frame is drawn through: rotation, scaling and blur. */
public class ImageEffectTest {
    @BeforeClass
    public static void boot() {
        // Images need the emulator's device.
        Emulator.start("src/test/resources/plain.jad");
    }

    private static ImageEffect effect(int[] pixels, int width, int height) {
        ImageEffect effect = new ImageEffect();
        effect.loadSource(Image.createRGBImage(pixels, width, height, true), 0, 0, 0);
        effect.applyTint(0xFF808080);
        effect.setScale(1024, 1024);
        return effect;
    }

    /** Blue of the pixel at (10, 10) after drawing the 20 x 20 effect. */
    private static int drawnBlue(ImageEffect effect) {
        Image target = Image.createImage(20, 20);
        effect.draw(target.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        target.getRGB(pixel, 0, 1, 10, 10, 1, 1);
        return pixel[0] & 0xFF;
    }

    @Test
    public void aWideImageStretchedTallRotates() {
        ImageEffect effect = effect(new int[40 * 10], 40, 10);
        // Height 8192 against width 1024 stretches the 40 x 10 source eight times more in height
        // than in width before it is rotated.
        effect.setScale(1024, 8192);
        effect.setRotation(8192);
        effect.draw(Image.createImage(240, 320).getGraphics(), 120, 160);
    }

    @Test
    public void blurAveragesTheWholeBoxAndHoldsOnTheNextDraw() {
        // The left half black, the right half white.
        int[] pixels = new int[20 * 20];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 20 < 10 ? 0xFF000000 : 0xFFFFFFFF;
        }
        int[] blurred = new ImageEffect().blur(pixels, 20, 20, 2, 2);
        assertTrue("white inside the white half", (blurred[10 * 20 + 15] & 0xFF) >= 0xFE);
        // A box five columns wide centred on x = 10 covers columns 8 to 12, where 10, 11 and 12
        // are white and 8 and 9 black, so the blue is 3 * 255 / 5 = 153, within 1.
        assertEquals("three of five columns white at the border", 3 * 255 / 5, blurred[10 * 20 + 10] & 0xFF, 1);

        ImageEffect effect = effect(pixels, 20, 20);
        // A draw offset of (2, 2) must give the same grey at (10, 10) as the direct blur did.
        effect.setDrawOffset(2, 2);
        int first = drawnBlue(effect);
        assertEquals(3 * 255 / 5, first, 1);
        assertEquals("the next draw keeps the blur", first, drawnBlue(effect));
    }
}
