/*
 * Keeps the five best scores for each entry of the MIDlet's getMenuItems, stores them in the
 * record store under hs, and shows them through one or two menu views. A static state array
 * carries the table count, values per score, selected table, current view and last rank.
 * processCommand inserts a score; isEnabled picks the starting view, and getStatus builds and runs
 * it, returning 1 once the user backs out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * High score table widget. Displays and persists the top five scores per table in RMS.
 */
public class HighScores implements Widget {
    private static String[][] menuItems;
    private static int[][][] scores;
    /**
     * Indices: 0 table count, 1 values per score, 2 selected table, 3 current view (0 list, 1
     * scores, -7 closed), 4 last rank.
     */
    private static int[] state;

    private boolean selectedFromSecond;

    private Renderable menu;
    private Renderable[] menus;
    private int[] menuStates;

    /**
     * Creates one score table per menu entry and loads the saved scores.
     */
    public HighScores() {
        state = new int[5];
        String[][] mi = GameMidlet.getInstance().getMenuItems();
        state[0] = mi.length;
        state[1] = 1;
        // Six rows per table so insertScore can push the fifth entry down one row; only rows 0 to
        // 4 are saved or shown.
        scores = new int[state[0]][6][state[1]];
        // When a record exists, its saved values overwrite the zeroed table.
        loadScores();
    }

    public int processCommand(int table, int[] data, String label) {
        state[2] = table;
        // The rank, 1 to 5 or -1, is also kept in state[4].
        state[4] = insertScore(table, data, label);
        return state[4];
    }

    /** Selects the list or table view from the given mode; returns false for modes 1 and 2. */
    public boolean isEnabled(int mode) {
        // Mode 1, or having a single table, opens the scores view directly and skips the list.
        selectedFromSecond = mode == 1;
        if (state[0] == 1 || selectedFromSecond) {
            state[3] = 1;
        } else {
            state[3] = 0;
        }
        return mode != 2 && mode != 1;
    }

    /** Updates the current view; returns 1 once the widget has been closed, else 0. */
    public int getStatus(int timer) {
        // Each call asks the game loop to skip its next onTick.
        GameMidlet.skipNextTick();
        int result = 0;
        // Views are rebuilt here after handleMenuCommand has closed them.
        if (menus == null) {
            reset();
        }
        if (menu != menus[state[3]]) {
            menu = menus[state[3]];
            if (state[3] == 1) {
                // Going back from the scores view closes the widget (-7) when that view was
                // entered directly or there is only one table; otherwise it returns to the list.
                if (selectedFromSecond || state[0] <= 1) {
                    menuStates[1] = -7;
                } else {
                    menuStates[1] = 0;
                }
                menu.setText(menuItems[state[2]][0], null, 1);
                String text = "";
                for (int i = 1; i <= 5; i++) {
                    text = new StringBuffer().append(text).append(formatScoreLine(state[2], i)).toString();
                    if (i < 5) {
                        // The separator is a backslash followed by n, not a newline character.
                        text = new StringBuffer().append(text).append("\\n").toString();
                    }
                }
                menu.addItem(0, 1, text, null, -1);
                menu.setSize(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
            }
            menu.start();
        } else {
            int[] cmd = menu.update(timer);
            if (cmd != null) {
                result = handleMenuCommand(cmd);
            }
        }
        return result;
    }

    public void paint(Graphics g) {
        if (menu != null) {
            menu.paint(g, 0, 0);
        }
    }

    public void onKey(int keyCode, int action) {
        if (menu != null) {
            menu.onPressed(keyCode, action);
        }
    }

    /**
     * Inserts a score into the sorted high score table and saves to RMS.
     * @return The rank (1-based), or -1 if the score did not qualify.
     */
    private int insertScore(int i, int[] channels, String label) {
        // place counts down from 6 once for each row the new score beats. Example: scores
        // 50,40,30,20,10 with 35 shift rows 4, 3 and 2 down, end at place 3 and become
        // 50,40,35,30,20. A score equal to an existing one goes below it.
        int place = 6;
        int[] ch = new int[1];
        for (int i2 = 0; i2 < channels.length; i2++) {
            ch[i2] = channels[i2];
        }
        // A score not above fifth place is rejected without saving.
        if (ch[0] <= scores[i][4][0]) {
            return -1;
        }
        for (int i3 = 4; i3 >= 0; i3--) {
            if (ch[0] > scores[i][i3][0]) {
                // Row arrays move by reference; the old fifth row lands in the spare sixth row.
                scores[i][i3 + 1] = scores[i][i3];
                place--;
                if (i3 == 0) {
                    scores[i][i3] = ch;
                    break;
                }
            }
            if (ch[0] <= scores[i][i3][0]) {
                scores[i][i3 + 1] = ch;
                break;
            }
        }
        saveScores();
        return place;
    }

    private String formatScoreLine(int table, int place) {
        String res = new StringBuffer().append(place).append(". ").toString();
        for (int column = 0; column < 1; column++) {
            // The value is read from the selected table in state[2], while table only goes to
            // formatLabel.
            res = new StringBuffer().append(res).append(GameMidlet.getInstance().formatLabel(table, column, scores[state[2]][place - 1][column])).toString();
            if (place != 0) {
                res = new StringBuffer().append(res).append(" ").toString();
            }
        }
        return res;
    }

    /** Serializes all high score data to RMS under the "hs" key. */
    private void saveScores() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            // Layout: tables in order, rows 0 to 4, state[1] big-endian ints per row; loadScores
            // reads the same order. Write failures are ignored.
            for (int i = 0; i < state[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int ch = 0; ch < state[1]; ch++) {
                        os.writeInt(scores[i][j][ch]);
                    }
                }
            }
            GameScreen.writeRecord("hs", bos.toByteArray());
            os.close();
            os = null;
            bos.close();
            bos = null;
        } catch (Exception ex) {
        }
    }

    /** Loads high score data from the RMS record, overwriting the current in-memory table. */
    private void loadScores() {
        try {
            byte[] data = GameScreen.readRecord("hs");
            if (data != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bis);
                // If the record is shorter than this layout, readInt throws and the entries read
                // so far are kept.
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int ch = 0; ch < state[1]; ch++) {
                            scores[i][j][ch] = is.readInt();
                        }
                    }
                }
                is.close();
                is = null;
                bis.close();
                bis = null;
            }
        } catch (Exception ex) {
        }
    }

    private int handleMenuCommand(int[] cmd) {
        int type = cmd[0];
        int kind = 0;
        if (type == 0) {
            if (cmd[1] == 5) {
                // Type 0 with value 5 moves to the current view's back target; -7 drops both
                // views, so getStatus returns 1 now and rebuilds them on its next call.
                state[3] = menuStates[state[3]];
                if (state[3] == -7) {
                    kind = 1;
                    menu = null;
                    menus = null;
                }
            }
        } else if (type == 1 && state[3] == 0) {
            // Type 1 in the list view opens the chosen table's scores.
            state[2] = cmd[1];
            state[3] = 1;
        }
        return kind;
    }

    /** Clears all high score entries and saves the empty table to RMS. */
    public void update() {
        // Zeroes rows 0 to 4 of every table; the spare sixth row is left as it is.
        for (int i = 0; i < state[0]; i++) {
            for (int j = 0; j < 5; j++) {
                for (int ch = 0; ch < state[1]; ch++) {
                    scores[i][j][ch] = 0;
                }
            }
        }
        saveScores();
    }

    public void reset() {
        menuItems = GameMidlet.getInstance().getMenuItems();
        menus = new Renderable[2];
        menuStates = new int[2];
        // The list view exists only when there is more than one table, and backing out of it
        // closes the widget.
        if (state[0] != 1) {
            menus[0] = GameMidlet.getInstance().createMenuView();
            menuStates[0] = -7;
            menus[0].setSprite(0, state[0], 0);
            menus[0].setText(GameScreen.getText(38), null, 1);
            for (int i = 0; i < state[0]; i++) {
                menus[0].addItem(i, 0, menuItems[i][0], null, i);
            }
            menus[0].setPosition(0, 0);
            menus[0].setPosition(5, 1);
            menus[0].setSize(GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());
        }
        // The scores view gets its text later, in getStatus.
        menus[1] = GameMidlet.getInstance().createMenuView();
        menus[1].setSprite(1, 1, 0);
        menus[1].setPosition(5, 1);
    }
}
