/**
 * Static mode state; isActive reports whether the current mode equals 2.
 */
public class GameMode {
    private static final int[] keyCodes = {52, 51, 50, 55};
    private static int mode = 1;
    private static int lastMode = -1;
    private static int startMode = 1;

    public static boolean isActive() {
        return mode == 2;
    }
}
