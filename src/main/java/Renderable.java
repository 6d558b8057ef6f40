import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable image source with frames, size, anchor and pixel access.
 */
public interface Renderable {
  void setFrame(int content, int part, int index);

  /** Set size */
  void setSize(int wd, int hd);

  void reset();
  /** Set anchor */
  void setAnchor(int v1, int v2);

  /** Load a single image from bitmap */
  void loadImage(String file, Image image, int type);

  /** Load multiple images from a bitmap */
  void loadFrames(int srcx, int srcy, String file, Image[] imgs, int type);

  /**
   * Paint to specified place
   *
   * @param g Graphics object
   * @param x x-coordinate of paint
   * @param y y-coordinate of paint
   */
  void paint(Graphics g, int x, int y);

  /**
   * Get the pixel values of present image
   *
   * @return Pixel values
   */
  public int[] getPixels(int argu);

  /**
   * Set pixel values offset of the image
   *
   * @param x x-axis offset
   * @param y y-axis offset
   */
  public void setOffset(int x, int y);
}
