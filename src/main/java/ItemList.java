/**
 * Holds an array of Empty entries exposed through getItems.
 */
public class ItemList {
    private Empty[] items;

    public Empty[] getItems() { return this.items; }
}
