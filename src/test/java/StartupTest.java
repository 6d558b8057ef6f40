import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: splash and loading, title, the sound question, then the main menu and its soft keys. */
public class StartupTest {
    @Test
    public void startsThroughTitleToTheMainMenu() {
        Emulator.start("src/test/resources/plain.jad");
        assertNotNull("the splash handed over to the game canvas", GameMidlet.getInstance().gameCanvas);
        Emulator.waitForState(29);
        assertTrue("the title backdrop is loaded", Emulator.field(GameConfig.instance, "backdrop") != null);
        Emulator.waitForState(6);
        assertEquals("the sound question offers its select key", 0, Emulator.softKey(0));
        Emulator.choose(2);
        Emulator.waitForState(0);
        assertEquals(0, Emulator.softKey(0));
        assertEquals("the first entry is play", 2, Emulator.menu().getSelected());
        assertEquals(0, GameScreen.getSoundMode());
    }
}
