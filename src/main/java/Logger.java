/*
 * Static logging entry points called across the game. As shown, log and logWhen return without
 * producing any output.
 */
import javax.microedition.lcdui.Font;

public class Logger {
    private static String[] lines = new String[5];
    private static int lineCount = 0;
    private static String lastMessage = "";
    private static String lastTag = "";
    private static boolean verbose = false;
    private static long lastFlushTime = 0;
    private static long flushIntervalMs = 10000;
    /**
     * Created at class load as the small plain monospace system font.
     */
    private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int level = 0;

    public static void log(String msg) {
    }

    public static void logWhen(boolean condition, String msg) {
    }
}
