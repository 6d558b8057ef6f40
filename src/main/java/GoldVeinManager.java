/*
 * Singleton that tracks a type code and an amount for each tile of a LevelMap; -2 marks money in a
 * gold vein and -1 marks nothing. Tile indexes follow x + y·mapWidth. setMap sizes the per-tile
 * arrays and must come first, since they stay null until it runs. Money is added, cut by a
 * quarter, removed and summed with distance weighting around a point. tick advances per-tile
 * counters and redraws tiles that hold a vein.
 */
import javax.microedition.lcdui.Graphics;

public class GoldVeinManager {
    private LevelMap map;
    private static final int[] tileIds = {-1};
    private int[] veinTypes;
    private int[] veinAmounts;
    private int[] counters;
    private static GoldVeinManager instance = null;

    protected GoldVeinManager() {
    }

    public static GoldVeinManager getInstance() {
        if (instance == null) {
            instance = new GoldVeinManager();
        }
        return instance;
    }

    public void setMap(LevelMap map) {
        this.map = map;
        this.veinTypes = new int[map.getTileCount()];
        this.veinAmounts = new int[map.getTileCount()];
        this.counters = new int[map.getTileCount()];
        clearVeins();
    }

    /**
     * Resets types and amounts but leaves the counters untouched.
     */
    public void clearVeins() {
        int i = this.veinTypes.length - 1;
        while (i >= 0) {
            this.veinTypes[i] = -1;
            this.veinAmounts[i] = 0;
            i--;
        }
    }

    public void setVein(int index, int veinType, int amount) {
        // The redraw flag is raised on every call, but only type -2 is stored; other types change
        // nothing.
        LevelMap.needsRedraw = true;
        if (veinType == -2) {
            this.veinTypes[index] = veinType;
            this.veinAmounts[index] = amount;
        }
    }

    public int getAmount(int index) {
        if (this.veinTypes[index] == -2) {
            return this.veinAmounts[index];
        }
        return 0;
    }

    public void removeMoney(int index, int amount) {
        if (this.veinTypes[index] == -2) {
            // Clamps at zero, and an emptied vein reverts to type -1.
            this.veinAmounts[index] = Math.max(0, this.veinAmounts[index] - amount);
            if (this.veinAmounts[index] == 0) {
                this.veinTypes[index] = -1;
            }
        }
    }

    /**
     * x and y are only accepted, not used; one unit is removed from a vein tile.
     */
    public void logRemoveMoney(int index, int x, int y) {
        Logger.log("removeMoneyForGoldVein mType " + this.veinTypes[index] + " mSubType[ mapIndex ] " + this.veinAmounts[index]);
        if (this.veinTypes[index] == -2) {
            removeMoney(index, 1);
        }
    }

    public void reduceMoneyFromGoldVein(int index) {
        if (this.veinTypes[index] == -2) {
            if (this.veinAmounts[index] > 0) {
                int[] iArr = this.veinAmounts;
                // Integer division rounds the cut down: 10 becomes 8, while amounts below 4 never
                // shrink.
                iArr[index] = iArr[index] - ((this.veinAmounts[index] * 25) / 100);
                return;
            }
            return;
        }
        Logger.log("ERROR!!!! Should be a ITEM_MONEY_IN_GOLD_VEIN type in reduceMoneyFromGoldVein");
    }

    public void addMoneyToGoldVein(int index, int amount) {
        // An empty tile becomes a vein; any other type is logged and left unchanged.
        if (this.veinTypes[index] == -2 || this.veinTypes[index] == -1) {
            this.veinTypes[index] = -2;
            int[] iArr = this.veinAmounts;
            iArr[index] = iArr[index] + amount;
            return;
        }
        Logger.log("ERROR!!!! Should be a ITEM_MONEY_IN_GOLD_VEIN or NONE type in addMoneyToGoldVein");
    }

    public void paint(Graphics g, int screenX, int screenY, int mapIndex) {
    }

    public int tick(int dt) {
        int i = this.veinTypes.length - 1;
        while (i >= 0) {
            // Counters are capped at 9999999 so repeated ticks cannot overflow.
            this.counters[i] = Math.min(this.counters[i] + dt, 9999999);
            if (this.veinTypes[i] != -1) {
                this.map.drawTile(i % this.map.getMapWidth(), i / this.map.getMapWidth());
            }
            i--;
        }
        // Always returns -1.
        return -1;
    }

    /**
     * Sums veins in a 7×7 square clipped to the map. Each amount is weighted by 6 minus its
     * Manhattan distance, so the center counts 6 times and the far corners 0. An amount of 10 at
     * distance 2 adds 40.
     */
    public int sumNearbyAmount(int centerX, int centerY, int mapW, int mapH) {
        int total = 0;
        int left = Math.max(0, centerX - 3);
        int top = Math.max(0, centerY - 3);
        int right = Math.min(mapW - 1, centerX + 3);
        int bottom = Math.min(mapH - 1, centerY + 3);
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int idx = x + (y * mapW);
                if (this.veinTypes[idx] == -2) {
                    total += this.veinAmounts[idx] * (6 - Math.abs(x - centerX) - Math.abs(y - centerY));
                }
            }
        }
        return total;
    }
}
