/*
 * Plays back a set of frame-timed animation sequences and draws the current frame, either straight
 * to a Graphics or through the frame's ImageEffect when a transform is active. A player holds the
 * sequence list, the selected sequence and a position (frame index plus ticks into that frame).
 * advance and seekTo move that position forward or backward and count down repeats until the
 * sequence ends. Drawing reads static transform values shared by every player; callers set them
 * before draw, and resetState returns them to the defaults that draw's fast path checks for.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animation playback controller. Plays frame-based animation sequences with optional looping.
 * Holds a reference to Animation[] data.
 */
public class AnimPlayer {
    /**
     * All sequences this player can switch between; releaseFrames releases each element and sets
     * this to null.
     */
    private Animation[] frames;
    /**
     * Element of frames chosen by setSequence; getSequenceIndex finds it by identity.
     */
    private Animation currentSequence;
    private int frameIndex;
    /**
     * Ticks already spent in the current frame; after a forward advance returns it is below that
     * frame's tick length.
     */
    private int frameTime;
    private boolean looping;
    /**
     * Loop mode given to setSequence: -1 plays endlessly, a positive count plays that many passes,
     * and -2 lets the sequence's isLooping choose between one pass and endless play.
     */
    private int loopCount;
    /**
     * Passes left, reloaded from loopCount by setFrame; 0 means finished, and a negative value is
     * never decremented, so it never runs out.
     */
    private int repeatCount;
    private boolean reversed;

    /**
     * Static draw state shared by all players; resetState sets the defaults, and draw skips the
     * effect path only while they still hold.
     */
    private static int colorOverride;
    private static int offsetX;
    private static int scaleX;
    private static int scaleY;
    private static int rotation;
    /**
     * Passed to the effect's setBlend; while it is null the blend amount is forced to 0.
     */
    private static Image sharedImage;
    private static int clipX;
    private static int clipY;
    private static boolean mirrored;

    static {
        // Gives the shared draw values their defaults before any player draws.
        resetState();
    }

    public AnimPlayer(Animation[] newFrames) {
        // Mode -2 lets each sequence's own isLooping decide between one pass and endless play.
        setFrames(newFrames, -2);
    }

    public AnimPlayer(Animation sequence) {
        this(new Animation[]{sequence});
    }

    public AnimPlayer(Animation[] newFrames, boolean endless) {
        setFrames(newFrames, endless ? -1 : 1);
    }

    public AnimPlayer(Animation sequence, boolean endless) {
        this(new Animation[]{sequence}, endless);
    }

    public AnimPlayer() {
    }

    public AnimPlayer copy() {
        // The copy shares the same sequence array and loop mode but starts at frame 0 of sequence
        // 0; any loop count other than -2 or -1 becomes a single pass.
        if (loopCount == -2) {
            return new AnimPlayer(frames);
        }
        return new AnimPlayer(frames, loopCount == -1);
    }

    private void setFrames(Animation[] newFrames, int mode) {
        // Any earlier set is released before the new one is taken.
        if (frames != null) {
            releaseFrames();
        }
        frames = newFrames;
        int i = newFrames.length;
        while (true) {
            i--;
            if (i >= 0) {
                // Each sequence is passed to ImageCache.applyTimeDelta, last to first, before
                // sequence 0 is selected with looping on.
                ImageCache.applyTimeDelta(newFrames[i], 1);
            } else {
                setSequence(0, mode, true);
                return;
            }
        }
    }

    public int getFrameCount() {
        return currentSequence.getFrameCount();
    }

    public int getFrameWidth() {
        return currentSequence.getTotalTicks();
    }

    public int getElapsed() {
        return currentSequence.getFrameStart(frameIndex) + frameTime;
    }

    public FramePart getFrameData(int partId) {
        return currentSequence.getFrame(frameIndex).findPart(partId);
    }

    /**
     * Looping is cleared during the replay because, while it is set, advance drops the leftover
     * ticks after each frame and would stop after one frame.
     */
    public void seekTo(int ticks) {
        setFrame(0);
        boolean saved = looping;
        looping = false;
        advance(ticks);
        looping = saved;
    }

    /**
     * Advances the animation by the given number of ticks, handling loop repeats and forward/reverse playback.
     */
    public void advance(int ticks) {
        // Forward example: three 10-tick frames, one pass, frame 0 at tick 0, looping off;
        // advance(35) leaves 25 on frame 1 and 15 on frame 2, wraps with 5, drops repeatCount to 0
        // and clamps to frame 2 at tick 9.
        if (!reversed) {
            int fTicks = currentSequence.getFrameTicks(frameIndex);
            frameTime += ticks;
            while (frameTime >= fTicks) {
                frameTime -= fTicks;
                // With looping set, leftover ticks are dropped, so one call moves at most one
                // frame unless later frames last zero ticks.
                if (looping) {
                    frameTime = 0;
                }
                int fc = currentSequence.getFrameCount();
                frameIndex++;
                if (frameIndex >= fc) {
                    if (repeatCount > 0) {
                        repeatCount--;
                    }
                    frameIndex = 0;
                    // Out of passes: the position is clamped to the last tick of the last frame;
                    // fTicks still holds that frame's length at this point.
                    if (repeatCount == 0) {
                        frameIndex = fc - 1;
                        frameTime = fTicks - 1;
                        return;
                    }
                }
                fTicks = currentSequence.getFrameTicks(frameIndex);
            }
            return;
        }
        // Reverse play mirrors the forward path: frameTime counts down, frames step back, passing
        // frame 0 uses up a pass, and the final pass stops at frame 0, tick 0.
        frameTime -= ticks;
        while (frameTime < 0) {
            frameIndex--;
            if (frameIndex == -1) {
                if (repeatCount > 0) {
                    repeatCount--;
                }
                frameIndex = currentSequence.getFrameCount() - 1;
                if (repeatCount == 0) {
                    frameIndex = 0;
                    frameTime = 0;
                    return;
                }
            }
            int t = currentSequence.getFrameTicks(frameIndex);
            frameTime += t;
            if (looping) {
                // With looping set, the ticks carried into the earlier frame are dropped and that
                // frame starts at its last tick.
                frameTime = t - 1;
            }
        }
    }

    private void drawFrame(Graphics g, int x, int y) {
        // Nothing is drawn while the highest byte of colorOverride is zero.
        if ((colorOverride & -16777216) == 0) {
            return;
        }
        Animation seq = currentSequence;
        AnimationFrame f = seq.getFrame(frameIndex);
        ImageEffect renderer = f.getState();
        boolean required = f.hasSprite();
        int rendered = 0;
        // A frame that has state but no sprite reuses what its effect already holds; only the tint
        // is re-applied, and only when the effect's getAngle differs from colorOverride.
        if (!required && f.hasState()) {
            rendered = 1;
        }
        if (rendered == 0) {
            int fw = seq.getWidth();
            int fh = seq.getHeight();
            int fOrigX = seq.getOriginX();
            int fOrigY = seq.getOriginY();
            Image pImage = null;
            int pBuf = 0;
            int[][] parts = f.getCommands();
            // A frame made of a single type-1 command loads that cached image straight into the
            // effect, shifted by the command's offset, instead of rendering offscreen.
            if (parts.length == 1) {
                int[] part = parts[0];
                if (part[0] == 1) {
                    fOrigX -= part[1];
                    fOrigY -= part[2];
                    pImage = ImageCache.getImage(part[3]);
                    renderer.loadSource(pImage, fOrigX, fOrigY, part[4]);
                }
            }
            if (pImage == null) {
                int savedColor = colorOverride;
                int savedOff = offsetX;
                int savedScX = scaleX;
                int savedScY = scaleY;
                int savedRot = rotation;
                int savedClipX = clipX;
                int savedClipY = clipY;
                // For sprite frames the offscreen pass runs with the default static values
                // (mirroring kept), and the caller's values are put back afterwards.
                if (required) {
                    boolean savedFlip = mirrored;
                    resetState();
                    mirrored = savedFlip;
                }
                renderer.beginOffscreen(fw, fh, fOrigX, fOrigY);
                int elapsed = getElapsed();
                currentSequence.drawFrame(renderer.getGraphics(), fOrigX, fOrigY, elapsed);
                if (required) {
                    colorOverride = savedColor;
                    offsetX = savedOff;
                    scaleX = savedScX;
                    scaleY = savedScY;
                    rotation = savedRot;
                    clipX = savedClipX;
                    clipY = savedClipY;
                }
            }
        }
        if (rendered == 0 || renderer.getAngle() != colorOverride) {
            renderer.applyTint(colorOverride);
        }
        renderer.setBilinear(mirrored);
        renderer.setRotation(offsetX);
        renderer.setScale(scaleX, scaleY);
        renderer.setDrawOffset(clipX, clipY);
        // rotation is handed to setBlend as the blend amount.
        int blend = rotation;
        if (sharedImage == null) {
            blend = 0;
        }
        renderer.setBlend(blend, sharedImage);
        renderer.draw(g, x, y);
    }

    /**
     * Blends the current frame's color toward the next frame's by the share of the frame already
     * played, e.g. frameTime 4 of a 10-tick frame. On the last frame the next one is frame 0 only
     * while hasNextFrame holds; otherwise the current color is kept.
     */
    public int getInterpolatedValue() {
        Animation seq = currentSequence;
        int nextIdx = frameIndex + 1;
        if (nextIdx == seq.getFrameCount()) {
            nextIdx = 0;
            if (!hasNextFrame()) {
                nextIdx = frameIndex;
            }
        }
        int cur = seq.getColor(frameIndex);
        int next = seq.getColor(nextIdx);
        if (cur == next) {
            return cur;
        }
        int fTicks = seq.getFrameTicks(frameIndex);
        return ImageCache.blendColor(cur, next, frameTime, fTicks);
    }

    public boolean isAnimated() {
        return false;
    }

    /**
     * Returns 0 unless isAnimated is true, in which case it returns layer 1 of the sequence at the
     * elapsed time.
     */
    public int getOffsetX() {
        if (isAnimated()) {
            return currentSequence.getLayerValue(1, getElapsed(), hasNextFrame());
        }
        return 0;
    }

    public int getOffsetY() {
        if (isAnimated()) {
            return currentSequence.getLayerValue(2, getElapsed(), hasNextFrame());
        }
        return 0;
    }

    /**
     * Merges the static values with per-sequence layers when isAnimated holds and resolves the
     * default color. It then draws directly if everything is at its defaults, or else sets the
     * statics, draws through drawFrame and restores them.
     */
    public void draw(Graphics g, int x, int y) {
        int blend = colorOverride;
        int offX = offsetX;
        int scX = scaleX;
        int scY = scaleY;
        int elapsed = getElapsed();
        if (isAnimated()) {
            x += getOffsetX();
            y += getOffsetY();
            boolean hasNext = hasNextFrame();
            int layerOffsetX = currentSequence.getLayerValue(5, elapsed, hasNext);
            // The value resetState gives colorOverride means no override, so layer 0 or the
            // interpolated frame color is used instead.
            if (blend == -8355712) {
                blend = currentSequence.getLayerValue(0, elapsed, hasNext);
            }
            int layerScaleX = currentSequence.getLayerValue(3, elapsed, hasNext);
            int layerScaleY = currentSequence.getLayerValue(4, elapsed, hasNext);
            offX += layerOffsetX;
            // Scales are fixed-point with 1024 as 1.0: a 1024 scale times a layer value of 512
            // gives (1024*512)>>10 = 512, half size.
            scX = (scX * layerScaleX) >> 10;
            scY = (scY * layerScaleY) >> 10;
        }
        if (blend == -8355712) {
            blend = getInterpolatedValue();
        }
        // Fast path: the frame is drawn without the effect only when every value equals its
        // resetState default, with clip values of 1 also allowed.
        if (blend == -8355712 && offX == 0 && scX == 1024 && scY == 1024 && rotation == 0
                && clipX <= 1 && clipY <= 1) {
            currentSequence.drawFrame(g, x, y, elapsed);
            return;
        }
        // Only color, offset and scale are changed for drawFrame, so only they are saved and
        // restored.
        int savedColor = colorOverride;
        int savedOffsetX = offsetX;
        int savedScaleX = scaleX;
        int savedScaleY = scaleY;
        setColorOverride(blend);
        setOffsetXValue(offX);
        setScale(scX, scY);
        drawFrame(g, x, y);
        setColorOverride(savedColor);
        setOffsetXValue(savedOffsetX);
        setScale(savedScaleX, savedScaleY);
    }

    public void setSequence(int index, int loops, boolean looping) {
        currentSequence = frames[index];
        loopCount = loops;
        this.looping = looping;
        setFrame(0);
    }

    public int getSequenceIndex() {
        int i = 0;
        while (currentSequence != frames[i]) {
            i++;
        }
        return i;
    }

    public int getSequenceCount() {
        return frames.length;
    }

    /**
     * Reloads the pass count from loopCount; in mode -2 it becomes 1, or -1 for a looping
     * sequence. In reverse play the frame starts at its last tick.
     */
    public void setFrame(int index) {
        frameIndex = index;
        repeatCount = loopCount;
        if (loopCount == -2) {
            repeatCount = 1;
            if (currentSequence.isLooping()) {
                repeatCount = -1;
            }
        }
        if (!reversed) {
            frameTime = 0;
        } else {
            frameTime = currentSequence.getFrameTicks(index) - 1;
        }
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Endless players, with a negative count, never finish.
     */
    public boolean isFinished() {
        return repeatCount == 0;
    }

    public int getSequenceOriginX() {
        return currentSequence.getAnchorX();
    }

    public int getSequenceOriginY() {
        return currentSequence.getAnchorY();
    }

    public int getSequenceWidth() {
        return currentSequence.getAnchorWidth();
    }

    public int getSequenceHeight() {
        return currentSequence.getAnchorHeight();
    }

    /**
     * After ImageCache drops unused images, later calls do nothing until setFrames supplies new
     * sequences.
     */
    public void releaseFrames() {
        if (frames != null) {
            int i = frames.length;
            while (true) {
                i--;
                if (i < 0) {
                    break;
                }
                frames[i].releaseFrames();
            }
            ImageCache.releaseUnused();
            frames = null;
        }
    }

    public static void emptyHook() {
    }

    public static void setColorOverride(int color) {
        colorOverride = color;
    }

    public static void setOffsetXValue(int offset) {
        offsetX = offset;
    }

    public static void setScale(int sx, int sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public static boolean isMirrored() {
        return mirrored;
    }

    public static void resetState() {
        colorOverride = -8355712;
        offsetX = 0;
        scaleX = 1024;
        scaleY = 1024;
        rotation = 0;
        clipX = 0;
        clipY = 0;
        mirrored = false;
    }

    public boolean hasNextFrame() {
        // False once finished, or on the last frame of the final pass; with three frames and one
        // pass left it is false on frame 2.
        return repeatCount != 0 && (repeatCount != 1 || frameIndex != getFrameCount() - 1);
    }

    public final int getFrameMetric(int partId, int metric) {
        FramePart s = currentSequence.getFrame(frameIndex).findPart(partId);
        // Metrics 2 to 5 select the part's x, y, width and height; any other metric gives 0.
        switch (metric) {
            case 2:
                return s.getX();
            case 3:
                return s.getY();
            case 4:
                return s.getWidth();
            case 5:
                return s.getHeight();
            default:
                return 0;
        }
    }

    /**
     * Draws the state reached by playing time ticks from frame 0; it changes this player's
     * position and pass count.
     */
    public final void drawAt(Graphics g, int x, int y, int time) {
        setFrame(0);
        advance(time);
        draw(g, x, y);
    }
}
