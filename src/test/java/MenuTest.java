/*
 * Walks the main menu from the keypad in one emulator session started once for the class.
 * NAME_ASCENDING runs a_ to f_ in order, which matters because each test hands the main menu
 * (state 0) to the next and f_ ends the midlet. choose picks an entry, waitForState waits for the
 * menu state, and field reads private fields by reflection, as text() does for the current menu's
 * lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus from the keypad; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void boot() {
        Emulator.start("src/test/resources/plain.jad");
        Emulator.toMainMenu();
    }

    /**
     * Reads the texts array of whichever menu is current at the call, so the result follows the
     * screen on show.
     */
    private static String text(int part) {
        return ((String[]) Emulator.field(Emulator.menu(), "texts"))[part];
    }

    @Test
    public void a_soundSettingIsSavedAndReadAtTheNextStart() {
        // Entry 8 opens settings (state 4); entry 1 there is the sound setting, and '6' moves it
        // to 2, which is already in the settings record before the menu is left.
        Emulator.choose(8);
        Emulator.waitForState(4);
        Emulator.choose(1);
        Emulator.press('6');
        assertEquals(2, GameScreen.getSoundMode());
        assertEquals(2, GameScreen.readRecord("settings")[1]);
        Emulator.press(-7);
        Emulator.waitForState(0);

        // Setting the live mode to 0 first means the 2 read afterwards can only come from the
        // record the GameConfig constructor reads. The constructor replaces GameConfig.instance,
        // so the running one is put back.
        GameScreen.applySoundMode(0);
        GameConfig running = GameConfig.instance;
        new GameConfig((Listener) GameMidlet.getInstance(), TextRenderer.fontSmall, TextRenderer.fontLarge,
                TextRenderer.fontTitle, TextRenderer.fontMono);
        GameConfig.instance = running;
        assertEquals("the start read the saved sound level", 2, GameScreen.getSoundMode());
    }

    @Test
    public void b_helpScrollsAndAboutShowsItsText() {
        // Entry 10 is help (state 7) with right soft key 5, and '8' scrolls it; entry 12 is about
        // (state 11), whose first line is text 18.
        Emulator.choose(10);
        Emulator.waitForState(7);
        assertEquals(5, Emulator.softKey(1));
        Emulator.press('8');
        assertTrue("the long help text scrolls", ((Integer) Emulator.field(Emulator.menu(), "scroll")).intValue() > 0);
        Emulator.press(-7);
        Emulator.waitForState(0);
        Emulator.choose(12);
        Emulator.waitForState(11);
        assertEquals(GameScreen.getText(18), text(0));
        Emulator.press(-7);
        Emulator.waitForState(0);
    }

    @Test
    public void c_highScoresShowTheTableAndGoBack() {
        Emulator.choose(9);
        Emulator.waitForState(30);
        Emulator.waitFor("the score table", () -> Emulator.softKey(1) == 5);
        Emulator.press(-7);
        Emulator.waitForState(0);
    }

    @Test
    public void d_lockedGroupsAndLevelsCannotBeChosen() {
        // Entry 2 opens the group list (state 22). The second group shows text 19 and '8' leaves
        // the selection on 0; inside group 0 (state 23) the second and third levels show texts 143
        // and 19, and two '8' presses still stay on 0.
        Emulator.choose(2);
        Emulator.waitForState(22);
        assertEquals(GameScreen.getText(19), text(1));
        Emulator.press('8');
        assertEquals("locked groups are skipped", 0, Emulator.menu().getSelected());
        Emulator.choose(0);
        Emulator.waitForState(23);
        assertEquals(GameScreen.getText(143), text(1));
        assertEquals(GameScreen.getText(19), text(2));
        Emulator.press('8');
        Emulator.press('8');
        assertEquals(0, Emulator.menu().getSelected());
        Emulator.press(-7);
        Emulator.waitForState(22);
        Emulator.press(-7);
        Emulator.waitForState(0);
    }

    @Test
    public void e_resetProgressClearsSavedGameAndHighScores() {
        // Seeds a save record, a 20-byte high-score record and state 3 at index 4, then runs
        // settings entry 5 and confirms with entry 1 of its dialog (state 5). Afterwards the save
        // is gone, the scores are all zero bytes, index 4 reads 2 and index 1 reads 3.
        GameScreen.writeRecordChecked("gamedata", new byte[] {1, 2, 3}, 1);
        GameScreen.writeRecord("hs", new byte[] {0, 0, 0, 9, 0, 0, 0, 8, 0, 0, 0, 7, 0, 0, 0, 6, 0, 0, 0, 5});
        GameConfig.levelStates[4] = 3;
        Emulator.choose(8);
        Emulator.waitForState(4);
        Emulator.choose(5);
        Emulator.waitForState(5);
        Emulator.choose(1);
        Emulator.waitForState(4);
        assertNull(GameScreen.readRecord("gamedata"));
        assertArrayEquals(new byte[20], GameScreen.readRecord("hs"));
        assertEquals(2, GameConfig.levelStates[4]);
        assertEquals(3, GameConfig.levelStates[1]);
        Emulator.press(-7);
        Emulator.waitForState(0);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        // select only highlights entry 13; '5' activates it, and the test waits for the midlet's
        // exiting flag.
        Emulator.select(13);
        GameScreen.instance.keyPressed('5');
        Emulator.waitFor("the game loop to end", () -> GameMidlet.getInstance().exiting);
    }
}
