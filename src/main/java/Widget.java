/*
 * Contract for UI components: command processing, per-index enabled and status queries, painting,
 * key input, updates and reset.
 */
import javax.microedition.lcdui.Graphics;

public interface Widget {
    int processCommand(int type, int[] args, String msg);
    boolean isEnabled(int index);
    int getStatus(int index);
    void paint(Graphics g);
    void onKey(int keyCode, int action);
    void update();
    void reset();
}
