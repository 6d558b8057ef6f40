import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: splash and loading, title, the sound question, then the main menu and its soft keys. */
public class StartupTest {
    @Test
    public void startsThroughTitleToTheMainMenu() {
        // Until start runs no state machine exists; the null check and the dropped key below
        // depend on that.
        Emulator.launch("src/test/resources/plain.jad");
        assertNull("still loading", DCDynamite.activeMachine);
        // A key while no state machine runs yet is dropped.
        ((DCDynamite) GameMidlet.getInstance()).handleKeyEvent('5', 0);
        Emulator.start("src/test/resources/plain.jad");
        assertNotNull("the splash handed over to the game canvas", GameMidlet.getInstance().gameCanvas);
        Emulator.waitForState(28);
        // A second inside state 28 without leaving it shows the splash counts down rather than
        // passing straight on.
        Emulator.pause(1000);
        assertEquals("the splash state counts down before the title", 28, DCDynamite.activeMachine.currentState);
        Emulator.waitForState(29);
        assertTrue("the title backdrop is loaded", Emulator.field(GameConfig.instance, "backdrop") != null);
        Emulator.waitForState(6);
        assertEquals("the sound question offers its select key", 0, Emulator.softKey(0));
        // With sound on, a back event that has no history to return to (as tryReturn sends it)
        // must not stop the answer below from taking effect.
        GameScreen.applySoundMode(3);
        DCDynamite.activeMachine.transitionTo(-3);
        Emulator.choose(2);
        Emulator.waitForState(0);
        assertEquals(0, Emulator.softKey(0));
        assertEquals("the first entry is play", 2, Emulator.menu().getSelected());
        assertEquals("no turned the sound off", 0, GameScreen.getSoundMode());
    }
}
