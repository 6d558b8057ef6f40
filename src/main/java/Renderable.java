import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or dialog view, as HighScores drives it: its layout, title, items, soft keys, updates,
 * keys and painting.
 */
public interface Renderable {
  void setSprite(int kind, int partCount, int style);

  /** Set size */
  void setSize(int wd, int hd);

  void start();
  /** Shows the soft-key hint hintId on the given side */
  void setPosition(int hintId, int side);

  /** Sets the title */
  void setText(String title, Image image, int anchor);

  /** Adds an item */
  void addItem(int part, int status, String text, Image[] images, int command);

  /**
   * Paint to specified place
   *
   * @param g Graphics object
   * @param x x-coordinate of paint
   * @param y y-coordinate of paint
   */
  void paint(Graphics g, int x, int y);

  /**
   * Advances the view by ms
   *
   * @return null, or {1, transition} for a chosen item, or {0, hintId} for a soft-key event
   */
  public int[] update(int ms);

  /**
   * Passes a key event on
   *
   * @param key the key code
   * @param action 0 pressed, 1 released, 2 repeated, 3 soft key
   */
  public void onPressed(int key, int action);
}
