public class ItemList {
    private Item[] items;

    /**
     * Returns the stored array itself, not a copy.
     */
    public Item[] getItems() { return this.items; }
}
