import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless mode inside the test JVM (system class
 * loader, so the tests see the game's own classes), with the app properties of a JAD, and
 * drives it with key presses as a player would.
 */
public class Emulator {
    /**
     * Set on the first launch and never cleared. Later calls keep the first JAD's properties.
     */
    private static boolean started;

    /** Starts DCDynamite once per JVM and waits until its state machine runs. */
    public static synchronized void start(String jad) {
        launch(jad);
        waitFor("the state machine", () -> DCDynamite.activeMachine != null);
    }

    /** Starts DCDynamite once per JVM; its splash runs before it loads. */
    public static synchronized void launch(String jad) {
        if (!started) {
            started = true;
            // The system class loader lets tests read the game's static fields directly.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, "DCDynamite"});
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check) {
        // Each wait gives up after 30 s and polls every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the state machine has settled in the given state. */
    public static void waitForState(final int state) {
        // Settled means no pending state change and no load in progress (-1). A further 300 ms
        // pause follows.
        waitFor("state " + state, () -> DCDynamite.activeMachine.currentState == state
                && DCDynamite.activeMachine.nextState == -1 && DCDynamite.activeMachine.getProgress() == -1);
        pause(300);
    }

    /** Presses and releases a key: a digit, or -6 / -7 for the soft keys. */
    public static void press(int keyCode) {
        // Each half waits until the game loop has taken it, so the release cannot overtake the
        // press.
        GameScreen.instance.keyPressed(keyCode);
        waitFor("the press to be handled", () -> !GameScreen.hasPressed);
        GameScreen.instance.keyReleased(keyCode);
        waitFor("the release to be handled", () -> !GameScreen.hasReleased);
        pause(100);
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game, read as a test must to see what the player sees. */
    public static Object field(Object owner, String name) {
        try {
            // A Class owner reads a static field, and any other owner reads an instance field.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The running game controller. */
    public static TextRenderer game() {
        return (TextRenderer) field(GameConfig.instance, "gameController");
    }

    /** The widget of the current menu state. */
    public static ActionState menu() {
        return (ActionState) field(DCDynamite.activeMachine, "currentAction");
    }

    /** Moves the selection down to the given part of the current menu and chooses it. */
    public static void choose(int part) {
        select(part);
        press('5');
    }

    /** Moves the selection down to the given part of the current menu. */
    public static void select(int part) {
        // At most 20 presses, because selection wraps and would loop forever on a part that cannot
        // be selected.
        for (int i = 0; i < 20 && menu().getSelected() != part; i++) {
            press('8');
        }
        if (menu().getSelected() != part) {
            throw new AssertionError("part " + part + " cannot be selected");
        }
    }

    /** The hint id shown on the left (0) or right (1) soft key, -1 for none. */
    public static int softKey(int side) {
        return ((Integer) field(GameScreen.class, side == 0 ? "leftKeyId" : "rightKeyId")).intValue();
    }

    /** From the splash at start, skipped with 5, through the sound question to the main menu. */
    public static void toMainMenu() {
        // 28 is the splash, 6 the sound question and 0 the main menu.
        waitForState(28);
        press('5');
        waitForState(6);
        choose(2);
        waitForState(0);
    }

    /** From the main menu into level item of group, waiting for its info screen. */
    public static void startLevel(int group, int item) {
        choose(2);
        waitForState(22);
        choose(group);
        // Each group has its own level menu state: 23, 25 and 26 for groups 0 to 2.
        waitForState(new int[] {23, 25, 26}[group]);
        choose(item);
        // State 36 runs a level, and game state 5 is its info screen.
        waitForState(36);
        waitFor("the level's info screen", () -> game().getState() == 5);
    }

    public static Digger player() {
        return (Digger) field(game(), "player");
    }

    /** Presses a key in a level and waits until the digger has finished what it started. */
    public static void step(int keyCode) {
        press(keyCode);
        // The first pause lets the digger start moving, so a still-standing state 0 is not read
        // too early.
        pause(300);
        waitFor("the digger to stand still", () -> player().getState() == 0);
        pause(700);
    }
}
