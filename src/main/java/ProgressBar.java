/*
 * A bar centered on the screen, driven by a state. In state 1 the value grows to 300 and the bar
 * switches to state 2 when full. In state 2 elapsed time accumulates and updates and keys go to an
 * overlay. In state 3 the value shrinks to 0 and the bar switches to state 0. paint draws nothing
 * below a value of 75; otherwise it draws a fill scaled by value/300, framed by eight edge
 * sprites, with the overlay on top in state 2.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    private int width;
    private int height;
    private int y;
    private int state;
    private int value;
    private int elapsed;
    private int phase;
    private ActionState overlay;
    /**
     * Fill color for each phase, indexed by phase.
     */
    private static final int[] colors = {0xFFFFFF, 0x904C23, 0xFFFFFF};
    public static final int[][] tileIds = {
        {0x10023, 0x10024, 0x10025, 0x10026, 0x10027, 0x10028, 0x10029, 0x1002A},
        {0x1002B, 0x1002C, 0x1002D, 0x1002E, 0x1002F, 0x10030, 0x10031, 0x10032}
    };
    private AnimPlayer[] edges;

    public int getValue() {
        return value;
    }

    public void paint(Graphics g) {
        int screenW = GameScreen.getCanvasWidth();
        int screenH = GameScreen.getCanvasHeight();
        // Values below 75 keep the bar hidden while it grows or shrinks.
        if (value < 75) return;
        paintFill(g);
        int segY = 0;
        if (overlay != null && getState() == 2) {
            int overlayY = this.y - segY;
            int x = screenW / 2 - width / 2;
            overlay.paint(g, x, overlayY);
        }
    }

    public final void paintFill(Graphics g) {
        // Phase 2 returns before tileIds is indexed; tileIds has rows only for phases 0 and 1.
        if (phase == 2) return;
        int screenW = GameScreen.getCanvasWidth();
        int screenH = GameScreen.getCanvasHeight();
        // With width 200 and value 150, fillW = 200·150/300 = 100.
        int fillW = Math.min(width, width * Math.abs(value) / 300);
        int fillH = Math.min(height, height * Math.abs(value) / 300);
        int x = (screenW >> 1) - (fillW >> 1);
        int y = this.y;
        int w = fillW;
        int h = fillH;
        int segY = 0;
        g.setColor(colors[phase]);
        g.fillRect(x, y, w, h - segY);
        // The edge tiles of the phase: top, top-right, right, bottom-right, bottom, bottom-left,
        // left and top-left.
        if (edges == null) {
            edges = new AnimPlayer[8];
            for (int i = 0; i < 8; i++) {
                edges[i] = SpriteFactory.createSprite(tileIds[phase][i]);
            }
        }
        // Clips to the bar's columns so the tiled top and bottom edges stop at its width.
        g.setClip(x, 0, w, screenH);
        for (int col = x; col < x + w; col += edges[0].getSequenceWidth()) {
            edges[0].draw(g, col, y);
            edges[4].draw(g, col, y + h);
        }
        // Clips to the bar's rows for the left and right edges.
        g.setClip(0, y, screenW, h);
        for (int row = y; row < y + h; row += edges[2].getSequenceHeight()) {
            edges[2].draw(g, x + w, row);
            edges[6].draw(g, x, row);
        }
        // Restores the full-screen clip because the corners sit outside both clipped bands.
        g.setClip(0, 0, screenW, screenH);
        edges[1].draw(g, x + w, y);
        edges[3].draw(g, x + w, y + h);
        edges[5].draw(g, x, y + h);
        edges[7].draw(g, x, y);
    }

    /**
     * Delta is a value change in states 1 and 3 and a time step in state 2; state 0 ignores it.
     */
    public void addValue(int delta) {
        int s = getState();
        if (s == 3) {
            value = Math.max(value - delta, 0);
            if (value == 0) setState(0);
        } else if (s == 1) {
            value = Math.min(value + delta, 300);
            if (value == 300) setState(2);
        } else if (s == 2) {
            elapsed += delta;
            if (overlay != null) overlay.update(delta);
        }
    }

    public void handleKey(int keyCode, int keyAction) {
        // Keys matter only while the bar is fully open.
        if (getState() == 2) {
            if (keyAction == 0 || keyAction == 1) {
                int gameAction = GameScreen.mapKeyCode(keyCode);
                // Key '5' closes on key action 0 only; other keys in actions 0 and 1 go to the
                // overlay.
                if (gameAction == '5') {
                    if (keyAction == 0) {
                        startExit();
                    }
                } else if (overlay != null) {
                    overlay.onPressed(keyCode, keyAction);
                }
            } else if (keyAction == 3 && keyCode == 1) {
                startExit();
            }
        }
    }

    public void startExit() {
        setState(3);
    }

    public void setState(int s) {
        // Forcing 300 makes a bar opened directly draw at full size.
        if (s == 2) value = 300;
        state = s;
    }

    public int getState() {
        return state;
    }
}
