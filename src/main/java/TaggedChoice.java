/**
 * Holds one value with an integer tag recording which public constructor built it: 0 for a
 * TileGrid and 1 for a TileMap. Callers should read getTag before choosing an accessor, since each
 * accessor casts the stored value to its own type.
 */
public class TaggedChoice {

    private final int tag;
    private final Object value;

    private TaggedChoice(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }

    public TaggedChoice(TileGrid tiles) {
        this(0, tiles);
    }

    public TaggedChoice(TileMap tileMap) {
        this(1, tileMap);
    }

    public int getTag() {
        return tag;
    }

    public TileGrid asFirst() {
        return (TileGrid) value;
    }

    public TileMap asSecond() {
        return (TileMap) value;
    }

    public ItemList asThird() {
        return (ItemList) value;
    }

    public ItemHolder asFourth() {
        return (ItemHolder) value;
    }
}
