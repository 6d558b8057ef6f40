/*
 * Declares the operations an implementing class must provide for drawing onto an LCDUI Graphics
 * and for taking integer-indexed updates, often with an ActionState, text, AnimPlayer or Image
 * arguments. All methods except init, reset and paintAt take an int as their first argument. The
 * interface holds no state and no behavior, so what each index means, the order of calls and how
 * bad indices are handled are all left to the implementing class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method is public and abstract, so an implementing class must supply all of them, even
 * those it leaves empty.
 */
public abstract interface Renderer {

    public abstract int getCellValue(int i, int j);

    public abstract void attachTo(int i, int j, ActionState actioncontroller);

    public abstract boolean isVisible(int i);

    public abstract void setFrame(int i, int j);

    public abstract void drawLayer(int i, Graphics g);

    public abstract void drawLayerIn(int i, Graphics g, ActionState actioncontroller);

    public abstract void onKeyEvent(int i, int j, int k);

    public abstract String describeCell(int i, int j, int k);

    public abstract boolean canMove(int i, int j);

    public abstract int getState(int i);

    public abstract int getKind(int i);
    
    public abstract int getHeight(int i);

    public abstract void setFlag(int i, boolean flag);

    public abstract void moveTo(int i, int j);

    public abstract void setSpeed(int i, int j);

    public abstract void setTimer(int i, int j);

    public abstract void setRange(int i, int j);

    public abstract boolean hasItem(int i);

    public abstract void init();

    public abstract void reset();

    public abstract void spawn(int i, ActionState actioncontroller, int j);

    public abstract boolean isActive(int i);

    public abstract void drawSprite(int i, ActionState actioncontroller, int j, int k, int l);

    public abstract void showText(int i, ActionState actioncontroller, String s, AnimPlayer player, int j);

    public abstract void showImage(int i, ActionState actioncontroller, String s, Image image, int j);

    public abstract void placeAt(int i, ActionState actioncontroller, int j, int k);

    public abstract void addMenuItem(int i, ActionState actioncontroller, int j, int k, String s,
            AnimPlayer player, Image images[], int l);

    /**
     * A single call passes two separate AnimPlayer and Image-array pairs along with a String
     * array.
     */
    public abstract void addDialog(int i, ActionState actioncontroller, int j, String s,
            AnimPlayer player, Image images[], String strings[], AnimPlayer player1, Image images1[],
            int k);

    public abstract void addButton(int i, ActionState actioncontroller, int j, String s,
            AnimPlayer player, Image images[], int k, int l, int i1);

    public abstract void attach(int i, ActionState actioncontroller, int j);

    public abstract void bindTo(int i, ActionState actioncontroller);

    public abstract void paintAt(Graphics g, int i, int j);
}
