/*
 * Holds one screen's parts in parallel arrays that setSprite sizes, and fills them through
 * addItem, setDialog and setButton. start places the selection and shows the soft-key hints.
 * onPressed turns each key into a selection move, a scroll, a value step or one queued result in
 * pending, and update hands that result over. measureWidth, measureHeight and paint all go through
 * wrap, lineOf and fontOf, so the measured sizes match the drawn lines. Fonts and cursor
 * animations are static and shared by every instance. Each new instance copies the default fonts
 * when it is constructed, so setFonts must run before a widget is made for that widget to use
 * them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu and dialog widget behind every screen but the game: a title, a list of parts (menu
 * items, option slots, buttons and text) and the two soft keys. Keys move the selection, change
 * an option slot or choose; update reports a choice once as {1, command} and a soft-key event as
 * {0, hint id}. Text that does not fit scrolls with up and down. A literal backslash-n in a text
 * breaks the line.
 */
public class ActionState implements Renderable {
    /** Part status: 0 can be chosen, 1 plain text, -1 shown but locked, -2 no part. */
    private static final int ABSENT = -2;
    /**
     * Kinds of part: a plain item only reports its command, while an option slot also carries
     * optionLabels and a value that left, right and fire step through.
     */
    private static final int KIND_ITEM = 0;
    private static final int KIND_OPTION = 1;

    /**
     * Copied into each instance's own font fields when the instance is constructed, so a later
     * setFonts leaves existing widgets unchanged.
     */
    private static OutlinedText defaultTitleFont;
    private static OutlinedText defaultItemFont;
    private static OutlinedText defaultTextFont;
    /**
     * Shared by all widgets; update advances both and paint draws them only when cursorLeft is
     * set.
     */
    private static AnimPlayer cursorLeft;
    private static AnimPlayer cursorRight;
    private static AnimPlayer arrowLeft;
    private static AnimPlayer arrowRight;

    private OutlinedText titleFont = defaultTitleFont;
    private OutlinedText itemFont = defaultItemFont;
    private OutlinedText textFont = defaultTextFont;

    /**
     * The bits are described at setSprite; any non-zero style also makes paint draw the panel.
     */
    private int style;
    /**
     * Stored and returned; paint draws the panel for modes 4 and 5 even when style is 0.
     */
    private int mode;
    private boolean visible = true;
    /**
     * Margin on every side of the content and the gap under the title line.
     */
    private int padding = 4;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Pixel offset subtracted from the first line's y. It changes only while nothing is selected,
     * in steps of the text font's height, and stays between 0 and contentHeight minus height.
     * start resets it to 0.
     */
    private int scroll;

    private String title;
    private Image titleImage;
    private AnimPlayer titleAnim;

    /**
     * Parallel arrays indexed by part number, all of the length given to setSprite.
     */
    private String[] texts;
    private int[] statuses;
    private int[] kinds;
    private int[] commands;
    private Image[] icons;
    private AnimPlayer[] anims;
    private String[][] optionLabels;
    /**
     * For an option slot, the index into optionLabels of the label shown; setSlotValue clamps it
     * and choose wraps it, so it stays in range.
     */
    private int[] values;
    /**
     * -1 when no part can be chosen; up and down then scroll the text instead of moving.
     */
    private int selected = -1;

    /**
     * -1 means no hint on that soft key, and start then shows nothing there.
     */
    private int leftHint = -1;
    private int rightHint = -1;
    /**
     * Holds at most one result: a second choice or soft key before the next update overwrites the
     * first.
     */
    private int[] pending;

    public static void setFonts(OutlinedText title, OutlinedText item, OutlinedText text) {
        defaultTitleFont = title;
        defaultItemFont = item;
        defaultTextFont = text;
    }

    /** The pair drawn beside the selected part. */
    public static void setFirstAnimations(AnimPlayer left, AnimPlayer right) {
        cursorLeft = left;
        cursorRight = right;
    }

    /** The pair drawn beside the value of a selected option slot. */
    public static void setSecondAnimations(AnimPlayer left, AnimPlayer right) {
        arrowLeft = left;
        arrowRight = right;
    }

    /**
     * kind is 0 for a menu and 1 for text; style bit 0 centres lines, bit 1 centres the content
     * vertically.
     */
    public void setSprite(int kind, int partCount, int style) {
        // Replaces every part array, so parts added before are dropped. The selection is left as
        // it was, and start corrects it if it no longer fits.
        this.style = style;
        texts = new String[partCount];
        statuses = new int[partCount];
        kinds = new int[partCount];
        commands = new int[partCount];
        icons = new Image[partCount];
        anims = new AnimPlayer[partCount];
        optionLabels = new String[partCount][];
        values = new int[partCount];
        // Starting every slot as absent means that measuring, painting and selection skip any part
        // never added.
        for (int i = 0; i < partCount; i++) {
            statuses[i] = ABSENT;
        }
    }

    /** A null font keeps the one set before. */
    public void setLabels(OutlinedText title, OutlinedText item, OutlinedText text) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (text != null) {
            textFont = text;
        }
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setText(String title, AnimPlayer anim, int anchor) {
        this.title = title;
        titleAnim = anim;
    }

    public void setText(String title, Image image, int anchor) {
        this.title = title;
        titleImage = image;
    }

    /** side 0 puts the hint on the left soft key, 1 on the right. */
    public void setPosition(int hintId, int side) {
        if (side == 0) {
            leftHint = hintId;
        } else {
            rightHint = hintId;
        }
    }

    public void setActive(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void addItem(int part, int status, String text, AnimPlayer anim, int command) {
        // Passes no images, so icons[part] becomes null and only the animation is set; paint
        // prefers the animation over an icon in any case.
        addItem(part, status, text, (Image[]) null, command);
        anims[part] = anim;
    }

    public void addItem(int part, int status, String text, Image[] images, int command) {
        texts[part] = text;
        statuses[part] = status;
        kinds[part] = KIND_ITEM;
        commands[part] = command;
        // Only the first image of the array is kept.
        icons[part] = images == null ? null : images[0];
    }

    public void setDialog(int part, String text, Image[] top, String[] labels, Image[] bottom, int command) {
        // Status 0 makes the slot choosable. Its value is untouched, which is 0 after setSprite.
        addItem(part, 0, text, top, command);
        kinds[part] = KIND_OPTION;
        optionLabels[part] = labels;
    }

    public void setDialog(int part, String text, AnimPlayer top, String[] labels, AnimPlayer bottom, int command) {
        setDialog(part, text, (Image[]) null, labels, (Image[]) null, command);
        anims[part] = top;
    }

    public void setButton(int part, String text, AnimPlayer anim, int iconX, int iconY, int command) {
        addItem(part, 0, text, anim, command);
    }

    public void setButton(int part, String text, Image[] images, int iconX, int iconY, int command) {
        addItem(part, 0, text, images, command);
    }

    public void setSlotValue(int part, int value) {
        // Clamps rather than wraps: with three labels, 5 gives 2 and -3 gives 0. The part must
        // already be an option slot, because optionLabels[part] is read.
        values[part] = Math.max(0, Math.min(value, optionLabels[part].length - 1));
    }

    public int getValue(int part) {
        return values[part];
    }

    /** Locks the part: it stays shown but can no longer be chosen. */
    public void enableOption(int part) {
        // Only a choosable part changes. Plain text (1), absent parts (-2) and parts already
        // locked keep their status.
        if (statuses[part] == 0) {
            statuses[part] = -1;
        }
    }

    /** Whether a popup panel is drawn behind the parts. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSelected() {
        return selected;
    }

    /** The selection, kept by StateMachine while the state is left. */
    public int getElapsedTime() {
        return selected;
    }

    public void setElapsed(int selection) {
        selected = selection;
    }

    /** Shows the soft keys and puts the selection on a part that can be chosen. */
    public void start() {
        // A selection restored through setElapsed is kept if that part is still choosable.
        // Otherwise the search starts from -1 and moves forward, so the first choosable part wins:
        // statuses {1, 0, -1, 0, -2} give 1. If no part is choosable, the selection stays -1.
        if (selected < 0 || selected >= statuses.length || !isChoosable(selected)) {
            selected = -1;
            moveSelection(1);
        }
        scroll = 0;
        // The left hint goes to GameScreen slot 1 and the right hint to slot 2.
        if (leftHint != -1) {
            GameScreen.showHint(leftHint, 1);
        }
        if (rightHint != -1) {
            GameScreen.showHint(rightHint, 2);
        }
    }

    public int[] update(int ms) {
        if (cursorLeft != null) {
            cursorLeft.advance(ms);
            cursorRight.advance(ms);
        }
        // Handing pending over and clearing it in one step means each choice or soft-key event is
        // reported exactly once.
        int[] result = pending;
        pending = null;
        return result;
    }

    /**
     * action 0 is a press, 2 a repeat and 3 a soft key whose hint id is key; a soft key of value
     * 0 (select) chooses the selected part.
     */
    public void onPressed(int key, int action) {
        if (action == 3) {
            // A soft key whose entry value is 0 acts as fire on the selected part. Any other soft
            // key, or any soft key while nothing is selected, is passed on as {0, hint id}.
            if (GameScreen.getEntryValue(key) == 0 && selected != -1) {
                choose(0);
            } else {
                pending = new int[] {0, key};
            }
            return;
        }
        // Releases and any other action are ignored, so a held key acts on the press and then on
        // each repeat.
        if (action != 0 && action != 2) {
            return;
        }
        // The keypad digits give the moves: 2 up, 8 down, 4 left, 6 right and 5 fire.
        switch (GameScreen.mapKeyCode(key)) {
            case '2':
                if (selected == -1) {
                    scroll = Math.max(0, scroll - textFont.getHeight());
                } else {
                    moveSelection(-1);
                }
                break;
            case '8':
                if (selected == -1) {
                    // With content 300, height 200 and a 16-pixel font, scroll runs 0, 16, ..., 96
                    // and then stops at 100. If the content is shorter than the height, the inner
                    // minimum is negative and the outer maximum keeps scroll at 0.
                    scroll = Math.max(0, Math.min(scroll + textFont.getHeight(), contentHeight(width) - height));
                } else {
                    moveSelection(1);
                }
                break;
            case '4':
                // Left and right act only on option slots; left steps the value back.
                if (selected != -1 && kinds[selected] == KIND_OPTION) {
                    choose(-1);
                }
                break;
            case '6':
                if (selected != -1 && kinds[selected] == KIND_OPTION) {
                    choose(1);
                }
                break;
            case '5':
                // On an option slot, fire steps forward just like right; on a plain item it only
                // reports the command.
                if (selected != -1) {
                    choose(1);
                }
                break;
        }
    }

    /** An option slot steps its value by step, wrapping; every choice reports its command. */
    private void choose(int step) {
        if (kinds[selected] == KIND_OPTION) {
            int count = optionLabels[selected].length;
            // Adding count keeps the sum non-negative when the step is -1: with count 3 and value
            // 0, (0 - 1 + 3) % 3 = 2, and with value 2 and step 1 the value wraps to 0.
            values[selected] = (values[selected] + step + count) % count;
        }
        // A command of -1 reports nothing, although an option slot's value still changes.
        if (commands[selected] != -1) {
            pending = new int[] {1, commands[selected]};
        }
    }

    private boolean isChoosable(int part) {
        return statuses[part] == 0;
    }

    private void moveSelection(int direction) {
        int count = statuses.length;
        int part = selected;
        // Tries every other part at most once, moving in the given direction and wrapping, and
        // tries the current part last. If no part is choosable, the selection is unchanged.
        for (int i = 0; i < count; i++) {
            part = (part + direction + count) % count;
            if (isChoosable(part)) {
                selected = part;
                return;
            }
        }
    }

    public void release() {
        // Drops the text and the images. paint then returns at once because texts is null.
        texts = null;
        anims = null;
        icons = null;
        titleAnim = null;
        titleImage = null;
        pending = null;
    }

    public int measureWidth(int maxWidth) {
        // Takes the widest of the title and each present part's whole line, unwrapped. Each part's
        // line gets room for a marker on both sides, then padding is added on both sides and the
        // result is capped at maxWidth.
        int widest = title == null ? 0 : titleFont.getStringWidth(title);
        for (int i = 0; i < texts.length; i++) {
            if (statuses[i] != ABSENT && texts[i] != null) {
                widest = Math.max(widest, fontOf(i).getStringWidth(lineOf(i)) + 2 * markerWidth());
            }
        }
        return Math.min(maxWidth, widest + 2 * padding);
    }

    public int measureHeight(int width, int maxHeight) {
        return Math.min(maxHeight, contentHeight(width));
    }

    private int contentHeight(int width) {
        // Adds padding above and below, the title's line plus its gap, and for each present part
        // its wrapped line count times its font height. It uses the same wrapping as paint, so the
        // scroll limit matches what is drawn. With padding 4, a 20-pixel title and two one-line
        // parts at 16 pixels, the total is 8 + 24 + 32 = 64.
        int total = 2 * padding;
        if (title != null) {
            total += titleFont.getHeight() + padding;
        }
        for (int i = 0; i < texts.length; i++) {
            if (statuses[i] != ABSENT) {
                total += wrap(lineOf(i), fontOf(i), width - 2 * padding).length * fontOf(i).getHeight();
            }
        }
        return total;
    }

    private int markerWidth() {
        // Zero when no cursor animation is set, so the measurements then leave no room for
        // markers.
        return cursorLeft == null ? 0 : cursorLeft.getSequenceWidth();
    }

    private OutlinedText fontOf(int part) {
        // Plain text and the selected part use the text font, and every other part uses the item
        // font. As a result, sizes can change when the selection moves.
        if (statuses[part] == 1 || part == selected) {
            return textFont;
        }
        return itemFont;
    }

    private String lineOf(int part) {
        // A missing text counts as empty. An option slot appends its current label after a space,
        // giving for example "sound 1".
        String text = texts[part] == null ? "" : texts[part];
        if (kinds[part] == KIND_OPTION) {
            return text + " " + optionLabels[part][values[part]];
        }
        return text;
    }

    /** Splits at literal backslash-n and wherever a line would pass width. */
    private static String[] wrap(String text, OutlinedText font, int width) {
        // Paragraphs are split at the two characters backslash and n. A line too wide is cut at
        // its longest fitting prefix, never shorter than one character, so the loop always makes
        // progress. The cut then moves to just after the last space at or before that point, so
        // the space stays at the end of the line. An empty text, or a text ending in backslash-n,
        // yields an empty line at the end.
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int stop = text.indexOf("\\n", start);
            String paragraph = text.substring(start, stop == -1 ? text.length() : stop);
            while (paragraph.length() > 0 && font.getStringWidth(paragraph) > width) {
                int cut = paragraph.length() - 1;
                while (cut > 1 && font.getStringWidth(paragraph.substring(0, cut)) > width) {
                    cut--;
                }
                int space = paragraph.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space + 1;
                }
                lines.addElement(paragraph.substring(0, cut));
                paragraph = paragraph.substring(cut);
            }
            lines.addElement(paragraph);
            if (stop == -1) {
                break;
            }
            // Skips both characters of the backslash-n.
            start = stop + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int left, int top) {
        if (texts == null) {
            return;
        }
        // The clip is saved here and restored at the end, so clipping the content to the widget's
        // bounds does not limit the caller's later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The panel is drawn before the clip is narrowed. It is a filled rectangle with a white
        // one-pixel border just inside the bounds.
        if (visible && (mode == 4 || mode == 5 || style != 0)) {
            g.setColor(0x904C23);
            g.fillRect(left, top, width, height);
            g.setColor(0xFFFFFF);
            g.drawRect(left, top, width - 1, height - 1);
        }
        g.clipRect(left, top, width, height);
        int centre = left + width / 2;
        int lineY = top + padding - scroll;
        if ((style & 2) != 0) {
            // Vertical centring can only move the content down: with top 0, height 200, content 64
            // and padding 4, the start becomes max(4, 68 + 4) = 72. Content taller than the widget
            // starts at the normal scrolled position.
            lineY = Math.max(lineY, top + (height - contentHeight(width)) / 2 + padding);
        }
        // The title image, or failing that the title animation, is drawn centred at the title's y.
        // Only the title string advances lineY.
        if (titleImage != null) {
            g.drawImage(titleImage, centre, lineY, Graphics.TOP | Graphics.HCENTER);
        } else if (titleAnim != null) {
            titleAnim.draw(g, centre, lineY);
        }
        if (title != null) {
            titleFont.drawString(g, title, centre, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += titleFont.getHeight() + padding;
        }
        for (int i = 0; i < texts.length; i++) {
            if (statuses[i] == ABSENT) {
                continue;
            }
            OutlinedText font = fontOf(i);
            String[] lines = wrap(lineOf(i), font, width - 2 * padding);
            // Choosable and locked parts are always centred, while plain text is centred only when
            // style bit 0 is set.
            boolean centreLines = statuses[i] != 1 || (style & 1) != 0;
            if (i == selected && cursorLeft != null) {
                // The markers frame the first wrapped line's width on that line's row. Option
                // slots use the second pair when it is set.
                int half = font.getStringWidth(lines[0]) / 2;
                AnimPlayer leftMark = kinds[i] == KIND_OPTION && arrowLeft != null ? arrowLeft : cursorLeft;
                AnimPlayer rightMark = kinds[i] == KIND_OPTION && arrowRight != null ? arrowRight : cursorRight;
                leftMark.draw(g, centre - half - leftMark.getSequenceWidth(), lineY);
                rightMark.draw(g, centre + half, lineY);
            }
            if (anims[i] != null) {
                // An icon or animation is drawn at the left padding, level with the part's first
                // row.
                anims[i].draw(g, left + padding, lineY);
            } else if (icons[i] != null) {
                g.drawImage(icons[i], left + padding, lineY, Graphics.TOP | Graphics.LEFT);
            }
            // Locked parts are drawn in grey with the plain drawString instead of the outlined
            // font.
            if (statuses[i] == -1) {
                g.setColor(0x808080);
            }
            for (int l = 0; l < lines.length; l++) {
                if (statuses[i] == -1) {
                    g.drawString(lines[l], centre, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (centreLines) {
                    font.drawString(g, lines[l], centre, lineY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    font.drawString(g, lines[l], left + padding, lineY, Graphics.TOP | Graphics.LEFT);
                }
                // Each row advances by the part's font height, the same step contentHeight counts.
                lineY += font.getHeight();
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
