/*
 * Runs one level of a tile-digging game on a MIDP canvas: it loads the level in numbered steps,
 * advances the simulation each frame, turns key events into moves, bomb use and menu choices, and
 * draws the map, player, HUD, dialogs and message banners. The host drives it through setFrame
 * while loading, then through update(deltaMs), paint(g) and onKey; update returns a nonzero code
 * only when handleInput asks the caller to leave the screen. State changes go through setNextState
 * and take effect only at the start of the next update, in applyNextState, which also builds the
 * intro, pause and result dialogs. Play time is kept as livesLeft blocks of 35 units plus
 * timeRemaining, and each move, tile and bomb spends from it through subtractTime. Score, the
 * score shown on the HUD, the fonts and the coin sprites are static fields, shared by every
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    /**
     * Percentages of the canvas used for the board size: DIALOG_MARGIN_L for the width and
     * DIALOG_MARGIN_S for the height.
     */
    private static final int DIALOG_MARGIN_S = 62;
    private static final int DIALOG_MARGIN_L = 75;
    /**
     * Length in ms of one cash-in. It is also the divisor that spreads the cash-in's coins and the
     * score count-up over that time.
     */
    private static final int CASH_DELAY = 500;
    /**
     * Index into Tables.timeouts, whose entry is the capacity that renderHud scales the coin pile
     * by. The constructor resets it to 0.
     */
    public static int currentTier;
    /**
     * Score last shown on the HUD. renderScore moves it to score once no cash-in is running, and
     * the star checks in updateSpawn and updateGoldBonus compare against it rather than against
     * score.
     */
    public static int highScore;
    /**
     * Current score. initGoals sets it to the level's start score; gold, cash-ins and bonuses
     * raise it, and a respawn lowers it by 4000.
     */
    public static int score;
    /**
     * Reset to 0 in loadLevel phase 5. It is added to GameConfig.totalScore when a level ends with
     * a score at or above the stored one.
     */
    public static int currentDepth;
    /**
     * Computed once when the class initializes, so GameScreen must report the canvas size before
     * first use. A 240 by 320 canvas gives a 180 by 198 board, offset by 30 and 61.
     */
    public static int boardWidth = GameScreen.getCanvasWidth() * DIALOG_MARGIN_L / 100;
    public static int boardHeight = GameScreen.getCanvasHeight() * DIALOG_MARGIN_S / 100;
    public static int boardOffsetX = (GameScreen.getCanvasWidth() - TextRenderer.boardWidth) / 2;
    public static int boardOffsetY = (GameScreen.getCanvasHeight() - TextRenderer.boardHeight) / 2 + 0;
    public static boolean soundFlag = false;
    /** Cleared by GameConfig at each group load step. */
    public static boolean loading;
    /** Saved with the progress record (GameConfig.saveGame). */
    public static byte levelCode;
    /**
     * Loading runs setupScreen for these parts, then loadLevel phases 0 to 6, one per step.
     */
    private static final int[] SETUP_PARTS = {0, 1, 5, 6};
    /**
     * Eleven steps in total: four setup parts plus seven loadLevel phases. setFrame maps step
     * numbers onto both ranges.
     */
    private static final int LOAD_STEPS = SETUP_PARTS.length + 7;
    public static AnimPlayer coinAnim;
    public static AnimPlayer coinPile;
    public static AnimPlayer coinSpark;
    public static AnimPlayer coinBurst;
    public static AnimPlayer coinFlash;
    public static AnimPlayer coinSpin;
    public static AnimPlayer coinGlow;
    /**
     * True while no cash-in coins are in flight. While it is true, each expired type-15 particle
     * counts as arriving gold and calls player.dig; while it is false, each one counts down
     * cashCoinsInFlight instead.
     */
    public static boolean cashReady;
    /**
     * Set by the last loadLevel phase and cleared by restartLevel and clearRefs. While it is
     * false, getProgress reports the full step count, so the level is loaded again.
     */
    public static boolean levelReady;
    public static LevelData levelData;
    public static OutlinedText fontSmall;
    public static OutlinedText fontLarge;
    public static OutlinedText fontTitle;
    public static OutlinedText fontMono;
    public static OutlinedText fontBold;
    /**
     * Map size in tiles after widening. viewCols is at least enough 28-pixel columns to cover the
     * canvas, while layerCols keeps the level's own column count. Level column c sits at map
     * column c + (viewCols - layerCols) / 2.
     */
    public int viewCols;
    public int viewRows;
    public int layerCols;
    /**
     * Milliseconds of screen shake left. centerCameraOn only ever raises it, update counts it
     * down, and paint jitters the view while it is positive.
     */
    public int shakeTime;
    public boolean menuOpen;
    /**
     * Items of the level's tag-6 layer, handed to levelMap.reset in phase 6. It stays null when
     * the level has no such layer.
     */
    Empty[] items;
    FrameTable frameTable;
    ByteSource byteSource;
    /**
     * Bits of the keys held down now. onKey clears a bit when its key is released.
     */
    private int keyHeld;
    /**
     * Bits of keys pressed since they were last handled. handleInput tests both sets and clears
     * only this one, so a tap released before the next processed frame still acts once.
     */
    private int keyPressed;
    /**
     * Command code from eventType 3 in onKey, or -1 when there is none. handleInput consumes it
     * before the per-state keys.
     */
    private int pendingKey = -1;
    /**
     * Current and requested state. A nextState of -1 means no change is pending, and a state of -1
     * makes paint draw a black screen.
     */
    private int state;
    private int nextState;
    /**
     * Milliseconds into the respawn fade. It counts up to 500 in state 8 and back down to 0 in
     * state 9, and paint turns it into the fade alpha.
     */
    private int pauseTimer;
    /**
     * Milliseconds gathered for free-look scrolling in state 2. handleDpad spends them at one
     * pixel per 5 ms.
     */
    private int stepAccumulator;
    /**
     * Time gathered until at least 16 ms have passed, so a simulation step never runs shorter than
     * that.
     */
    private int frameAccumulator;
    private boolean needsLayout;
    private boolean pausedFlag;
    private boolean messageShown;
    private boolean needsRedraw;
    private boolean dirtyFlag;
    private ProgressBar progressBar;
    private int levelIndex;
    /**
     * Index of the next star threshold in layerTimes that has not been reached; it is 3 when all
     * three are reached.
     */
    private int layerIndex;
    /**
     * The three star score thresholds. layerDirs[i] is set to 1 when threshold i is reached and to
     * -1 when the score falls back below it.
     */
    private int[] layerTimes = new int[3];
    private int[] layerDirs = new int[3];
    private boolean tutorialActive;
    private boolean goldCollected;
    private boolean tutorialSeen;
    private boolean goldFlagPending;
    private boolean pendingHudRefresh;
    private Digger player;
    private boolean pendingPlayerInit;
    private Listener tickClock;
    private LevelMap levelMap;
    private int cameraX;
    private int cameraY;
    private int targetCameraX;
    private int targetCameraY;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean moveUp;
    private boolean moveDown;
    /**
     * Remaining play time is livesLeft * 35 + timeRemaining units. addTimeTick turns one of
     * livesLeft into 35 units whenever timeRemaining runs out.
     */
    private int livesLeft;
    private int timeRemaining;
    /**
     * Counts ordinary moves so that every fifth one costs one unit. A -3 move result forces the
     * next charge to be the cheap one.
     */
    private int hitCounter;
    /**
     * Low-time warnings still to give. It starts at Tables.offsets.length, and subtractTime lowers
     * it by one per warning.
     */
    private int healthLeft;
    private SlotSelector itemBar;
    private int cashActive;
    private ActorPool actorPool;
    private int timeBonusTimer;
    private int resultFlag = 0;
    private int hintCounter = 0;
    private int[] layerCells = null;
    private ActionState dialog;
    private byte pendingFlag;
    private GoldVeinManager goldVeins;
    private IconSlot bombs;
    private Empty powerUps;
    private AnimPlayer explosionSprite;
    private ParticleSystem effects;
    /**
     * Three pending banner texts shared by every instance. Slot 0 is the one shown, and
     * queueMessage drops a text when all three slots are taken.
     */
    private static String[] messageQueue = new String[3];
    /**
     * messageAge is how long the banner has stayed fully shown, messageOffset is its vertical
     * slide position and messageSpeed is how fast it slides.
     */
    private int messageAge;
    private ActionState messageBox;
    private int messageOffset;
    private int messageSpeed;
    private int deathReason;
    private boolean hasMenuA;
    private boolean hasMenuB;
    private boolean hasMenuC;
    private boolean hasMenuD;
    private AnimPlayer[] messageImages;
    private String titleLine;
    private String subtitleLine;
    private String footerLine;
    private int hintTimer;
    /**
     * Stars earned, 0 to 3, set by refreshStats from the score against the three thresholds.
     */
    private byte bonusTier;
    private int bonusCounter;
    /**
     * Eight goal rows. Column 0 holds the goal type, or -1 when the row is unused; columns 1 and 2
     * hold the values refreshStats fills, and column 3 holds the target. initGoals puts each goal
     * in the row equal to its type, which refreshStats relies on when it writes rows 0, 1 and 4
     * directly.
     */
    private int[][] actionRows = new int[8][4];
    private AnimPlayer[] hudIcons;
    private String labelText = "";
    private String progressText = "";
    private String timerText = "";
    private String countText = "";
    private String statusText = "";
    private String bestText = "";
    /**
     * goldChunksToCash is the energy being cashed, cashCoinsInFlight counts the coins sent to the
     * score that have not landed, and cashTimer holds the ms gathered toward the next coin.
     */
    private int goldChunksToCash;
    private int cashCoinsInFlight;
    private int cashTimer;
    private int pendingSlot;
    private int comboCounter;
    private int dialogX;
    private int dialogY;
    private AnimPlayer[] menuSprites;
    private final int firstIndex;
    private final int secondIndex;
    private final int thirdIndex;
    private String[] labelTexts;
    private final int fourthIndex;
    private int lastLevelValue;
    private String timeLabel;
    private int lastTimeText;
    private String scoreLabel;
    private int lastScoreValue;
    private AnimPlayer clockIcon;
    private ActionState footerDialog;
    private ActionState resultDialog;
    private int lastDelta;
    /**
     * Costs read from the level. Index 0 is the cost per step, 1 to 17 are the costs per tile
     * result of a move, and 18 is the cost per bomb. applyItem indexes this array by the move
     * result, so results must stay below 19.
     */
    private int[] levelParams;
    private boolean resumed;
    /**
     * When messageKey is not -1, messageDone[messageKey] keeps the current banner on screen by
     * resetting its age each frame.
     */
    private boolean[] messageDone;
    private int messageKey;
    private int bonusSlot;
    private int bonusDuration;
    private int bonusScore;
    private int streak;
    private boolean bonusActive;
    private int bonusIndex;

    /**
     * Clears the static levelReady and currentTier, so a new instance always loads its level from
     * the start.
     */
    public TextRenderer() {
        firstIndex = 0;
        secondIndex = 1;
        thirdIndex = 2;
        fourthIndex = 3;
        lastLevelValue = -1;
        lastTimeText = -1;
        messageKey = -1;
        levelReady = false;
        currentTier = 0;
    }

    public int getMaxLevel() {
        return 18;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Does nothing until setupScreen(0) has created the item bar.
     */
    public void refreshItems() {
        if (itemBar != null) {
            itemBar.initLabels();
        }
    }

    /**
     * Builds the part named by stateId; case 0 keeps an existing SlotSelector.
     */
    public void setupScreen(int stateId) {
        switch (stateId) {
            case 0:
                if (itemBar == null) {
                    itemBar = new SlotSelector();
                }
                break;
            case 1:
                // A new IconSlot is made on every load, so no bomb from a previous level carries
                // over.
                bombs = new IconSlot();
                break;
            case 5:
                // loadLevel phase 6 resets this ParticleSystem, so part 5 must run before the
                // level phases.
                effects = new ParticleSystem(0);
                break;
            case 6:
                // initHud loads the coin and clock sprites that renderHud and updateGoldBonus use
                // each frame.
                this.initHud();
                break;
            default:
                break;
        }
    }

    /**
     * Only records the request; applyNextState commits it at the start of the next update.
     */
    public void setNextState(int newState) {
        nextState = newState;
        // State 7 blanks the screen at once, because paint draws black while state is -1. This
        // lasts until the results screen is built.
        if (nextState == 7) {
            state = -1;
        }
    }

    /**
     * Runs the side effects of entering nextState, then commits it. The cases still see the old
     * state here, and buildPauseMenu checks nextState to know that it is building the results.
     */
    private void applyNextState() {
        switch (nextState) {
            case 1:
                // Leaving state 3 or 14 for play asks GameConfig to refresh.
                if (getState() == 3 || getState() == 14) {
                    GameConfig.refreshPending = true;
                }
                pendingHudRefresh = true;
                setMenuOpen(pendingHudRefresh);
                break;
            case 2:
                pendingHudRefresh = false;
                setMenuOpen(pendingHudRefresh);
                break;
            // A request for state 3 or 4 copies the current state back into nextState, so the
            // commit below leaves the state unchanged.
            case 3:
            case 4:
                nextState = state;
                break;
            // Level intro: formats the three star thresholds and builds the intro card that lists
            // them together with any goals.
            case 5:
                GameConfig.refreshPending = true;

                titleLine = GameUtil.formatNumberLocalized(levelData.getStar1Score(), true);
                subtitleLine = GameUtil.formatNumberLocalized(levelData.getStar2Score(), true);
                footerLine = GameUtil.formatNumberLocalized(levelData.getStar3Score(), true);
                loadLabels();
                this.hasMenuA = false;
                this.hasMenuB = false;
                this.hasMenuC = false;
                this.hasMenuD = false;

                // The dig target shown is four less than the level's count, the same offset
                // initGoals uses; a count of 24 shows 20.
                if (levelData.getTargetCount() > 0) {
                    this.hasMenuA = true;
                    GameConfig.messageLabels[2] = GameScreen.formatText(GameScreen.getText(-2),
                            new String[] {levelData.getTargetCount() - 4 + ""});
                }

                if (levelData.hasGoldGoal()) {
                    this.hasMenuD = true;
                }

                this.footerDialog = null;
                buildResultMenu();
                break;
            // Level end: stores a new best score, works out the stars, unlocks the next level when
            // the stars improve, and queues a save.
            case 7:
                GameConfig.refreshPending = true;

                clearMessages();
                this.itemBar.deactivate();
                this.hintTimer = 1000;

                // A score equal to the stored one also counts, so currentDepth is added again on a
                // tied replay.
                if (score >= GameConfig.levelScores[levelIndex]) {
                    GameConfig.levelScores[levelIndex] = score;
                    GameConfig.totalScore += currentDepth;
                }

                refreshStats();

                // A negative stored star count is read as 0.
                GameConfig.currentLevelStars = GameConfig.levelStars[levelIndex] >= 0
                        ? (int) GameConfig.levelStars[levelIndex] : 0;

                // Only an improvement in stars writes the level's stars, marks the level with
                // state 1 and unlocks the next one.
                if (this.bonusTier > GameConfig.currentLevelStars) {
                    GameConfig.levelStars[levelIndex] = this.bonusTier;
                    GameConfig.levelStates[levelIndex] = 1;
                    this.markLevelUnlocked();
                }

                this.resultDialog = null;
                buildPauseMenu();
                GameConfig.saveQueued = true;
                GameConfig.menuPending = true;
                break;
            default:
                break;
        }

        // Leaving intro state 6 for any real state resets the star progress. On levels other than
        // 0 it also queues a hint that names the first threshold.
        if (state == 6 && this.nextState != 6 && this.nextState != -1 && !isDemoMode()) {
            layerIndex = 0;
            if (this.levelIndex != 0) {
                messageShown = true;
                queueMessage(GameScreen.formatText(GameConfig.hintLabels[0],
                        new String[] {GameUtil.formatNumber(layerTimes[layerIndex])}));
            } else {
                onStateChanged(player.getTileIndex());
            }
            messageImages = null;
        }

        // The commit clears stepAccumulator so free-look scrolling does not jump. It also closes
        // any open menu and drops keys pressed during the change.
        state = nextState;
        nextState = -1;
        stepAccumulator = 0;
        resumeGame();
        clearInput();

        // State 6 lasts only one update before it requests state 1, and the commit of state 1 sets
        // the soft keys.
        if (state != 6) {
            updateSoftKeys();
        }
    }

    /**
     * Moves entries of GameConfig.levelStates from code 2 to code 3. With level 1 selected, only
     * level 2 is considered. With a higher level selected, levels 2 to 8 are scanned in order: the
     * first entry with code 0 or 3 stops the scan with no change, and the first entry with code 2
     * becomes 3. Each inner loop covers a single index.
     */
    private void markLevelUnlocked() {
        int nextLevel;

        if (GameConfig.selectedLevel == 1) {
            nextLevel = GameConfig.selectedLevel + 1;
            for (int i = nextLevel; i <= nextLevel; i++) {
                if (GameConfig.levelStates[i] == 2) {
                    GameConfig.levelStates[i] = 3;
                }
            }
        } else if (GameConfig.selectedLevel > 1) {
            int nextLocked = -1;
            for (int i = 2; i < 9; i++) {
                if (GameConfig.levelStates[i] == 0
                        || GameConfig.levelStates[i] == 3) {
                    nextLocked = -1;
                    break;
                }
                if (GameConfig.levelStates[i] == 2) {
                    nextLocked = i;
                    break;
                }
            }
            if (nextLocked > -1) {
                for (int i = nextLocked; i < nextLocked + 1; i++) {
                    if (i < 9) {
                        GameConfig.levelStates[i] = 3;
                    }
                }
            }
            return;
        }
    }

    /**
     * The three star labels are loaded once and kept until resetLevelState sets them to null.
     */
    private void loadLabels() {
        if (labelTexts == null) {
            labelTexts = new String[3];
            labelTexts[0] = GameScreen.getText(64);
            labelTexts[1] = GameScreen.getText(65);
            labelTexts[2] = GameScreen.getText(66);
        }
    }

    /**
     * Rebuilds the result values from scratch. It clears columns 1 and 2, sets bonusTier from the
     * thresholds and fills each goal row in use. Thresholds of 1000, 2000 and 3000 with a score of
     * 2500 give two stars.
     */
    private void refreshStats() {
        for (byte row = 0; row < this.actionRows.length; ++row) {
            this.actionRows[row][1] = 0;
            this.actionRows[row][2] = 0;
        }

        this.bonusTier = 0;
        this.bonusCounter = 0;

        // Stars earned from the level's score thresholds
        if (score >= levelData.getStar1Score()) {
            this.bonusTier = 1;
            if (score >= levelData.getStar2Score()) {
                this.bonusTier = 2;
                if (score >= levelData.getStar3Score()) {
                    this.bonusTier = 3;
                }
            }
        }

        // With no star earned, bestText shows the first threshold as the score still to beat.
        if (this.bonusTier <= 0 && !isDemoMode()) {
            this.bestText = GameUtil.formatNumberLocalized(levelData.getStar1Score(), true);
        }

        for (byte row = 0; row < this.actionRows.length; ++row) {
            switch (this.actionRows[row][0]) {
                case 0:
                    if (isDemoMode()) {
                        break;
                    }
                    // The score goes to column 1 while the pause menu is open and to column 2 at
                    // level end. statusText below reads column 1, and buildPauseMenu reads column
                    // 2 again for the results.
                    if (!this.menuOpen) {
                        this.actionRows[0][2] = score;
                    } else {
                        this.actionRows[0][1] = score;
                    }

                    break;
                case 1:
                    // Progress is capped at the target: a visible length of 25 against a target of
                    // 20 shows 20 / 20.
                    this.actionRows[1][2] = this.levelMap.getVisibleLength();
                    if (this.actionRows[1][2] > this.actionRows[1][3]) {
                        this.progressText = this.actionRows[1][3] + " / " + this.actionRows[1][3];
                    } else {
                        this.progressText = this.actionRows[1][2] + " / " + this.actionRows[1][3];
                    }
                    break;

                case 4:
                    if (this.goldCollected) {
                        this.actionRows[4][2] = 1;
                    }
                    break;
                case 5:
                    this.countText = GameUtil.formatNumberLocalized(this.actionRows[5][1], true);
                    break;
                case 6:
                    this.timerText = GameUtil.formatNumberLocalized(this.actionRows[6][1], true);
                    break;
                default:
                    break;
            }
        }
        this.statusText = GameUtil.formatNumberLocalized(this.actionRows[0][1], true);
    }

    /**
     * True when any goal row has the given type; it is called with 4 for the gold goal.
     */
    private boolean hasLayer(int tile) {
        for (byte row = 0; row < this.actionRows.length; ++row) {
            if (this.actionRows[row][0] == tile) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 or the exit code from handleInput. A pending state change uses the whole call, so
     * nothing moves in that frame.
     */
    public int update(int deltaMs) {
        this.lastDelta = deltaMs;
        if (nextState != -1) {
            applyNextState();
            return 0;
        } else if (needsRedraw) {
            updateSoftKeys();
            needsRedraw = false;
        }

        // Time below 16 ms is saved for the next call rather than simulated.
        frameAccumulator += deltaMs;
        if (frameAccumulator < 16) {
            return 0;
        }
        // A stall is capped at 333 ms per step, so after a one-second pause the world advances
        // only a third of a second.
        int step = Math.min(frameAccumulator, 333);
        frameAccumulator = 0;

        updateCameraFlags();
        // With the pause menu open, only input and the menu dialog run.
        if (menuOpen) {
            handleInput(step);
            if (resultDialog != null) {
                resultDialog.update(step);
            }
            return 0;
        }

        stepAccumulator += step;
        // State 6 moves straight to play on its first step.
        if (state == 6) {
            setNextState(1);
        } else if (state == 12) {
            dialog.update(step);
        } else if (state == 5) {
            if (footerDialog != null) {
                footerDialog.update(step);
            }
        } else if (state == 7) {
            if (bonusTier <= 0 && !isDemoMode() && hintTimer >= 1000) {
                hintTimer = 0;
            }
            if (resultDialog != null) {
                resultDialog.update(step);
            }
        } else {
            // State 2 is free-look. It skips the checks below, but the world still updates.
            if (state != 2) {
                if (state == 1) {
                    // Gold is cashed first. Then any bonus the player earned is added, which
                    // starts the coin count-up.
                    collectNearbyGold();
                    if (this.player.getBonus() > 0) {
                        score += this.player.getBonus();
                        cashActive = 1;
                        player.resetBonus();
                    }

                    // The blast preview sprite animates only while the item bar is full.
                    if (itemBar.isFull()) {
                        explosionSprite.advance(step);
                    }
                } else if (state == 8) {
                    pauseTimer += step;
                    if (pauseTimer >= 500) {
                        if (hasLayer(4)) {
                            byte[] pos = levelData.getStartPosition();
                            int slot = pos[0];
                            player.placeAt(slot + (viewCols - layerCols) / 2, pos[1]);
                            player.setActive(true);
                        } else {
                            pointCursorToFlag();
                        }

                        snapCamera();
                        setNextState(9);
                    }
                } else if (state == 9) {
                    pauseTimer -= step;
                    if (pauseTimer <= 0) {
                        setNextState(1);
                        subtractTime(20);
                        score = Math.max(0, score - 4000);
                        cashActive = 1;
                        itemBar.setEnabled(true);
                        collectNearbyGold();
                    }
                }
            }

            // The camera, the gold cash-in and the player are updated before the player's results
            // are read below.
            updateEffects(step);
            updateCamera(step);
            updateGoldBonus(step);
            player.update(step, effects, tickClock);
            // A positive value is the cost of what the player finished digging, and it is charged
            // through handleSpawn.
            int clearValue = this.player.consumeScore();

            if (clearValue > 0) {
                handleSpawn(clearValue);
            }

            // On gold-goal levels, rising above row 4 for the first time gives the 2000-point goal
            // bonus and cancels the third-star dialog.
            if (!goldCollected && this.player.getRow() < 4) {
                goldFlagPending = false;
                goldCollected = true;
                addBonusTime(4);
            }

            if (player.consumeOutOfEnergy()) {
                coinBurst.setSequence(0, 1, true);
            }

            // Each gold flag is worth 1250 times (streak + 1). With a streak of 0 it adds 1250 and
            // shows that number above the player.
            if (player.consumeGoldFlag()) {
                bonusScore += 1250 * (streak + 1);
                effects.emitAt(12, player.getX(), player.getY() - player.getHeight() * 3 / 4, 1250 * (streak + 1));
            }

            // Read now, but acted on only after the map has updated.
            boolean playerStateChanged = player.consumeEnded();
            if (!isDemoMode()) {
                // The player's pixel position divided by the tile size gives its cell, which is
                // passed to the map each frame.
                int cellX = player.getX() / levelMap.getTileWidth();
                int cellY = player.getY() / levelMap.getTileHeight();
                levelMap.drawTile(cellX, cellY);
                goldVeins.tick(step);
            }

            followPlayer();
            levelMap.update(step, effects, tickClock);
            // lowLayer is true while the view's top tile row is 4 or less, and it is passed to the
            // particle update.
            boolean lowLayer = levelMap.getScrollTileY() <= 4;
            int spawnType = effects.update(step, lowLayer);
            if (spawnType == 15) {
                // With no cash-in coins still flying, a landed type-15 particle is gold arriving
                // at the player, and it goes to player.dig.
                if (cashReady) {
                    player.dig();
                } else {
                    // a coin sent to the score by the last cash-in has landed
                    cashCoinsInFlight--;
                    cashReady = cashCoinsInFlight <= 0;
                }
            }

            checkPlayerStatus();
            boolean planetState = false;
            if (!isDemoMode() && planetState && levelMap.isLiquid(player.getTileIndex())) {
                if (hasLayer(4)) {
                    abortLevel(-2);
                } else {
                    abortLevel(-2);
                }

                if (itemBar.isActive()) {
                    itemBar.startCharge(true);
                }
            }

            // When the player's action has ended, the map's visible length follows the player's
            // row and the map is told about the new tile.
            if (playerStateChanged) {
                levelMap.setVisibleLength(player.getRow());
                levelMap.onNotify(player.getTileIndex());
                onFrameEnd();
                onStateChanged(player.getTileIndex());
                pendingPlayerInit = false;
            }

            // A result of 1 from the item bar's charge refreshes the soft keys.
            int overlayMessageType = itemBar.addCharge(step);
            if (overlayMessageType == 1) {
                updateSoftKeys();
            }

            updateSpawn();
        }

        onFrame(step);
        updateMessages(step);
        updateOverlay(step);

        // The shake time runs down here; paint only reads it.
        if (this.shakeTime > 0) {
            this.shakeTime -= step;
        }

        int inputResult = handleInput(step);
        if (inputResult != 0) {
            return inputResult;
        }
        return 0;
    }

    /**
     * Starts a cash-in when the player stands on a tile of type 19 to 23 with energy and no
     * cash-in is running. Each energy unit is worth 1000 points, added to the score at once. The
     * HUD then counts up to the new score while updateGoldBonus sends coins. Three units add 3000
     * and set goldChunksToCash to 3.
     */
    private void collectNearbyGold() {
        if (this.goldChunksToCash == 0 && this.cashActive == 0 && this.player.getEnergy() > 0) {
            int pt = this.player.getTileType();
            boolean soundTriggered = false;
            if (pt == 19 || pt == 21 || pt == 23 || pt == 20 || pt == 22) {
                soundTriggered = true;
            }

            if (soundTriggered) {
                if (this.player.getEnergy() <= 0) {
                    coinSpin.setSequence(0, 1, true);
                }

                score += this.player.getEnergy() * 1000;
                this.cashActive = 1;
                this.cashTimer = 0;
                this.goldChunksToCash = this.player.getEnergy();
                effects.emitAt(12, player.getX(), player.getY() - player.getHeight() / 2, goldChunksToCash * 1000);
            }
        }
    }

    /**
     * Acts only in play or free-look. It starts the state 8 fade, disables the player and the item
     * bar, and vibrates for 1000 ms.
     */
    private void abortLevel(int reason) {
        if (getState() == 1 || getState() == 2) {
            player.setActive(false);
            deathReason = reason;
            this.setNextState(8);
            pauseTimer = 0;
            itemBar.setEnabled(false);
            GameScreen.vibrate(1000);
        }
    }

    /**
     * GameConfig.inputBlocked is true only on levels above 1, while playing or free-looking with
     * the menu closed.
     */
    private void updateCameraFlags() {
        if (levelIndex <= 1) {
            GameConfig.inputBlocked = false;
        } else if (state != 1 && state != 2) {
            GameConfig.inputBlocked = false;
        } else {
            if (menuOpen) {
                GameConfig.inputBlocked = false;
            } else {
                GameConfig.inputBlocked = true;
            }
        }
    }

    private void onFrameEnd() {
    }

    private void checkPlayerStatus() {
        // Map signal 2 gives the level's reward items to slot 0 and refreshes the soft keys.
        if (this.levelMap.takePendingSignal() == 2 && !isDemoMode()) {
            pendingFlag = 1;
            itemBar.addSlotCount(0, levelData.getRewardItems());
            updateSoftKeys();
        }

        // The dig-target goal pays its 2000-point bonus once, when the visible length reaches the
        // target minus 4.
        if (!tutorialSeen && levelData.getTargetCount() > 0
                && levelMap.getVisibleLength() >= levelData.getTargetCount() - 4) {
            tutorialSeen = true;
            addBonusTime(1);
        }
    }

    private void updateGoldBonus(int step) {
        if (isDemoMode()) {
            return;
        }

        // cashActive is both flag and timer. 0 means idle, and a positive value is the ms since
        // cashing started, plus one. Once it reaches CASH_DELAY the cash-in ends. cashReady turns
        // true again once the coins sent to the score have landed, since they expire as type 15
        // like the gold flying in.
        if (cashActive > 0) {
            cashActive += step;
            if (cashActive >= CASH_DELAY) {
                cashActive = 0;
                if (goldChunksToCash > 0) {
                    player.resetEnergy();
                    cashReady = cashCoinsInFlight <= 0;
                } else {
                    cashReady = true;
                }

                goldChunksToCash = 0;
            }
        }

        // Coins leave at even intervals of CASH_DELAY / goldChunksToCash ms; with 4 chunks that is
        // one every 125 ms. Each coin takes one unit of energy and adds a type-15 particle at the
        // bottom centre of the view. This runs only while the shown score still trails the score.
        if (goldChunksToCash > 0 && score > highScore && cashActive > 0 && cashActive < CASH_DELAY) {
            Logger.log("mHudNumberOfGoldChunksToCash " + this.goldChunksToCash);
            cashTimer += step;
            int goldSize = coinAnim.getSequenceHeight();
            while (cashTimer > CASH_DELAY / goldChunksToCash) {
                cashTimer -= CASH_DELAY / goldChunksToCash;
                player.reduceEnergy(1);
                cashCoinsInFlight++;
                effects.addParticle(15, (GameScreen.getCanvasWidth() >> 1) + cameraX,
                        GameScreen.getCanvasHeight() - goldSize / 2 + cameraY, 0, Integer.MIN_VALUE, 0);
            }
        }

        // The coin animations advance every frame, even when renderHud does not draw them.
        coinBurst.advance(step);
        coinFlash.advance(step);
        coinSpin.advance(step);
        int topStarReached = 0;
        // When the shown score reaches the third threshold while goldFlagPending is still set,
        // info dialog 0 opens once and leads to state 12.
        if (this.layerTimes[2] <= highScore) {
            topStarReached = 1;
        }
        if (goldFlagPending && topStarReached != 0) {
            goldFlagPending = false;
            this.showInfoDialog(0, 12);
        }
    }

    private void updateEffects(int step) {
    }

    /**
     * Handles input for one step and returns 0 or an exit code for update: 1 for command 9, and 2
     * for command 15 or for fire on the results screen. While the item bar is active, every key
     * goes to the item bar instead.
     */
    private int handleInput(int step) {
        if (this.itemBar.isActive()) {
            handleAction(this.itemBar.handleAction(this.keyHeld, this.pendingKey));
            clearInput();
            return 0;
        }
        // A command is taken first and cleared before any handling, so it acts only once.
        if (pendingKey != -1) {
            int key = pendingKey;
            clearInput();

            if (key == 9) {
                return 1;
            }

            if (key == 5) {
                if (state == 2) {
                    centerOnPlayer();
                    setNextState(1);
                }
            } else if (key == 15) {
                return 2;
            } else if (key == 42) {
                itemBar.startCharge(true);
            } else if (key == 39) {
                int transition = getPendingTransition();
                if (transition != -1) {
                    return transition;
                }
            } else if (key == 43 || key == 2) {
                this.dialog = null;
                this.setNextState(7);
            } else if (key == 44 || key == 7) {
                this.dialog = null;
                this.setNextState(1);
            } else if (key == 1) {
                if (this.menuOpen) {
                    resumeGame();
                    this.needsRedraw = true;
                }
                if (this.state == 5) {
                    this.setNextState(6);
                }
            }
        }

        // A direction bit that is held or newly pressed acts on each processed frame, so a held
        // key repeats. Only the pressed bit is cleared after acting.
        switch (state) {
            case 1:
            case 10:
                if (menuOpen) {
                    if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                        keyPressed &= ~0x10;
                        resumeGame();
                        needsRedraw = true;
                        GameConfig.inputBlocked = true;
                    }
                    clearInput();
                    return 0;
                }
                // Directions map to move codes right 1, left 3, up 0 and down 2, the same codes
                // that renderExplosionPreview uses for blast directions.
                if ((keyHeld & 2) != 0 || (keyPressed & 2) != 0) {
                    keyPressed &= ~2;
                    applyItem(0, 1);
                }
                if ((keyHeld & 1) != 0 || (keyPressed & 1) != 0) {
                    keyPressed &= ~1;
                    applyItem(0, 3);
                }
                if ((keyHeld & 4) != 0 || (keyPressed & 4) != 0) {
                    keyPressed &= ~4;
                    applyItem(0, 0);
                }
                if ((keyHeld & 8) != 0 || (keyPressed & 8) != 0) {
                    keyPressed &= ~8;
                    applyItem(0, 2);
                }
                // Fire ends a move in progress when the player is in state 2. Otherwise, on tile
                // types 12, 13, 14, 26, 27 and 28, it goes to state 3.
                if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                    keyPressed &= ~0x10;
                    if (player.getState() == 2) {
                        player.move(-1, null);
                    } else {
                        int tile = player.getTileType();
                        if (tile == 12 || tile == 13 || tile == 14 || tile == 26 || tile == 27 || tile == 28) {
                            setNextState(3);
                        }
                    }
                    // keyHeld is cleared so that holding fire repeats neither fire nor any
                    // direction held along with it.
                    this.keyHeld = 0;
                }
                break;
            // Free-look: the directions scroll the camera instead of moving the player.
            case 2:
                if (menuOpen) {
                    if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                        keyPressed &= ~0x10;
                        resumeGame();
                        needsRedraw = true;
                        GameConfig.inputBlocked = true;
                    }
                    clearInput();
                    return 0;
                }
                handleDpad(step);
                break;
            case 5:
                if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                    keyPressed &= ~0x10;
                    setNextState(6);
                }
                break;
            // Fire on the results screen drops the dialog and returns 2, unless
            // getPendingTransition gives another code.
            case 7:
                if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                    keyPressed &= ~0x10;
                    int transition = getPendingTransition();
                    if (transition != -1) {
                        return transition;
                    }

                    this.resultDialog = null;
                    return 2;
                }
                break;
            case 12:
                if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                    keyPressed &= ~0x10;
                    this.dialog = null;
                    this.setNextState(1);
                }
                break;
            case 14:
                if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                    keyPressed &= ~0x10;
                    this.dialog = null;
                    setNextState(7);
                }
                break;
            default:
                if (menuOpen) {
                    if ((keyHeld & 0x10) != 0 || (keyPressed & 0x10) != 0) {
                        keyPressed &= ~0x10;
                        resumeGame();
                        needsRedraw = true;
                        GameConfig.inputBlocked = true;
                    }
                    clearInput();
                    return 0;
                }
                break;
        }
        return 0;
    }

    /**
     * Closing the menu asks GameConfig to refresh and turns a game-over flag into a pending reset.
     */
    private void resumeGame() {
        if (menuOpen) {
            GameConfig.refreshPending = true;
            if (GameConfig.gameOver) {
                GameConfig.gameOver = false;
                GameConfig.resetPending = true;
            }
        }

        menuOpen = false;
    }

    private void handleAction(int action) {
        if (action != -1) {
            // Actions 0 to 3 are blast directions. The bomb is placed at the player's cell and
            // applied as item 18, which charges levelParams[18]. Action 6 opens confirmation 1,
            // which leads to state 14.
            if (action <= 3) {
                bombs.setIcon(action, player.getCol(), player.getRow());
                applyItem(18, 1);
            } else if (action == 6) {
                showInfoDialog(1, 14);
            }
        }
    }

    private int getPendingTransition() {
        return -1;
    }

    /**
     * Spends stepAccumulator at one pixel per 5 ms on each held direction, clamped to the map. 33
     * ms gives 6 pixels and keeps 3 ms.
     */
    private void handleDpad(int step) {
        int steps = 0;
        while (stepAccumulator >= 5) {
            stepAccumulator -= 5;
            steps++;
        }

        if ((keyHeld & 2) != 0 || (keyPressed & 2) != 0) {
            keyPressed &= ~2;
            moveRight = true;
            cameraX = Math.min(levelMap.getPixelWidth() - GameScreen.getCanvasWidth(), cameraX + steps);
        } else {
            moveRight = false;
        }

        if ((keyHeld & 1) != 0 || (keyPressed & 1) != 0) {
            keyPressed &= ~1;
            moveLeft = true;
            cameraX = Math.max(0, cameraX - steps);
        } else {
            moveLeft = false;
        }

        if ((keyHeld & 4) != 0 || (keyPressed & 4) != 0) {
            keyPressed &= ~4;
            moveUp = true;
            cameraY = Math.max(0, cameraY - steps);
        } else {
            moveUp = false;
        }

        if ((keyHeld & 8) != 0 || (keyPressed & 8) != 0) {
            keyPressed &= ~8;
            moveDown = true;
            cameraY = Math.min(levelMap.getPixelHeight() - GameScreen.getCanvasHeight(), cameraY + steps);
        } else {
            moveDown = false;
        }

        // With no direction held, the leftover time is dropped so the next press starts from zero.
        if (!moveLeft && !moveRight && !moveUp && !moveDown) {
            stepAccumulator = 0;
        }
    }

    /**
     * Tracks which star thresholds the score has passed. It steps back one threshold when the
     * score falls below the previous one. When the score reaches the next threshold it advances,
     * then skips any further thresholds the shown score has already passed. With thresholds 1000,
     * 2000 and 3000, index 0 and both scores at 2500, it marks threshold 0 as reached and ends at
     * index 2, with threshold 1 skipped and left unmarked.
     */
    private void updateSpawn() {
        if (isDemoMode()) {
            return;
        }

        // Only one threshold is dropped per call, so a large fall takes several frames to unwind.
        if (layerIndex > 0 && layerTimes[layerIndex - 1] > score) {
            layerIndex--;
            this.layerDirs[layerIndex] = -1;
            return;
        }

        if (layerIndex >= layerTimes.length) {
            return;
        }

        if (layerTimes[layerIndex] <= score) {
            layerDirs[layerIndex] = 1;
            layerIndex++;
            while (layerIndex < layerTimes.length && layerTimes[layerIndex] <= highScore) {
                layerIndex++;
            }
        }
    }

    /**
     * Spends time units, shows the cost above the player and turns lives into time when the units
     * run out.
     */
    private void subtractTime(int time) {
        if (isDemoMode()) {
            return;
        }

        if (time > 0) {
            effects.emitAt(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, -time);
        }

        timeRemaining -= time;

        // The percentage of the level's full time left, where full time is (lives + 1) blocks of
        // 35. With 3 lives and 35 units, spending 70 leaves -35, and 105 - 35 = 70 gives 70 * 100
        // / 140 = 50. It is taken before the refill below, so a negative timeRemaining is still
        // counted.
        int timeLeft = ((livesLeft * 35) + timeRemaining) * 100 / ((levelData.getLives() * 35) + 35);
        byte threshold = 0;
        // Each entry of Tables.offsets is a percentage threshold. healthLeft starts at the
        // table length and drops by one per warning, so a threshold fires only while healthLeft is
        // above its index. At most one warning is given per call. While GameConfig.flagThree is
        // false, the index-0 warning shows nothing and only sets the flag.
        while (threshold < Tables.offsets.length) {
            if (timeLeft <= Tables.offsets[threshold] && healthLeft > threshold) {
                if (GameConfig.flagThree || (threshold != 0)) {
                    messageShown = true;
                    queueMessage(GameScreen.formatText(GameConfig.hintLabels[1], new String[] {(timeLeft + "")}));
                } else {
                    GameConfig.flagThree = true;
                }
                healthLeft--;
                break;
            }
            threshold++;
        }

        // While it is positive, timeBonusTimer is worn down by spent time, and reaching 0 sets
        // actorPool to level 0.
        if (timeBonusTimer > 0) {
            timeBonusTimer -= time;

            if (timeBonusTimer <= 0) {
                actorPool.setLevel(0);
            }
        }

        // A refill can leave exactly 0, so the loop keeps refilling. Spending 70 from 3 lives and
        // 35 units ends with 1 life and 35 units.
        while (timeRemaining <= 0) {
            addTimeTick();
        }
    }

    /**
     * Turns one life into 35 units. If a refill is needed with no lives left, the level ends with
     * state 7 and livesLeft goes to -1.
     */
    private void addTimeTick() {
        timeRemaining += 35;
        if (livesLeft == 0) {
            this.setNextState(7);
        }
        livesLeft--;
    }

    /**
     * Applies a move (type 0) or a bomb (type 18) and charges its cost through handleSpawn. The
     * default cost is levelParams[type]; for a move, the cost of the tile result replaces it.
     */
    private void applyItem(int type, int direction) {
        if (menuOpen) {
            return;
        }
        int timeBonus = 1;
        int value = levelParams[type];
        switch (type) {
            case 0:
                int collision = this.player.move(direction, this.tickClock);
                this.levelMap.onNotify(this.player.getMapIndex());

                // A -3 result is charged as a plain move, but with hitCounter at 5, so the
                // increment below reaches 6 and the charge becomes 1 unit.
                if (collision == -3) {
                    collision = 0;
                    hitCounter = 5;
                }

                // Results 13 to 16 are not charged here. Their cost goes to player.setScore
                // instead, and update charges positive values read from player.consumeScore.
                if (collision == 16 || collision == 13 || collision == 14 || collision == 15) {
                    this.player.setScore(levelParams[collision]);
                    timeBonus = 0;
                } else if (collision < 0) {
                    if (collision == -2) {
                        coinFlash.setSequence(0, 1, true);
                    }
                    if (this.player.getState() == 0 || this.player.getState() == 3) {
                        keyHeld = 0;
                    }
                    timeBonus = 0;
                } else {
                    value = levelParams[collision];
                    ++hitCounter;
                    // every fifth step costs only one unit
                    if (hitCounter >= 5) {
                        hitCounter = 0;
                        value = 1;
                    }
                }
                break;
            // Bomb: shakes the screen and vibrates for 1000 ms, then sets off the blast in the
            // bomb's direction with its power from Tables.speeds. It then clears the bomb and
            // brings the camera back to the player.
            case 18:
                centerCameraOn(1000, 1000);
                this.levelMap.startExplosion(this.player.getCol(), this.player.getRow(),
                        IconSlot.remapDirection(bombs.getType()), Tables.speeds[bombs.getType()], effects, tickClock);
                bombs.clear();
                centerOnPlayer();
                break;
            default:
                break;
        }

        if (timeBonus != 0) {
            handleSpawn(value);
        }
    }

    /**
     * Charges the cost first, so any refill or level end in subtractTime happens before the tile
     * change is reported.
     */
    private void handleSpawn(int type) {
        subtractTime(type);
        if ((this.player.getState() != 1)) {
            this.onStateChanged(player.getTileIndex());
        }
    }

    /**
     * Draws the score at top left, the time total at top right with the clock to its left, and the
     * coin pile at bottom centre.
     */
    private void renderHud(Graphics g) {
        int canvasW = GameScreen.getCanvasWidth();
        int canvasH = GameScreen.getCanvasHeight();
        renderScore(g, 0);
        int total = livesLeft * 35 + timeRemaining;

        // The time string is rebuilt only when the total changes.
        if (total != lastTimeText) {
            lastTimeText = total;
            timeLabel = null;
            timeLabel = "" + total;
        }

        fontMono.drawString(g, timeLabel, canvasW - fontMono.getStringWidth(timeLabel) - 4, 0, Graphics.TOP | Graphics.LEFT);
        clockIcon.draw(g, canvasW - fontMono.getStringWidth(timeLabel) - 4 - clockIcon.getSequenceWidth(), clockIcon.getSequenceHeight() - 0);
        AnimPlayer coin = coinAnim;
        int coinH = coin.getSequenceHeight();
        // The pile height scales with the fill level. A 40 px coin frame holding 3 of a capacity
        // of 6 gives 20 px. Tables.timeouts[currentTier] must not be 0.
        int fill = coinH * this.player.getEnergy() / Tables.timeouts[currentTier];

        // The coin pictures follow an order of precedence: the cash-in spin while it runs, then
        // the pile while the player carries energy, then the flash until it ends, then the burst.
        if (cashActive > 0 && cashActive < CASH_DELAY && !coinSpin.isFinished()) {
            coinSpin.draw(g, canvasW >> 1, canvasH);
        } else if (this.player.getEnergy() > 0) {
            coinAnim.draw(g, canvasW >> 1, canvasH);
            // The pile is drawn lower by coinH - fill, so a fuller pile sits higher. A half-full
            // 40 px coin is drawn 20 px down.
            coinPile.draw(g, canvasW >> 1, canvasH + coin.getOffsetY() + coinH - fill);
            coinSpark.draw(g, canvasW >> 1, canvasH);
        } else if (!coinFlash.isFinished()) {
            coinFlash.draw(g, canvasW >> 1, canvasH);
        } else {
            coinBurst.draw(g, canvasW >> 1, canvasH);
        }
    }

    /**
     * Draws the score only on levels whose third threshold is above 0.
     */
    public void renderScore(Graphics g, int offset) {
        if (layerTimes[2] > 0) {
            int shown = TextRenderer.highScore;
            if (TextRenderer.highScore != score) {
                // highScore catches up only when no cash-in is running, so the count-up starts
                // from the old shown score. With 1000 shown, a score of 3000 and cashActive at
                // 251, it shows 1000 + 2000 * 251 / 500 = 2004.
                if (cashActive == 0) {
                    shown = TextRenderer.highScore = score;
                } else {
                    // count the displayed score up while gold is being cashed
                    shown = Math.min(score, shown + (score - TextRenderer.highScore) * cashActive / CASH_DELAY);
                }
            }
            if (lastScoreValue != shown) {
                lastScoreValue = shown;
                scoreLabel = null;
                scoreLabel = "$ " + shown;
            }
            fontMono.drawString(g, scoreLabel, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int drawNumber(Graphics g, OutlinedText font, int value, int digits, char padChar, boolean leadingZeros,
            int x, int y, int spacing, int anchor) {
        fontMono.drawString(g, "" + value, x, y, anchor);
        return 0;
    }

    /**
     * Eases the camera toward its target at one pixel per ms on each axis. A target of -1 means
     * there is none, and the target is dropped on arrival.
     */
    private void updateCamera(int step) {
        if (targetCameraX != -1) {
            if (targetCameraX > cameraX) {
                cameraX = Math.min(targetCameraX, cameraX + step);
            } else if (targetCameraX < cameraX) {
                cameraX = Math.max(targetCameraX, cameraX - step);
            }
            if (cameraX == targetCameraX) {
                targetCameraX = -1;
            }
        }
        if (targetCameraY != -1) {
            if (targetCameraY > cameraY) {
                cameraY = Math.min(targetCameraY, cameraY + step);
            } else if (targetCameraY < cameraY) {
                cameraY = Math.max(targetCameraY, cameraY - step);
            }
            if (cameraY == targetCameraY) {
                targetCameraY = -1;
            }
        }
    }

    private void setCameraTarget(int targetX, int targetY) {
        this.targetCameraX = targetX;
        targetCameraY = targetY;
    }

    /**
     * Aims the camera so the point is centred, clamped only at 0; paint clamps the far edges. On a
     * 240 px canvas, x = 100 aims at 0.
     */
    private void focusCameraOn(int worldX, int worldY) {
        setCameraTarget(Math.max(0, worldX - GameScreen.getCanvasWidth() / 2), Math.max(0, worldY - GameScreen.getCanvasHeight() / 2));
    }

    private void centerOnPlayer() {
        focusCameraOn(player.getX(), player.getY());
    }

    /**
     * Aims the same way but jumps there without easing; it is used after a respawn.
     */
    private void snapCamera() {
        focusCameraOn(player.getX(), player.getY());
        cameraX = targetCameraX;
        cameraY = targetCameraY;
    }

    /**
     * Follows the player only in play, when no other target is pending and the item bar is not
     * aiming, because the blast preview moves the camera itself.
     */
    private void followPlayer() {
        if (state == 1 && targetCameraX == -1 && !itemBar.isActive()) {
            centerOnPlayer();
        }
    }

    /**
     * Draws one frame: either the map view with everything drawn over it, or the results screen in
     * state 7. The dims, dialogs, banner and respawn fade are drawn on top.
     */
    public void paint(Graphics g) {
        int width = GameScreen.getCanvasWidth();
        int height = GameScreen.getCanvasHeight();
        int shakeX = 0;
        int shakeY = 0;
        // A small random offset is added to the view while shake time remains.
        if (this.shakeTime > 0) {
            shakeX = GameUtil.nextRandom() % 4 - 2;
            shakeY = GameUtil.nextRandom() % 4 - 2;
        }
        if (state == -1) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            return;
        }
        if (state == 7) {
            renderMenu(g);
        } else {
            int viewX = cameraX + shakeX;
            // The view is clamped here only at the right and bottom edges of the map.
            if (viewX >= levelMap.getPixelWidth() - width) {
                viewX = levelMap.getPixelWidth() - width;
            }
            int viewY = cameraY + shakeY;
            if (viewY >= levelMap.getPixelHeight() - height) {
                viewY = levelMap.getPixelHeight() - height;
            }
            System.out.println("cy=====" + viewY);
            // Layers are drawn from back to front: map, blast preview, bombs, player, overlay,
            // HUD, particles, then the item bar. The item bar is hidden in free-look, the intro
            // and the results, and while a dialog is up.
            levelMap.setScroll(viewX, viewY);
            levelMap.paint(g, 0, 0);
            renderExplosionPreview(g, viewX, viewY);
            bombs.draw(g, levelMap);
            this.player.paint(g, viewX, viewY);
            renderOverlayLayer(g, viewX, viewY);
            renderHud(g);
            effects.render(g, viewX, viewY);
            if (state != 2 && state != 5 && state != 7 && dialog == null) {
                itemBar.paint(g);
            }
        }
        renderDim(g);
        renderPopup(g);
        if (state == 5) {
            renderResultPanel(g);
        }
        if (dialog != null) {
            dialog.paint(g, width - dialog.getWidth() >> 1, height - dialog.getHeight() >> 1);
        }
        if (menuOpen) {
            renderMenu(g);
        }
        renderMessage(g);
        // During the respawn fade, the alpha follows pauseTimer: 250 ms gives 127.
        if (state == 9 || state == 8) {
            StateMachine.fadeAlpha = pauseTimer * 255 / 500;
            StateMachine.drawFade(g);
        }
    }

    /**
     * Builds the dialog used both as the pause menu and as the level results. Its heading depends
     * on the mode and on the stars, and each goal row in use adds a label and value pair.
     */
    private void buildPauseMenu() {
        resultDialog = new ActionState();
        resultDialog.setSprite(1, 23, 3);
        resultDialog.setLabels(fontSmall, fontLarge, fontMono);
        resultDialog.setPadding(8);
        if (!isDemoMode()) {
            if (menuOpen) {
                resultDialog.addItem(0, 1, GameConfig.menuLabels[0], (Image[]) null, -1);
            } else {
                // The results read the final score from column 2.
                statusText = GameUtil.formatNumberLocalized(actionRows[0][2], true);
                if (bonusTier > 0) {
                    resultDialog.addItem(0, 1, GameConfig.messageLabels[0], (Image[]) null, -1);
                } else {
                    resultDialog.addItem(0, 1, GameConfig.messageLabels[1], (Image[]) null, -1);
                }
            }
        }
        resultDialog.addItem(1, 1, "", (Image[]) null, -1);
        for (byte row = 0; row < actionRows.length; row++) {
            switch (actionRows[row][0]) {
                case 0:
                    resultDialog.addItem(2, 1, GameConfig.messageLabels[14], (Image[]) null, -1);
                    resultDialog.addItem(3, 1, statusText, (Image[]) null, -1);
                    if (bonusTier <= 0 && !isDemoMode()) {
                        resultDialog.addItem(4, 1, GameConfig.messageLabels[3], (Image[]) null, -1);
                        resultDialog.addItem(5, 1, bestText, (Image[]) null, -1);
                    }
                    break;
                case 1:
                    resultDialog.addItem(12, 1, GameConfig.messageLabels[5], (Image[]) null, -1);
                    resultDialog.addItem(13, 1, progressText, (Image[]) null, -1);
                    break;
                case 2:
                    resultDialog.addItem(14, 1, GameConfig.messageLabels[4], (Image[]) null, -1);
                    resultDialog.addItem(15, 1, labelText, (Image[]) null, -1);
                    break;
                case 3:
                    resultDialog.addItem(16, 1, GameConfig.messageLabels[6], (Image[]) null, -1);
                    resultDialog.addItem(17, 1, actionRows[row][2] == 1 ? GameConfig.yesNoLabels[0] : GameConfig.yesNoLabels[1],
                            (Image[]) null, -1);
                    break;
                case 4:
                    resultDialog.addItem(18, 1, GameConfig.messageLabels[7], (Image[]) null, -1);
                    resultDialog.addItem(19, 1, actionRows[row][2] == 1 ? GameConfig.yesNoLabels[0] : GameConfig.yesNoLabels[1],
                            (Image[]) null, -1);
                    break;
                case 5:
                    resultDialog.addItem(6, 1, GameConfig.messageLabels[13], (Image[]) null, -1);
                    resultDialog.addItem(7, 1, countText, (Image[]) null, -1);
                    break;
                case 6:
                    resultDialog.addItem(8, 1, GameConfig.messageLabels[14], (Image[]) null, -1);
                    resultDialog.addItem(9, 1, timerText, (Image[]) null, -1);
                    break;
                case 7: {
                    String line = GameScreen.formatText(GameConfig.messageLabels[15],
                            new String[] {"" + actionRows[row][1]});
                    resultDialog.addItem(10, 1, GameConfig.messageLabels[5], (Image[]) null, -1);
                    resultDialog.addItem(11, 1, line, (Image[]) null, -1);
                    break;
                }
                default:
                    break;
            }
        }
        if (!isDemoMode()) {
            if (bonusTier > 0) {
                resultDialog.addItem(21, 1, labelTexts[bonusTier - 1], (Image[]) null, -1);
            }
            // During applyNextState case 7 the state is still -1, so the nextState test is what
            // adds the closing line. messageLabels[8 + bonusTier] picks one of four texts by
            // stars.
            if (state == 7 || nextState == 7) {
                resultDialog.addItem(22, 1, GameConfig.messageLabels[8 + bonusTier], (Image[]) null, -1);
            }
        }
        // Shift binds more loosely than minus, so the height is (canvas height - line height) * 4
        // / 5; 320 and 20 give 240. The position below likewise centres the dialog by (canvas -
        // dialog) / 2.
        resultDialog.setSize(GameScreen.getCanvasWidth() * 9 / 10, (GameScreen.getCanvasHeight() - GameScreen.getLineHeight() << 2) / 5);
        resultDialog.start();
        dialogX = GameScreen.getCanvasWidth() - resultDialog.getWidth() >> 1;
        dialogY = GameScreen.getCanvasHeight() - resultDialog.getHeight() >> 1;
    }

    /**
     * Builds the level intro card: each star threshold with its star label, then the goal lines if
     * any goal flag is set.
     */
    private void buildResultMenu() {
        footerDialog = new ActionState();
        footerDialog.setSprite(1, 13, 3);
        footerDialog.setLabels(fontSmall, fontLarge, fontMono);
        footerDialog.setPadding(8);
        footerDialog.addItem(0, 1, GameConfig.messageLabels[0], (Image[]) null, -1);
        footerDialog.addItem(1, 1, "", (Image[]) null, -1);
        footerDialog.addItem(2, 1, titleLine, (Image[]) null, -1);
        footerDialog.addItem(3, 1, labelTexts[0], (Image[]) null, -1);
        footerDialog.addItem(4, 1, subtitleLine, (Image[]) null, -1);
        footerDialog.addItem(5, 1, labelTexts[1], (Image[]) null, -1);
        footerDialog.addItem(6, 1, footerLine, (Image[]) null, -1);
        footerDialog.addItem(7, 1, labelTexts[2], (Image[]) null, -1);
        if (hasMenuA || hasMenuB || hasMenuC || hasMenuD) {
            footerDialog.addItem(8, 1, GameConfig.messageLabels[1], (Image[]) null, -1);
            if (levelData.getTargetCount() > 0) {
                footerDialog.addItem(9, 1, GameConfig.messageLabels[2], (Image[]) null, -1);
            }
            if (levelData.hasGoldGoal()) {
                footerDialog.addItem(12, 1, GameConfig.messageLabels[5], (Image[]) null, -1);
            }
        }
        footerDialog.setSize((GameScreen.getCanvasWidth() << 2) / 5, (GameScreen.getCanvasHeight() - GameScreen.getLineHeight() << 2) / 5);
        footerDialog.start();
        dialogX = GameScreen.getCanvasWidth() - footerDialog.getWidth() >> 1;
        dialogY = GameScreen.getCanvasHeight() - footerDialog.getHeight() >> 1;
    }

    /**
     * Dims the screen under overlays. With a progress bar the alpha follows its value, a value of
     * 300 giving 128; otherwise a fixed half dim shows behind dialogs, the menu and the intro.
     */
    private void renderDim(Graphics g) {
        if (progressBar != null) {
            StateMachine.fadeAlpha = progressBar.getValue() * 128 / 300;
            StateMachine.drawFade(g);
        } else if (dialog != null || menuOpen || state == 5) {
            StateMachine.fadeAlpha = 128;
            StateMachine.drawFade(g);
        }
    }

    /**
     * While the item bar is full and a blast direction is chosen, marks each 28 px cell the bomb
     * would reach with the blast sprite and aims the camera to show the blast. Up and down blasts
     * run straight until they meet a closed tile. A left blast uses the map's spread to the left,
     * and when it is blocked or used up it continues from the cell to the right of the player.
     */
    public void renderExplosionPreview(Graphics g, int viewX, int viewY) {
        if (itemBar.isFull() && itemBar.getSelected() != -1) {
            int drawX = player.getCol() * 28 - viewX;
            int drawY = player.getRow() * 28 - viewY;
            if (itemBar.getSelected() <= 3) {
                int direction = IconSlot.remapDirection(itemBar.getSelected());
                int power = Tables.speeds[itemBar.getSelected()];
                int leftReach = 0;
                boolean vertical = true;
                int tile = player.getTileIndex();
                // Down and up blasts aim the camera about half the blast length away from the
                // player.
                if (direction == 2) {
                    focusCameraOn(drawX + viewX, drawY + (power / 2 + 1) * 28 + viewY);
                } else if (direction == 0) {
                    focusCameraOn(drawX + viewX, drawY - (power / 2 - 1) * 28 + viewY);
                } else if (direction == 3) {
                    vertical = false;
                    leftReach = levelMap.getExplosionSpread(player.getCol(), player.getRow(), power);
                    Logger.log("powerToExplodeLeftLeft " + leftReach + " power " + power);
                    int offsetX = 0;
                    // A full spread to the left shifts the camera left and starts drawing one cell
                    // left of the player.
                    if (leftReach == power) {
                        offsetX = -(leftReach / 2 - 1) * 28;
                        if (direction == 3) {
                            drawX -= 28;
                            tile--;
                        }
                    }
                    // With no room to the left, the blast turns right and gains one cell of power.
                    if (leftReach == 0) {
                        direction = 1;
                        power++;
                        offsetX = power / 2 * 28;
                    }
                    focusCameraOn(drawX + offsetX + viewX, drawY + viewY);
                }
                // Vertical blasts start one cell away from the player.
                if (direction == 2) {
                    drawY += 28;
                    tile += levelMap.getMapWidth();
                } else if (direction == 0) {
                    drawY -= 28;
                    tile -= levelMap.getMapWidth();
                }
                // power cells are visited, with remaining counting from power - 1 down to 0.
                for (int remaining = power - 1; remaining >= 0; remaining--) {
                    // A closed tile ends a vertical or right blast. A left blast gives up its
                    // remaining left reach and jumps to the right side.
                    if (!levelMap.isOpen(tile, vertical)) {
                        if (direction != 3) {
                            return;
                        }
                        while (leftReach > 0) {
                            leftReach--;
                            remaining--;
                        }
                        // the left arm is blocked, continue to the right of the player
                        direction = 1;
                        drawX = (player.getCol() + 1) * 28 - viewX;
                        tile = player.getTileIndex() + 1;
                    } else {
                        // The player's own cell is never marked.
                        if (tile != player.getTileIndex()) {
                            explosionSprite.draw(g, drawX, drawY);
                        }
                        if (direction == 2) {
                            drawY += 28;
                            tile += levelMap.getMapWidth();
                        } else if (direction == 0) {
                            drawY -= 28;
                            tile -= levelMap.getMapWidth();
                        } else if (direction == 3) {
                            drawX -= 28;
                            tile--;
                            leftReach--;
                            Logger.log("powerToExplodeLeftLeft " + leftReach);
                            if (leftReach < 0) {
                                direction = 1;
                                drawX = (player.getCol() + 1) * 28 - viewX;
                                tile = player.getTileIndex() + 1;
                            }
                        } else if (direction == 1) {
                            drawX += 28;
                            tile++;
                        }
                        // Stepping past the last tile index ends the preview.
                        if (tile >= levelMap.getTileCount()) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private void renderResultPanel(Graphics g) {
        if (footerDialog != null) {
            footerDialog.paint(g, dialogX, dialogY);
        }
    }

    /**
     * The results screen covers the whole canvas with a solid colour before the dialog is drawn,
     * so the map is not seen.
     */
    private void renderMenu(Graphics g) {
        if (resultDialog != null) {
            g.setColor(0xBA6C48);
            g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
            resultDialog.paint(g, dialogX, dialogY);
        }
    }

    /**
     * Routes a key event. An open progress overlay takes every event; otherwise dialogs get the
     * event according to the state, presses and releases become direction bits, and eventType 3
     * becomes a command.
     */
    public void onKey(int keyCode, int eventType) {
        Debug.logKey(keyCode);
        if (handleOverlayKey(keyCode, eventType)) {
            return;
        }

        if (state == 12) {
            if (this.dialog != null) {
                this.dialog.onPressed(keyCode, eventType);
            }
        } else if (state == 5) {
            if (footerDialog != null) {
                footerDialog.onPressed(keyCode, eventType);
            }
        } else if ((state == 7 || menuOpen) && resultDialog != null) {
            resultDialog.onPressed(keyCode, eventType);
        }

        // eventType 0 sets the key's bit in both sets, and eventType 1 clears it from keyHeld
        // only, so a quick tap still reaches handleInput.
        if (eventType == 0 || eventType == 1) {
            int gameAction = GameScreen.mapKeyCode(keyCode);
            // Mapped game actions become the bits handleInput reads: '2' up (4), '4' left (1), '5'
            // fire (16), '6' right (2), '8' down (8).
            int activeField = 0;
            switch (gameAction) {
                // Keys 1, 3, 7 and 9 act only while GameConfig.isSaveLocked() is true, and they
                // set no bit.
                case '1':
                    if (GameConfig.isSaveLocked()) {
                        // the item bar holds one item type, dynamite, in slot 0
                        itemBar.addSlotCount(0, 5);
                        clearInput();
                    }
                    break;
                case '2':
                    activeField = 4;
                    break;
                case '3':
                    if (GameConfig.isSaveLocked()) {
                        timeRemaining += 100;
                        clearInput();
                    }
                    break;
                case '4':
                    activeField = 1;
                    break;
                case '5':
                    activeField = 16;
                    break;
                case '6':
                    activeField = 2;
                    break;
                // Key 7 calls player.dig and flags the map for a redraw.
                case '7':
                    if (GameConfig.isSaveLocked()) {
                        player.dig();
                        LevelMap.needsRedraw = true;
                        clearInput();
                    }
                    break;
                case '8':
                    activeField = 8;
                    break;
                // Key 9, on release, sets the score to the third threshold, clears the stored
                // stars and spends all the remaining time, which ends the level through
                // addTimeTick.
                case '9':
                    if (GameConfig.isSaveLocked() && eventType == 1) {
                        TextRenderer.highScore = 100000;
                        TextRenderer.score = levelData.getStar3Score();
                        GameConfig.levelStars[levelIndex] = -1;
                        subtractTime(livesLeft * 35 + timeRemaining);
                        clearInput();
                    }
                    break;
                default:
                    break;
            }

            if (eventType == 0) {
                keyHeld |= activeField;
                keyPressed |= activeField;
            } else {
                keyHeld &= ~activeField;
            }
        } else if (eventType == 3) {
            pendingKey = keyCode;
        }
    }

    public void onFocus() {
        pausedFlag = true;
    }

    /**
     * When the screen is shown again in state 3, the state is entered again through -1. Input from
     * before is dropped, and the soft keys and layout are refreshed.
     */
    public void onShow() {
        if (state == 3) {
            GameConfig.refreshPending = true;
            state = -1;
            nextState = 3;
        }
        clearInput();
        needsRedraw = true;
        needsLayout = true;
        resumed = true;
    }

    public void requestRedraw() {
        needsRedraw = true;
    }

    public void clearInput() {
        pendingKey = -1;
        keyHeld = 0;
        keyPressed = 0;
    }

    /**
     * Sets the soft-key hints for the state. The hint codes are the command codes handleInput
     * reacts to, such as 42 to start the item charge or 15 to leave the results.
     */
    private void updateSoftKeys() {
        GameScreen.clearHud();

        switch (state) {
            case 0:
            case 2:
                if (menuOpen) {
                    GameScreen.showHint(1, 0);
                } else {
                    GameScreen.showHint(5, 3);
                }
                break;
            case 1:
                if (menuOpen) {
                    GameScreen.showHint(1, 0);
                } else {
                    GameScreen.showHint(9, 0);
                    if (!itemBar.isEmpty()) {
                        GameScreen.showHint(42, 0);
                    }
                }
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                GameScreen.showHint(1, 0);
                break;
            case 6:
                break;
            case 7:
                if (isDemoMode()) {
                    break;
                }

                GameScreen.showHint(15, 0);
                break;
            // In states 11 and 14, command 2 ends the level with state 7 and command 7 returns to
            // play.
            case 11:
                GameScreen.showHint(2, 0);
                GameScreen.showHint(7, 0);
                break;
            // In state 12, command 44 returns to play and command 43 ends the level.
            case 12:
                GameScreen.showHint(44, 0);
                GameScreen.showHint(43, 0);
                break;
            case 14:
                GameScreen.showHint(2, 0);
                GameScreen.showHint(7, 0);
                break;
            default:
                if (menuOpen) {
                    GameScreen.showHint(1, 0);
                }
        }
        needsLayout = true;
    }

    /**
     * Loads the HUD sprites and resets the text caches to -1 so the first paint builds the time
     * and score strings.
     */
    private void initHud() {
        explosionSprite = SpriteFactory.createSprite(65603);
        timeLabel = "";
        lastTimeText = -1;
        scoreLabel = "";
        lastScoreValue = -1;
        clockIcon = new AnimPlayer(ImageCache.loadAnimation(65667), true);
        coinAnim = SpriteFactory.createSprite(65604);
        coinPile = SpriteFactory.createSprite(65605);
        coinSpark = SpriteFactory.createSprite(65606);
        coinBurst = SpriteFactory.createSprite(65607);
        coinFlash = SpriteFactory.createSprite(65608);
        coinFlash.setSequence(0, 0, true);
        coinSpin = SpriteFactory.createSprite(65609);
        coinSpin.setSequence(0, 0, true);
        initLabels();
        loadHudIcons();
    }

    /**
     * The icons are made once per instance and kept across levels.
     */
    public void loadHudIcons() {
        if (hudIcons == null) {
            hudIcons = new AnimPlayer[] {SpriteFactory.createSprite(65587), SpriteFactory.createSprite(65588),
                    SpriteFactory.createSprite(65589), SpriteFactory.createSprite(65583), SpriteFactory.createSprite(65584),
                    SpriteFactory.createSprite(65582), SpriteFactory.createSprite(65585), SpriteFactory.createSprite(65581)};
        }
    }

    private void initLabels() {
        loadLabels();
    }

    /**
     * Loads a level in seven phases, one per call, which must run in order starting from 0. Phase
     * 0 creates the loader and phases 1 to 3 read through it; phase 5 needs the map from phase 4,
     * and phase 6 needs the layers set in phase 5. The last phase drops the loader and the frame
     * table.
     */
    public void loadLevel(int level, int phase) {
        // Resets the state to -1 and requests the intro, which applyNextState builds on the first
        // update after loading.
        if (phase == 0) {
            Debug.checkpoint(4);
            items = null;
            state = -1;
            Logger.log("*** initLevel ***");
            this.levelIndex = level;
            menuOpen = false;
            if (!isDemoMode()) {
                setNextState(5);
            }
            byteSource = new ResourceLoader();
            Debug.checkpoint(4);
            Debug.checkpoint(12);
        } else if (phase == 1) {
            frameTable = new FrameTable(196657, byteSource);
            Debug.checkpoint(12);
            Debug.checkpoint(13);
        } else if (phase == 2) {
            levelData = new LevelData(Tables.codeSequence[level], byteSource, frameTable);
        } else if (phase == 3) {
            Debug.checkpoint(13);
            Debug.checkpoint(5);
            // Loads the image of every frame in every frame set before the map is built.
            for (int setIndex = frameTable.getFrameCount() - 1; setIndex >= 0; setIndex--) {
                Sequence frameSet = frameTable.getFrame(setIndex);
                for (int frameIndex = frameSet.getCount() - 1; frameIndex >= 0; frameIndex--) {
                    LazyImage frame = frameSet.getElement(frameIndex);
                    if (frame != null) {
                        frame.loadImage(byteSource);
                    }
                }
            }
            Debug.checkpoint(5);
            Debug.checkpoint(6);
        } else if (phase == 4) {
            int tileset = isDemoMode() ? GameUtil.nextRandom() % 3 : levelData.getTileset();
            levelMap = new LevelMap(tileset);
            int width = GameScreen.getCanvasWidth();
            int height = GameScreen.getCanvasHeight();
            levelMap.setViewSize(width, height);
            levelMap.setLayerSet(frameTable);
        } else if (phase == 5) {
            cameraY = 0;
            cameraX = 0;
            setCameraTarget(-1, -1);
            Debug.checkpoint(6);
            Debug.checkpoint(7);
            TaggedChoice[] layers = levelData.getLayers();
            viewCols = 0;
            viewRows = 0;
            // The size comes from the last tag-1 layer; with no such layer the map is 0 by 0.
            for (int i = 0; i < layers.length; i++) {
                TaggedChoice layer = layers[i];
                if (layer != null && layer.getTag() == 1) {
                    TileMap tileLayer = layer.asSecond();
                    viewCols = tileLayer.getColumns();
                    viewRows = tileLayer.getRows();
                }
            }
            layerCols = viewCols;
            if (isDemoMode()) {
                viewRows *= 20;
            }
            // A level narrower than the canvas is widened to cover it plus one column. A 240 px
            // canvas and 6 level columns give 9 columns, with 1 padding column on the left and 2
            // on the right.
            if (viewCols * 28 < GameScreen.getCanvasWidth()) {
                viewCols = GameScreen.getCanvasWidth() / 28 + 1;
            }
            currentDepth = 0;
            levelMap.setMapSize(viewCols, viewRows);
            goldVeins = GoldVeinManager.getInstance();
            goldVeins.setMap(levelMap);
            powerUps = null;
            tutorialActive = false;
            tutorialSeen = false;
            pendingFlag = 0;
            initTutorial();
            Debug.checkpoint(7);
            Debug.checkpoint(8);
            for (int i = 0; i < layers.length; i++) {
                TaggedChoice layer = layers[i];
                if (layer != null) {
                    switch (layer.getTag()) {
                        case 0: {
                            TileGrid background = layer.asFirst();
                            LazyImage[] tiles = background.getCells();
                            background.getColumns();
                            background.getRows();
                            if (isDemoMode()) {
                                break;
                            }
                            if (tiles.length < viewCols * viewRows) {
                                // center the narrower layer and repeat its first column at both sides
                                LazyImage[] widened = new LazyImage[viewCols * viewRows];
                                for (int row = 0; row < viewRows; row++) {
                                    for (int col = 0; col < layerCols; col++) {
                                        widened[(viewCols - layerCols) / 2 + col + row * viewCols] = tiles[col + row * layerCols];
                                    }
                                    for (int col = 0; col < (viewCols - layerCols) / 2; col++) {
                                        widened[col + row * viewCols] = tiles[row * layerCols];
                                    }
                                    for (int col = layerCols + (viewCols - layerCols) / 2; col < viewCols; col++) {
                                        widened[col + row * viewCols] = tiles[row * layerCols];
                                    }
                                }
                                levelMap.setGroundTiles(widened);
                                break;
                            }
                            levelMap.setGroundTiles(tiles);
                            break;
                        }
                        case 1: {
                            TileMap tileLayer = layer.asSecond();
                            LazyImage[] tiles = tileLayer.getCells();
                            tileLayer.getColumns();
                            tileLayer.getRows();
                            if (isDemoMode()) {
                                break;
                            }
                            // The tile layer is widened the same way as the ground layer above.
                            if (tiles.length < viewCols * viewRows) {
                                LazyImage[] widened = new LazyImage[viewCols * viewRows];
                                for (int row = 0; row < viewRows; row++) {
                                    for (int col = 0; col < layerCols; col++) {
                                        widened[(viewCols - layerCols) / 2 + col + row * viewCols] = tiles[col + row * layerCols];
                                    }
                                    for (int col = 0; col < (viewCols - layerCols) / 2; col++) {
                                        widened[col + row * viewCols] = tiles[row * layerCols];
                                    }
                                    for (int col = layerCols + (viewCols - layerCols) / 2; col < viewCols; col++) {
                                        widened[col + row * viewCols] = tiles[row * layerCols];
                                    }
                                }
                                levelMap.setForegroundTiles(widened);
                                break;
                            }
                            levelMap.setForegroundTiles(tiles);
                            break;
                        }
                        case 6:
                            Logger.log("============ LAYER_TYPE_FOGOFWAR ==========");
                            items = layer.asThird().getItems();
                            break;
                        case 8:
                            Logger.log("============ LAYER_TYPE_TUTORIAL ==========");
                            loadTutorial(layer.asFourth().getItems(), (viewCols - layerCols) / 2);
                            break;
                        default:
                            break;
                    }
                }
            }
            Debug.checkpoint(8);
            Debug.checkpoint(9);
        } else if (phase == 6) {
            spawnObjects();
            livesLeft = levelData.getLives();
            timeRemaining = 35;
            // Warnings restart from the full table, and the first time block is 35 units on top of
            // the level's lives.
            healthLeft = Tables.offsets.length;
            // The costs are loaded again on every level load, into an array that is made only
            // once.
            if (levelParams == null) {
                levelParams = new int[19];
            }
            levelParams[0] = levelData.getStepCost();
            levelParams[1] = levelData.getTileCost1();
            levelParams[2] = levelData.getTileCost2();
            levelParams[3] = levelData.getTileCost3();
            levelParams[4] = levelData.getTileCost4();
            levelParams[5] = levelData.getTileCost5();
            levelParams[6] = levelData.getTileCost6();
            levelParams[7] = levelData.getTileCost7();
            levelParams[8] = levelData.getTileCost8();
            levelParams[9] = levelData.getTileCost9();
            levelParams[10] = levelData.getTileCost10();
            levelParams[11] = levelData.getTileCost11();
            levelParams[12] = levelData.getTileCost12();
            levelParams[13] = levelData.getTileCost13();
            levelParams[14] = levelData.getTileCost14();
            levelParams[15] = levelData.getTileCost15();
            levelParams[16] = levelData.getTileCost16();
            levelParams[17] = levelData.getTileCost17();
            levelParams[18] = levelData.getBombCost();
            itemBar.resetSlots();
            Debug.checkpoint(9);
            Debug.checkpoint(10);
            if (!isDemoMode()) {
                itemBar.addSlotCount(0, levelData.getStartItems());
            }
            this.player = new Digger(levelMap, isDemoMode());
            this.player.setShowGold(this.levelIndex);
            byte[] start = levelData.getStartPosition();
            // The start column moves right by the left padding, as the layers did.
            this.player.placeAt(start[0] + (viewCols - layerCols) / 2, start[1]);
            effects.reset();
            effects.setOrigin(0, 0, GameScreen.getCanvasWidth() * 4, 112);
            Debug.checkpoint(10);
            Debug.checkpoint(11);
            levelMap.reset(items, this.player.getTileIndex(), (viewCols - layerCols) / 2);
            Debug.checkpoint(11);
            Debug.checkpoint(12);
            // Centres the camera on the player within the map. A player exactly at mid-canvas
            // keeps the 0 set in phase 5.
            if (this.player.getX() > GameScreen.getCanvasWidth() >> 1) {
                cameraX = Math.min(levelMap.getPixelWidth() - GameScreen.getCanvasWidth(), this.player.getX() - (GameScreen.getCanvasWidth() >> 1));
            } else if (this.player.getX() < GameScreen.getCanvasWidth() >> 1) {
                cameraX = Math.max(0, this.player.getX() - (GameScreen.getCanvasWidth() >> 1));
            }
            if (this.player.getY() > GameScreen.getCanvasHeight() >> 1) {
                cameraY = Math.min(levelMap.getPixelHeight() - GameScreen.getCanvasHeight(), this.player.getY() - (GameScreen.getCanvasHeight() >> 1));
            } else if (this.player.getY() < GameScreen.getCanvasHeight() >> 1) {
                cameraY = Math.max(0, this.player.getY() - (GameScreen.getCanvasHeight() >> 1));
            }
            clearMessages();
            if (!isDemoMode()) {
                levelMap.resetEffects(-1);
            }
            // Goals and per-level counters are reset last, once the player and the map exist.
            resetLevelState();
            Debug.checkpoint(12);
            resumed = false;
            levelReady = true;
            byteSource = null;
            frameTable = null;
        }
    }

    /**
     * The score and the shown score both start at the level's start score, so no count-up runs at
     * first. Goal row 0 always tracks the score.
     */
    private void initGoals() {
        highScore = score = levelData.getStartScore();
        for (byte row = 0; row < actionRows.length; row++) {
            actionRows[row][0] = -1;
        }
        actionRows[0][0] = 0;
        if (!isDemoMode()) {
            layerTimes[0] = levelData.getStar1Score();
            layerTimes[1] = levelData.getStar2Score();
            layerTimes[2] = levelData.getStar3Score();
        }
        // Row 1 is the dig target, again four less than the level's count. Row 4 is the gold goal,
        // with a target of 1.
        if (levelData.getTargetCount() > 0) {
            actionRows[1][0] = 1;
            actionRows[1][3] = levelData.getTargetCount() - 4;
        }
        // Without a gold goal, goldCollected starts true, so the row-4 bonus in update never
        // fires.
        if (levelData.hasGoldGoal()) {
            goldCollected = false;
            actionRows[4][0] = 4;
            actionRows[4][3] = 1;
        } else {
            goldCollected = true;
        }
    }

    /**
     * Adds 2000 points and, for goal 1 or 4, queues that goal's hint.
     */
    private void addBonusTime(int index) {
        score += 2000;
        if (index == 1) {
            queueMessage(GameConfig.hintLabels[3]);
        } else if (index == 4) {
            queueMessage(GameConfig.hintLabels[5]);
        }
    }

    /**
     * Scans the tiles from last to first. It turns some tile types into gold veins and replaces
     * types 24, 48, 49, 51, 53, 54 and 58 with type 30.
     */
    private void spawnObjects() {
        // Tile types 31 to 37 map to Tables.levels[0..6], and type 38 reuses entry 4.
        for (int tile = levelMap.getTileCount() - 1; tile >= 0; tile--) {
            int type = levelMap.getTypeIndex(tile);
            if (type >= 31 && type <= 37) {
                goldVeins.setVein(tile, -2, Tables.levels[type - 31]);
            } else if (type == 38) {
                goldVeins.setVein(tile, -2, Tables.levels[4]);
            } else if (type == 51) {
                levelMap.setTile(tile, 30, -98, false, false);
            } else if (type == 24) {
                levelMap.setTile(tile, 30, -98, false, false);
            } else if (type == 7) {
                levelMap.placeTile(tile, -99, -98);
                goldVeins.setVein(tile, 0, 0);
            } else if (type == 48) {
                levelMap.setTile(tile, 30, -98, false, false);
            } else if (type != 53 && type != 58) {
                if (type == 49) {
                    levelMap.setTile(tile, 30, -98, false, false);
                } else if (type == 54) {
                    levelMap.setTile(tile, 30, -98, false, false);
                }
            } else {
                levelMap.setTile(tile, 30, -98, false, false);
            }
        }
    }

    /**
     * Puts the per-level counters back to their start values. Setting goldFlagPending here allows
     * the third-star dialog once per level.
     */
    private void resetLevelState() {
        initGoals();
        messageShown = false;
        pendingSlot = -1;
        labelTexts = null;
        timeBonusTimer = 0;
        deathReason = -1;
        hitCounter = 0;
        pendingPlayerInit = false;
        dirtyFlag = false;
        // No coins are in flight at the start, so cashReady is true.
        cashReady = true;
        cashCoinsInFlight = 0;
        for (int i = 0; i < 3; i++) {
            layerDirs[i] = 0;
        }
        goldFlagPending = true;
        streak = 0;
        bonusDuration = 60000;
        bonusScore = 0;
        bonusActive = false;
        bonusIndex = -1;
        bonusSlot = -1;
        comboCounter = 0;
    }

    /**
     * Opens the pause menu. menuOpen is set before refreshStats and buildPauseMenu run, because
     * both read it.
     */
    public void openMenu() {
        closeItems();
        menuOpen = true;
        refreshStats();
        needsRedraw = true;
        clearMessages();
        resultDialog = null;
        buildPauseMenu();
    }

    /**
     * Starts the screen shake, keeping the longer of the current and the new duration, and
     * vibrates for vibrateMs.
     */
    public void centerCameraOn(int duration, int vibrateMs) {
        if (duration > this.shakeTime) {
            this.shakeTime = duration;
        }
        GameScreen.vibrate(vibrateMs);
    }

    /**
     * Puts the text in the first empty slot; with all three slots taken, the text is dropped.
     */
    public static void queueMessage(String text) {
        for (byte i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] == null) {
                messageQueue[i] = text;
                break;
            }
        }
    }

    private void clearMessages() {
        for (byte i = 0; i < messageQueue.length; i++) {
            messageQueue[i] = null;
        }
        messageBox = null;
    }

    /**
     * Drops the text being shown and moves the rest up one slot, stopping at the first empty slot.
     */
    private void nextMessage() {
        if (messageQueue[0] != null) {
            messageQueue[0] = null;
            messageBox = null;
            for (byte i = 1; i < messageQueue.length; i++) {
                if (messageQueue[i] == null) {
                    return;
                }
                messageQueue[i - 1] = messageQueue[i];
                messageQueue[i] = null;
            }
        }
    }

    /**
     * Drives the banner in three phases: it slides in until the offset reaches 0, stays for 5000
     * ms, then slides out so the next text can show.
     */
    private void updateMessages(int step) {
        if (messageBox != null) {
            if (messageAge < 5000) {
                if (messageOffset < 0) {
                    messageOffset += step * messageSpeed;
                    if (messageOffset >= 0) {
                        messageOffset = 0;
                    }
                } else {
                    messageAge += step;
                    // A second text waiting in the queue cuts the stay short, while a keyed
                    // message that is done keeps the banner on screen.
                    if (messageKey != -1) {
                        if (messageQueue[1] != null) {
                            messageAge = 5000;
                        } else if (messageDone[messageKey]) {
                            messageAge = 0;
                        }
                    }
                }
            } else {
                messageOffset -= step * messageSpeed;
                if (messageOffset < -(messageBox.getHeight() << 7)) {
                    nextMessage();
                }
            }
        } else if (messageQueue[0] != null) {
            if (!dirtyFlag) {
                messageShown = false;
                messageBox = new ActionState();
                messageBox.setSprite(1, 1, 1);
                messageBox.setLabels(fontSmall, fontLarge, fontMono);
                messageBox.setPadding(8);
                messageBox.addItem(0, 1, messageQueue[0], (Image[]) null, -1);
                // The width works out to canvas width - 5, because 4 + width is always the larger
                // value; 240 gives 235.
                int width = Math.min(4 + GameScreen.getCanvasWidth() << 0, GameScreen.getCanvasWidth() - 4 - 1);
                int height = messageBox.measureHeight(width, GameScreen.getCanvasHeight() / 2);
                messageBox.setSize(width, height);
                messageBox.start();
                messageAge = 0;
                // the offset is kept in 1/128 pixel units
                messageOffset = -(messageBox.getHeight() << 7);
                // The slide speed grows with the number of text lines. A 40 px box with 13 px
                // lines has 3 lines, which gives 30 + 12 = 42 units per ms, so the banner slides
                // in in about 122 ms.
                messageSpeed = 30 + (messageBox.getHeight() / fontLarge.getHeight() << 2);
                needsRedraw = true;
            } else {
                dirtyFlag = false;
                nextMessage();
            }
        }
    }

    /**
     * The banner is hidden in free-look. Its y position is the slide offset shifted right by 7.
     */
    private void renderMessage(Graphics g) {
        if (messageBox != null && getState() != 2) {
            messageBox.paint(g, 4, 0 - 0 + (messageOffset >> 7));
        }
    }

    private void renderPopup(Graphics g) {
        if (progressBar != null) {
            progressBar.paint(g);
        }
    }

    /**
     * Advances the overlay by the step and drops it when its state becomes 0. The soft keys are
     * refreshed on each frame the overlay is shown.
     */
    private void updateOverlay(int step) {
        if (progressBar != null) {
            progressBar.addValue(step);
            if (progressBar.getState() == 0) {
                progressBar = null;
            }
            updateSoftKeys();
        }
    }

    /**
     * Takes every key while an overlay is shown; a fire press or command 1 starts it closing.
     */
    private boolean handleOverlayKey(int keyCode, int eventType) {
        if (progressBar != null) {
            boolean firePressed = eventType == 0 && GameScreen.mapKeyCode(keyCode) == '5';
            progressBar.handleKey(keyCode, eventType);
            if (firePressed || eventType == 3 && keyCode == 1) {
                progressBar.startExit();
            }
            return true;
        }
        return false;
    }

    /**
     * The fonts are static and shared by all dialogs and HUD text.
     */
    public static void setFonts(OutlinedText fontSmall, OutlinedText fontLarge, OutlinedText fontTitle, OutlinedText fontMono,
            OutlinedText fontBold) {
        TextRenderer.fontSmall = fontSmall;
        TextRenderer.fontLarge = fontLarge;
        TextRenderer.fontTitle = fontTitle;
        TextRenderer.fontMono = fontMono;
        TextRenderer.fontBold = fontBold;
    }

    public void setMenuOpen(boolean open) {
    }

    /**
     * Places the player on the first tile of type 12 in index order, at column tile % width and
     * row tile / width. With no such tile, the player stays inactive.
     */
    private void pointCursorToFlag() {
        int tileCount = levelMap.getTileCount();
        for (int tile = 0; tile < tileCount; tile++) {
            if (levelMap.getTypeIndex(tile) == 12) {
                player.setActive(true);
                player.placeAt(tile % levelMap.getMapWidth(), tile / levelMap.getMapWidth());
                return;
            }
        }
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    /** Steps still needed to load the selected level: none once it is loaded. */
    public int getProgress() {
        return levelReady ? 0 : LOAD_STEPS;
    }

    /** One loading step of the level GameConfig.selectedLevel. */
    public void setFrame(int step) {
        // Steps 0 to 3 build the setup parts and steps 4 to 10 are loadLevel phases 0 to 6, so
        // step 6 runs phase 2.
        if (step < SETUP_PARTS.length) {
            setupScreen(SETUP_PARTS[step]);
        } else {
            loadLevel(GameConfig.selectedLevel, step - SETUP_PARTS.length);
        }
    }

    /** The levels define no colour overrides, so these loading steps change nothing. */
    public void setColorOverride(byte level, int step) {
    }

    /** The next entry into the game loads the level again from its start. */
    public void restartLevel() {
        levelReady = false;
    }

    /** Drops the loaded level when the game's state group is released. */
    public void clearRefs() {
        levelReady = false;
        levelData = null;
        levelMap = null;
        player = null;
        releaseDialogs();
    }

    /** The score to enter in the high-score table. */
    public int getTimeLeft() {
        return score;
    }

    private void initTutorial() {
    }

    private void loadTutorial(Empty[] steps, int offsetX) {
    }

    private void onStateChanged(int tile) {
    }

    private void renderOverlayLayer(Graphics g, int viewX, int viewY) {
    }

    private void onFrame(int step) {
    }

    private boolean isDemoMode() {
        return false;
    }

    public int getBonusScore() {
        return bonusScore;
    }

    /**
     * Stops any item charge, builds a one-line dialog 80% of the canvas wide, and requests
     * targetState, which takes effect on the next update.
     */
    public void showInfoDialog(int textIndex, int targetState) {
        if (itemBar.isActive()) {
            itemBar.startCharge(true);
        }
        dialog = new ActionState();
        dialog.setSprite(1, 1, 3);
        dialog.setLabels(fontSmall, fontLarge, fontMono);
        dialog.setPadding(8);
        dialog.addItem(0, 1, GameConfig.confirmLabels[textIndex], (Image[]) null, -1);
        int height = dialog.measureHeight(GameScreen.getCanvasWidth() * 8 / 10,
                (GameScreen.getCanvasHeight() - GameScreen.getLineHeight()) * 8 / 10);
        dialog.setSize(GameScreen.getCanvasWidth() * 8 / 10, height);
        dialog.start();
        setNextState(targetState);
        clearInput();
    }

    public void closeItems() {
        if (itemBar.isActive()) {
            itemBar.deactivate();
        }
    }

    public void releaseDialogs() {
        footerDialog = null;
        resultDialog = null;
        menuSprites = null;
    }
}
