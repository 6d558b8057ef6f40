public class ResourceLoader implements ByteSource {
	/**
	 * All byte loading is delegated to GameScreen.loadResource.
	 */
	public byte[] getBytes(int resId) {
		return GameScreen.loadResource(resId);
	}
}
