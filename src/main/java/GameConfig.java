/*
 * Connects a game's menus, loading steps, saved progress, music and an animated arch background to
 * the GameScreen engine by answering the callbacks of the Renderer interface for each numbered
 * screen mode. On each tick getCellValue runs queued saves, menu and music work, advances timers
 * and the active panel or game controller, and returns a command code; drawLayer and drawLayerIn
 * paint the same modes, and onKeyEvent sends keys to the panel that owns the mode. Menu actions
 * reach attachTo and setFrame, which change selectedLevel, sound settings and progress, while
 * moveTo and setTimer load and release assets group by group. Progress lives in static fields that
 * are read from the "gamedata" record at construction and written back by saveGame whenever
 * saveQueued is set. The constructor has to run first, because it sets instance, allocates the
 * level arrays and wave rings, and loads saved data and strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Root scene controller that hooks the game's menus, loading steps, saved
 * progress and animated menu background into the GameScreen engine.
 */
public class GameConfig implements Renderer {

	/**
	 * Centralised game constants.
	 */
	public static final class GameConstants {
		private GameConstants() {}
		
		/**
		 * Sizes every per-level array and the per-level loops in saveGame and loadGame, so
		 * changing it also changes the layout of the "gamedata" record and makes older records
		 * read wrongly.
		 */
		private static final int TOTAL_LEVELS = 9;
		/**
		 * Levels 1 through UNLOCK_THRESHOLD - 2 are opened together with level 0; with 3 the loop
		 * runs only for level 1.
		 */
		private static final int UNLOCK_THRESHOLD = 3;
		/**
		 * Stored in selectedLevel by widget 17. Since 25 is not below TOTAL_LEVELS, a saved record
		 * holding it makes loadGame set currentLevelStars to 0.
		 */
		private static final int DIRECT_TO_LEVELS_INDEX = 25;
		/**
		 * Returned by getHeight for every mode.
		 */
		private static final int DEFAULT_PAGE_HEIGHT = 75;
		/**
		 * In splash mode 28 the store animation starts advancing once timeLeft drops below this;
		 * from the starting 12000 ms that is after 9000 ms.
		 */
		private static final int SPLASH_ANIMATION_LENGTH_MS = 3000;
		/**
		 * Fixed step length of the wave simulation in advanceWaves; leftover time carries over to
		 * the next tick.
		 */
		private static final int FIXED_UPDATE_INTERVAL_MS = 30;
		/**
		 * Size of the ring arrays behind the background arches and the number of arches paintWaves
		 * draws.
		 */
		private static final int WAVE_COUNT = 20;
		/**
		 * Interval between wave spawns; advanceWaves adds it back to the timer instead of setting
		 * it, so a late tick keeps the cadence.
		 */
		private static final int WAVE_SPAWN_INTERVAL_MS = 200;
    /**
     * Blend endpoints for the arches: paintWaves shades the oldest arch from START toward END, new
     * slots start with END, and the central arch is filled with END.
     */
    private static final int WAVE_BASE_START_COLOR = 0xE36B00;
    private static final int WAVE_BASE_END_COLOR = 0x300B07;
	}
	
	public static Image titleImage;

	/** Promotion screen: while set, every key exits (GameScreen.keyPressed). */
	public static boolean promoEnabled;
	public static Image promoImage;
	public static AnimPlayer introPlayer;
	/** A pause that came during a state transition, applied by the next key press. */
	public static boolean skipPending, repaintRequested, layoutDirty, pauseRequested;
	/** LevelMap.drawTile repaints single tiles only while this is set. */
	public static boolean drawEnabled = true;
	/**
	 * Only written here and cleared by a back key in mode 6.
	 */
	public static boolean soundMuted = false;

    /**
     * Set by the constructor to the most recently built controller.
     */
    public static GameConfig instance;

    /**
     * One-shot request: the next getCellValue calls saveGame and clears it, even on a tick that
     * later returns early.
     */
    public static boolean saveQueued;
    /**
     * While set, each getCellValue forwards the controller's time left to menuPanel and returns 19
     * as long as menuPanel.isEnabled(1) holds; the flag clears on the first tick where it does
     * not.
     */
    public static boolean menuPending;

    private Listener host;

    // controller
    private TextRenderer gameController;
    /**
     * Set by action codes 0, 22 and 65536, by widget 30 and by an EXIT result from the controller;
     * setSpeed group 36 reads it to apply the level colour override and clears it from step 17 on.
     */
    private boolean exitRequested;

    public static String titleText, subtitleText;
    /**
     * Set by action 65536 and cleared by 36; reported through isVisible(52), and makes spawn
     * enable options 1 to 3 on the mode 10 widget.
     */
    private boolean overlayShown;

    private String helpText;    

    /**
     * Countdown in milliseconds for splash modes 28 and 29; getCellValue subtracts the elapsed
     * time, and attachTo code 29 resets it to 5000.
     */
    private int timeLeft = 12000;

    private ActionState overlay;

    public static AnimPlayer sharedStore;

    // menus
    private ActionState lastWidget;
    /**
     * Last action code, replayed into switchTrack when refreshPending is set.
     */
    private int lastCode;

    /**
     * Static, set by init and consumed by the next getCellValue, which then schedules a music
     * refresh.
     */
    private static boolean paused;
    /**
     * Track id last started by switchTrack; -1 means none, so the next non-negative track is
     * started whatever it is.
     */
    private int lastScreenMode = -1;
    private boolean ready;
    private int focusIndex = -1;

    // Cheat configuration 
    private static final int[] cheatCode = { '7', '8', '7', '4' };
	/**
	 * Static and never cleared in this class; once set, isSaveLocked returns true and saveGame
	 * writes nothing for the rest of the run.
	 */
	private static boolean cheatUnlocked = false;
	/**
	 * Ring buffer of the last cheatCode.length mapped keys, allocated on the first key in mode 0;
	 * cheatPos counts keys written and picks the slot by modulo.
	 */
	private int[] cheatBuffer;
	private int cheatPos;
		
	/**
	 * Overlay shown when the cheat matches; painted only in mode 0 by drawLayerIn and released
	 * when hintTimer runs out.
	 */
	private ActionState hintOverlay;
	/**
	 * Milliseconds left for hintOverlay, counted down at the end of getCellValue.
	 */
	private int hintTimer;
    private boolean sessionStarted, sessionEnded;    

    /**
     * True when actionPanel reports type 4 at construction or its last nonzero getCost result was
     * 4; describeCell in mode 3 then swaps the slot 0 label for code -2.
     */
    private boolean allowBack = false;

    /**
     * Panel for modes 30, 37 and 40; actionPanel owns modes 33 to 35, 38 and 39 for updates,
     * painting and keys.
     */
    private Widget menuPanel;
    private Actor actionPanel;

    /**
     * While false, every getCellValue that gets past the menu check calls GameMidlet.skipNextTick;
     * action codes 0, 4, 10 and 65536 clear it.
     */
    public static boolean inputBlocked;    

    /**
     * Computed by loading group 3 steps 0 and 2 and reported by isVisible(45) and isVisible(47).
     */
    private boolean optionA, optionB;
    /**
     * One-shot set by reset(): the next getCellValue still runs the queued save, menu and music
     * work, then returns 0 before the resume and mode handling.
     */
    private boolean skipFrame;
    /**
     * Small monospace font built in the constructor and handed to TextRenderer and to the mode 7
     * and 8 widgets in spawn; it stays null if construction throws.
     */
    private OutlinedText defaultLabel;

    private OutlinedText secondaryLabel;

    private boolean introShown;

    // --- Game state bundle -------------------------------------------------

    public static boolean flagOne;
    public static boolean flagTwo;
    /**
     * Saved as the first byte of the record; it holds either a level index from levelLookup or one
     * of the fixed values 25 to 29 set in setFrame.
     */
    public static byte selectedLevel;

    /**
     * Per-level state: a level in state 2 gets status -1 and text 19 in the level menus; the
     * opening levels are set to 3. Negative values read back are turned into 2.
     */
    public static byte[] levelStates;
    /**
     * Per-level star count; 1 to 3 append text 64, 65 or 66 to the level's menu label, and
     * negative values read back are turned into 0.
     */
    public static byte[] levelStars;
    public static int[] levelScores;
    
    /**
     * Stars of the selected level, taken from levelStars when the record is loaded and zeroed by
     * resetProgress.
     */
    public static int currentLevelStars;
    public static int totalScore;
    public static int bonusScore;
    
    public static boolean flagThree;
    public static boolean flagFour;
    
    /**
     * When set, the next getCellValue replays lastCode through switchTrack and clears it.
     */
    public static boolean refreshPending;
    /**
     * Set on resume when the controller is in state 5 or its menu is open, and cleared by the
     * constructor.
     */
    public static boolean gameOver;
    /**
     * Makes the next switchTrack forget lastScreenMode, so the chosen track starts again even if
     * it is unchanged.
     */
    public static boolean resetPending;
    public static boolean muteMusic;

    /**
     * Maps menu selections to level indexes for setFrame and the level menus in addMenuItem.
     */
    private LevelLookup levelLookup;
   
    boolean dirty = false;

    /**
     * String tables filled by loadStrings from GameScreen texts; slots that it does not assign
     * stay null.
     */
    public static String[] menuLabels;
    public static String[] buttonLabels;
    public static String[] hintLabels;
    public static String[] messageLabels;
    
    public static String copyrightText;
	
    public static String[] confirmLabels;
    public static String[] helpLines;
    public static String versionText;
    public static String footerText;
    public static String[] yesNoLabels;

    public GameConfig(
            Listener host,
            OutlinedText font,
            OutlinedText panelTitle, OutlinedText panelBody, OutlinedText panelFooter) {

        instance = this;
        
        this.host = host;
        this.levelLookup = new LevelLookup();
        this.overlayShown = false;
        this.gameController = new TextRenderer();

        saveQueued = false;
        menuPending = false;

        // Default progress for a first run; loadGame later overwrites these fields from the saved
        // record if there is one.
        selectedLevel = 0;
        levelStates = new byte[GameConstants.TOTAL_LEVELS];
        levelStars = new byte[GameConstants.TOTAL_LEVELS];
        levelScores = new int[GameConstants.TOTAL_LEVELS];

        currentLevelStars = 0;
        totalScore = 0;
        
        // Allocates the wave rings, which getCellValue advances on every tick, and sizes each arch
        // from the canvas width.
        resetWaves();

        // Every level starts in state 2 with a score of 0.
        for (byte i = 0; i < GameConstants.TOTAL_LEVELS; i++) {
            if (i < GameConstants.TOTAL_LEVELS) {
            	levelStates[i] = 2;
            } else {
            	levelStates[i] = 4;
            }
        	
            levelScores[i] = 0;
        }

        // Opens level 0 and levels 1 to UNLOCK_THRESHOLD - 2 by setting them to state 3.
        levelStates[0] = 3;
 
        for (byte i = 1; i <= GameConstants.UNLOCK_THRESHOLD - 2; i++) {
            levelStates[i] = 3;
        }

        flagOne = false;
        flagTwo = false;
        flagThree = false;
        flagFour = false;

        this.secondaryLabel = font;

        sessionStarted = false;
        sessionEnded = false;
        this.menuPanel = GameScreen.createHandler();
        this.actionPanel = GameScreen.getProvider();
        // Starting value of the back-key rule that describeCell applies in mode 3; getCellValue
        // updates it from actionPanel results.
        allowBack = actionPanel.getType() == 4;

        // Initialize overlay resources before wiring TextRenderer.
        try {
            // If the font construction throws IOException, defaultLabel stays null and null is
            // passed on to setFonts.
            defaultLabel = new OutlinedText(
                    null, null,
                    Font.getFont(
                            Font.FACE_MONOSPACE,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL),
                    0,
                    -1
            );
        } catch (IOException e) {
        } 
        
        TextRenderer.setFonts(font, panelTitle, panelBody, panelFooter, defaultLabel);
    
		// Must follow the array allocation above, because loadGame writes into levelStates,
		// levelStars and levelScores instead of replacing them.
		loadGame();
		lastScreenMode = -1;

        ready = true;
        
        // The saved settings are read before they are written back, so a restart keeps them.
        loadSettings();
        
        // Writes back the sound mode that loadSettings just applied.
        saveSettings();
        // Runs after gameController is assigned, so the releaseDialogs call at its end reaches the
        // controller.
        loadStrings();
        
		refreshPending = false;
		gameOver = false;
		resetPending = false;        
    }

    /**
     * Nulling the field is what stops drawLayerIn from painting the overlay, and it keeps a second
     * call from releasing it twice.
     */
    private void dismissHint() {
        if (hintOverlay != null) {
            hintOverlay.release();
            hintOverlay = null;
        }
    }

    /**
     * Centres a panel three quarters of the canvas wide and three quarters tall less one line: on
     * a 240x320 canvas with 20-pixel lines it is 180x220 at (30, 50).
     */
    private void showHint() {
        int panelWidth = GameScreen.getCanvasWidth() - (GameScreen.getCanvasWidth() >> 2);
        int panelHeight = GameScreen.getCanvasHeight() - (GameScreen.getCanvasHeight() >> 2) - GameScreen.getLineHeight();
        int panelX = (GameScreen.getCanvasWidth() - panelWidth) >> 1;
        int panelY = (GameScreen.getCanvasHeight() - panelHeight) >> 1;

        // Shown for 2000 ms; getCellValue counts this down by the elapsed time and calls
        // dismissHint at zero.
        hintTimer = 2000;
        hintOverlay = new ActionState();
        hintOverlay.setSprite(1, 1, 3);
        hintOverlay.setLabels(TextRenderer.fontLarge, TextRenderer.fontTitle, TextRenderer.fontMono);

        hintOverlay.addItem(0, 1, GameScreen.getText(20), (Image[]) null, -1);
        hintOverlay.setPosition(1, 0);
        hintOverlay.setActive(4);
        hintOverlay.setBounds(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * The next getCellValue runs the resume handling; resetting lastScreenMode lets the following
     * switchTrack restart the music.
     */
    public void init() {
        paused = true;
        lastScreenMode = -1;
    }

    /**
     * Consume queued input and update timers, returning the next command code.
     */

	public int getCellValue(int timestamp, int event) {

        // Here timestamp is the current screen mode and event is the elapsed milliseconds. The
        // pending save runs before any early return, so a queued save is not lost on a skipped or
        // menu-blocked tick.
        if (saveQueued) {
            saveGame();
            saveQueued = false;
        }

        if (menuPending) {
            // Command 0 gets the controller's remaining time as its only argument; 19 is returned
            // and menuPending kept while menuPanel stays enabled at 1.
            menuPanel.processCommand(0, new int[] {
                gameController.getTimeLeft()
            }, null
            );
            if (menuPanel.isEnabled(1)) {
                return 19;
            }

            menuPending = false;
        }        

        if (refreshPending) {
            // Replays the last action's music choice; after setFlag(true) has reset lastScreenMode
            // this starts the track again.
            switchTrack(lastCode);
            refreshPending = false;
        }

        if (!inputBlocked)
        	GameMidlet.skipNextTick();

        if (skipFrame) {
            skipFrame = false;
            return 0;
        }

        // Resume handling runs once after init. In mode 36 it returns 18, the same code as a PAUSE
        // result, unless the controller is in state 3, 4, 5, 7, 11, 12 or 14 or its menu is open.
        if (paused) {
            try {
                paused = false;
                refreshPending = true;
                if (gameController.getState() == 5 || gameController.menuOpen) {  
                	gameOver = true;
                }
                
                if (timestamp == 36) {
                	if (gameController.getState() != 3 && gameController.getState() != 4 
                			&& gameController.getState() != 7 && gameController.getState() != 11
                			&& gameController.getState() != 5 && !gameController.menuOpen
                			&& gameController.getState() != 14 && gameController.getState() != 12) {
                		return 18;
                	}
                }
            } catch (Exception e) {
            	// Any exception here is printed and the tick goes on to the mode switch.
            	System.out.println("excetion=" + e);
            }
        }
        
        switch (timestamp) {

            case 28:
                // Splash countdown: below 0 it returns -2; in the last 3000 ms the store animation
                // advances by the elapsed time, and a finished animation also returns -2. store
                // comes from loading group 4 step 0 and has to exist before this point.
                timeLeft -= event;

                if (timeLeft < 0) {
                    return -2;
                } else if (timeLeft < GameConstants.SPLASH_ANIMATION_LENGTH_MS) {
                    if (store.isFinished()) {
                        return -2;
                    }
                    store.advance(event);
                }
                break;

            case 29:
                // Plain countdown with no animation; a back key in onKeyEvent sets timeLeft to 0
                // so the next tick returns -2.
                timeLeft -= event;
                if (timeLeft < 0) {
                    return -2;
                }
                break;

            case 30:
            {
                // Any nonzero menu status ends the mode with -3.
                int state =
                        menuPanel.getStatus(event);

                if (state != 0) {
                    return -3;
                }
                break;
            }

            case 33:
			case 34:
            case 35:
            case 38:  
			case 39:   
            {
                // A nonzero cost result also updates allowBack; mode 35 answers -3 and the other
                // action panel modes answer -2.
                int state =
                        actionPanel.getCost(event);

                if (state != 0) {
                    allowBack = (state == 4);
                    if (timestamp == 35)
                    	return -3;
                    return -2;
                }
                break;
            }

            case 36: // GAME CONTROLLER
            {
            	Profiler.start(2);
                int state =
                        gameController.update(event);
                Profiler.stop(2);
                
                // Text animations get the same elapsed time as the controller.
                OutlinedText.tick(event);

                final int PAUSE = 1;
                final int DIALOG = 2;
                final int LEVEL_COMPLETE = 3;
                final int EXIT = 4;
                
                if (state == PAUSE) {
                	System.out.println("pause");
                	return 18;
                } else if (state == DIALOG) {
                    if (gameController.getState() == 7 || gameController.getState() == 6) {
                        return 20;
                    } else {
                        return -2;
                    }
                } else if (state == EXIT) {
                	exitRequested = true;
                	return 27;
                } else if (state == LEVEL_COMPLETE) {
                	return 21;
                }
                break;
            }

            case 37:
            case 40:
            {
                // Modes 37 and 40 end with -2 instead of the -3 that mode 30 gives.
                int state =
                        menuPanel.getStatus(event);
                
                if (state != 0) {
                    return -2;
                }
                break;
            }
        }
        
       	// The background moves on every tick that reaches this point, in any mode, so it keeps
       	// animating behind the menus.
       	advanceWaves(event);

        if (hintTimer > 0) {
            hintTimer -= event;
            
            if (hintTimer <= 0) {
                dismissHint();
            }
        }
        
	    // -1 means no command on this tick.
	    return -1;
    }

    /**
     * Clears to white and centres backdrop, which loading group 4 step 1 loads and setTimer(4)
     * nulls; Graphics.drawImage throws NullPointerException on a null image, so mode 29 needs that
     * step to have run.
     */
    private void paintBackdrop(Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(
			0, 0,
			GameScreen.getCanvasWidth(),
			GameScreen.getCanvasHeight());

        graphics.drawImage(
				backdrop,
				GameScreen.getCanvasWidth() >> 1,
				GameScreen.getCanvasHeight() >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
    }
	
    /**
     * Splash animation built at group 4 step 0, advanced in mode 28, jumped to its last frame by a
     * back key and released by setTimer(4).
     */
    private AnimPlayer store;
    private Image logoImage;
    private Image logoCenter;
    private Image logoLeft;
    private Image logoRight;	    
    private Image backdrop;

    /**
     * Mode numbers match those in getCellValue and onKeyEvent, so each mode paints the panel whose
     * updates it runs.
     */
    public void drawLayer(int mode, Graphics graphics) {

        switch (mode) {
            case 28: {
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0,
						GameScreen.getCanvasWidth(),
						GameScreen.getCanvasHeight());    	
		        break;
            }

            case 29:
            {
            	paintBackdrop(graphics);
            	break;
            }

            case 30:
            case 37:
            case 40:
                // The wave background is painted first so the panel draws over it.
                paintMainScreen(graphics, mode);
                menuPanel.paint(graphics);
                break;

            case 33:
			case 34:
            case 35:
            case 38:  
			case 39:   
            {
                paintMainScreen(graphics, mode);
                actionPanel.paint(graphics);
                break;
            }

            case 36: // GAME CONTROLLER
                Profiler.start(3);
                // The profiler times the controller's paint under id 3, then draws its own overlay
                // on top.
                gameController.paint(graphics);
                Profiler.stop(3);
                                
                Profiler.draw(graphics);
                break;
        }
    }

	/**
	 * Called when a menu action fires; flags change first, then modes 4 and 10 save the sound
	 * mode, the action picks the music, and the menu and code are kept for setFrame and for the
	 * music refresh.
	 */
	public void attachTo(int mode, int actionCode, ActionState menu) {

		switch (actionCode) {
            case 0: {
                inputBlocked = false;
                // Mode 32 also switches the menu to active state 4.
                if (mode == 32) {
                    menu.setActive(4);
                }
                exitRequested = true;
                break;
            }

            case 4:
            case 10: {
            	inputBlocked = false;
                break;
            }

            case 22: {
                exitRequested = true;
                break;
            }

            case 29: {
                // Restarts the mode 29 countdown at 5000 ms.
                timeLeft = 5000;
                break;
            }

            case 36: {
                overlayShown = false;
                break;
            }

            case 65536: {
            	inputBlocked = false;
                overlayShown = true;
                exitRequested = true;
                break;
            }
        }
        
        // Modes 4 and 10 are the ones whose widgets carry the sound value (slot 1 and slot 5 in
        // spawn), so leaving them stores the setting.
        if (mode == 4 ||
        	mode == 10) {
            saveSettings ();
         }

        switchTrack(actionCode);

        lastWidget = menu;
        lastCode = actionCode;
    }

    private void markIntroShown() {
        introShown = true;
    }

    private void clearBackdrop() {
    }

	/**
	 * The mapped key feeds the cheat buffer and the back-key test; panels receive the raw keyCode
	 * and action.
	 */
	public void onKeyEvent(int mode, int keyCode, int action) {

        int event =
                GameScreen.mapKeyCode(keyCode);

        // A back key is either key '5' on an action 0 press, or entry value 0 on an action 3
        // event.
        boolean backKeyPressed =
                ((action == 0) && (event == '5')) ||
                ((action == 3) && GameScreen.getEntryValue(keyCode) == 0);

        switch (mode) {
            case 0: {
                // Cheat entry only counts action 0 presses, and only while application string 16
                // exists.
                if (action == 0 && GameScreen.getAppString(16) != null) {
                    if (cheatBuffer == null) {
                        cheatBuffer = new int[cheatCode.length];
                    }
                    // Writes the key at cheatPos % 4, then checks slots cheatPos+1 to cheatPos+4,
                    // oldest to newest, against the code. After the keys 7, 8, 7, 4 land in slots
                    // 0 to 3 with cheatPos 3, slots 0, 1, 2, 3 are checked in turn and all match.
                    cheatBuffer[cheatPos % cheatCode.length] = event;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatCode.length && !mismatch; i++) {
                        if (cheatBuffer[(cheatPos + i + 1) % cheatCode.length] != cheatCode[i]) {
                            mismatch = true;
                        }
                    }
                    if (!mismatch) {
                    	// On a match the controller's pending input is cleared and the hint
                    	// overlay opens for 2000 ms; saving stops from here on.
                    	cheatUnlocked = true;
                    	gameController.clearInput(); 
                        showHint();
                    }
                    cheatPos++;
                }
                break;
            }

            case 6:
                if (backKeyPressed) {
                    soundMuted = false;
                }
                break;

            case 8:
            case 33:
			case 34: 
			case 35:  
			case 38:  
			case 39:
                this.actionPanel.setPosition(keyCode, action);
                break;

            case 28:
                if (backKeyPressed) {
                    // A back key skips the splash: the animation jumps to its last frame and
                    // timeLeft goes to 0, so the next tick returns -2.
                    store.setFrame(store.getFrameCount() - 1);
                    timeLeft = 0;
                }
                // fall through

            case 29:
                // The mode test keeps the fall-through from mode 28 from doing this twice.
                if (mode == 29) {
                	if (backKeyPressed) {
                		timeLeft = 0;
                	}
            	}
                break;

            case 30:
            case 37:
            case 40:
                menuPanel.onKey(keyCode, action);  
                break;

            case 31:
            case 32:
			case 36: // GAME CONTROLLER
			case 41:
            case 42:
			case 43:
                this.gameController.onKey(keyCode, action);
                break;
        }
    }

    public boolean isVisible(int index) {

        // Indexes 48 and 49 ask the action panel; 45 and 47 return flags computed during loading
        // group 3.
        switch (index) {
            case 44:
                return false;
            case 45:
                return optionA;
            case 46:
                return true;
            case 47:
                return optionB;
            case 48:
                return actionPanel.isPassable(3);
            case 49:
                return actionPanel.isPassable(5);
            case 50:
                return false;
            case 51:
                return false;
            case 52:
                return overlayShown;
            case 53:
                return false;
            default:
                return false;
        }
    }

	public void drawLayerIn(int mode, Graphics g, ActionState widget) {
		
		// Modes 4 and 5 draw their widget on plain white; other modes draw it over the wave
		// background.
		if (isTransitioning(widget)) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());			
		} else {
			paintMainScreen(g, mode);
		}		
		
		widget.paint(g);
		
        // The cheat hint is painted above the widget, and only in mode 0.
        if (mode == 0) {
            if ((hintOverlay != null)) {
            	hintOverlay.paint(g);
            }
        }
	}

    /**
     * Every mode that calls this gets only the wave background.
     */
    private void paintMainScreen(Graphics g, int mode) {
    	paintWaves(g);
    }
    
    /**
     * Reacts to the widget chosen in the last menu; most cases read lastWidget, so attachTo must
     * have run first.
     */
    public void setFrame(int mode, int widgetID) {
        switch (widgetID) {
            case 2:
            case 22:
            {
                gameController.restartLevel();
                break;
            }
           
            case 3: {
            	gameController.requestRedraw(); 
                break;
            }
 
            case 5:
            case 60:
            case 64:
            {
                // Widgets 5, 60 and 64 set the midlet's exiting flag.
                GameMidlet.getInstance().exiting = true;
                break;
            }

            case 6:
            case 7:
			case 8:
			case 9:
			case 10: {
                levelLookup.setSelected(lastWidget.getSelected());
                break;
            }

            case 12:
			case 13:
            case 14:
            case 15:
            case 16:
            case 32:
			case 33:
			case 34:
			case 35:
			case 36:
            case 38:
            case 39:
            case 40:
			case 41:
			case 42: 
			case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
			{
            	// Maps the chosen entry to a level index through levelLookup and truncates it to a
            	// byte for storage.
            	selectedLevel = (byte) levelLookup.lookupLevel(lastWidget.getSelected());
                break;
            }            

            case 17:
            {
            	selectedLevel = GameConstants.DIRECT_TO_LEVELS_INDEX;
                break;
            }

            case 23:
			case 24:
			case 56:
            case 57:
            {
            	// Widget 57 reads slot 1 and the others slot 5, the same slots spawn fills for
            	// modes 4 and 10. The value is applied, saved, and followed by one play of sound
            	// 65540.
            	int soundSetting = (widgetID == 57) ? 1 : 5;
				int checkVal = lastWidget.getValue(soundSetting);
				
				GameScreen.applySoundMode(checkVal);
				GameScreen.setPlayState(checkVal);
				saveSettings();
				
                GameScreen.playSound(65540, 1);
                
                break;
            }

            case 25:
            case 26:
            case 58:
			case 59:
			case 61:
            {
                // Widgets 25, 26, 58, 59 and 61 wipe saved progress.
                resetProgress();
                break;
            }
	             
			case 27:
                gameController.onShow();
                break;

            case 29:
            {
                gameController.setNextState(7);
                break;
            }

            case 30:
            {
                exitRequested = true;
                break;
            }
	
			case 37: {
	        	// Fixed values 26 to 29 are at or above TOTAL_LEVELS, so if saved they give
	        	// currentLevelStars 0 on the next load.
	        	selectedLevel = 26;
	    	   	break;
			}
	    	
            case 43: {
	        	selectedLevel = 27;
	    	   	break;
			}

	    	case 49: {
	        	selectedLevel = 28;
	    	   	break;
			}

	        case 55: {
	        	selectedLevel = 29;
	    	   	break;
			}

            case 62:
            {
                setSoundMode(true);
                break;
            }

            case 63:
            {
                setSoundMode(false);
                break;
            }
        }
    }

	/**
	 * Returns the label for a slot. In mode 3, slot 0 uses code -2 when allowBack is set; in mode
	 * 0, slot 0 is the action panel's name and slots 7 and 11 get null; code -2 in mode 4 slot 3
	 * and mode 10 slot 6 also returns null.
	 */
	public String describeCell(int mode, int actionCode, int timestamp) {
	
		if (mode == 3) {
			if (timestamp == 0 && allowBack) {
					actionCode = -2;
			}
		} else if (mode == 0) {
			if (timestamp == 0) {
			        return actionPanel.getName();
			} else if (timestamp == 11) {
					return null;
			} else if (timestamp == 7) {
				return null;
		    }
		} else if (actionCode == -2
				&& ((mode == 4 && timestamp == 3) ||
				(mode == 10 && timestamp == 6))) {
			return null;
		}
	    
		return GameScreen.getText(actionCode);
	}

    private static final int WAVE_COUNT = GameConstants.WAVE_COUNT;
	/**
	 * Ring of arch widths, one slot per arch; a zero marks a free slot for spawning, and waveHead
	 * is where the spawn search starts and the slot overwritten when none is free.
	 */
	private int[] waveHeights;
	private int[] waveColors;
	/**
	 * Offsets each arch was spawned with; waveOffsetX and waveOffsetY are the live offsets that
	 * drift toward waveTargetX and waveTargetY one pixel per step.
	 */
	private int[] waveOffsetsX, waveOffsetsY;
	private int waveHead;
	private int waveOffsetX, waveOffsetY;
	/**
	 * Time not yet spent on fixed 30 ms steps.
	 */
	private int waveTick;
	private int waveSpawnTimer;
	private int waveTargetX, waveTargetY;


	/**
	 * Type 1 sets mode 7 and 8 widgets to the monospace label; type 2 fills the current sound mode
	 * into the setting widgets and sets their options.
	 */
	public void spawn(int mode, ActionState widget, int type) {
		
		if (type == 1) {
			
			switch (mode) {
			
				case 7:
				case 8:
	                widget.setLabels(null, defaultLabel, defaultLabel);
					break;
			}
			
		} else if (type == 2) {
			
			int value = GameScreen.getSoundMode();		
	
			switch (mode) {
			
		        case 4:
			        widget.setSlotValue(1, value);
				    break;
				    
	                case 10:
	                    widget.setSlotValue(5, value);
	
	                    // When the overlay action is active, options 1 to 3 are enabled and the
	                    // widget is hidden.
	                    if (overlayShown) {
	                        widget.enableOption(1);
	                        widget.enableOption(2);
	                        widget.enableOption(3);
			                widget.setVisible(false);
	                    }
	                    
	                    if (gameController != null) {
		                    // In controller states 3 and 4 option 1 is also enabled; the widget is
		                    // hidden whenever a controller exists.
		                    if (gameController.getState() == 3 || gameController.getState() == 4) { 
		                        widget.enableOption(1);
		                    }	               
			                widget.setVisible(false);	                    	
	                    }
	
	                    break;
	
	                case 17:
	                    onWidgetReady(widget);
	                    break;
				}
			}
	}
	
	/**
	 * Codes 8 and 9 are inactive; every other code is active.
	 */
	public boolean isActive(int actionCode) {
	
		switch (actionCode) {
			case 8:
			case 9:	
				return false;
			default:
				break;
		}
		
		return true;
	}

/**
 * Index 1 can move only in modes 0 and 2; other indexes never can.
 */
public boolean canMove(int mode, int index) {
		
		if (index == 1) {
			return mode == 0 || mode == 2;
		}
		
		return false;
	}
	
	    
    /**
     * Number of loading steps for each group, which must match the steps moveTo handles. Group 4
     * has two extra steps (assets at 0, backdrop at 1) before the sprite steps, and group 0 has
     * one extra, step 0, which marks the intro shown.
     */
    public int getState(int index) {
        // moveTo acts on group 3 steps 0 to 3; steps 4 and 5 only clear the loading flag and log.
        switch (index) {
            case 0:
                return SpriteFactory.getCount(1) + 1;

            case 2:
                return SpriteFactory.getCount(2);

            case 4:
                return SpriteFactory.getCount(0) + 2;

            case 3:
                return 6;
        }
        return 0;
    }
    
    /**
     * Runs one loading step; GameScreen calls it for each index below getState(group), so each
     * step does a small amount of work.
     */
    public void moveTo(int group, int index) {
    	
    	// Cleared at the start of every step.
    	TextRenderer.loading = false;

		Logger.log("loadStateGroup group " + group + " step " + index);
  
        switch (group) {
            case 0:
                if (index == 0) {

                    if (!introShown) {
                        markIntroShown();
                    }

                } else {
                    // Step 0 is taken by the intro mark, so sprite step n loads sprite n - 1.
                    SpriteFactory.loadGroup(1, index - 1, 0);
                }
                
                break;

            case 2:
            	Profiler.start(18);
                // Level sprites are loaded for the controller's current level, so the level has to
                // be set before group 2 loads.
                SpriteFactory.loadGroup(2, index, gameController.getLevelIndex());
            	Profiler.stop(18);
                break;

            case 4:
                if (index == 0) {
                	
                	// Builds the splash animation and the three logo images; if an image fails,
                	// the error is printed and loading goes on, leaving the later images null.
                	store = new AnimPlayer(ImageCache.loadAnimation(65600), false);
                	
                	try {
                		logoLeft = Image.createImage("/logo_1.png");
                		logoCenter = Image.createImage("/logo_0.png");
                		logoRight = Image.createImage("/logo_2.png");
                	} catch (IOException e) {
                		e.printStackTrace();
                	}
                    
                } else if (index == 1) {
                    ensureBackdrop();
                } else {
                    // Steps 0 and 1 are used above, so sprite loading starts at step 2 with sprite
                    // 0.
                    SpriteFactory.loadGroup(0, index - 2, 0);
                }
                break;

           case 3:

        	   // Even steps read a flag and odd steps act on it, so step 1 depends on step 0 and
        	   // step 3 on step 2; running them out of order uses a stale flag.
        	   if (index == 0) { 
                   optionA = actionPanel.isPassable(2);
               } else if (index == 1) {
            	   if (optionA) {
              			actionPanel.update();
            	   }
               } else if (index == 2) { 
                   optionB = menuPanel.isEnabled(2);
               } else if (index == 3) {
            	   if (optionB) {
              			menuPanel.reset();
            	   }
               }
      		}
        }

    /**
     * Releases what the matching load group created; group 4 calls store.releaseFrames, so group 4
     * step 0 must have run first.
     */
    public void setTimer(int mode, int index) {
    	
        switch (mode) {
            case 0:
            	clearBackdrop();
                break;
      
            case 2:
            	gameController.clearRefs();
                SpriteFactory.release(2);
                break;
        
                
            case 4:
                // Everything built by load group 4 is dropped here, so a later mode 28 or 29 needs
                // that group loaded again.
                store.releaseFrames();
                store = null;
                logoImage = null;
                logoCenter = null;
                logoLeft = null;
                logoRight = null;
                AnimPlayer.emptyHook();
                backdrop = null;
                SpriteFactory.release(0);
                break;
        }
    }

    public int getKind(int mode) {

        // Modes 30, 31, 35 and 43 report 100, mode 36 reports the controller's progress, and mode
        // 32 shows two hints before reporting 0.
        switch (mode) {
            case 30:
            case 31:
            case 35:
            case 43:
                return 100;

            case 32: {
                GameScreen.showHint(1, 0);
                GameScreen.showHint(5, 4);
                return 0;
            }

            case 36: {
                return gameController.getProgress();
            }
        }
        return 0;
    }


    public int getHeight(int mode) {
        return	GameConstants.DEFAULT_PAGE_HEIGHT;
    }

    public void setFlag(int mode, boolean enabled) {
        // Enabled releases music and effects and forgets the last track, so the refresh on resume
        // starts it again; disabled reinitialises the midlet's timing.
        if (enabled) {
            GameScreen.releaseMusic();
            GameScreen.releaseSfx();
			lastScreenMode = -1;
        } else {
            GameMidlet.getInstance().initTiming();
        }
    }

    @Override
    public void setSpeed(int group, int index) {

        // Step 1 of groups 30 and 35 queries the panel and then resets or updates it.
        switch (group) {
        	case 30: {
                if (index == 1) {
                    menuPanel.isEnabled(0);
                    menuPanel.reset();
                }
                break;
            }
        	case 35: {
        		if (index == 1) {
        			actionPanel.isPassable(4);
        			actionPanel.update();
        		}
        		break;
        	}
            case 36: { // GAME CONTROLLER
            	// The controller receives every step; from step 8 on, while exitRequested is set,
            	// the level colour override gets step - 8, so steps 8 to 17 give 0 to 9, and the
            	// flag clears at step 17.
            	gameController.setFrame(index);
            	
            	if (index >= 8 && exitRequested) {
            		gameController.setColorOverride(selectedLevel, index - 8); 
            		
            		if (index >= 17) {
            			exitRequested = false;
            		}
            	}
                break;
            }            
        }            
    }

    /**
     * Loads the backdrop once; later calls keep the loaded image until setTimer(4) nulls it.
     */
    private void ensureBackdrop() {
        if (backdrop == null) {
            backdrop = GameScreen.loadImage(65537);
        }
    }

    @Override
    public void setRange(int group, int index) {
        overlay = null;
    }

    /**
     * Turning sound on keeps a nonzero mode (2 stays 2) and turns 0 into 3; turning it off gives
     * 0.
     */
    private void setSoundMode(boolean enabled) {
        int mode = GameScreen.getSoundMode();
        if (enabled) {
            if (mode == 0) {
                mode = 3;
            }
        } else {
            mode = 0;
        }
        GameScreen.setPlayState(mode);
        GameScreen.applySoundMode(mode);
    }

    /**
     * Chooses one of two tracks from the action code: the game controller uses 65539 in state 3
     * and 65541 otherwise, and unlisted codes stop the music. A track is started only when it
     * differs from lastScreenMode, so repeated calls leave it playing.
     */
    private void switchTrack(int actionCode) {

        int screenMode = -1;

		if (resetPending) {
			resetPending = false;
		 	lastScreenMode = -1;
		}
		       	
        switch (actionCode) {

			case 0:
        	case 1:
	        case 2:
        	case 3:
		    case 5:
            case 14:
	        case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 29:
            case 30:
            case 40:
        		screenMode = 65541;
                break;

			case 22:
        	case 23:
            case 24:
        	case 25:     	
		    case 26:
		    case 27:
            case 65536: {
                screenMode = 65539;
                break;
            }
           
            case 36: { // GAME CONTROLLER
            	switch (gameController.getState()) {
            		case 3:
            			screenMode = 65539;
            			break;
            			
            		default:
            			screenMode = 65541;
            			break;
            	}
            	
            	break;
            }
        }

        if (screenMode == -1) {
            GameScreen.releaseMusic();
        } else if (screenMode != lastScreenMode) {
            GameScreen.playSound(screenMode, -1);
        }
        lastScreenMode = screenMode;
    }

    private void saveSettings() {
        // Four-byte record with only byte 1 used for the sound mode; loadSettings reads the same
        // byte back.
        byte[] data = new byte[4];

        data[1] = (byte)GameScreen.getSoundMode();

        GameScreen.writeRecordChecked("settings", data, 1);
    }

    private void loadSettings() {
        byte[] data = GameScreen.readRecord("settings");
        
        // With no record the current sound settings are left as they are.
        if (data != null) {
            byte savedSound = data[1];
            
			GameScreen.applySoundMode(savedSound);
			GameScreen.setPlayState(savedSound);
        }
    }

    private void resetProgress() {

        // Replaces the saved progress with a null record, then puts in memory the same defaults as
        // the constructor; levelScores keeps its array and is zeroed in place.
        GameScreen.writeRecordChecked("gamedata", null, 1);

		menuPanel.update();
        selectedLevel = 0;
        flagOne = false;
        flagTwo = false;
        flagThree = false;
        flagFour = false;

        levelStates = new byte[GameConstants.TOTAL_LEVELS];
        levelStars = new byte[GameConstants.TOTAL_LEVELS];
        currentLevelStars = 0;

        // Clear progress state.
        
        for (byte i = 0; i < GameConstants.TOTAL_LEVELS; i++) {
            if (i < GameConstants.TOTAL_LEVELS) {
            	levelStates[i] = 2;
            } else {
            	levelStates[i] = 4;
            }
        	
            levelScores[i] = 0;
        }

        bonusScore = 0;
        totalScore = 0;
        levelStates[0] = 3;
 
        for (byte i = 1; i <= GameConstants.UNLOCK_THRESHOLD - 2; i++) {
            levelStates[i] = 3;
        }
    }

	/** Persist current progress snapshot (level list, flags, totals). */
    private void saveGame() {

	    // After the cheat no progress is written at all.
	    if (isSaveLocked()) {
	    	return;
	    }	    

        ByteArrayOutputStream baos =
                new ByteArrayOutputStream();
        DataOutputStream dos =
                new DataOutputStream(baos);
        try {
            // Layout, which loadGame reads in the same order: byte level, four flag bytes, int
            // total, then per level byte state, byte stars and int score, then byte level code and
            // int bonus. With 9 levels that is 1 + 4 + 4 + 54 + 1 + 4 = 68 bytes.
            dos.writeByte(selectedLevel);

            
            if (flagOne) {
                dos.writeByte(1);
            } else {
                dos.writeByte(0);
            }
            if (flagTwo) {
                dos.writeByte(1);
            } else {
                dos.writeByte(0);
            }
            
            if (flagThree) {
                dos.writeByte(1);
            } else {
                dos.writeByte(0);
            }
            if (flagFour) {
                dos.writeByte(1);
            } else {
                dos.writeByte(0);
            }
            
            dos.writeInt(totalScore);

            for (byte i = 0; i < GameConstants.TOTAL_LEVELS; i++) {
            	
                dos.writeByte(levelStates[i]);
                dos.writeByte(levelStars[i]);
                dos.writeInt(levelScores[i]);                
            }
            
            dos.writeByte(TextRenderer.levelCode);
            
            dos.writeInt(bonusScore);

            // The record is written only after every field has gone through the stream; an
            // IOException skips the write and leaves the old record in place.
            dos.close();
            byte[] data = baos.toByteArray();
            GameScreen.writeRecordChecked("gamedata", data, 0);
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing record keeps the constructor defaults. A short record throws EOFException, an
     * IOException that is caught, so the fields read before it keep their new values and the rest
     * keep their defaults.
     */
    private void loadGame() {
        byte[] data = GameScreen.readRecord("gamedata");
        if (data != null) {
            try {
            	
                ByteArrayInputStream bais =
                        new ByteArrayInputStream(data);
                DataInputStream dis =
                        new DataInputStream(bais);

                selectedLevel = dis.readByte();

                flagOne = dis.readByte() == 1;
                flagTwo = dis.readByte() == 1;
                
                flagThree = dis.readByte() == 1;
                flagFour = dis.readByte() == 1;
                
                totalScore = dis.readInt();

                for (byte i = 0; i < GameConstants.TOTAL_LEVELS; i++) {
                    levelStates[i] = dis.readByte();
                    
                	// Negative bytes are replaced with defaults: state 2 for states and 0 for
                	// stars.
                	if (levelStates[i] < 0) {
                		levelStates[i] = 2;
                    } 
                    
                    levelStars[i] = dis.readByte();
                    
					if (levelStars[i] < 0) {
						levelStars[i] = 0;
				    }

                    levelScores[i] = dis.readInt();
                }

                TextRenderer.levelCode = dis.readByte();
                bonusScore = dis.readInt();
                
                // Stars of the saved level, or 0 when selectedLevel holds one of the values 25 to
                // 29 rather than a level index.
                currentLevelStars = selectedLevel < GameConstants.TOTAL_LEVELS && levelStars[selectedLevel] >= 0
                        ? levelStars[selectedLevel] : 0;
            } catch (IOException ignored) {
            }
        }
    }

    public void reset() {
        skipFrame = true;
    }

    /**
     * Modes 4 and 5 are laid out as centred panels by bindTo and painted on white by drawLayerIn.
     */
    private boolean isTransitioning(ActionState widget) {
        return widget.getMode() == 4
                || widget.getMode() == 5;
    }
    
    /**
     * Decides whether a slot in a mode may receive an item, dialog or button; any pair not blocked
     * here is allowed, and modes 24 and 27 block slots 0 to 5.
     */
    private boolean isAllowed(int mode, int index) {

        switch (mode) {
            case 0:
                if (index == 5) return false;
                if (index == 1) return false;
                if (index == 4) return false;
                if (index == 0) return actionPanel.getName() != null;
                if (index == 11) return false;
                if (index == 7) return false;
                if (index == 3) return false;
                if (index == 6) return false;
                break;

            case 2:
                if (index == 4) return false;
                if (index == 2) return false;	
                break;

            case 4:
            	if (index == 0) return false;
            	if (index == 1) return true;
            	if (index == 2) return false;
                if (index == 4) return false;
                if (index == 3) return false;
                break;

            case 10:
            	if (index == 4) return false;
            	if (index == 5) return true;
    	        if (index == 7) return false;
                if (index == 6) return false;
                break;
	
            case 18:
                if (index == 0) return false;
                if (index == 1) return false;
                if (index == 2) return false;
                break;
                
            case 22:
  	            if (index == 5) return false;
  	            if (index == 4) return false;
  	            if (index == 3) return false;
  	            if (index == 2) return true;
                break;
                
            case 23:
            	if (index == 3) return false;
            	if (index == 4) return false;
            	if (index == 5) return false;
                break;

            case 24:
            	if (index == 0) return false;
            	if (index == 1) return false;
            	if (index == 2) return false;
            	if (index == 3) return false;
            	if (index == 4) return false;
            	if (index == 5) return false;
                break;
                
            case 25:
            	if (index == 3) return false;
            	if (index == 4) return false;
            	if (index == 5) return false;
               	break;
               	
            case 26:
               	if (index == 3) return false;
               	if (index == 4) return false;
               	if (index == 5) return false;
               	break;

            case 27:
            	if (index == 0) return false;
            	if (index == 1) return false;
            	if (index == 2) return false;
            	if (index == 3) return false;
            	if (index == 4) return false;
            	if (index == 5) return false;
                break;
        }

        return true;
    }

	public void drawSprite(int mode, ActionState overlay, int timestamp, int actionCode, int index) {
		overlay.setSprite(timestamp, actionCode, index);
	}

	public void showText(int mode, ActionState overlay, String lowAssetText, AnimPlayer animCap,
					  	int index) {

		// The animation wins over the text: the text is passed only when no animation is given.
		overlay.setText
			(animCap == null ? lowAssetText : null, animCap, index);
	}
		  
	public void showImage(int mode, ActionState overlay, String lowAssetText,
							 	Image imageCap, int index) {
		
		overlay.setText
				(imageCap == null ? lowAssetText : null, imageCap, index);
	}
		  
    public void placeAt(int mode, ActionState overlay, int actionCode, int index) {
    	overlay.setPosition(actionCode, index);
    }

	public void addMenuItem(int mode, ActionState overlay, int timestamp,
					 	int status, String lowAssetText, AnimPlayer animCap,
					 	Image[] imageCap, int port) {

	    // Slots filtered out by isAllowed get nothing. Level menus may mark a slot disabled with
	    // status -1 and text 19, or append a star suffix.
	    if (isAllowed(mode, timestamp)) {
	    
	    	int gap = 0;
	        int height = 0;
	        
	        switch (mode) {
				case 22: {
				    // Mode 22 checks every third level: slot 0 is level 0, slot 1 is level 3, slot
				    // 2 is level 6.
				    int levelIndex = (timestamp == 0) ? 0 : timestamp * 3;
	
				    if (levelStates[levelIndex] == 2) {
				        status = -1;
				        lowAssetText = GameScreen.getText(19);
				    }
					
					break;
				}
				
				case 23: {
					// Mode 23 looks up the level through group 0 of levelLookup; a level in state
					// 2 breaks out before the star suffix, so it shows only text 19.
					int levelIndex = levelLookup.getIndex(timestamp, 0);
	
				    if (levelStates[levelIndex] == 2) {
				        status = -1;
				        lowAssetText = GameScreen.getText(19);
				        break;
				    }
					
	                // One to three stars append "-" and text 64, 65 or 66; other counts leave the
	                // label as it is.
	                switch (levelStars[levelIndex]) {
	            		case 1:
	                        lowAssetText += "-" + GameScreen.getText(64);
	                        break;
	
	            		case 2:
	                        lowAssetText += "-" + GameScreen.getText(65);
	                        break;
	
	            		case 3:
	                        lowAssetText += "-" + GameScreen.getText(66);
	                        break;
	
	            		default:
					}
					
					break;
				}
				
				case 25: {
					// Same as mode 23 but with lookup group 1.
					int levelIndex = levelLookup.getIndex(timestamp, 1);
				    
				    if (levelStates[levelIndex] == 2) {
				        status = -1;
				        lowAssetText = GameScreen.getText(19);
				        break;
					}

	                switch (levelStars[levelIndex]) {
            	  	    case 1:
             		        lowAssetText += "-" + GameScreen.getText(64);
                    		break;

            		   	case 2:
                            lowAssetText += "-" + GameScreen.getText(65);
                            break;

        	            case 3:
      		                lowAssetText += "-" + GameScreen.getText(66);
		                    break;

		        		default:
		        	}
					
					break;
				}
				
				case 26: {
				    // Same as mode 23 but with lookup group 2.
				    int levelIndex = levelLookup.getIndex(timestamp, 2);
					
				    if (levelStates[levelIndex] == 2) {
				        status = -1;
				        lowAssetText = GameScreen.getText(19);
				        break;
					}

	                switch (levelStars[levelIndex]) {
            		    case 1:
            		        lowAssetText += "-" + GameScreen.getText(64);
                            break;
	
            		    case 2:
                            lowAssetText += "-" + GameScreen.getText(65);
                            break;
	
            		    case 3:
                            lowAssetText += "-" + GameScreen.getText(66);
                            break;

          	  			default:
			        }
					
					break;
				}
	        }
			
			// An animation takes priority over the image array when both are given.
			if (animCap != null) {
				overlay.addItem(timestamp, status,
					lowAssetText, animCap, port);
				return;
			}
			
			overlay.addItem(timestamp, status,
				lowAssetText, imageCap, port);
		}
	}
	
	public void addDialog(int mode, ActionState overlay, int timestamp, 
				String lowAssetText, AnimPlayer topAnim, Image[] topImage, 
				String[] highAssetTexts, AnimPlayer bottomAnim, 
				Image[] bottomImage, int timeout) {

		if (isAllowed(mode, timestamp)) {
			// The image form is used only when both animations are null; if either exists the
			// animation form is used, with the other one possibly null.
			if (topAnim == null && bottomAnim == null) {
				overlay.setDialog(timestamp, lowAssetText, topImage,
					highAssetTexts, bottomImage, timeout);
				return;
			}
				
			overlay.setDialog(timestamp, lowAssetText, topAnim, 
					highAssetTexts, bottomAnim, timeout);
		}
	}
	
	public void addButton(int mode, ActionState overlay, int timestamp,
				String lowAssetText, AnimPlayer animCap, Image[] imageCap, int x, int y, 
				int anchor) {
	
		if (isAllowed(mode, timestamp)) {
			if (animCap != null) {
				overlay.setButton(timestamp, lowAssetText, animCap, x, y, anchor);
				return;
			}
			
			overlay.setButton(timestamp, lowAssetText, imageCap, x, y, anchor);
		}
	}

	public void attach(int mode, ActionState overlay, int timestamp) {
		overlay.setActive(timestamp);
	}

	/**
	 * Non-centred widgets fill the whole canvas at (0, 0); for modes 4 and 5 the widget measures
	 * itself within the canvas less one line and is centred in that area.
	 */
	public void bindTo(int mode, ActionState widget) {
		
		int width = GameScreen.getCanvasWidth();
		int height = GameScreen.getCanvasHeight();
		int x = 0;
		int y = 0;
		
		if (isTransitioning(widget)) {
			
			width = GameScreen.getCanvasWidth();
			height =
					GameScreen.getCanvasHeight() - GameScreen.getLineHeight();
	
			// Height is measured at the width the widget chose. On 240x320 with 20-pixel lines, a
			// 200x100 result is placed at (20, 100).
			width = widget.measureWidth(width);
			height = widget.measureHeight(width, height);
	
			x = (GameScreen.getCanvasWidth() - width) >> 1;
			y = (GameScreen.getCanvasHeight() - GameScreen.getLineHeight() - height) >> 1;
		}

		widget.setBounds(x, y, width, height);
	}

	/**
	 * Modes 7, 8, 28 and 29 report no item; every other mode does.
	 */
	public boolean hasItem(int mode) {
		switch (mode) {
			case 7:
			case 8:
			case 28:
			case 29:
				return false;
			default:
				return true;
		}
	}

	/**
	 * Loading screen: index is a percentage of the bar. On a 240-wide canvas the bar is 120 pixels
	 * with 116 inside, so 50 fills 58 pixels; its height is at least 5 pixels, which is what a
	 * 320-high canvas gets.
	 */
	public void paintAt(Graphics g, int index, int timestamp) {
	
		int w = GameScreen.getCanvasWidth();
		int h = GameScreen.getCanvasHeight();
		
		g.setColor(0xBA6C48);
		g.fillRect(0, 0, w, h);
		
		Logger.log("load " + index);
		
		GameScreen.clearHud();

		int barWidth = w >> 1;
		int barHeight = Math.max(h >> 6, 5);
		int barX = (w - barWidth) >> 1;
		int barY = (h - barHeight) >> 1;
		int fillWidth = ((barWidth - 4) * index) / 100;

		g.setColor(0x000000);
		g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
		
		g.setColor(0xFFFFFF);
		g.fillRect(barX + 2, barY + 2, fillWidth, barHeight - 4);
	}

    private void onWidgetReady(ActionState widget) {
    }

    /**
     * Refresh menu/text arrays from resources.
     */
    private void loadStrings() {

            	// Reloads all static label tables from GameScreen texts, allocating new arrays
            	// each time.
            	helpText = GameScreen.getText(61);
             	
    	        menuLabels = new String[6];
            	
            	menuLabels[0] = GameScreen.getText(97); 
    	    	menuLabels[1] = GameScreen.getText(-2); 
            	menuLabels[4] = GameScreen.getText(-2);
            	menuLabels[5] = GameScreen.getText(-2);  
    	
    	        buttonLabels = new String[2];
    	       	buttonLabels[0] = GameScreen.getText(-2);

    	        hintLabels = new String[6];
            	hintLabels[0] = GameScreen.getText(53);
                hintLabels[1] = GameScreen.getText(55);
            	hintLabels[2] = GameScreen.getText(-2);
            	hintLabels[3] = GameScreen.getText(-2);
       	    	hintLabels[4] = GameScreen.getText(-2);
            	hintLabels[5] = GameScreen.getText(-2);  
    	    	
    	        messageLabels = new String[17];
            	messageLabels[0] = GameScreen.getText(99);
            	messageLabels[1] = GameScreen.getText(100);
                messageLabels[2] = GameScreen.getText(102);
                messageLabels[3] = GameScreen.getText(103);
            	messageLabels[4] = GameScreen.getText(-2);
            	messageLabels[5] = GameScreen.getText(-2);
                messageLabels[6] = GameScreen.getText(-2);
                messageLabels[7] = GameScreen.getText(-2);
                messageLabels[8] = GameScreen.getText(104);
                messageLabels[9] = GameScreen.getText(105);
                messageLabels[10] = GameScreen.getText(106);
                messageLabels[11] = GameScreen.getText(107);
            	messageLabels[12] = GameScreen.getText(-2);
	            messageLabels[13] = GameScreen.getText(-2);
                messageLabels[14] = GameScreen.getText(108);
            	messageLabels[15] = GameScreen.getText(109);
            	messageLabels[16] = GameScreen.getText(110);
            	
            	copyrightText = GameScreen.getText(101);
            	
            	confirmLabels = new String[2];
               	confirmLabels[0] = GameScreen.getText(58);
            	confirmLabels[1] = GameScreen.getText(75);
            	
            	helpLines = new String[9];
            	helpLines[0] = GameScreen.getText(-2);
            	helpLines[1] = GameScreen.getText(-2);
            	helpLines[2] = GameScreen.getText(-2);
              	helpLines[3] = GameScreen.getText(-2);
              	helpLines[4] = GameScreen.getText(-2);
              	helpLines[5] = GameScreen.getText(-2);
              	helpLines[6] = GameScreen.getText(-2);
              	helpLines[7] = GameScreen.getText(-2);
            	helpLines[8] = GameScreen.getText(-2);
            	
            	versionText = GameScreen.getText(-2);
            	footerText = GameScreen.getText(-2);
            	yesNoLabels = new String[2];
            	
            	yesNoLabels[0] = GameScreen.getText(9);
				    yesNoLabels[1] = GameScreen.getText(10);
				    
					titleText = GameScreen.getText(62);
			    	    
				    subtitleText = GameScreen.getText(63);

            	    // After the strings change, the controller, when one exists, is told to
            	    // release its dialogs.
            	    if (gameController != null) {
            	    	gameController.releaseDialogs();
            	    }
    }

    /**
     * True only after the cheat has matched, and then for the rest of the run.
     */
    public static boolean isSaveLocked() {
    	
	    if (cheatUnlocked) {
	    	return true;
	    }
        
        return false;
    }    

    /**
     * Draws the arches starting at waveHead and shades them from START to END colour, so later and
     * smaller ones paint over earlier ones. Each is a rectangle 70% as tall as it is wide, topped
     * by a filled upper half-circle, centred horizontally at 40% of the height and shifted by half
     * its saved offset.
     */
    private void paintWaves(Graphics g) {
		int w = GameScreen.getCanvasWidth(), h = GameScreen.getCanvasHeight();
		int boatWidth = w * 15 / 10;
		int boatHeight = h * 10 / 10;
		int flagWidth = w * 15 / 50;
		int flagHeight = flagWidth * 7 / 10;
		int shoreY = h * 4 / 10;
		int h0;
		
		int spawnCount = -1;
		int head = waveHead;
		
		for (int j = 0; j < WAVE_COUNT; j++) {
			int w0 = waveHeights[head];
			h0 = waveHeights[head] * 7 / 10;
			
			if (spawnCount == -1) {
				spawnCount = j;
			}
			
			int x0 = (w >> 1) - (w0 >> 1) + waveOffsetsX[head] / 2;
			g.setColor(GameUtil.blendColor(
					GameConstants.WAVE_BASE_START_COLOR, 
					GameConstants.WAVE_BASE_END_COLOR, (j * 255 / WAVE_COUNT)));
			g.fillRect(x0, shoreY + waveOffsetsY[head] / 2, w0, h0);
			g.fillArc(x0, shoreY - (w0 / 2) + waveOffsetsY[head] / 2, 
					w0, w0, 0, 180);
			
			head = (head + 1) % WAVE_COUNT;
		}
		
		// The central arch is drawn last at the spawn width, 30% of the canvas (72x50 on a
		// 240-wide canvas), and follows the live offsets.
		int x0 = (w >> 1) - (flagWidth >> 1) + waveOffsetX / 2;
		int y = shoreY + waveOffsetY / 2;
		g.setColor(GameConstants.WAVE_BASE_END_COLOR);
		g.fillRect(x0, y, flagWidth, flagHeight);
		g.fillArc(x0, y - (flagWidth / 2), 
				flagWidth, flagWidth, 0, 180);

	}
	
	/**
	 * Walks from waveHead and changes at most one stored colour per call, the first that differs
	 * from a half-strength blend at its ring position, so colours settle one slot per step.
	 */
	private void updateWaveColors() {
		int head = waveHead;
		
		for (int j = 0; j < WAVE_COUNT; j++) {
			int color = GameUtil.blendColor(
					GameConstants.WAVE_BASE_START_COLOR, 
					GameConstants.WAVE_BASE_END_COLOR, (j * 255 / WAVE_COUNT) / 2); 
			
			if (color != waveColors[head]) {
				waveColors[head] = color;
				break;
			}
			
			head = (head + 1) % WAVE_COUNT;
		}	
		
	}
	
	private void advanceWaves(int elapsedMillis) {

		int flagWidth;
		
		// Runs whole 30 ms steps from the accumulated time: 75 ms from zero runs two steps and
		// keeps 15.
		waveTick += elapsedMillis;

		while (waveTick >= GameConstants.FIXED_UPDATE_INTERVAL_MS) {
			updateWaveColors();
			
			waveTick -= GameConstants.FIXED_UPDATE_INTERVAL_MS;

			int index = waveHead;
			
			for (int i = 0; i < WAVE_COUNT; i++) {
				if (waveHeights[i] != 0) {
					// The slot i places after waveHead grows by 3 + max(-2, 16 - i): 19 at the
					// head, 9 ten places on and 1 from 18 on. The step happens only where
					// waveHeights[i] is nonzero.
					int shrink = Math.max(-2, - 4 + (WAVE_COUNT - i));
					waveHeights[index] += 3 + shrink;
				}
				
				index = (index + 1) % WAVE_COUNT;
			}
			
			// Live offsets move one pixel per step toward their targets and stop there.
			if (waveOffsetX > waveTargetX) {
				waveOffsetX--;
			} else if (waveOffsetX < waveTargetX) {
				waveOffsetX++;
			}

			if (waveOffsetY > waveTargetY) {
				waveOffsetY--;
			} else if (waveOffsetY < waveTargetY) {
				waveOffsetY++;
			}
		}

		flagWidth = GameScreen.getCanvasWidth() * 15 / 50;
		
		waveSpawnTimer -= elapsedMillis;
		
		// Adding the interval back keeps the cadence: a timer at -10 becomes 190.
		if (waveSpawnTimer <= 0) {
			waveSpawnTimer += GameConstants.WAVE_SPAWN_INTERVAL_MS;
			
			int j = waveHead;
			
			// Fills the first empty slot from waveHead onward; when every slot is used, the head
			// slot is overwritten and waveHead advances, so the ring rotates.
			for (int i = 0; i < WAVE_COUNT; i++) {
				if (waveHeights[j] == 0) {
					waveHeights[j] = flagWidth;
					waveOffsetsX[j] = waveOffsetX;
					waveOffsetsY[j] = waveOffsetY;
					waveColors[j] = GameConstants.WAVE_BASE_END_COLOR;
					break;
				} else if (i == WAVE_COUNT - 1) {
					waveHeights[waveHead] = flagWidth;
					waveOffsetsX[waveHead] = waveOffsetX;
					waveOffsetsY[waveHead] = waveOffsetY;
					waveColors[waveHead] = GameConstants.WAVE_BASE_END_COLOR;
					
					waveHead = (waveHead + 1) % WAVE_COUNT;
				}
				
				j = (j + 1) % WAVE_COUNT;
			}
		}
		
		// Once the X offset has reached its target and nextRandom() % 100 is 0, a zero target
		// becomes a new one, 20 to 69 or -20 to -69 for non-negative random values, and a nonzero
		// target goes back to 0, so the arches drift out and back.
		if ((waveOffsetX == waveTargetX) && (GameUtil.nextRandom() % 100 == 0)) {
			if (waveTargetX == 0) {
				if ((GameUtil.nextRandom() % 2 & 1) == 0) {
					waveTargetX = GameUtil.nextRandom() % 50 + 20;
				} else {
					waveTargetX = -GameUtil.nextRandom() % 50 - 20;
				}
			} else {
				waveTargetX = 0;
			}
		}

		// The Y offset follows the same rule independently.
		if ((waveOffsetY == waveTargetY) && (GameUtil.nextRandom() % 100 == 0)) {
			if (waveTargetY == 0) {
				if ((GameUtil.nextRandom() % 2 & 1) == 0) {
					waveTargetY = GameUtil.nextRandom() % 50 + 20;
				} else {
					waveTargetY = -GameUtil.nextRandom() % 50 - 20;
				}
			} else {
				waveTargetY = 0;
			}
		}	
	}
	
	/**
	 * Allocates the rings only once; every slot starts at the spawn width with zero offsets, so no
	 * slot is free until a height is cleared, and the head, timers and offsets go back to zero.
	 */
	private void resetWaves() {
		if (waveHeights == null) {
			waveHeights = new int[WAVE_COUNT];
			waveOffsetsX = new int[WAVE_COUNT];
			waveOffsetsY = new int[WAVE_COUNT];
			waveColors = new int[WAVE_COUNT];
		}
		
		for (int i = 0; i < WAVE_COUNT; i++) {
			waveHeights[i] = GameScreen.getCanvasWidth() * 15 / 50;
			waveOffsetsX[i] = 0;
			waveOffsetsY[i] = 0;
			waveColors[i] = GameConstants.WAVE_BASE_END_COLOR;
		}
		
		waveSpawnTimer = GameConstants.WAVE_SPAWN_INTERVAL_MS;
		waveHead = 0;
		waveTick = 0;
		waveTargetY = 0;
		waveTargetX = 0;
		waveOffsetY = 0;
		waveOffsetX = 0;
	}    
}
