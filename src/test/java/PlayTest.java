/*
 * Plays levels in one emulator session, relying on NAME_ASCENDING to run a_ to h_ in order, each
 * test starting from the player, map and score the last one left. The helpers reach private game
 * fields by reflection: time() folds livesLeft and timeRemaining into one count, map() and
 * effects() fetch the level map and particle system, and set() writes an int field. The steps
 * cover moving and digging, cashing in gold, the pause menu, dynamite blasts, running out of time,
 * stars and unlocking, and reading saved progress back through a new GameConfig.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels as a player plays them, in order: level 1 from its start, then level 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void boot() {
        Emulator.start("src/test/resources/plain.jad");
        Emulator.toMainMenu();
    }

    /**
     * One livesLeft unit weighs 35 timeRemaining units, so a fresh level reads 3 * 35 = 105 and
     * any cost shows as a smaller total.
     */
    private static int time() {
        return ((Integer) Emulator.field(Emulator.game(), "livesLeft")).intValue() * 35
                + ((Integer) Emulator.field(Emulator.game(), "timeRemaining")).intValue();
    }

    private static LevelMap map() {
        return (LevelMap) Emulator.field(Emulator.game(), "levelMap");
    }

    private static ParticleSystem effects() {
        return (ParticleSystem) Emulator.field(Emulator.game(), "effects");
    }

    /**
     * Fetches the map on every call, so changes made by blasts or setTile are seen.
     */
    private static int tile(int col, int row) {
        return map().getTypeAt(col, row);
    }

    private static void waitForGameState(final int state) {
        Emulator.waitFor("game state " + state, () -> Emulator.game().getState() == state);
    }

    /**
     * The field is found on TextRenderer but written on the game object, so that object has to be
     * a TextRenderer, or setInt throws IllegalArgumentException.
     */
    private static void set(String name, int value) throws Exception {
        java.lang.reflect.Field f = TextRenderer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(Emulator.game(), value);
    }

    @Test
    public void a_levelLoadsToItsInfoScreenThenPlays() {
        // Level 1 opens on its info screen with left soft key 1; -6 starts play, and the test
        // waits for game state 1.
        Emulator.startLevel(0, 0);
        assertEquals("start key", 1, Emulator.softKey(0));
        Emulator.press(-6);
        waitForGameState(1);
        Emulator.pause(300);
        assertEquals("menu key", 9, Emulator.softKey(1));
        assertEquals("dynamite key", 42, Emulator.softKey(0));
        assertEquals(5, Emulator.player().getCol());
        assertEquals(3, Emulator.player().getRow());
        assertEquals(3 * 35, time());
    }

    @Test
    public void b_digGoldAndCashItInAtTheSurface() {
        // step moves one tile: '4' takes the player from column 5 to 4, and cameraX must equal the
        // player's x minus 120.
        Emulator.step('4');
        assertEquals(4, Emulator.player().getCol());
        assertEquals("the camera follows", Emulator.player().getX() - 120,
                ((Integer) Emulator.field(Emulator.game(), "cameraX")).intValue());
        Emulator.press('2');
        assertEquals("no digging up from the surface", 3, Emulator.player().getRow());
        // The first '8' digs: (4, 4) turns walkable and the surface tile above becomes type 23,
        // inside the 19 to 23 cash-in range. The second '8' moves the player down into the dug
        // row.
        Emulator.step('8');
        assertTrue("earth dug open", map().isWalkable(4, 4));
        assertEquals("the surface above is blown open", 23, tile(4, 3));
        Emulator.step('8');
        assertEquals(4, Emulator.player().getRow());
        int before = time();
        // Moving right into gold picks up one chunk, so energy counts carried chunks, and the dig
        // lowers time().
        Emulator.step('6');
        assertEquals("the gold chunk is carried", 1, Emulator.player().getEnergy());
        assertTrue("digging costs time", time() < before);
        // Back up at the surface the chunk is cashed; after 800 ms both score and highScore read
        // 1000, and energy is back to 0.
        Emulator.step('2');
        Emulator.pause(800);
        assertEquals("cashed at 1000 a chunk", 1000, TextRenderer.score);
        assertEquals(0, Emulator.player().getEnergy());
        assertEquals("the HUD counted up", 1000, TextRenderer.highScore);
    }

    @Test
    public void c_pauseMenuLeavesAndResumes() {
        // -7 opens the pause menu (state 10); its first entry resumes through state 36 to game
        // state 1, and a score still at 1000 shows the level was not reloaded.
        Emulator.press(-7);
        Emulator.waitForState(10);
        Emulator.choose(0);
        Emulator.waitForState(36);
        assertEquals(1, Emulator.game().getState());
        assertEquals("the level was not loaded again", 1000, TextRenderer.score);
    }

    @Test
    public void d_dynamiteBlastsTheTilesBesideThePlayer() {
        // The first -6 opens the item bar (soft key 41) and the second fires; after 600 ms the
        // gold tile is 9 and time() fell by exactly 4.
        Emulator.step('8');
        assertEquals("gold beside the player", 31, tile(3, 4));
        int before = time();
        Emulator.press(-6);
        Emulator.waitFor("the item bar", () -> Emulator.softKey(0) == 41);
        Emulator.press(-6);
        Emulator.pause(600);
        assertEquals("the blast opened the gold tile", 9, tile(3, 4));
        assertEquals(before - 4, time());
        SlotSelector bar = (SlotSelector) Emulator.field(Emulator.game(), "itemBar");
        assertTrue(bar.isEmpty());

        // startCharge(true) brings the empty bar back, as the wait for soft key 41 shows, so
        // firing can be tried with a zero count: time and the slot count stay unchanged.
        bar.startCharge(true);
        Emulator.waitFor("the empty item bar", () -> Emulator.softKey(0) == 41);
        Emulator.press(-6);
        Emulator.pause(600);
        assertEquals("no dynamite, no blast", before - 4, time());
        assertEquals(0, ((int[]) Emulator.field(bar, "slotCounts"))[0]);
    }

    @Test
    public void d2_blastSplitsAwayFromTheBlockedSide() {
        LevelMap map = map();
        // Cells are indexed row-major, col + row * width, so at - 1 and at + 1 are the left and
        // right neighbours of (5, 8).
        int at = 5 + 8 * map.getMapWidth();
        map.setTile(at - 1, 30, 44, true, false);
        map.setTile(at + 1, 30, -98, true, false);
        // The results fit the share of strength 4 sent left: 0 when only the right is earth, 2 on
        // an even split with earth both sides, 4 when only the left is earth.
        assertEquals("bedrock on the left sends it all right", 0, map.getExplosionSpread(5, 8, 4));
        map.setTile(at - 1, 9, -98, true, false);
        assertEquals("earth only on the right", 0, map.getExplosionSpread(5, 8, 4));
        map.setTile(at - 1, 30, -98, true, false);
        assertEquals("earth both sides splits", 2, map.getExplosionSpread(5, 8, 4));
        map.setTile(at + 1, 9, -98, true, false);
        assertEquals("earth only on the left", 4, map.getExplosionSpread(5, 8, 4));

        // Columns 4 to 9 of row 8 are reset to earth and bedrock put at column 3 (at - 2). After
        // 1500 ms of the blast from (5, 8), the left front has stopped there while columns 8 and 9
        // are dug to 9.
        for (int x = 4; x <= 9; x++) {
            map.setTile(x + 8 * map.getMapWidth(), 30, -98, true, false);
        }
        map.setTile(at - 2, 30, 44, true, false);
        map.startExplosion(5, 8, 3, 8, effects(), null);
        Emulator.pause(1500);
        assertEquals("the left front stops at bedrock", 44, tile(3, 8));
        assertEquals("the right front runs on", 9, tile(8, 8));
        assertEquals(9, tile(9, 8));
    }

    @Test
    public void d3_blastedGoldMovesIntoTheVeinsAcrossTheBlast() {
        LevelMap map = map();
        GoldVeinManager gold = GoldVeinManager.getInstance();
        int at = 5 + 11 * map.getMapWidth();
        int above = at - map.getMapWidth();
        int below = at + map.getMapWidth();
        // Above and below (5, 11) are set to earth and emptied with removeMoney so only the centre
        // vein feeds them.
        map.setTile(above, 30, -98, true, false);
        map.setTile(below, 30, -98, true, false);
        gold.removeMoney(above, 9999);
        gold.removeMoney(below, 9999);
        map.setTile(at, 30, 33, true, false);
        gold.setVein(at, -2, 8);
        map.startExplosion(4, 11, 1, 1, effects(), null);
        // If 8 is the vein's amount, a quarter (2) is lost and the remaining 6 halve to 3 for each
        // side, leaving 0 at the centre.
        assertEquals("the blast takes a quarter and halves the rest", 3, gold.getAmount(above));
        assertEquals(3, gold.getAmount(below));
        assertEquals("and leaves none behind", 0, gold.getAmount(at));
    }

    @Test
    public void e_runningOutOfTimeEndsTheLevelWithItsResult() throws Exception {
        set("livesLeft", 0);
        set("timeRemaining", 19);
        // With no lives left and timeRemaining 19, one move crosses 17% of the time, and the first
        // queued message is text 55 with 17 filled in.
        Emulator.step('6');
        assertEquals("a warning when the time passes 17%", GameScreen.formatText(GameScreen.getText(55),
                new String[] {"17"}), ((String[]) Emulator.field(TextRenderer.class, "messageQueue"))[0]);
        set("timeRemaining", 1);
        // With timeRemaining 1 the next move uses the last time and the level ends in game state
        // 7, keeping 1000 as level 1's score with 0 stars and message label 8 at text 22 of the
        // result dialog.
        Emulator.press('4');
        waitForGameState(7);
        assertEquals("continue key", 15, Emulator.softKey(0));
        assertEquals(1000, GameConfig.levelScores[0]);
        assertEquals(0, GameConfig.levelStars[0]);
        assertEquals("the result rates the stars", GameConfig.messageLabels[8],
                ((String[]) Emulator.field(Emulator.field(Emulator.game(), "resultDialog"), "texts"))[22]);
        Emulator.pause(300);
        // The high-score table's top line now holds 1000; -6 then continues to the group list
        // (state 22).
        assertEquals("the score entered the high scores", "1. 1000 ", highScoreLine());
        Emulator.press(-6);
        Emulator.waitForState(22);
    }

    private static String highScoreLine() throws Exception {
        // Reflection reaches the private formatter; invoke succeeds only if the config's menuPanel
        // is a HighScores. (0, 1) yields the top line, such as "1. 1000 ".
        java.lang.reflect.Method line = HighScores.class.getDeclaredMethod("formatScoreLine", int.class, int.class);
        line.setAccessible(true);
        return (String) line.invoke(Emulator.field(GameConfig.instance, "menuPanel"), 0, 1);
    }

    @Test
    public void f_starsAreStoredAndTheNextLevelUnlocked() throws Exception {
        // Level 2 is chosen from group 0 (state 23) and loaded to its info screen (game state 5).
        // After one move, pause entry 1 restarts it: the player is back at column 5 and time() at
        // 105.
        Emulator.choose(0);
        Emulator.waitForState(23);
        Emulator.choose(1);
        Emulator.waitForState(36);
        waitForGameState(5);
        Emulator.press(-6);
        waitForGameState(1);
        Emulator.step('4');
        Emulator.press(-7);
        Emulator.waitForState(10);
        Emulator.choose(1);
        Emulator.waitForState(36);
        waitForGameState(5);
        assertEquals("restart puts the player back", 5, Emulator.player().getCol());
        assertEquals("and the time full again", 3 * 35, time());
        Emulator.press(-6);
        waitForGameState(1);
        // With the score set to 8500, pause entry 2 ends the level at once: level 2 gets 2 stars
        // and state 1, and level 3 gets state 3.
        TextRenderer.score = 8500;
        Emulator.press(-7);
        Emulator.waitForState(10);
        Emulator.choose(2);
        Emulator.waitForState(36);
        waitForGameState(7);
        assertEquals(2, GameConfig.levelStars[1]);
        assertEquals(1, GameConfig.levelStates[1]);
        assertEquals("level 3 unlocked", 3, GameConfig.levelStates[2]);
        Emulator.press(-6);
        Emulator.waitForState(22);
        Emulator.choose(0);
        Emulator.waitForState(23);
        // The finished level's entry now reads text 143, a dash and text 65, and two '8' presses
        // reach the third entry.
        assertEquals(GameScreen.getText(143) + "-" + GameScreen.getText(65),
                ((String[]) Emulator.field(Emulator.menu(), "texts"))[1]);
        Emulator.press('8');
        Emulator.press('8');
        assertEquals("level 3 can be chosen", 2, Emulator.menu().getSelected());
    }

    @Test
    public void g_progressIsReadBackAtTheNextStart() throws Exception {
        // Memory is moved away from the saved values first, so the 2 and 3 read back prove they
        // came from the records; the running instance is restored because the constructor replaces
        // it.
        GameConfig.levelStars[1] = 0;
        GameConfig.levelStates[2] = 2;
        GameConfig running = GameConfig.instance;
        new GameConfig((Listener) GameMidlet.getInstance(), TextRenderer.fontSmall, TextRenderer.fontLarge,
                TextRenderer.fontTitle, TextRenderer.fontMono);
        GameConfig.instance = running;
        assertEquals(2, GameConfig.levelStars[1]);
        assertEquals(3, GameConfig.levelStates[2]);
        assertEquals(1000, GameConfig.levelScores[0]);
        assertEquals(8500, GameConfig.levelScores[1]);
        assertEquals("the high scores were read back too", "1. 8500 ", highScoreLine());
        assertFalse(GameConfig.isSaveLocked());

        byte[] record = GameScreen.readRecord("gamedata");
        // A first byte of 25 in the save record must come back as selectedLevel 25 after the next
        // construction.
        record[0] = 25;
        GameScreen.writeRecordChecked("gamedata", record, 0);
        new GameConfig((Listener) GameMidlet.getInstance(), TextRenderer.fontSmall, TextRenderer.fontLarge,
                TextRenderer.fontTitle, TextRenderer.fontMono);
        GameConfig.instance = running;
        assertEquals("a saved direct level choice starts too", 25, GameConfig.selectedLevel);
    }

    @Test
    public void h_unlockOpensTheFirstLockedLevelOnlyAfterFinishedOnes() throws Exception {
        java.lang.reflect.Method unlock = TextRenderer.class.getDeclaredMethod("markLevelUnlocked");
        unlock.setAccessible(true);
        // Both statics are saved and restored in the finally block so later code sees them as
        // before, even when an assertion fails.
        byte[] saved = GameConfig.levelStates;
        byte selected = GameConfig.selectedLevel;
        // Each row holds the selected level, the nine states and the index expected to turn to 3.
        // The cases fit opening the first entry that is not 1 when it is 2, and nothing when it is
        // already 3: rows one and three open 4 and 2, rows two and four open none.
        int[][] cases = {
            // selected level, states before, the index expected to open (-1: none)
            {3, 1, 1, 1, 1, 2, 2, 2, 2, 2, 4},
            {5, 1, 1, 1, 3, 2, 1, 2, 2, 2, -1},
            {1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2},
            {0, 1, 3, 2, 2, 2, 2, 2, 2, 2, -1},
        };
        try {
            for (int c = 0; c < cases.length; c++) {
                GameConfig.selectedLevel = (byte) cases[c][0];
                byte[] states = new byte[9];
                for (int i = 0; i < 9; i++) {
                    states[i] = (byte) cases[c][i + 1];
                }
                // A clone goes in so the local array stays the expected one; only the expected
                // index is set to 3 before comparing the two as strings.
                GameConfig.levelStates = states.clone();
                unlock.invoke(Emulator.game());
                int opened = cases[c][10];
                if (opened != -1) {
                    states[opened] = 3;
                }
                assertEquals("case " + c, java.util.Arrays.toString(states),
                        java.util.Arrays.toString(GameConfig.levelStates));
            }
        } finally {
            GameConfig.levelStates = saved;
            GameConfig.selectedLevel = selected;
        }
    }
}
