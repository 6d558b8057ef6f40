/*
 * Decodes one animation frame from a byte array into a list of id-tagged parts and a list of
 * drawing commands, then replays those commands onto an LCDUI Graphics. parse reads width, height,
 * parts and commands in that order, registering images and nested players with ImageCache as it
 * goes. It returns the offset just past the frame, so a caller can decode frames back to back from
 * one buffer. draw walks the commands in stored order, and a clip command narrows drawing for
 * every command after it until the frame ends. An ImageEffect is built lazily by getState and
 * dropped by releaseState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimationFrame {

    private int width;
    private int height;
    /**
     * Looked up by id through findPart.
     */
    private FramePart parts[];
    /**
     * Each row holds its type in slot 0. Types 1, 7 and 9 use slots 1 to 4 (x and y, then image id
     * and flags, clip width and height, or a byte and an entry index). Any other type keeps a
     * color in slot 1 and four values in slots 2 to 5.
     */
    private int commands[][];
    private ImageEffect state;

    /**
     * With empty true, both arrays are zero-length, so draw, findPart and hasSprite simply find
     * nothing. With false they stay null, and parse must run before any of those methods is
     * called.
     */
    public AnimationFrame(boolean empty) {
        if (empty) {
            parts = new FramePart[0];
            commands = new int[0][];
        }
    }

    // compact: values are stored as single bytes instead of 16-bit shorts
    public int parse(byte data[], int i, boolean compact, boolean decodeNow) {
        // In compact form, width and height are one unsigned byte each. Otherwise each is a
        // big-endian unsigned 16-bit value, so bytes 0x01 0x2C give 300.
        if (compact) {
            width = data[i++] & 0xff;
            height = data[i++] & 0xff;
        } else {
            width = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
            height = (data[i++] & 0xff) << 8 | data[i++] & 0xff;
        }
        // A single unsigned byte, so a frame holds at most 255 parts.
        int partCount = data[i++] & 0xff;
        parts = new FramePart[partCount];
        for (int p = 0; p < partCount; p++) {
            int partId = data[i++] & 0xff;
            short x;
            short y;
            int partWidth;
            int partHeight;
            // Compact x and y are signed bytes (-128 to 127), while the part width and height are
            // unsigned bytes (0 to 255).
            if (compact) {
                x = data[i++];
                y = data[i++];
                partWidth = data[i++] & 0xff;
                partHeight = data[i++] & 0xff;
            } else {
                // The short cast keeps the sign of the 16-bit value, so bytes 0xFF 0xFE give -2;
                // width and height get the same cast, so anything above 32767 comes out negative.
                x = (short) (data[i++] << 8 | data[i++] & 0xff);
                y = (short) (data[i++] << 8 | data[i++] & 0xff);
                partWidth = (short) (data[i++] << 8 | data[i++] & 0xff);
                partHeight = (short) (data[i++] << 8 | data[i++] & 0xff);
            }
            parts[p] = new FramePart(x, y, partWidth, partHeight, partId);
        }

        int commandCount = data[i++] & 0xff;
        commands = new int[commandCount][];
        // Reused for every type 1 command as the two-slot output of ImageCache.cacheImage.
        int imageInfo[] = new int[2];
        for (int c = 0; c < commandCount; c++) {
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
                // The high nibble is scale minus one and the low nibble is the flip value, so 0x21
                // gives scale 3 and flip 1.
                int scaleAndFlip = data[i++] & 0xff;
                int scale = (scaleAndFlip >> 4) + 1;
                int flip = scaleAndFlip & 0xf;
                // A big-endian 32-bit key; the first byte is not masked, so its sign fills the top
                // bits exactly as a signed int would.
                int key = data[i++] << 24 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                int param = data[i++] & 0xff;
                // cacheImage writes two values into imageInfo, and they become command[3] and
                // command[4], which draw reads back as the image id and the transform flags.
                ImageCache.cacheImage(key, param, flip, scale, decodeNow, imageInfo);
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
                // Stored as a signed byte and not read by draw.
                command[3] = data[i++];
                // registerEntry turns the 32-bit key into the index that draw later passes to
                // ImageCache.getEntry.
                command[4] = ImageCache.registerEntry(data[i++] << 24 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff);
            } else if (type == 7) {
                command = new int[5];
                if (compact) {
                    command[1] = data[i++];
                    command[2] = data[i++];
                    // The clip rectangle's offset is signed, but its compact width and height are
                    // unsigned bytes.
                    command[3] = data[i++] & 0xff;
                    command[4] = data[i++] & 0xff;
                } else {
                    command[1] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[2] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[3] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    command[4] = (short) (data[i++] << 8 | data[i++] & 0xff);
                }
            } else {
                // Any other type starts with three RGB bytes, and alpha is forced to 0xff, so 0x12
                // 0x34 0x56 gives 0xff123456.
                int color = 0xff000000 | (data[i++] & 0xff) << 16 | (data[i++] & 0xff) << 8 | data[i++] & 0xff;
                command = new int[6];
                if (compact) {
                    command[2] = data[i++];
                    command[3] = data[i++];
                    // In compact form only type 4 reads its second point as signed bytes; every
                    // other type reads the last two values as unsigned sizes. In the long form all
                    // four values are signed 16-bit whatever the type.
                    if (type == 4) {
                        command[4] = data[i++];
                        command[5] = data[i++];
                    } else {
                        command[4] = data[i++] & 0xff;
                        command[5] = data[i++] & 0xff;
                    }
                } else {
                    int valueCount = 4;
                    int firstSlot = 2;
                    for (int v = 0; v < valueCount; v++) {
                        command[firstSlot + v] = (short) (data[i++] << 8 | data[i++] & 0xff);
                    }

                }
                command[1] = color;
            }
            // The type goes into slot 0 only after the branch has built an array of the right
            // length.
            command[0] = type;
            commands[c] = command;
        }

        // The first byte after this frame, ready for the next parse call.
        return i;
    }

    /**
     * Draws commands in stored order at origin (x, y); each type 9 player is set to time.
     */
    public void draw(Graphics g, int x, int y, int time) {
        // The caller's clip is captured once, at the first type 7 command, so later clip commands
        // can be measured against it and it can be put back at the end.
        int count = commands.length;
        int clipSaved = 0;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        for (int c = 0; c < count; c++) {
            int command[] = commands[c];
            int type = command[0];
            if (type == 1) {
                int drawX = x + command[1];
                int drawY = y + command[2];
                int imageId = command[3];
                int flags = command[4];
                Image image = ImageCache.getImage(imageId);
                // Bit 0 of the flags mirrors the image and bit 1 flips it upside down.
                if (flags != 0) {
                    // Both bits together give TRANS_MIRROR | TRANS_MIRROR_ROT180, which equals
                    // Sprite.TRANS_ROT180.
                    int transform = 0;
                    if ((flags & 1) != 0) {
                        transform = Sprite.TRANS_MIRROR;
                    }
                    if ((flags & 2) != 0) {
                        transform |= Sprite.TRANS_MIRROR_ROT180;
                    }
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (type == 7) {
                if (clipSaved == 0) {
                    clipSaved = 1;
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipWidth = g.getClipWidth();
                    clipHeight = g.getClipHeight();
                }
                int left = x + command[1];
                int top = y + command[2];
                int right = left + command[3];
                int bottom = top + command[4];
                // Each rectangle is intersected with the saved clip, not with the current one, so
                // a later clip command replaces an earlier one instead of nesting inside it. A
                // rectangle wholly outside leaves the clip as it was. With a saved clip of
                // 0,0,100,100 and a command of -10,20,50,200, the result is setClip(0, 20, 40,
                // 80).
                if (right > clipX && bottom > clipY && left < clipX + clipWidth && top < clipY + clipHeight) {
                    if (left < clipX) {
                        left = clipX;
                    }
                    if (right > clipX + clipWidth) {
                        right = clipX + clipWidth;
                    }
                    if (top < clipY) {
                        top = clipY;
                    }
                    if (bottom > clipY + clipHeight) {
                        bottom = clipY + clipHeight;
                    }
                    g.setClip(left, top, right - left, bottom - top);
                }
            } else if (type == 9) {
                int playerX = x + command[1];
                int playerY = y + command[2];
                AnimPlayer player = ImageCache.getEntry(command[4]);
                // The nested player is touched only when its sequence bounds overlap the current
                // clip. It is then set to sequence 0 and moved to time, and it is drawn offset by
                // the sequence origin.
                if (playerX + player.getSequenceWidth() > g.getClipX() && playerY + player.getSequenceHeight() > g.getClipY() && playerX < g.getClipX() + g.getClipWidth() && playerY < g.getClipY() + g.getClipHeight()) {
                    player.setSequence(0, -2, false);
                    player.seekTo(time);
                    player.draw(g, playerX + player.getSequenceOriginX(), playerY + player.getSequenceOriginY());
                }
            } else {
                g.setColor(command[1]);
                if (type == 4) {
                    // While AnimPlayer.isMirrored() is true, lines go through
                    // ImageCache.drawAntialiasedLine with the stored color rather than through
                    // Graphics.drawLine.
                    if (!AnimPlayer.isMirrored()) {
                        g.drawLine(x + command[2], y + command[3], x + command[4], y + command[5]);
                    } else {
                        ImageCache.drawAntialiasedLine(g, x + command[2], y + command[3], x + command[4], y + command[5], command[1]);
                    }
                } else if (type == 2) {
                    g.fillRect(x + command[2], y + command[3], command[4], command[5]);
                }
            }
        }

        // Puts back the caller's clip, so clip commands never leak out of this frame.
        if (clipSaved != 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Scans from the last part to the first, so when ids repeat the later part is returned; it
     * returns null when no part has that id.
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
     * Built on first use, with the same instance returned until releaseState clears it.
     */
    public ImageEffect getState() {
        if (state == null) {
            state = createState();
        }
        return state;
    }

    public boolean hasState() {
        // True only when a state exists and its getLastParams() is non-null.
        return state != null && state.getLastParams() != null;
    }

    /**
     * True when any command is a type 9 nested player.
     */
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

    /**
     * The state is reset before it is dropped, so the next getState call builds a new one.
     */
    public void releaseState() {
        if (state != null) {
            disposeState(state);
            state = null;
        }
    }

    private static ImageEffect createState() {
        return new ImageEffect();
    }

    private static void disposeState(ImageEffect effect) {
        effect.reset();
    }
}
