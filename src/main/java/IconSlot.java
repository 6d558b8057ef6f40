/*
 * Keeps one icon type and tile cell and draws it over a scrolled LevelMap; type -1, set by clear,
 * means empty.
 */
import javax.microedition.lcdui.Graphics;

public class IconSlot {
	private int type;
	private int col;
	private int row;
	
	public IconSlot() {
		clear();
	}
	
	public void draw(Graphics g, LevelMap tm) {
		if (type == -1) { return; }
		
		int tw = tm.getTileWidth();
		int th = tm.getTileHeight();
		int tmx = tm.getScrollX();
		int tmy = tm.getScrollY();
		
		// type 5 is kept but not drawn
		if (type != 5) {
			// Centred horizontally on the tile and placed at its bottom edge: col 2, tile width
			// 16, scroll 10 gives x = 32 - 10 + 8 = 30.
			SlotSelector.getSlotIcon(type).draw(g, (col * tw) - tmx + (tw >> 1), ((row + 1) * th) - tmy);
		}
	}
	
	public void clear() {
		type = -1;
	}
	
	public void setIcon(int type, int x, int y) {
		this.type = type;
		col = x;
		row = y;
	}
	
	public int getType() {
		return type;
	}
	
	public static int remapDirection(int dir) {
		if (dir == 2) {
			return 2;
		} else if (dir == 3) {
			return 0;
		}
		
		return 3;
	}
}
