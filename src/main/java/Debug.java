/**
 * Debug hooks. Like Logger, every method does nothing, so a call costs only its arguments.
 */
public class Debug {
    /**
     * The id is not read; the call only marks a place.
     */
    public static void checkpoint(int id) {
    }

    public static void logKey(int keyCode) {
    }
}
