/**
 * Parses a frame table resource into one Sequence per frame, each with its LazyImage entries and
 * frame width and height; everything is read in the constructor, and getFrame and getFrameCount
 * only serve the built array.
 */
public class FrameTable {
	private final Sequence[] frames;
	
	public FrameTable(int resId, ByteSource resources) {
		byte[] b = resources.getBytes(resId);
		
		int i = 0;
		int frameCount = b[i++] & 0xff;
		
		frames = new Sequence[frameCount];
		
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
			int imageCount = b[i++] & 0xff;
			int frameWidth = b[i++] & 0xff;
			int frameHeight = b[i++] & 0xff;
			
			LazyImage[] images = new LazyImage[imageCount];
			
			for (int imageIndex = 0; imageIndex < imageCount; imageIndex++) {
				// Big-endian four-byte id; -1 leaves that image entry null.
				int imageId = (b[i++] << 24) | ((b[i++] & 0xff) << 16) | ((b[i++] & 0xff) << 8) | (b[i++] & 0xff);
				if (imageId != -1) {
					images[imageIndex] = new LazyImage(imageId);
				}
			}
			
			frames[frameIndex] = new Sequence(images, frameWidth, frameHeight);
		}
	}
	
	public Sequence getFrame(int index) {
		return frames[index];
	}
	
	public int getFrameCount() {
		return frames.length;
	}
}
