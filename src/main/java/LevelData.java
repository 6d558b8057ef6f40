/*
 * Parses one level's record from the bytes ByteSource returns for a resource id, and keeps every
 * value in final fields. While reading, it builds each layer as a TileGrid or TileMap that loads
 * its own resource through the same source and frame table, so constructing a LevelData also loads
 * all layer data. A read that runs past the end becomes an IllegalArgumentException naming the
 * resource id.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One level's record. Layout, big-endian: int star scores 1 to 3, int target depth count, byte
 * gold goal (1 or 0), bytes start column and row, byte tileset, int lives, int costs 0 (a step)
 * to 17 (per collision code), int bomb cost, int start items, int reward items, int start score,
 * then a layer count byte and per layer a tag byte (0 TileGrid, 1 TileMap) and an int resource id.
 */
public class LevelData {
    /**
     * Score thresholds for one, two and three stars, in that order.
     */
    private final int[] starScores = new int[3];
    private final int targetCount;
    private final boolean goldGoal;
    /**
     * Column then row, read as signed bytes. getStartPosition returns this array itself.
     */
    private final byte[] startPosition = new byte[2];
    private final int tileset;
    private final int lives;
    /**
     * Index 0 is the step cost and indices 1 to 17 are the per-collision-code costs that
     * getTileCost1 to getTileCost17 return.
     */
    private final int[] costs = new int[18];
    private final int bombCost;
    private final int startItems;
    private final int rewardItems;
    private final int startScore;
    private final TaggedChoice[] layers;

    public LevelData(int resId, ByteSource source, FrameTable frames) {
        // The whole record is held in memory, and DataInputStream reads every int big-endian.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(source.getBytes(resId)));
        try {
            for (int i = 0; i < 3; i++) {
                starScores[i] = in.readInt();
            }
            targetCount = in.readInt();
            // Only the byte value 1 sets the goal; any other value reads as false.
            goldGoal = in.readByte() == 1;
            startPosition[0] = in.readByte();
            startPosition[1] = in.readByte();
            tileset = in.readByte();
            lives = in.readInt();
            for (int i = 0; i < costs.length; i++) {
                costs[i] = in.readInt();
            }
            bombCost = in.readInt();
            startItems = in.readInt();
            rewardItems = in.readInt();
            startScore = in.readInt();
            // The layer count is a signed byte, so the header allows up to 127 layers.
            layers = new TaggedChoice[in.readByte()];
            for (int i = 0; i < layers.length; i++) {
                int tag = in.readByte();
                int layerId = in.readInt();
                // Tag 0 builds a TileGrid and any other tag builds a TileMap.
                layers[i] = tag == 0 ? new TaggedChoice(new TileGrid(layerId, source, frames))
                        : new TaggedChoice(new TileMap(layerId, source, frames));
            }
        } catch (IOException e) {
            // A record cut short raises EOFException, an IOException, and so lands here.
            throw new IllegalArgumentException("level record " + resId + " is short");
        }
    }

    public int getStar1Score() {
        return starScores[0];
    }

    public int getStar2Score() {
        return starScores[1];
    }

    public int getStar3Score() {
        return starScores[2];
    }

    public int getTargetCount() {
        return targetCount;
    }

    public boolean hasGoldGoal() {
        return goldGoal;
    }

    public byte[] getStartPosition() {
        return startPosition;
    }

    public int getTileset() {
        return tileset;
    }

    public int getLives() {
        return lives;
    }

    public int getStepCost() {
        return costs[0];
    }

    public int getTileCost1() {
        return costs[1];
    }

    public int getTileCost2() {
        return costs[2];
    }

    public int getTileCost3() {
        return costs[3];
    }

    public int getTileCost4() {
        return costs[4];
    }

    public int getTileCost5() {
        return costs[5];
    }

    public int getTileCost6() {
        return costs[6];
    }

    public int getTileCost7() {
        return costs[7];
    }

    public int getTileCost8() {
        return costs[8];
    }

    public int getTileCost9() {
        return costs[9];
    }

    public int getTileCost10() {
        return costs[10];
    }

    public int getTileCost11() {
        return costs[11];
    }

    public int getTileCost12() {
        return costs[12];
    }

    public int getTileCost13() {
        return costs[13];
    }

    public int getTileCost14() {
        return costs[14];
    }

    public int getTileCost15() {
        return costs[15];
    }

    public int getTileCost16() {
        return costs[16];
    }

    public int getTileCost17() {
        return costs[17];
    }

    public int getBombCost() {
        return bombCost;
    }

    public int getStartItems() {
        return startItems;
    }

    public int getRewardItems() {
        return rewardItems;
    }

    public int getStartScore() {
        return startScore;
    }

    public TaggedChoice[] getLayers() {
        return layers;
    }
}
