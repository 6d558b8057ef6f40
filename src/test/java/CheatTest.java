/*
 * Runs the whole game in the emulator with a JAD's properties. It first shows that key 3 leaves
 * the time unchanged in level 0, then returns to the main menu and types 7 8 7 4. It checks the
 * save lock and hint overlay, replays the level, and checks that keys 3, 1, 7 and 9 raise the
 * time, items and energy and win with three stars, with no record saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the app property DCHOC-16, 7 8 7 4 on the main menu turns the level cheats on. */
public class CheatTest {
    private static int time() {
        // Lives count 35 each, so a cheat that adds either lives or time raises the total.
        return ((Integer) Emulator.field(Emulator.game(), "livesLeft")).intValue() * 35
                + ((Integer) Emulator.field(Emulator.game(), "timeRemaining")).intValue();
    }

    private static void play() {
        Emulator.startLevel(0, 0);
        // The left soft key leaves the level's info screen, and play waits for game state 1.
        Emulator.press(-6);
        Emulator.waitFor("play", () -> Emulator.game().getState() == 1);
    }

    @Test
    public void cheatKeysWorkOnlyAfterTheSequence() {
        Emulator.start("src/test/resources/cheat.jad");
        Emulator.toMainMenu();
        play();
        int before = time();
        Emulator.press('3');
        assertEquals("no cheat before the sequence", before, time());
        // The right soft key leads to state 10, whose part 3 returns to main-menu state 0.
        Emulator.press(-7);
        Emulator.waitForState(10);
        Emulator.choose(3);
        Emulator.waitForState(0);

        Emulator.press('7');
        Emulator.press('8');
        Emulator.press('7');
        Emulator.press('4');
        assertTrue(GameConfig.isSaveLocked());
        assertNotNull("the hint overlay shows", Emulator.field(GameConfig.instance, "hintOverlay"));

        play();
        before = time();
        Emulator.press('3');
        assertTrue("the cheat adds 100 per key event", time() >= before + 100);
        Emulator.press('1');
        SlotSelector bar = (SlotSelector) Emulator.field(Emulator.game(), "itemBar");
        assertTrue(((int[]) Emulator.field(bar, "slotCounts"))[0] >= 1 + 5);
        Emulator.press('7');
        assertTrue(Emulator.player().getEnergy() >= 1);
        Emulator.press('9');
        Emulator.waitFor("the result", () -> Emulator.game().getState() == 7);
        // Gives the result screen time to settle before the stars and the saved record are read.
        Emulator.pause(300);
        assertEquals(3, GameConfig.levelStars[0]);
        assertNull("nothing is saved while cheating", GameScreen.readRecord("gamedata"));
        assertFalse(GameMidlet.getInstance().exiting);
    }
}
