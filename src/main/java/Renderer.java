import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The host of a StateMachine: nearly every method takes as its first int the state it acts on.
 */
public abstract interface Renderer {

    public abstract int getCellValue(int state, int delta);

    public abstract void attachTo(int previousState, int state, ActionState action);

    public abstract boolean isVisible(int state);

    public abstract void setFrame(int state, int transition);

    public abstract void drawLayer(int state, Graphics g);

    public abstract void drawLayerIn(int state, Graphics g, ActionState action);

    public abstract void onKeyEvent(int state, int keyCode, int action);

    public abstract String describeCell(int state, int textId, int part);

    public abstract boolean canMove(int fromGroup, int toGroup);

    public abstract int getState(int group);

    public abstract int getKind(int state);
    
    public abstract int getHeight(int state);

    public abstract void setFlag(int state, boolean enabled);

    public abstract void moveTo(int group, int step);

    public abstract void setSpeed(int state, int step);

    public abstract void setTimer(int group, int toGroup);

    public abstract void setRange(int state, int nextState);

    public abstract boolean hasItem(int state);

    public abstract void init();

    public abstract void reset();

    public abstract void spawn(int state, ActionState action, int phase);

    public abstract boolean isActive(int state);

    /**
     * Receives the controller plus three further ints; this interface sets no units or ranges for
     * them.
     */
    public abstract void drawSprite(int state, ActionState action, int originX, int partCount, int originY);

    public abstract void showText(int state, ActionState action, String title, AnimPlayer anim, int anchor);

    public abstract void showImage(int state, ActionState action, String title, Image image, int anchor);

    public abstract void placeAt(int state, ActionState action, int slot, int side);

    /**
     * The AnimPlayer and Image array are supplied together, so an implementation may draw from
     * either source.
     */
    public abstract void addMenuItem(int state, ActionState action, int part, int kind, String label,
            AnimPlayer anim, Image images[], int extra);

    /**
     * Takes two player/image pairs and a string array beside the main string, so a dialog can hold
     * more than one visual part.
     */
    public abstract void addDialog(int state, ActionState action, int part, String label,
            AnimPlayer anim, Image images[], String labels[], AnimPlayer labelAnim, Image labelImages[],
            int extra);

    public abstract void addButton(int state, ActionState action, int part, String label,
            AnimPlayer anim, Image images[], int iconA, int iconB, int extra);

    public abstract void attach(int state, ActionState action, int slot);

    public abstract void bindTo(int state, ActionState action);

    public abstract void paintAt(Graphics g, int progress, int nextState);
}
