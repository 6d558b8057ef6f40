/*
 * Builds a five-part menu and drives it through onPressed with keypad characters. The checks cover
 * how the selection skips parts that cannot be chosen, how the option slot clamps and wraps its
 * value, and that update reports a result once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menu widget's keys, as a player uses them (keypad digits need no running emulator). */
public class ActionStateTest {
    /**
     * Part 0 is text, part 1 is choosable with command 65, part 2 is locked, part 3 is an option
     * slot with command 57, and part 4 is never added; start selects part 1.
     */
    private static ActionState menu() {
        ActionState menu = new ActionState();
        menu.setSprite(0, 5, 0);
        menu.addItem(0, 1, "title line", (Image[]) null, -1);
        menu.addItem(1, 0, "play", (Image[]) null, 65);
        menu.addItem(2, -1, "locked", (Image[]) null, 12);
        menu.setDialog(3, "sound", (Image[]) null, new String[] {"off", "1", "2"},
                (Image[]) null, 57);
        menu.start();
        return menu;
    }

    @Test
    public void selectionSkipsTextAndLockedPartsAndWraps() {
        ActionState menu = menu();
        assertEquals(1, menu.getSelected());
        // From part 1, moving down skips locked part 2 and lands on 3. Moving down again skips
        // absent part 4 and text part 0, then wraps to 1.
        menu.onPressed('8', 0);
        assertEquals(3, menu.getSelected());
        menu.onPressed('8', 0);
        assertEquals(1, menu.getSelected());
        menu.onPressed('2', 0);
        assertEquals(3, menu.getSelected());
        assertNull(menu.update(20));
    }

    @Test
    public void fireReportsTheCommandOnce() {
        ActionState menu = menu();
        menu.onPressed('5', 0);
        assertArrayEquals(new int[] {1, 65}, menu.update(20));
        assertNull(menu.update(20));
    }

    @Test
    public void optionSlotStepsItsValueBothWays() {
        ActionState menu = menu();
        // 5 is clamped to the last index, 2. Right wraps 2 to 0 and reports 57, and left wraps 0
        // back to 2.
        menu.setSlotValue(3, 5);
        assertEquals(2, menu.getValue(3));
        menu.onPressed('8', 0);
        menu.onPressed('6', 0);
        assertEquals(0, menu.getValue(3));
        assertArrayEquals(new int[] {1, 57}, menu.update(20));
        menu.onPressed('4', 0);
        assertEquals(2, menu.getValue(3));
    }

    @Test
    public void releasedKeysDoNothing() {
        ActionState menu = menu();
        // Action 1 is neither a press nor a repeat, so nothing is queued.
        menu.onPressed('5', 1);
        assertNull(menu.update(20));
    }
}
