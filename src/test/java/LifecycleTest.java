/*
 * Brings a level into play, holds '4', then calls the midlet's pauseApp and startApp directly.
 * While paused the sound flag must be set; on resume the pause menu (state 10) appears, its first
 * entry leads through state 36 back to game state 1, and keyHeld must be 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The platform's pause and resume while a level is played. */
public class LifecycleTest {
    @Test
    public void pauseStopsSoundAndResumeOpensThePauseMenu() {
        Emulator.start("src/test/resources/plain.jad");
        Emulator.toMainMenu();
        Emulator.startLevel(0, 0);
        Emulator.press(-6);
        Emulator.waitFor("play", () -> Emulator.game().getState() == 1);
        GameScreen.instance.keyPressed('4');
        Emulator.pause(100);
        GameMidlet.getInstance().pauseApp();
        assertTrue("sound stays off while paused", ((Boolean) Emulator.field(GameScreen.class, "soundDisabled")).booleanValue());
        GameMidlet.getInstance().startApp();
        Emulator.waitForState(10);
        Emulator.choose(0);
        Emulator.waitForState(36);
        assertEquals(1, Emulator.game().getState());
        assertEquals("the key held before the pause no longer acts", 0,
                ((Integer) Emulator.field(Emulator.game(), "keyHeld")).intValue());
    }
}
