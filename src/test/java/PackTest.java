/*
 * Checks the resource packs once the game has booted to its sound question (state 6), reading them
 * with the game's own classes. One test asks for each listed text and soft-key entry. The other
 * builds the nine levels from ResourceLoader through a FrameTable and LevelData, and checks that
 * star thresholds rise, the player starts on row 3 over a cash-in tile and some gold lies below
 * the surface.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource packs, read through the game's own readers. */
public class PackTest {
    @BeforeClass
    public static void boot() {
        Emulator.start("src/test/resources/plain.jad");
        // The game holds one pack at a time; its loading must be over before the test reads.
        Emulator.waitForState(6);
    }

    @Test
    public void everyTextAndSoftKeyTheCodeAsksForIsThere() {
        int[] texts = {1, 9, 10, 19, 20, 38, 47, 53, 55, 58, 61, 62, 63, 64, 65, 66, 74, 75, 97, 99, 101, 102, 103,
            104, 105, 106, 107, 108, 109, 110};
        for (int i = 0; i < texts.length; i++) {
            assertNotNull("text " + texts[i], GameScreen.getText(texts[i]));
        }
        int[] hints = {0, 1, 2, 5, 7, 9, 15, 41, 42, 43, 44};
        for (int i = 0; i < hints.length; i++) {
            // The result is not checked; the call only has to return for each index.
            GameScreen.getEntryValue(hints[i]);
        }
    }

    @Test
    public void everyLevelIsPlayable() {
        ByteSource packs = new ResourceLoader();
        FrameTable frames = new FrameTable(196657, packs);
        for (int level = 0; level < 9; level++) {
            LevelData data = new LevelData(Tables.codeSequence[level], packs, frames);
            assertTrue(data.getStar1Score() < data.getStar2Score() && data.getStar2Score() < data.getStar3Score());
            TileGrid ground = data.getLayers()[0].asFirst();
            TileMap fore = data.getLayers()[1].asSecond();
            int columns = ground.getColumns();
            byte[] start = data.getStartPosition();
            assertEquals("level " + level + " starts on the surface", 3, start[1]);
            // Tile types are read through getWidth of each cell's LazyImage; the cell under the
            // start is column start[0] of row 3, index start[0] + 3 * columns. Types 19 to 23
            // count as cash-in, 31 to 38 as gold.
            int startType = ground.getCells()[start[0] + 3 * columns].getWidth();
            assertTrue("a cash-in tile at the start", startType >= 19 && startType <= 23);
            int gold = 0;
            // Starting at 4 * columns, the first cell of row 4, keeps surface-row tiles out of the
            // gold count.
            for (int i = 4 * columns; i < fore.getCells().length; i++) {
                LazyImage tile = fore.getCells()[i];
                if (tile != null && tile.getWidth() >= 31 && tile.getWidth() <= 38) {
                    gold++;
                }
            }
            assertTrue("level " + level + " has gold below the surface", gold > 0);
        }
    }
}
