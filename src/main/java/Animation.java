/*
 * Builds a frame-based animation from a packed resource, or a single placeholder frame when the id
 * is -1. A header gives the flags, frame count, loop and timing switches, and the origin and size.
 * It is followed by per-frame reference flags, durations, 32-bit colors and the payloads of the
 * frames that carry their own data. Frames flagged 255 parse their own data; every other frame
 * shares the object at the index its flag names. Durations are summed into start times so
 * findFrameIndex can map a time to a frame, and drawFrame draws that frame shifted by the origin.
 * releaseFrames releases each frame's state and then notifies ImageCache.
 */
import javax.microedition.lcdui.Graphics;

public class Animation {
    private int originX;
    private int originY;
    private int width;
    private int height;
    private AnimationFrame[] frames;
    private int[] frameTicks;
    private int[] frameStarts;
    private int[] colors;
    private byte[] frameFlags;
    private int totalTicks;
    private boolean looping;
    private boolean absoluteTiming;
    private Interpolator[] layers;

    /**
     * Sets up one placeholder frame that starts at 0 and lasts Integer.MAX_VALUE ticks with a
     * fixed default color, so findFrameIndex returns 0 for any non-negative time.
     */
    private void initDefaults() {
        frames = new AnimationFrame[1];
        frames[0] = new AnimationFrame(true);
        frameFlags = new byte[1];
        frameFlags[0] = 0;
        frameTicks = new int[1];
        frameTicks[0] = Integer.MAX_VALUE;
        frameStarts = new int[1];
        colors = new int[1];
        colors[0] = -8355712;
    }

    public Animation(int resourceId, boolean decodeNow) {
        // Stays Integer.MAX_VALUE unless every frame has a non-zero duration.
        this.totalTicks = Integer.MAX_VALUE;
        if (resourceId == -1) {
            initDefaults();
            return;
        }
        if (!decodeNow) {
            ImageCache.resetCursor();
        }
        byte[] data = GameScreen.loadResource(resourceId);
        // Bit 0 clear selects the compact header of single-byte fields; bit 1 clear selects
        // one-byte durations instead of big-endian 16-bit ones.
        boolean compact = (data[0] & 1) == 0;
        boolean byteTicks = (data[0] & 2) == 0;
        int count = data[1] & 255;
        this.frameTicks = new int[count];
        this.frameStarts = new int[count];
        this.frames = new AnimationFrame[count];
        this.frameFlags = new byte[count];
        this.looping = data[2] == 1;
        this.absoluteTiming = data[3] == 1;
        // The compact header is 8 bytes; the wide form moves this to 12.
        int pos = 8;
        if (compact) {
            // Compact origin bytes are signed, while compact width and height are read unsigned,
            // giving 0..255.
            this.originX = data[4];
            this.originY = data[5];
            this.width = (short) (data[6] & 255);
            this.height = (short) (data[7] & 255);
        } else {
            // Wide fields are signed big-endian 16-bit values, so bytes 0xFF, 0xF6 give -10.
            this.originX = (short) ((data[4] << 8) | (data[5] & 255));
            this.originY = (short) ((data[6] << 8) | (data[7] & 255));
            this.width = (short) ((data[8] << 8) | (data[9] & 255));
            this.height = (short) ((data[10] << 8) | (data[11] & 255));
            pos = 12;
        }
        // A flag of 255 marks a frame with its own data; any other value references an earlier frame
        for (int i = 0; i < count; i++) {
            this.frameFlags[i] = data[pos++];
            if ((this.frameFlags[i] & 255) == 255) {
                this.frames[i] = new AnimationFrame(false);
            }
        }
        boolean hasZero = false;
        int cumulative = 0;
        for (int i2 = 0; i2 < count; i2++) {
            int ticks;
            if (byteTicks) {
                ticks = data[pos++] & 255;
            } else {
                ticks = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
            }
            // A zero duration means the frame lasts forever. For example, durations 10, 0, 5 give
            // starts 0, 10 and MAX, and totalTicks stays MAX.
            if (ticks == 0) {
                ticks = Integer.MAX_VALUE;
                hasZero = true;
            }
            this.frameTicks[i2] = ticks;
            this.frameStarts[i2] = cumulative;
            // Frames after one that lasts forever are never reached.
            cumulative = hasZero ? Integer.MAX_VALUE : cumulative + ticks;
        }
        if (!hasZero && count > 0) {
            // With durations 10 and 20, the starts are 0 and 10, and the total is 10 + 20 = 30.
            this.totalTicks = this.frameStarts[count - 1] + this.frameTicks[count - 1];
        }
        this.colors = new int[count];
        for (int i3 = 0; i3 < count; i3++) {
            // Each color is assembled big-endian from four consecutive bytes.
            this.colors[i3] = ((data[pos] & 255) << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
            pos += 4;
        }
        // One byte after the color table is skipped before the frame payloads begin.
        int pos2 = pos + 1;
        for (int i4 = 0; i4 < count; i4++) {
            if ((this.frameFlags[i4] & 255) == 255) {
                // Only self-contained frames consume payload bytes, in index order; parse returns
                // the position just after the data it read.
                pos2 = this.frames[i4].parse(data, pos2, compact, decodeNow);
            }
        }
        // Runs after every payload is parsed, so a reference may name any self-contained frame.
        // Naming another reference frame only works if that frame has a lower index and so was
        // resolved first.
        for (int i5 = 0; i5 < count; i5++) {
            int ref = this.frameFlags[i5] & 255;
            if (ref != 255) {
                this.frames[i5] = this.frames[ref];
            }
        }
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * The anchor getters return the same origin and size values as the getters above.
     */
    public int getAnchorX() {
        return this.originX;
    }

    public int getAnchorY() {
        return this.originY;
    }

    public int getAnchorWidth() {
        return this.width;
    }

    public int getAnchorHeight() {
        return this.height;
    }

    public int getFrameCount() {
        return this.frames.length;
    }

    public boolean isLooping() {
        return this.looping;
    }

    public int getColor(int frameIndex) {
        return this.colors[frameIndex];
    }

    public int getTotalTicks() {
        return this.totalTicks;
    }

    public int getFrameStart(int frameIndex) {
        return this.frameStarts[frameIndex];
    }

    public int getFrameTicks(int frameIndex) {
        return this.frameTicks[frameIndex];
    }

    public AnimationFrame getFrame(int frameIndex) {
        return this.frames[frameIndex];
    }

    /**
     * True for frames that carry their own data rather than sharing another frame.
     */
    public boolean isFrameDynamic(int frameIndex) {
        return (this.frameFlags[frameIndex] & 255) == 255;
    }

    /**
     * Delegates to the Interpolator at layerIndex with the time and wrap flag.
     */
    public int getLayerValue(int layerIndex, int time, boolean wrapZero) {
        return this.layers[layerIndex].valueAt(time, wrapZero);
    }

    /**
     * Walks the frames from last to first; a shared frame object gets releaseState once for each
     * index that refers to it, and ImageCache is notified afterwards.
     */
    public void releaseFrames() {
        int i = this.frames.length;
        while (true) {
            int i2 = i - 1;
            if (i <= 0) {
                ImageCache.applyTimeDelta(this, -1);
                return;
            } else {
                this.frames[i2].releaseState();
                i = i2;
            }
        }
    }

    /**
     * Scans backward and returns the highest index whose start is at or before the time, or -1 for
     * times before 0. With starts 0, 10 and 30, a time of 15 gives 1.
     */
    public int findFrameIndex(int time) {
        int i = this.frameTicks.length;
        do {
            i--;
            if (i < 0) {
                return -1;
            }
        } while (time < this.frameStarts[i]);
        return i;
    }

    /**
     * The time must not be negative, since findFrameIndex would return -1. Without absolute timing
     * the frame gets its local time: a time of 15 in a frame starting at 10 becomes 5.
     */
    public void drawFrame(Graphics g, int screenX, int screenY, int time) {
        int frameIdx = findFrameIndex(time);
        if (!this.absoluteTiming) {
            time -= getFrameStart(frameIdx);
        }
        this.frames[frameIdx].draw(g, screenX - getOriginX(), screenY - getOriginY(), time);
    }
}
