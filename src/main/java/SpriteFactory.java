/**
 * Makes animation players, and preloads in steps the animations that a state group creates
 * players of, so that group loading can show progress. Groups: 0 title, 1 menus, 2 game; the
 * title and the menus load theirs directly from ImageCache, so only the game's digger is listed.
 */
public class SpriteFactory {
    /**
     * Indexed by group. GROUP_IDS[group][step] is the animation id that loadGroup(group, step,
     * level) fills in loaded[group][step].
     */
    private static final int[][] GROUP_IDS = {{}, {}, Digger.animationIds};
    private static final Animation[][] loaded = new Animation[GROUP_IDS.length][];

    public static AnimPlayer createSprite(int id) {
        // An animation already loaded by a group is shared. An id in no group, or a step not yet
        // loaded, is read from ImageCache again on every call.
        for (int group = 0; group < loaded.length; group++) {
            for (int i = 0; loaded[group] != null && i < loaded[group].length; i++) {
                if (loaded[group][i] != null && GROUP_IDS[group][i] == id) {
                    return new AnimPlayer(loaded[group][i]);
                }
            }
        }
        return new AnimPlayer(ImageCache.loadAnimation(id));
    }

    public static int getCount(int group) {
        // This is 0 for the title and menu groups.
        return GROUP_IDS[group].length;
    }

    /** Loads the step-th animation of the group; the level does not change what is loaded. */
    public static void loadGroup(int group, int step, int level) {
        if (loaded[group] == null) {
            // Made on the first step, so steps may load in any order. After release the next step
            // makes a fresh array.
            loaded[group] = new Animation[GROUP_IDS[group].length];
        }
        loaded[group][step] = ImageCache.loadAnimation(GROUP_IDS[group][step]);
    }

    public static void release(int group) {
        loaded[group] = null;
    }
}
