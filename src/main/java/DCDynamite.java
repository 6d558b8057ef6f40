import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main MIDlet entry point. Extends GameMidlet with game loading, update, rendering, and input dispatch.
 */
public class DCDynamite extends GameMidlet implements Listener {

    private StateMachine machine;
    public static StateMachine activeMachine;
    private StateMachine pendingMachine;

    private boolean ready;
    private boolean loading;
    private int stepTotal;
    private int step;
    private int progress;
    private boolean imagesLoaded;

    private OutlinedText fontPlain;
    private OutlinedText fontWhite;
    private OutlinedText fontBold;
    private OutlinedText fontYellow;

    public static boolean inputReady = true;

    /** Advances the game by one frame, handling loading progress or delegating to the active state machine. */
    public void update(int ms) {
        // Until loading completes, each frame runs one loading step instead of game logic, so the
        // progress bar can repaint between steps.
        if (!ready) {
            advanceLoad();
            return;
        }
        // A machine switch is applied at the start of a frame, never in the middle of another
        // machine's update.
        if (pendingMachine != activeMachine) {
            activeMachine = pendingMachine;
        }
        if (activeMachine != null) {
            activeMachine.update(ms);
            // A progress value of -1 means loading has finished; once it is -1 it is no longer
            // refreshed from the machine.
            if (progress != -1) {
                progress = activeMachine.getProgress();
            }
        }
    }

    /**
     * Executes one step of the multi-step loading sequence: asset init, fonts, animations,
     * state machine creation, image table loading, and cache processing.
     */
    private void advanceLoad() {
        final int STEP_ASSETS = 0;
        final int STEP_FONTS = 1;
        final int STEP_ANIMS = 2;
        final int STEP_MACHINE = 3;
        final int STEP_IMG_MAP = 4;
        final int STEP_ANIM_TABLE = 5;
        final int STEP_COUNT = 6;

        // The first call only arms the sequence and returns, so paint shows 0% for a frame before
        // any asset work starts.
        if (!loading) {
            stepTotal = STEP_COUNT;
            step = 0;
            loading = true;
            return;
        }
        // Each call runs one step and advances it; the call after the last step finishes loading,
        // publishes the machine and resets frame timing.
        if (step < stepTotal) {
            switch (step) {
                case STEP_ASSETS:
                    initAssets();
                    break;
                case STEP_FONTS:
                    loadFonts();
                    break;
                case STEP_ANIMS:
                    loadAnimations();
                    break;
                case STEP_MACHINE:
                    machine = new StateMachine(65536, new GameConfig(this, fontYellow, fontPlain, fontWhite, fontBold));
                    break;
                case STEP_IMG_MAP:
                    loadImages();
                    break;
                case STEP_ANIM_TABLE:
                    // The size is read again on every pass, so if processNext shrinks the cache
                    // the loop covers fewer entries.
                    for (int i = 0; i < ImageCache.size(); i++) {
                        ImageCache.processNext();
                    }
                    break;
            }
            step++;
        } else {
            ready = true;
            loading = false;
            pendingMachine = machine;
            // Timing is reset here so the long loading frames do not inflate the first smoothed
            // tick deltas.
            initTiming();
        }
    }

    private static final int RES_INTRO_ANIM = 65658;
    private static final int RES_IMG_MAP = 196699;

    private void initAssets() {
        ImageCache.loadPalettes();
        GameConfig.introPlayer = new AnimPlayer(ImageCache.loadAnimation(RES_INTRO_ANIM), false);
        GameConfig.introPlayer.setSequence(0, -1, false);
        GameUtil.initSineTable();
    }

    private static final int[] E_ACT_IDS = {65590, 65592, 65591};
    private static final int[] E_MOV_IDS = {65593, 65595, 65594};
    private static final int[] P_ACT_IDS = {65596, 65597};
    private static final int[] P_MOV_IDS = {65598, 65599};

    private void loadFonts() {
        try {
            // The yellow font is medium sized, the others small.
            Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font whiteFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
            Font yellowFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            fontPlain = new OutlinedText(null, null, plainFont, 0, -1);
            fontWhite = new OutlinedText(null, null, whiteFont, 16777215, -1);
            fontBold = new OutlinedText(null, null, boldFont, 16777215, 0);
            fontYellow = new OutlinedText(null, null, yellowFont, 16776960, 0);
            ActionState.setFonts(fontYellow, fontWhite, fontBold);
        } catch (IOException ex) {
        }
    }

    private void loadAnimations() {
        Animation[] eActT = ImageCache.loadAnimations(E_ACT_IDS);
        Animation[] eMovT = ImageCache.loadAnimations(E_MOV_IDS);
        ActionState.setFirstAnimations(new AnimPlayer(eActT, true), new AnimPlayer(eMovT, true));
        Animation[] pActT = ImageCache.loadAnimations(P_ACT_IDS);
        Animation[] pMovT = ImageCache.loadAnimations(P_MOV_IDS);
        ActionState.setSecondAnimations(new AnimPlayer(pActT, true), new AnimPlayer(pMovT, true));
    }

    private void loadImages() {
        byte[] data = GameScreen.loadResource(RES_IMG_MAP);
        // Record layout: a count byte, then per entry one byte, two 4-byte ints (value and image
        // id) and one byte, 10 bytes in all. The count is a signed byte, so the loop runs for 1 to
        // 127 entries only.
        int count = data[0];
        int pos = 1;
        while (count > 0) {
            byte hintId = data[pos++];
            int textId = StateMachine.readInt(data, pos);
            pos += 4;
            int id = StateMachine.readInt(data, pos);
            pos += 4;
            byte priority = data[pos++];
            Image image = null;
            // An id of -1 stores a null image; otherwise the cache is tried first and the screen
            // loader is the fallback.
            if (id != -1 && (image = ImageCache.loadImage(id)) == null) {
                image = GameScreen.loadImage(id);
            }
            GameScreen.putEntry(hintId, textId, image, priority);
            count--;
        }
        imagesLoaded = true;
    }

    /**
     * Renders the loading progress bar during loading, or delegates to the active state machine
     * for progress bar (50-100%) or full rendering.
     */
    public void paint(Graphics g) {
        if (loading) {
            // Loading fills the first half of the bar, e.g. step 3 of 6 gives 25%; the machine's
            // own progress fills 50 to 100%.
            drawProgress(g, (step * 50) / stepTotal);
            return;
        }
        if (activeMachine != null) {
            if (progress != -1) {
                // Machine progress 0..100 maps to 50..100%, e.g. 40 gives 70%.
                drawProgress(g, 50 + (progress / 2));
            } else {
                activeMachine.render(g);
            }
        }
    }

    /**
     * Handles a key event: on the first one after input is re-armed, closes the current player
     * and resumes playback in states 0, 2 and 3, then forwards to the state machine.
     */
    public void handleKeyEvent(int keyCode, int action) {
        if (inputReady && activeMachine != null) {
            inputReady = false;
            // States 0, 2 and 3 restart the current player on the first key once input is
            // re-armed.
            if (activeMachine.currentState == 0 || activeMachine.currentState == 3 || activeMachine.currentState == 2) {
                GameScreen.closePlayer(GameScreen.currentPlayer);
                GameScreen.resumePlayer();
                inputReady = false;
            }
        }
        if (loading) {
            return;
        }
        if (activeMachine != null) {
            activeMachine.onKeyEvent(keyCode, action);
        }
    }

    /** Handles lifecycle events, managing input readiness and dispatching pause/hide to the state machine. */
    public void handleLifecycle(int event) {
        if (loading) {
            return;
        }
        if (activeMachine != null) {
            // Event 0 (the platform's pause) re-arms input, so the next key event may restart the
            // player again.
            if (event == 0 && !inputReady) {
                inputReady = true;
            }
            if (event == 1) {
                activeMachine.onPause();
            } else if (event == 5) {
                activeMachine.onHide();
            }
        }
    }

    public String[][] getMenuItems() {
        return new String[][]{{GameScreen.getText(47)}};
    }

    public String formatLabel(int table, int column, int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * Draws a centered progress bar at the given percentage.
     */
    private void drawProgress(Graphics g, int percent) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        // The bar is half the canvas width (88/176) and 8/208 of its height, at least 5 px; on a
        // 176x208 canvas that is 88x8.
        int barWidth = (GameScreen.getCanvasWidth() * 88) / 176;
        int barHeight = (GameScreen.getCanvasHeight() << 3) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        int x = (GameScreen.getCanvasWidth() - barWidth) >> 1;
        int y = (GameScreen.getCanvasHeight() - barHeight) >> 1;
        // Fill width leaves a 2 px margin on each side, e.g. 88 px at 50% gives 42 px.
        int i2 = ((barWidth - 4) * percent) / 100;
        g.setColor(0);
        g.drawRect(x, y, barWidth - 1, barHeight - 1);
        g.fillRect(x + 2, y + 2, i2, barHeight - 4);
    }
}
