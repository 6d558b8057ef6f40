/**
 * A named rectangle inside an animation frame, as AnimationFrame.parse reads it.
 */
public class FramePart {
    /**
     * Position and size of the rectangle within its frame, with id naming the part; the
     * constructor sets them all once.
     */
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int id;

    /**
     * Values are stored exactly as given, with no check on their range.
     */
    public FramePart(int x, int y, int width, int height, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.id = id;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }
}
