/**
 * Makes animation players and preloads the animations of a state group in steps, so that group
 * loading can show progress. Groups: 0 title, 1 menus, 2 game.
 */
public class SpriteFactory {
    private static final int[][] GROUP_IDS = {
        {65600, 65658},
        {65590, 65591, 65592, 65593, 65594, 65595},
        {65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636, 65637, 65638, 65639, 65640, 65641, 65642}
    };
    private static final Animation[][] loaded = new Animation[GROUP_IDS.length][];

    public static AnimPlayer createSprite(int id) {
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
        return GROUP_IDS[group].length;
    }

    /** Loads the step-th animation of the group; the level does not change what is loaded. */
    public static void loadGroup(int group, int step, int level) {
        if (loaded[group] == null) {
            loaded[group] = new Animation[GROUP_IDS[group].length];
        }
        loaded[group][step] = ImageCache.loadAnimation(GROUP_IDS[group][step]);
    }

    public static void release(int group) {
        loaded[group] = null;
    }
}
