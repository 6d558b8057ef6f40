/**
 * Exposes its private Empty array through getItems without copying it.
 */
public class ItemHolder {
	private Empty[] items;

	public Empty[] getItems() {
		return items;
	}	
}
