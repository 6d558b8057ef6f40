import javax.microedition.lcdui.Graphics;

/**
 * Timing hooks. Like Logger, every method does nothing, so a call costs only its arguments.
 */
public class Profiler {
    /**
     * The id is ignored, so any int may be passed.
     */
    public static void start(int id) {
    }

    public static void stop(int id) {
    }

    /**
     * Draws nothing, so g is never used.
     */
    public static void draw(Graphics g) {
    }
}
