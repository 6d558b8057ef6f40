import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of an animation: a size, a list of FrameParts, and a list of draw commands that parse
 * fills and draw replays in order.
 */
public class AnimationFrame {

    private int width;
    private int height;
    private FramePart parts[];
    private int commands[][];
    private ImageEffect state;

    /**
     * With false, parts and commands stay null until parse runs; findPart, draw and hasSprite
     * would then throw.
     */
    public AnimationFrame(boolean flag) {
        if (flag) {
            parts = new FramePart[0];
            commands = (new int[0][]);
        }
    }

    // compact: values are stored as single bytes instead of 16-bit shorts
    public int parse(byte data[], int i, boolean compact, boolean imageFlag) {
        if (compact) {
            width = data[i++] & 0xff;
            height = data[i++] & 0xff;
        } else {
            // Sizes are unsigned big-endian 16-bit values, e.g. bytes 0x01 0x2C give 300.
            width = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
            height = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
        }
        int j = data[i++] & 0xff;
        parts = new FramePart[j];
        for (int k = 0; k < j; k++) {
            int i1 = data[i++] & 0xff;
            short x;
            short y;
            int j1;
            int k1;
            if (compact) {
                // Offsets are signed in both layouts: one signed byte when compact, otherwise a
                // 16-bit value cast through short so it keeps its sign.
                x = data[i++];
                y = data[i++];
                j1 = data[i++] & 0xff;
                k1 = data[i++] & 0xff;
            } else {
                x = (short) (data[i++] << 8 | data[i++] & 0xff);
                y = (short) (data[i++] << 8 | data[i++] & 0xff);
                j1 = (short) (data[i++] << 8 | data[i++] & 0xff);
                k1 = (short) (data[i++] << 8 | data[i++] & 0xff);
            }
            parts[k] = new FramePart(x, y, j1, k1, i1);
        }

        int l1 = data[i++] & 0xff;
        commands = new int[l1][];
        int imageInfo[] = new int[2];
        for (int i2 = 0; i2 < l1; i2++) {
            // Every command array holds its type in slot 0; the remaining slots depend on the
            // type.
            byte type = data[i++];
            int command[] = null;
            if (type == 1) {
                command = new int[5];
                if (compact) {
                    command[1] = data[i++];
                    command[2] = data[i++];
                } else {
                    command[1] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[2] = (short) (data[i++] << 8 | data[i++] & 0xff);
                }
                int j2 = data[i++] & 0xff;
                // The high nibble is stored minus one and the low nibble as is; e.g. 0x23 gives 3
                // and 3.
                int k2 = (j2 >> 4) + 1;
                int l2 = j2 & 0xf;
                // A signed big-endian 32-bit key; the top byte is not masked, so its sign carries
                // into the result.
                int i3 = data[i++] << 24 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                int j3 = data[i++] & 0xff;
                // The cache writes its results into imageInfo, which is reused for every command
                // in this frame; slots 3 and 4 must be copied out before the next call.
                ImageCache.cacheImage(i3, j3, l2, k2, imageFlag, imageInfo);
                command[3] = imageInfo[0];
                command[4] = imageInfo[1];
            } else if (type == 9) {
                command = new int[5];
                if (compact) {
                    command[1] = data[i++];
                    command[2] = data[i++];
                } else {
                    command[1] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[2] = (short) (data[i++] << 8 | data[i++] & 0xff);
                }
                // This byte is read signed and stored as is; draw never reads slot 3 of a type 9
                // command.
                command[3] = data[i++];
                command[4] = ImageCache.registerEntry(data[i++] << 24 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff);
            } else if (type == 7) {
                command = new int[5];
                if (compact) {
                    command[1] = data[i++];
                    command[2] = data[i++];
                    // Compact clip sizes are unsigned bytes, 0 to 255, while the offsets above
                    // stay signed.
                    command[3] = data[i++] & 0xff;
                    command[4] = data[i++] & 0xff;
                } else {
                    command[1] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[2] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[3] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[4] = (short) (data[i++] << 8 | data[i++] & 0xff);
                }
            } else {
                // Any other type begins with a 24-bit RGB colour; alpha is forced to 0xff, so 0x10
                // 0x20 0x30 gives 0xff102030.
                int l3 = 0xff000000 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                command = new int[6];
                if (compact) {
                    command[2] = data[i++];
                    command[3] = data[i++];
                    // In compact form type 4 reads its last two values signed, since they are line
                    // end points, while other types read them unsigned as sizes.
                    if (type == 4) {
                        command[4] = data[i++];
                        command[5] = data[i++];
                    } else {
                        command[4] = data[i++] & 0xff;
                        command[5] = data[i++] & 0xff;
                    }
                } else {
                    int l4 = 4;
                    int i5 = 2;
                    for (int j5 = 0; j5 < l4; j5++) {
                        // The long form always reads four signed shorts into slots 2 to 5, so type
                        // 4 and the other types share one layout here.
                        command[i5 + j5] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    }

                }
                command[1] = l3;
            }
            command[0] = type;
            commands[i2] = command;
        }

        return i;
    }

    /**
     * Draws commands in stored order at origin (i, j); k is the time passed to each type 9 player.
     */
    public void draw(Graphics g, int i, int j, int k) {
        int l = commands.length;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int i2 = 0;
        for (int j2 = 0; j2 < l; j2++) {
            int command[] = commands[j2];
            int k2 = command[0];
            if (k2 == 1) {
                int l3 = i + command[1];
                int k5 = j + command[2];
                int k6 = command[3];
                int j7 = command[4];
                Image image = ImageCache.getImage(k6);
                // Bit 0 of the flags selects transform 2 and bit 1 adds transform 1; 20 anchors at
                // the top left.
                if (j7 != 0) {
                    int l7 = 0;
                    if ((j7 & 1) != 0) {
                        l7 = 2;
                    }
                    if ((j7 & 2) != 0) {
                        l7 |= 1;
                    }
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), l7, l3, k5, 20);
                } else {
                    g.drawImage(image, l3, k5, 20);
                }
            } else if (k2 == 7) {
                // The first clip command records the caller's clip once, so it can be put back
                // after the loop.
                if (i1 == 0) {
                    i1 = 1;
                    j1 = g.getClipX();
                    k1 = g.getClipY();
                    l1 = g.getClipWidth();
                    i2 = g.getClipHeight();
                }
                int i4 = i + command[1];
                int l5 = j + command[2];
                int l6 = i4 + command[3];
                int k7 = l5 + command[4];
                // Clip rectangles are checked against and limited to the clip saved at the start,
                // not against earlier clips in the frame; a rectangle that misses it leaves the
                // current clip unchanged.
                if (l6 > j1 && k7 > k1 && i4 < j1 + l1 && l5 < k1 + i2) {
                    if (i4 < j1) {
                        i4 = j1;
                    }
                    if (l6 > j1 + l1) {
                        l6 = j1 + l1;
                    }
                    if (l5 < k1) {
                        l5 = k1;
                    }
                    if (k7 > k1 + i2) {
                        k7 = k1 + i2;
                    }
                    g.setClip(i4, l5, l6 - i4, k7 - l5);
                }
            } else if (k2 == 9) {
                int j4 = i + command[1];
                int i5 = j + command[2];
                AnimPlayer player = ImageCache.getEntry(command[4]);
                // Culls the player against the current clip, which may already be narrowed by a
                // type 7 command, before changing its sequence or drawing.
                if (j4 + player.getSequenceHeight() > g.getClipX() && i5 + player.getSequenceOriginY() > g.getClipY() && j4 < g.getClipX() + g.getClipWidth() && i5 < g.getClipY() + g.getClipHeight()) {
                    player.setSequence(0, -2, false);
                    player.seekTo(k);
                    player.draw(g, j4 + player.getSequenceFrameCount(), i5 + player.getSequenceWidth());
                }
            } else {
                g.setColor(command[1]);
                if (k2 == 4) {
                    // isMirrored chooses between the plain line and the cache's antialiased line;
                    // both use the colour stored in slot 1.
                    if (!AnimPlayer.isMirrored()) {
                        g.drawLine(i + command[2], j + command[3], i + command[4], j + command[5]);
                    } else {
                        ImageCache.drawAntialiasedLine(g, i + command[2], j + command[3], i + command[4], j + command[5], command[1]);
                    }
                } else if (k2 == 2) {
                    g.fillRect(i + command[2], j + command[3], command[4], command[5]);
                }
            }
        }

        // Puts back the caller's clip only when a clip command ran, so a frame without one leaves
        // the Graphics clip as it was.
        if (i1 != 0) {
            g.setClip(j1, k1, l1, i2);
        }
    }

    /**
     * Searches from the last part to the first, so with duplicate ids the last match wins; returns
     * null when no id matches.
     */
    public FramePart findPart(int i) {
        int j = parts.length;
        do {
            if (--j < 0) {
                break;
            }
            if (parts[j].getId() == i) {
                return parts[j];
            }
        } while (true);
        return null;
    }

    public int[][] getCommands() {
        return commands;
    }

    /**
     * The ImageEffect is created only on first request and then reused until releaseState.
     */
    public ImageEffect getState() {
        if (state == null) {
            state = createState();
        }
        return state;
    }

    public boolean hasState() {
        // Counts as set only when an effect exists and has stored parameters, so a new, unused
        // effect reports false.
        return state != null && state.getLastParams() != null;
    }

    public boolean hasSprite() {
        int cmds[][] = getCommands();
        int i = cmds.length;
        do {
            if (--i < 0) {
                break;
            }
            if (cmds[i][0] == 9) {
                return true;
            }
        } while (true);
        return false;
    }

    public void releaseState() {
        if (state != null) {
            disposeState(state);
            state = null;
        }
    }

    private static ImageEffect createState() {
        return new ImageEffect();
    }

    /**
     * Resets the effect before the reference is dropped, so any state it holds is cleared even if
     * another holder still has it.
     */
    private static void disposeState(ImageEffect effect) {
        effect.reset();
    }
}
