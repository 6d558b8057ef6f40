/*
 * Caches images decoded from packed resources and holds the drawing and math helpers that go with
 * them. Each image slot is a position in the images Vector, and keys, modes, params and useCounts
 * hold that slot's data at the same index. cacheImage finds or claims a slot and either decodes at
 * once or queues a five-int record; processNext decodes one queued record per call until the queue
 * empties and resets. applyTimeDelta adjusts use counts and AnimPlayer lifetimes, and
 * releaseUnused frees slots whose count is zero. loadPalettes must run before any palette-indexed
 * image is decoded, because decodeImage reads palettes[param].
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageCache
{
    /**
     * Per-slot arrays indexed like images. A key of -1 marks a freed slot that cacheImage may
     * reuse. They start at 199 entries and double together when full.
     */
    private static Vector images = new Vector(199, 199);
    private static short[] useCounts = new short[199];
    private static int[] keys = new int[199];
    private static byte[] modes = new byte[199];
    private static short[] params = new short[199];
    /**
     * Queue of pending decodes, five ints per record (slot, key, param, flip, scale), kept sorted
     * by key. It is created on the first push and dropped by reset.
     */
    private static int[] entries;
    private static int entryCount;
    /**
     * Index of the next queue record that processNext handles.
     */
    public static int cursor;
    private static int[][] palettes;
    private static int[] sineTable;
    private static Vector cacheEntries;
    /**
     * lifetimes and entryKeys share their index with cacheEntries and are created lazily by
     * registerEntry.
     */
    private static short[] lifetimes;
    private static int[] entryKeys;
    /**
     * Scratch ARGB buffer reused by drawAntialiasedLine, which leaves it zeroed after drawing.
     */
    private static int[] buffer;

    public ImageCache() {
    }

    /**
     * The index resource holds big-endian 4-byte resource ids, one per palette. Each palette
     * resource is a run of RGB byte triples, and every color is made fully opaque. Trailing bytes
     * beyond a multiple of four are ignored.
     */
    public static void loadPalettes() {
        byte[] byteData = GameScreen.loadResource(196689);
        int numResources = byteData.length >> 2;
        palettes = new int[numResources][];

        int pos = 0;
        for (int i = 0; i < numResources; ++i) {
            int resourceId = (byteData[pos++] << 24) | ((byteData[pos++] & 255) << 16) | ((byteData[pos++] & 255) << 8)
                    | (byteData[pos++] & 255);
            byte[] data = GameScreen.loadResource(resourceId);
            int colorCount = data.length / 3;
            palettes[i] = new int[colorCount];
            for (int j = colorCount; --j >= 0;) {
                palettes[i][j] = (data[j * 3] << 16) | ((data[j * 3 + 1] & 255) << 8) | (data[j * 3 + 2] & 255)
                        | -16777216;
            }
            // Color index 0 is forced to fully transparent, so palette pixel 0 draws nothing.
            palettes[i][0] = 0;
        }
    }

    public static void resetCursor() {
        cursor = 0;
    }

    /**
     * decodeNow is passed straight to Animation.
     */
    public static Animation loadAnimation(int resourceId, boolean decodeNow) {
        // A queued load starts a new pass over the pending decode queue.
        if (!decodeNow) {
            resetCursor();
        }
        return new Animation(resourceId, decodeNow);
    }

    public static Animation loadAnimation(int resourceId) {
        return loadAnimation(resourceId, false);
    }

    public static Animation[] loadAnimations(int[] ids, boolean decodeNow) {
        Animation[] animations = new Animation[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            animations[i] = loadAnimation(ids[i], decodeNow);
        }
        return animations;
    }

    public static Animation[] loadAnimations(int[] ids) {
        return loadAnimations(ids, false);
    }

    public static Image loadImage(int imageId) {
        return loadScaledImage(imageId, 0, 1024);
    }

    /**
     * The header packs the frame count minus one in the high nibble of byte 0, a big-endian
     * pixel-data resource id in bytes 1 to 4, and the format or palette byte in byte 5. The scale
     * is multiplied by the frame count, so with 1024 and two frames the image decodes at 2048,
     * double size. A resourceId of -1 yields null.
     */
    public static Image loadScaledImage(int resourceId, int flip, int scale) {
        Image img = null;
        if (resourceId != -1) {
            byte[] data = GameScreen.loadResource(resourceId);
            int numFrames = ((data[0] & 255) >> 4) + 1;
            int offset = (data[1] << 24) | ((data[2] & 255) << 16) | ((data[3] & 255) << 8) | (data[4] & 255);
            int param = data[5] & 255;
            img = decodeImage(offset, param, flip, scale * numFrames);
        }
        return img;
    }

    /**
     * Appends a record, then does one insertion-sort pass that moves it down past records with
     * larger keys. Equal keys keep insertion order because the comparison is strict.
     */
    private static void pushEntry(int slot, int key, int param, int flip, int scale) {
        if (entries == null) {
            entries = new int[995];
        }

        // The write offset in ints. The array is full when it equals entries.length.
        int offset = entryCount * 5;

        // Initial capacity is 199 records. Doubling copies only the used part.
        if (offset == entries.length) {
            int[] grown = new int[entries.length << 1];
            System.arraycopy(entries, 0, grown, 0, offset);
            entries = grown;
        }

        entries[offset] = slot;
        entries[offset + 1] = key;
        entries[offset + 2] = param;
        entries[offset + 3] = flip;
        entries[offset + 4] = scale;

        entryCount++;
        int i = offset;

        // keep the pending entries sorted by resource key
        while (i > 0 && entries[i + 1] < entries[i + 1 - 5]) {
            swap(entries, i, i - 5, 5);

            i -= 5;
        }
    }

    /**
     * result[0] receives the slot and result[1] the requested flip. The image is always decoded
     * with flip 0, because index is passed in the flip position. Lookup matches key, param and the
     * packed tag, so the same resource at another scale or palette gets its own slot.
     */
    public static void cacheImage(int key, int param, int flip, int scale, boolean decodeNow, int[] result) {
        int index = 0;
        result[1] = 0;
        // The lookup tag packs (scale - 1) into the high byte over a low byte of 0. With scale of
        // 2 the tag is 256.
        int tag = (scale - 1 << 8) | index;
        int cached = indexOf(key, param, tag);
        if (cached == -1) {
            // With key -1, indexOf matches any freed slot, whatever its param and tag.
            int slot = indexOf(-1, 0, 0);

            if (slot == -1) {
                slot = images.size();

                // All four parallel arrays double together so that they stay the same length.
                if (slot == keys.length) {
                    int[] newKeys = new int[slot << 1];
                    byte[] newModes = new byte[slot << 1];
                    short[] newUseCounts = new short[slot << 1];
                    short[] newParams = new short[slot << 1];

                    System.arraycopy(keys, 0, newKeys, 0, slot);
                    System.arraycopy(modes, 0, newModes, 0, slot);
                    System.arraycopy(useCounts, 0, newUseCounts, 0, slot);
                    System.arraycopy(params, 0, newParams, 0, slot);

                    keys = newKeys;
                    modes = newModes;
                    useCounts = newUseCounts;
                    params = newParams;
                }

                // Only a freshly appended slot has its count reset. A reused slot was freed by
                // releaseUnused, and that happens only at count 0.
                useCounts[slot] = 0;
            }

            keys[slot] = key;
            modes[slot] = (byte) param;
            params[slot] = (short) tag;

            // A new slot needs a Vector element before setElementAt can store the image.
            if (slot == images.size()) {
                images.addElement(null);
            }

            if (decodeNow) {
                images.setElementAt(
                        decodeImage(key, param, index, scale << 10),
                        slot);
            } else {
                // Otherwise the slot stays null until processNext decodes it from the queue.
                pushEntry(slot, key, param, index, scale);
            }

            result[0] = slot;
            result[1] = flip;
        } else {
            result[0] = cached;
            result[1] = flip;
        }
    }

    /**
     * Counts queued records, not cached images.
     */
    public static int size() {
        return entryCount;
    }

    /**
     * Requires a non-empty queue with cursor below entryCount. A record whose slot already holds
     * an image is skipped without decoding. Queued records with the same key sit next to each
     * other because the queue is sorted.
     */
    public static void processNext() {
        int inc = cursor * 5;
        int slot = entries[inc++];

        Image img = getImage(slot);

        if (img == null) {
            int resourceId = entries[inc++];
            int param = entries[inc++];
            int flip = entries[inc++];
            int scale = entries[inc];
            img = decodeImage(resourceId, param, flip, scale << 10);
            images.setElementAt(img, slot);
        }

        cursor++;

        // After the last record the whole queue is discarded, so later pushes start from an empty
        // array.
        if (cursor == entryCount) {
            reset();
        }
    }

    private static void reset() {
        entries = null;
        cursor = 0;
        entryCount = 0;
    }

    /**
     * Swaps len consecutive ints starting at a with those starting at b, one element at a time.
     */
    public static void swap(int[] buf, int a, int b, int len) {
        int count = len;

        while (--count >= 0) {
            int temp = buf[a];
            buf[a] = buf[b];
            buf[b] = temp;
            a++;
            b++;
        }
    }

    /**
     * param 253 loads a platform image directly. 254 means 3-byte RGB pixels and 255 means 4-byte
     * RGBA pixels, both after a 2-byte header. Any other value is a palette index with 1-byte
     * pixels after a 10-byte header. The first two bytes are the big-endian width. The row count
     * is derived from the data length: with width 16 and 386 bytes of format 254, (386 - 2) / 16 =
     * 24 bytes per column, / 3 gives 8 rows.
     */
    private static Image decodeImage(int resourceId, int param, int flip, int scale) {
        if (param == 253) {
            return GameScreen.loadImage(resourceId);
        }

        byte[] data = GameScreen.loadResource(resourceId);

        int width = (data[0] << 8) | (data[1] & 255);
        int headerSize;
        int[] palette = null;
        int format;
        int numFrames;

        if (param != 254 && param != 255) {
            headerSize = 10;
            numFrames = (data.length - headerSize) / width;
            palette = palettes[param];
            format = -1;
        } else {
            format = param;
            headerSize = 2;
            int rowBytes = (data.length - headerSize) / width;
            if (param == 254) {
                numFrames = rowBytes / 3;
            } else {
                numFrames = rowBytes >> 2;
            }
        }

        return createImage(palette, data, width, numFrames, format, headerSize, flip, scale);
    }

    /**
     * Applies a 10-bit fixed-point factor and clamps to at least 1, so a 3-pixel edge at 256 gives
     * 768 >> 10 = 0, which is clamped to 1.
     */
    private static int scale(int dim, int scaleF) {
        int scaled = (dim * scaleF) >> 10;
        return (scaled > 0) ? scaled : 1;
    }

    /**
     * Nearest-neighbour scaling. Each target pixel maps back to source x * 1024 / scale, so at
     * 2048 target row 5 reads source row 2. Pixels come out as ARGB. Palette pixels take their
     * color from the palette. RGB pixels get full alpha, and RGBA pixels take alpha from the
     * fourth byte.
     */
    private static int[] decodePixels(int[] palette, byte[] data, int width, int numFrames, int format,
            int headerSize, int flip, int scale) {
        int bpp = 4;
        if (format == -1) {
            bpp = 1;
        } else if (format == 254) {
            bpp = 3;
        }

        int rawWidth = width;
        width = scale(rawWidth, scale);
        int height = scale(numFrames, scale);
        int[] pixels = new int[width * height];
        int ptr = 0;

        for (int y = 0; y < height; ++y) {
            int sy = y;

            if (scale != 1024) {
                sy = (sy << 10) / scale;
            }

            // Source rows are laid out one after another, rawWidth * bpp bytes each, starting
            // after the header.
            int src = sy * (rawWidth * bpp) +
                    headerSize;

            // Fast path for unscaled palette data, where source and target columns match one to
            // one.
            if (format == -1 && scale == 1024) {
                int x = width;

                while (--x >= 0) {
                    pixels[ptr++] = palette[data[src++] & 255];
                }
            } else {
                for (int x = 0; x < width; ++x) {
                    int xCoord = x;

                    if (scale != 1024) {
                        xCoord = (xCoord << 10) / scale;
                    }

                    int pos = src + xCoord * bpp;

                    if (format == -1) {
                        pixels[ptr++] = palette[data[pos] & 255];
                    } else {
                        // pos is left on the blue byte, so the pre-increment below reads the alpha
                        // byte that follows it.
                        int argb = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;

                        if (format == 255) {
                            int alpha = (data[++pos] & 255) << 24;
                            pixels[ptr++] = alpha | argb;
                        } else {
                            pixels[ptr++] = -16777216 | argb;
                        }
                    }
                }
            }
        }

        flipPixels(pixels, width, height, flip);

        return pixels;
    }

    public static Image createImage(int[] palette, byte[] data, int width, int numFrames, int format,
            int headerSize, int flip, int scale) {
        // Alpha processing is turned off only for RGB data, whose pixels are always opaque.
        return Image.createRGBImage(
                decodePixels(palette, data, width, numFrames, format, headerSize, flip, scale),
                scale(width, scale), scale(numFrames, scale), format != 254);
    }

    /**
     * flip with both low bits set reverses the whole array, which is a 180-degree turn. Bit 0
     * alone mirrors each row left to right. Any other nonzero value mirrors top to bottom by
     * swapping rows column by column. The middle row or column of an odd size stays in place.
     */
    public static void flipPixels(int[] pixel, int width, int height, int flip) {
        int tempOffset = 0;
        int tempCount = 0;

        if (flip == 0) {
            return;
        }

        if ((flip & 3) == 3) {
            int start = width * height;
            int i = start - 1;
            // For 9 pixels, i runs from 8 down to 4 while tempOffset runs from 0 up to 4, giving
            // five swaps, the last being pixel 4 with itself.
            int end = start >> 1;

            while (i >= end) {
                int tempColor = pixel[i];
                pixel[i--] = pixel[tempOffset];
                pixel[tempOffset++] = tempColor;
            }
        } else if ((flip & 1) != 0) {
            int mid = width >> 1;
            int rowStart = 0;
            int y = height;

            while (--y >= 0) {
                int a = rowStart;
                int b = rowStart + width - 1;
                int aEnd = rowStart + mid;

                while (a < aEnd) {
                    int temp = pixel[a];
                    pixel[a++] = pixel[b];
                    pixel[b--] = temp;
                }

                rowStart += width;
            }
        } else {
            int start = width * (height - 1);
            int end = width * (height >> 1);
            int x = width;

            while (--x >= 0) {
                tempOffset = x;
                tempCount = start + x;
                int endOffset = tempOffset + end;

                while (tempOffset < endOffset) {
                    int temp = pixel[tempOffset];
                    pixel[tempOffset] = pixel[tempCount];
                    pixel[tempCount] = temp;
                    tempOffset += width;
                    tempCount -= width;
                }
            }
        }
    }

    /**
     * Walks every frame that isFrameDynamic does not flag. Type 1 commands add delta to the use
     * count of the image slot in piece[3], clamped at 0. Type 9 commands add delta to the lifetime
     * of the AnimPlayer entry in piece[4]. Once that lifetime reaches 0 or less, the player's
     * frames are released and the entry is cleared.
     */
    public static void applyTimeDelta(Animation animation, int delta) {
        if (animation != null) {
            int frameCount = animation.getFrameCount();
            while (--frameCount >= 0) {
                if (animation.isFrameDynamic(frameCount)) {
                    continue;
                }

                int[][] pieces = animation.getFrame(frameCount).getCommands();
                int idx = pieces.length;

                while (--idx >= 0) {
                    int[] piece = pieces[idx];
                    int type = piece[0];

                    if (type == 1) {
                        int imageIndex = piece[3];
                        int count = useCounts[imageIndex] + delta;
                        if (count < 0) {
                            count = 0;
                        }
                        useCounts[imageIndex] = (short) count;
                    } else if (type == 9) {
                        int index = piece[4];
                        lifetimes[index] += delta;

                        if (lifetimes[index] <= 0) {
                            lifetimes[index] = 0;

                            AnimPlayer desc = getEntry(index);

                            if (desc != null) {
                                desc.releaseFrames();
                                cacheEntries.setElementAt(null, index);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the highest slot down, so the last matching slot wins. With key -1, a freed slot
     * matches whatever its param and tag.
     */
    private static int indexOf(int key, int param, int scale) {
        int idx = images.size();

        while (--idx >= 0) {
            if (keys[idx] == key && (key == -1 ||
                    (param == (modes[idx] & 255) && scale == params[idx]))) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Frees every loaded image whose use count is 0 and marks its slot free with key -1. Slots
     * still waiting in the decode queue hold null and are left alone.
     */
    public static void releaseUnused() {
        int i = images.size();

        while (--i >= 0) {
            Image img = getImage(i);

            if (useCounts[i] == 0 && img != null) {
                images.setElementAt(null, i);
                keys[i] = -1;
            }
        }
    }

    // Builds a 256-step sine table in 1.15 fixed point by iterating a rotation
    private static void initSineTable() {
        // The table covers a full turn in 256 steps, with 32768 standing for 1.0.
        int FIXED_SIZE = 256;
        sineTable = new int[FIXED_SIZE];

        final int angleStep = 804;
        // The velocity starts at 1.0 and plays the role of cosine, stepped together with sine.
        // Each step moves the angle by angleStep, in 1.15 units.
        int sinVelocity = 32768;
        int sinPosition = 0;
        int step = 0;

        for (step = 0; step < FIXED_SIZE / 4; step++) {
            sineTable[step] = sinPosition;
            sinVelocity -= sinPosition * angleStep >> 15;
            sinPosition += sinVelocity * angleStep >> 15;
        }

        // Index 64, a quarter turn, is set to exactly 1.0 rather than taking the value the
        // iteration reaches.
        sineTable[step++] = 1 << 15;

        for (; step <= FIXED_SIZE / 2; step++) {
            // Mirrors the first quarter about index 64, for example index 65 copies index 63.
            sineTable[step] = sineTable[FIXED_SIZE / 4 - (step - FIXED_SIZE / 4)];
        }

        for (; step < FIXED_SIZE; step++) {
            // The second half repeats the first half negated.
            sineTable[step] = -sineTable[step - (FIXED_SIZE / 2)];
        }
    }

    /**
     * A full turn is 65536. The high byte selects the table entry and the low byte interpolates
     * linearly toward the next entry. The result is in 1.15 fixed point: an angle of 16384 gives
     * index 64 with fraction 0, so the result is 32768.
     */
    public static final int sin(int angle) {
        int FIXED_SIZE = 256;
        int MASKED = 255;

        if (sineTable == null) {
            initSineTable();
        }

        int f = angle & 255;
        angle >>= 8;

        return ((FIXED_SIZE - f) * sineTable[angle & MASKED]
                +
                f * sineTable[(angle + 1) & MASKED]) >> 8;
    }

    public static final int cos(int angle) {
        // 16384 is a quarter turn.
        return sin(angle + 16384);
    }

    /**
     * Returns the index of a live entry already made for resourceId. Otherwise it claims the first
     * null entry or appends a new one, and loads the animation into a new AnimPlayer. Loading
     * queues decoding, because loadAnimation is called with decodeNow false.
     */
    public static int registerEntry(int resourceId) {
        if (entryKeys == null) {
            entryKeys = new int[199];
            lifetimes = new short[199];
            cacheEntries = new Vector(199);
        }

        int cacheSize = cacheEntries.size();

        for (int i = 0; i < cacheSize; ++i) {
            if (resourceId == entryKeys[i] &&
                    getEntry(i) != null) {
                return i;
            }
        }

        int count = 0;

        while (count < cacheSize &&
                getEntry(count) != null) {
            ++count;
        }

        // The key and lifetime arrays double together once the claimed index reaches their
        // capacity.
        if (count >= entryKeys.length) {
            int newCapacity = entryKeys.length << 1;

            short[] newLifetimes = new short[newCapacity];
            int[] newKeys = new int[newCapacity];

            System.arraycopy(lifetimes, 0, newLifetimes, 0, lifetimes.length);
            System.arraycopy(entryKeys, 0, newKeys, 0, entryKeys.length);

            lifetimes = newLifetimes;
            entryKeys = newKeys;
        }

        if (count == cacheSize) {
            cacheEntries.addElement(null);
        }

        // A placeholder player fills the slot while the animation loads, so getEntry(count) is
        // already non-null during the load.
        cacheEntries.setElementAt(new AnimPlayer(), count);
        entryKeys[count] = resourceId;

        Animation animation = loadAnimation(resourceId);
        cacheEntries.setElementAt(new AnimPlayer(animation), count);
        return count;
    }

    /**
     * Draws an antialiased line from (ax, ay) to (dx, dy). Coverage is stepped along the major
     * axis in 16.16 fixed point. Each step writes two neighbouring pixels whose alphas split the
     * coverage by the fractional position. The box goes to drawRGB with alpha, and afterwards only
     * the written pixels are cleared so that the buffer stays zero.
     */
    public static void drawAntialiasedLine(Graphics g, int ax, int ay, int dx, int dy, int color) {
        int u = ax;
        int v = ay;
        int xsign = 0;
        int ysign = 0;
        int w = Math.abs(dx - ax) + 3;
        int h = Math.abs(dy - ay) + 3;
        int size = w * h;

        if (buffer == null || size > buffer.length) {
            // The buffer is grown with 20% headroom so slightly larger lines reuse it.
            buffer = new int[(size * 12) / 10];
        }

        int[] buf = buffer;
        int alpha = color >>> 24;

        if (alpha == 255) {
            // Mapping 255 to 256 lets full coverage reach 255: (65535 * 256) >> 16 = 255.
            alpha = 256;
        }

        color &= 16777215;

        if (w >= h) {
            w--;

            // Endpoints are swapped so the loop always runs toward increasing x.
            if (dx < ax) {
                int t = ax;
                ax = dx;
                dx = t;
                t = ay;
                ay = dy;
                dy = t;
                u = ax;
                v = ay;
            }

            int dxi = dx - ax;
            int dyi = 0;

            if (dxi != 0) {
                // Slope in 16.16. For a run of 10 and a rise of 5 it is 32768, half a pixel per
                // step.
                dyi = ((dy - ay) << 16) / dxi;
            }

            int i = 0;
            int py = 0;
            int slope = 0;

            if (dyi < 0) {
                // For a falling line the rows start at the bottom of the box, and the drawing
                // position is moved up by the same amount to match.
                xsign = h - 2;
            }

            py = xsign << 16;

            if (dyi <= 65535) {
                py += dyi;
            }
            slope = py;

            for (; i <= dxi; i++) {
                int index = i + (py >> 16) * w;
                int fract = py & 65535;

                // The upper pixel gets the share left over from the fraction and the pixel below
                // gets the fraction. At fraction 32768 with alpha 256 those are 127 and 128.
                buf[index] = (((65535 - fract) * alpha) >> 16) << 24 | color;

                if (fract != 0) {
                    buf[index + w] = ((fract * alpha) >> 16) << 24 | color;
                }

                py += dyi;
            }

            g.drawRGB(buf, 0, w, u, v - xsign, w, h, true);

            int pyOld = slope;

            for (i = 0; i <= dxi; i++) {
                int index = i + (pyOld >> 16) * w;
                buf[index] = 0;
                buf[index + w] = 0;
                pyOld += dyi;
            }
        } else {
            h--;
            // The steep branch allocates a fresh, zero-filled buffer every call, sized exactly for
            // the box.
            buffer = new int[w * h];
            buf = buffer;

            if (dy < ay) {
                int t = ax;

                ax = dx;
                dx = t;
                t = ay;
                ay = dy;
                dy = t;
                u = ax;
                v = ay;
            }

            int dxi = 0;
            int dyi = dy - ay;

            if (dyi != 0) {
                dxi = ((dx - ax) << 16) / dyi;
            }

            int i = 0;
            int px = 0;
            int slope = 0;

            if (dxi < 0) {
                ysign = w - 2;
            }

            px = ysign << 16;

            if (dxi <= 65535) {
                px += dxi;
            }

            // Rows are stepped by adding w to i, so size2 is the offset of the last row.
            int size2 = dyi * w;

            slope = px;

            for (i = 0; i <= size2;) {
                int index = (px >> 16) + i;
                int fract = px & 65535;

                buf[index] = (((65535 - fract) * alpha) >> 16) << 24 | color;

                if (fract != 0) {
                    buf[index + 1] = ((fract * alpha) >> 16) << 24 | color;
                }

                px += dxi;
                i += w;
            }

            g.drawRGB(buf, 0, w, u - ysign, v, w, h, true);

            int pxOld = slope;

            for (i = 0; i <= size2;) {
                int index = (pxOld >> 16) + i;
                buf[index] = 0;
                buf[index + 1] = 0;
                pxOld += dxi;
                i += w;
            }
        }
    }

    /**
     * Vector.elementAt throws for an index outside the Vector, so callers must pass an index that
     * registerEntry returned.
     */
    public static AnimPlayer getEntry(int index) {
        return (AnimPlayer) cacheEntries.elementAt(index);
    }

    public static Image getImage(int index) {
        return (Image) images.elementAt(index);
    }

    /**
     * Interpolates each channel separately. Green is interpolated while it is still in bits 8 to
     * 15 and masked back into place. Example: halfway from 0 to 0xFF0000 gives red 127.
     */
    public static int blendColor(int start, int end, int pos, int max) {
        int a = lerp(start >>> 24, end >>> 24, pos, max) << 24;
        int r = lerp((start >> 16) & 255, (end >> 16) & 255, pos, max) << 16;
        int g = lerp(((start & 65280) << 0), ((end & 65280) << 0), pos, max) & 65280;
        int b = lerp(start & 255, end & 255, pos, max);
        return a | r | g | b;
    }

    public static int lerp(int start, int end, int pos, int max) {
        // Integer division truncates toward zero. A max of 0 throws ArithmeticException.
        return start + ((end - start) * pos) / max;
    }

    // x and y are in 8.8 fixed point; a coordinate of -1 samples the edge pixel
    public static final int sampleBilinear(int[] buffer, int x, int y, int w, int h) {
        int BILINEAR_SHIFT = 8;
        int BILINEAR_SIZE = 256;
        int BILINEAR_MASK = 255;

        int sx = x >> BILINEAR_SHIFT;
        int sy = y >> BILINEAR_SHIFT;
        int p = sy * w + sx;
        int topLeft;
        int topRight;
        int bottomRight;
        int bottomLeft;

        // Neighbours past the right or bottom edge, or left of x = -1 or above y = -1, take the
        // edge pixel's RGB with alpha 0, so the image fades out at its border instead of reading
        // outside the buffer.
        if (sx != -1 && sy != -1) {
            topLeft = buffer[p];

            if (sx < w - 1) {
                topRight = buffer[p + 1];
            } else {
                topRight = topLeft & 16777215;
            }
            bottomRight = topRight & 16777215;
            bottomLeft = topLeft & 16777215;

            if (sy < h - 1) {
                int below = p + w;
                if (sx < w - 1) {
                    bottomRight = buffer[below + 1];
                }
                bottomLeft = buffer[below];
            }
        } else if (sx == -1) {
            // p moves to column 0, the first real pixel on this row.
            p++;

            if (sy == -1) {
                bottomRight = buffer[p + w];
                int rgb = bottomRight & 16777215;
                bottomLeft = rgb;
                topRight = rgb;
                topLeft = rgb;
            } else {
                topRight = buffer[p];
                topLeft = bottomRight = topRight & 16777215;

                if (sy < h - 1) {
                    bottomRight = buffer[p + w];
                }
                bottomLeft = bottomRight & 16777215;
            }
        } else {
            int below = p + w;
            bottomLeft = buffer[below];
            topLeft = bottomRight = bottomLeft & 16777215;

            if (sx < w - 1) {
                bottomRight = buffer[below + 1];
            }
            topRight = bottomRight & 16777215;
        }

        int v = y & BILINEAR_MASK;
        int u = x & BILINEAR_MASK;

        int aTopLeft = topLeft >>> 24;
        // Alpha is interpolated on its own from the top byte, because a packed multiply there
        // would overflow the int.
        int aLeft = aTopLeft + (((bottomLeft >>> 24) - aTopLeft) * v >> BILINEAR_SHIFT);
        int aTopRight = topRight >>> 24;
        int result = aLeft + ((aTopRight + (((bottomRight >>> 24) - aTopRight) * v >> BILINEAR_SHIFT) - aLeft) * u
                >> BILINEAR_SHIFT) << 24;

        int rbTopLeft = topLeft & 16711935;
        // Red and blue are interpolated together in one int. The 0xFF00FF mask keeps each
        // channel's result apart, and the zero byte between them soaks up the carry.
        int rbLeft = rbTopLeft + (((bottomLeft & 16711935) - rbTopLeft) * v >> BILINEAR_SHIFT) & 16711935;
        int rbTopRight = topRight & 16711935;
        result |= rbLeft + ((((rbTopRight + (((bottomRight & 16711935) - rbTopRight) * v >> BILINEAR_SHIFT))
                & 16711935) - rbLeft) * u >> BILINEAR_SHIFT) & 16711935;

        int gTopLeft = topLeft & 65280;
        int gLeft = gTopLeft + (((bottomLeft & 65280) - gTopLeft) * v >> BILINEAR_SHIFT);
        int gTopRight = topRight & 65280;
        result |= gLeft + ((gTopRight + (((bottomRight & 65280) - gTopRight) * v >> BILINEAR_SHIFT) - gLeft) * u
                >> BILINEAR_SHIFT) & 65280;

        return result;
    }
}
