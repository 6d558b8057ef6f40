/*
 * Stores a resource id and defers reading it until loadImage, which parses a width, height and
 * image id and loads the image once; later calls return early.
 */
import javax.microedition.lcdui.Image;

public class LazyImage {
	private final int id;
	private Image image;
	private int width;
	private int height;
	
	public LazyImage(int resId) {
		id = resId;
	}
	
	public void loadImage(ByteSource resources) {
		if (image != null) { return; }
		
		byte[] b = resources.getBytes(id);
		
		int i = 0;
		// Width and height are unsigned bytes, 0 to 255.
		width = b[i++] & 0xff;
		height = b[i++] & 0xff;
		
		// -1 skips loading, so getImage stays null.
		int mapId = (b[i++] << 24) | ((b[i++] & 0xff) << 16) | ((b[i++] & 0xff) << 8) | (b[i++] & 0xff);
		if (mapId != -1) {
			image = ImageCache.loadScaledImage(mapId, 0, 1024);
		}
	}
	
	public Image getImage() {
		return image;
	}
	
	public int getWidth() {
		return width;
	}
}
