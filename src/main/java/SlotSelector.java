/*
 * A HUD selector over slot types, each holding a count, drawn above a gauge that rises from the
 * screen bottom. A power of -1 means inactive. startCharge activates charging, and addCharge
 * raises power to 300, where hints appear. At full power handleAction lets keys move the choice or
 * commit a slot. Calling startCharge at 300 stops charging, so addCharge then drains power and
 * returns 1 on the pass it reaches -1. During a move, scrollOffset runs from 0 toward 300 and
 * slides the slots in paint.
 */
import javax.microedition.lcdui.Graphics;

public class SlotSelector {
    /**
     * Static and shared, so each new instance replaces the icons of earlier ones.
     */
    private static AnimPlayer[] slotIcons;
    private int slotCount;
    private int[] slotCounts;
    /**
     * -1 when inactive, otherwise 0..300.
     */
    private int power;
    private boolean charging;
    private int anchorX;
    private int selected;
    /**
     * Slot that was centered before the current slide.
     */
    private int lastSelected;
    private boolean moving;
    private AnimPlayer gaugeIcon;
    /**
     * -1 when no slide is running, otherwise the progress 0..299 of the current one.
     */
    private int scrollOffset;
    private boolean reverseScroll;
    private String[] labels;
    private boolean enabled;
    private final int maxSlots = 20;

    public SlotSelector() {
        int numSlots = 1;
        this.slotCount = numSlots;
        this.slotCounts = new int[numSlots];
        resetSlots();
        slotIcons = new AnimPlayer[numSlots];
        slotIcons[0] = SpriteFactory.createSprite(0x10041);
        this.gaugeIcon = SpriteFactory.createSprite(0x10042);
        this.power = -1;
        this.charging = false;
        initLabels();
    }

    public void initLabels() {
        this.labels = new String[1];
        this.labels[0] = GameScreen.getText(74);
    }

    public static AnimPlayer getSlotIcon(int index) {
        return slotIcons[index];
    }

    public void paint(Graphics g) {
        if (isEmpty() && !isActive()) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        int canvasW = GameScreen.getCanvasWidth();
        int canvasH = GameScreen.getCanvasHeight();
        int slotW = 0;
        int slotH = 0;
        // The gauge is a fifth of the canvas height scaled by power/300. With height 320 and power
        // 150 it is 64·150/300 = 32; at full power it is 64 − 18 = 46. At power -1, -64/300
        // truncates to 0.
        int gaugeH = ((GameScreen.getCanvasHeight() * 1) / 5) * this.power;
        if (isFull()) {
            gaugeH = (gaugeH / 300) - 18;
        } else {
            gaugeH /= 300;
        }
        this.gaugeIcon.draw(g, 0, canvasH - gaugeH);
        // An inactive selector shows only the gauge icon.
        if (this.power == -1) {
            return;
        }
        g.setColor(0x6A2F1F);
        g.fillRect(0, canvasH - gaugeH, canvasW, gaugeH);
        int count = countNonEmpty();
        if (count == 0) {
            return;
        }
        int leftX = 0;
        // Shifts left by half the spacing of the other slots; with slotW 0 each slot takes 5
        // pixels, so three slots move drawX left by 5.
        int drawX = (canvasW >> 1) - (slotW >> 1);
        if ((count & 1) == 1) {
            drawX = drawX - (((slotW + 5) * (count - 1)) / 2);
        } else {
            drawX = drawX - (((slotW + 5) * (count - 2)) / 2);
        }
        int labelY = getLabelY();
        // Maps the slide progress onto one slot pitch: an offset of 150 gives 150·5/300 = 2
        // pixels.
        int scrollPx = this.scrollOffset == -1 ? 0 : (this.scrollOffset * (slotW + 5)) / 300;
        leftX = 0;
        int leftSel = this.selected;
        // While sliding, one extra slot is drawn on the left. A backward slide centers
        // lastSelected and moves right; a forward slide starts one pitch to the right and closes
        // to 0.
        if (this.scrollOffset >= 0) {
            if (this.reverseScroll) {
                leftX = 1;
                leftSel = this.lastSelected;
            } else {
                leftX = 1;
                scrollPx = -scrollPx;
                scrollPx += slotW + 5;
            }
        }
        // Four slots give 1 on the left and 2 on the right; three give 1 and 1.
        int leftSide = (count - 1) / 2;
        int rightSide = ((count & 1) == 1) ? leftSide : leftSide + 1;
        int curX = drawX + scrollPx;
        int drawnLeft = 0;
        while (true) {
            if (drawnLeft >= leftSide + leftX) {
                break;
            }
            // Stepping left stops at index 0 instead of wrapping, and only slots with a count are
            // drawn and counted.
            leftSel += -1;
            if (leftSel < 0) {
                leftSel++;
            }
            if (this.slotCounts[leftSel] > 0) {
                curX -= 5;
                drawSlot(g, curX, labelY, leftSel);
                drawnLeft++;
            }
        }
        curX = drawX + scrollPx;
        int rightSel = (this.scrollOffset >= 0 && this.reverseScroll) ? this.lastSelected : this.selected;
        // Records the x of the centered slot for later use.
        this.anchorX = curX;
        drawSlot(g, curX, labelY, rightSel);
        int drawnRight = 0;
        while (drawnRight < rightSide) {
            // Modulo 1 always yields 0, so the right side repeats slot 0.
            rightSel = (rightSel + 1) % 1;
            if (this.slotCounts[rightSel] > 0) {
                curX += 5;
                drawSlot(g, curX, labelY, rightSel);
                drawnRight++;
            }
        }
        g.setClip(0, 0, canvasW, canvasH);
        // The label of the selected slot is drawn bottom-centered at the top of the gauge.
        TextRenderer.fontMono.drawString(g, this.labels[this.selected], drawX + (slotW >> 1), canvasH - gaugeH, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private int getLabelY() {
        int frameH = 0;
        int frameW = 0;
        // The slot row sits one icon height above the screen bottom.
        return GameScreen.getCanvasHeight() - slotIcons[0].getSequenceHeight();
    }

    /**
     * Types 5 and 6 get no icon, only their count; with wa 0 the plain count branch is always
     * taken.
     */
    public void drawSlot(Graphics g, int x, int y, int type) {
        int wa = 0;
        int ha = 5;
        int adj = 0;
        if (type + adj != 6 && type + adj != 5) {
            slotIcons[type + adj].draw(g, x + (wa >> 1), y + (ha >> 1));
        }
        if (wa <= 20) {
            TextRenderer.fontMono.drawString(g, "" + this.slotCounts[type], x + wa - 3, y + ha - 1, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            TextRenderer.fontMono.drawString(g, "x" + this.slotCounts[type], x + wa - 5, y + ha - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public int addCharge(int amount) {
        if (this.power == -1) {
            return -1;
        }
        if (this.scrollOffset >= 0) {
            this.scrollOffset += amount;
            // A finished slide ends the scroll, and the centered slot catches up to the new
            // selection.
            if (this.scrollOffset >= 300) {
                this.scrollOffset = -1;
                this.lastSelected = this.selected;
            }
        }
        slotIcons[0].advance(amount);
        if (this.charging) {
            // While charging, power clamps at 300, and the HUD is cleared and hints 41 and 5 shown
            // on every call that lands on 300.
            this.power = Math.min(300, this.power + amount);
            if (this.power == 300) {
                GameScreen.clearHud();
                GameScreen.showHint(41, 0);
                GameScreen.showHint(5, 0);
            }
            return -1;
        }
        int old = this.power;
        // Draining: from power 10 with amount 20, power becomes -1 and old is 10, so 1 is returned
        // once; later calls return -1 at the top.
        this.power = Math.max(-1, this.power - amount);
        if (this.power != -1 || old < 0) {
            return -1;
        }
        return 1;
    }

    public void addSlotCount(int type, int count) {
        int[] iArr = this.slotCounts;
        iArr[type] = iArr[type] + count;
    }

    public void decrementSlot(int type) {
        // Type 6 counts are never decremented.
        if (type != 6) {
            int[] iArr = this.slotCounts;
            iArr[type] = iArr[type] - 1;
        }
    }

    /**
     * Clears counts, stops any slide and re-enables the selector, but leaves power as it is.
     */
    public void resetSlots() {
        for (int i = 0; i < 1; i++) {
            this.slotCounts[i] = 0;
        }
        this.moving = false;
        this.scrollOffset = -1;
        this.enabled = true;
    }

    /**
     * From inactive it begins charging at 0 and moves the choice onto a non-empty slot if any
     * exist. At 300 it stops charging so power drains; at other powers it does nothing.
     */
    public void startCharge(boolean cancel) {
        if (!isEnabled()) {
            return;
        }
        if (this.power == -1) {
            this.power = 0;
            this.charging = true;
            this.selected = 0;
            this.moving = true;
            if (!isEmpty()) {
                do {
                    this.selected = (this.selected + 1) % 1;
                } while (this.slotCounts[this.selected] == 0);
            }
            this.lastSelected = this.selected;
            return;
        }
        if (this.power == 300) {
            GameScreen.clearHud();
            this.charging = false;
        }
    }

    public void deactivate() {
        this.power = -1;
    }

    public boolean isActive() {
        return this.power != -1;
    }

    public boolean isFull() {
        return this.power == 300;
    }

    public boolean isEmpty() {
        for (int i = 0; i < 1; i++) {
            if (this.slotCounts[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only at full power. Command 41 stops charging and consumes one from the selected slot,
     * returning its index, or -1 when all are empty. Command 5 stops charging and clears the keys,
     * so -1 follows. Key bit 2 moves next and bit 1 moves previous when more than one slot is
     * filled; bit 16 commits the selected slot.
     */
    public int handleAction(int keys, int cmd) {
        if (!isFull()) {
            return -1;
        }
        if (cmd != -1) {
            keys = 0;
            if (cmd == 41) {
                startCharge(false);
                if (isEmpty()) {
                    return -1;
                }
                decrementSlot(this.selected);
                return this.selected;
            }
            if (cmd == 5) {
                startCharge(false);
            }
        }
        if (!isEmpty()) {
            if (countNonEmpty() > 1) {
                if ((keys & 2) != 0) {
                    selectNext();
                } else if ((keys & 1) != 0) {
                    selectPrevious();
                }
            }
            if ((keys & 16) != 0) {
                startCharge(false);
                decrementSlot(this.selected);
                return this.selected;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Callers must ensure a filled slot exists, since the loop only stops on one. Stepping is
     * clamped at 0, and the slide is started in reverse.
     */
    private void selectPrevious() {
        do {
            this.selected--;
            if (this.selected == -1) {
                this.selected = 0;
            }
        } while (this.slotCounts[this.selected] == 0);
        this.moving = true;
        this.scrollOffset = 0;
        this.reverseScroll = true;
    }

    /**
     * Needs a filled slot to end its loop; starts a forward slide.
     */
    private void selectNext() {
        do {
            this.selected = (this.selected + 1) % 1;
        } while (this.slotCounts[this.selected] == 0);
        this.moving = true;
        this.scrollOffset = 0;
        this.reverseScroll = false;
    }

    public int getSelected() {
        return this.selected;
    }

    public int countNonEmpty() {
        int count = 0;
        for (int i = 0; i < 1; i++) {
            if (this.slotCounts[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public void setEnabled(boolean on) {
        // startCharge checks isEnabled, so it has to run before enabled is cleared.
        if (!on && isActive()) {
            startCharge(true);
        }
        this.enabled = on;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
