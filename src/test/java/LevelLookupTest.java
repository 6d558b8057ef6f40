/*
 * Checks LevelLookup numbering, where the shown cases fit first + 3 * second: (2, 1) gives 5 and
 * (2, 2) gives 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelLookupTest {
    @Test
    public void levelsAreNumberedByGroupThenItem() {
        LevelLookup lookup = new LevelLookup();
        assertEquals(0, lookup.getIndex(0, 0));
        assertEquals(5, lookup.getIndex(2, 1));
        assertEquals(8, lookup.getIndex(2, 2));
        lookup.setSelected(1);
        assertEquals(4, lookup.lookupLevel(1));
    }
}
