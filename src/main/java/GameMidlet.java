import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDP application lifecycle controller. Provides the game loop, tick timing smoothing,
 * and abstract hooks for subclass game logic, painting, and input handling.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastTickTime;
    private int tickIndex;
    private int[] tickHistory;
    private int accumulator;

    private boolean started;
    private boolean initialized;
    protected volatile boolean exiting;
    private boolean forceQuit;
    private boolean paused;
    private boolean resumeRequested;

    public static GameMidlet instance;
    private static Thread gameThread;
    private static boolean tickSkipRequested;

    /** The SplashScreen instance used for canvas rendering. */
    public SplashScreen gameCanvas;

    String infoText = "";

    String hintText = "";

    protected GameMidlet() {
        instance = this;
        GameScreen.setMidlet(this);
    }

    /** Returns the singleton instance of this MIDlet. */
    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Main game loop thread. Initializes resources on first run, handles resume/pause,
     * dispatches input, calls subclass update(), and repaints the canvas.
     */
    public void run() {
        while (true) {
            try {
                // Setup runs on the loop thread, on its first pass, before any frame.
                if (!initialized) {
                    tickHistory = new int[8];
                    initTiming();
                    GameScreen.initResources();
                    handleLifecycle(2);
                    initialized = true;
                }
                if (resumeRequested) {
                    handleLifecycle(1);
                    // Keys held during the pause are dropped so they do not fire on resume.
                    GameScreen.flushPendingKeys(1);
                    paused = false;
                    resumeRequested = false;
                    GameScreen.repaintNow();
                }
                if (!paused && !exiting) {
                    int i = tickDelta();
                    // A skip request drops the provider tick for one frame.
                    if (!tickSkipRequested) {
                        GameScreen.getProvider().onTick(lastTickDelta());
                    }
                    tickSkipRequested = false;
                    GameScreen.dispatchInput();
                    update(i);
                    GameScreen.flushPendingKeys(2);
                    GameScreen.repaintNow();
                }
                // A pause per pass keeps frames at least 20 ms apart; at desktop speed a frame
                // would take well under a millisecond and the averaged delta would round to 0.
                Thread.sleep(20);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (exiting) {
                if (exiting && !forceQuit) {
                    GameScreen.releaseSfx();
                    GameScreen.releaseMusic();
                    handleLifecycle(3);
                    notifyDestroyed();
                }
                return;
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.releaseSfx();
        GameScreen.releaseMusic();
        // An unconditional destroy makes the loop return without notifyDestroyed, since the
        // platform is already destroying the app.
        forceQuit = unconditional;
        exiting = true;
        if (unconditional) {
            handleLifecycle(3);
            try {
                if (gameThread != null) {
                    // The caller waits for the loop thread to return before destroy completes.
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }
    }

    protected void pauseApp() {
        if (!paused) {
            GameScreen.stopMusic();
            GameScreen.releaseSfx();
            handleLifecycle(0);
            GameScreen.flushPendingKeys(0);
            paused = true;
        }
    }

    protected void startApp() {
        if (started && paused) {
            // The pause gap is not counted as one long tick.
            lastTickTime = System.currentTimeMillis();
            resumeRequested = true;
        } else if (!started) {
            GameScreen.setFullScreen(true);
            if (gameThread == null) {
                gameThread = new Thread(this);
            }
            if (gameCanvas == null) {
                gameCanvas = new SplashScreen(this, GameScreen.instance, gameThread, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight(), 4);
            }
            started = true;
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int ms);

    public abstract void handleKeyEvent(int keyCode, int action);

    public abstract void handleLifecycle(int event);

    public abstract String[][] getMenuItems();

    public abstract String formatLabel(int table, int column, int value);

    public Renderable createMenuView() {
        return new ActionState();
    }

    /**
     * Resets tick timing state for a new game loop.
     */
    protected void initTiming() {
        lastTickTime = System.currentTimeMillis();
        tickIndex = 0;
        for (int i = 0; i < 8; i++) {
            tickHistory[i] = 40;
        }
        // This holds 8 samples of 40 ms, so the first average is 40.
        accumulator = 320;
    }

    /**
     * Computes a smoothed tick delta by averaging the last 8 tick intervals.
     * @return The smoothed delta in milliseconds.
     */
    protected int tickDelta() {
        long now = System.currentTimeMillis();
        int elapsed = (int)(now - lastTickTime);
        lastTickTime = now;
        // Each sample is capped at 500 ms in the sum, so one stall moves the average by at most
        // about 62 ms. The raw value is stored, and it is capped again when it leaves the window.
        accumulator -= Math.min(tickHistory[tickIndex], 500);
        accumulator += Math.min(elapsed, 500);
        tickHistory[tickIndex] = elapsed;
        // The index wraps over 8 slots; the average is the sum shifted right by 3.
        tickIndex = (tickIndex + 1) & 7;
        return accumulator >> 3;
    }

    public int lastTickDelta() {
        int prev = tickIndex - 1;
        if (prev < 0) {
            prev = 7;
        }
        return tickHistory[prev];
    }

    public void paintOverlay(Graphics g) {
    }

    /** Sets the given Displayable as the current MIDP screen. */
    public static void showDisplayable(Displayable d) {
        Display.getDisplay(instance).setCurrent(d);
    }

    /**
     * Opens a URL via the platform. Returns true on success, false on failure.
     */
    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            GameScreen.setFullScreen(false);
            showDisplayable((Displayable) null);
            int originalParam = 0;
            instance.platformRequest(url);
            // After a successful request the app starts to exit.
            instance.destroyApp(false);
        } catch (Exception e) {
            success = false;
        }
        GameScreen.setFullScreen(true);
        return success;
    }

    public static void skipNextTick() {
        tickSkipRequested = true;
    }
}
