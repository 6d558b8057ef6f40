/**
 * Maps the level menus to level indices: nine levels in three groups of three. Menu 22 picks the
 * group, menus 23, 25 and 26 list the levels of groups 0, 1 and 2.
 */
public class LevelLookup {
    public static final int LEVELS_PER_GROUP = 3;
    private int group;

    public void setSelected(int group) {
        this.group = group;
    }

    /** The level behind item of the group chosen last. */
    public int lookupLevel(int item) {
        return getIndex(item, group);
    }

    public int getIndex(int item, int group) {
        // Item 2 of group 1 gives 1 * 3 + 2 = 5. There is no range check, so item 3 would reach
        // the first level of the next group.
        return group * LEVELS_PER_GROUP + item;
    }
}
