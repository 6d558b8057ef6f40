/**
 * Parses a tile map resource into lazily loaded cell images. The header holds column and row
 * counts as big-endian 32-bit ints, a sequence count byte, and one FrameTable index per sequence.
 * After it comes one signed code per cell, where -1 means empty and other codes count through the
 * sequences in order. Cell dimensions come from the first sequence.
 */
public class TileMap {
    private int columns;
    private int rows;
    private LazyImage[] cells;
    private final int cellWidth;
    private final int cellHeight;

    public TileMap(int index, ByteSource source, FrameTable frames) {
        byte[] data = source.getBytes(index);
        int pos = 0;
        this.columns = (data[pos] << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
        pos += 4;
        this.rows = (data[pos] << 24) | ((data[pos + 1] & 255) << 16) | ((data[pos + 2] & 255) << 8) | (data[pos + 3] & 255);
        pos += 4;
        int seqCount = data[pos] & 255;
        pos++;
        Sequence[] seqs = new Sequence[seqCount];
        for (int i = 0; i < seqCount; i++) {
            seqs[i] = frames.getFrame(data[pos] & 255);
            pos++;
        }
        this.cellWidth = seqs[0].getColumns();
        this.cellHeight = seqs[0].getRows();
        this.cells = new LazyImage[this.columns * this.rows];
        for (int cell = 0; cell < this.cells.length; cell++) {
            // The signed read turns 0xFF into -1, so usable codes run from 0 to 127.
            int code = data[pos];
            pos++;
            if (code != -1) {
                // Walk the sequences until the code falls inside one of them
                int seqIdx = -1;
                int cnt;
                // Subtracts each sequence's count until the code goes negative. Counts 3 and 5
                // with code 4 stop in sequence 1 at element 4 − 3 = 1.
                do {
                    seqIdx++;
                    cnt = seqs[seqIdx].getCount();
                    code -= cnt;
                } while (code >= 0);
                LazyImage img = seqs[seqIdx].getElement(code + cnt);
                // Loaded eagerly from the same source before it is stored.
                img.loadImage(source);
                this.cells[cell] = img;
            }
        }
    }

    public int getColumns() { return this.columns; }
    public LazyImage[] getCells() { return this.cells; }
    public int getRows() { return this.rows; }
}
