import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the outside charging / "more games" portal that GameScreen.getProvider falls back
 * to. It offers no entry (no name), grants nothing (every check answers unpaid), and ends any
 * panel it is asked to run at once.
 */
public class DefaultProvider implements Actor {
    public boolean isPassable(int direction) {
        // False for every direction, the unpaid answer.
        return false;
    }

    /** A non-zero answer tells GameConfig the provider panel is finished. */
    public int getCost(int direction) {
        return 1;
    }

    public void paint(Graphics g) {
    }

    public void setPosition(int x, int y) {
    }

    public void update() {
    }

    public void applyDamage(int amount) {
    }

    public String getName() {
        // null means there is no entry to offer.
        return null;
    }

    public int getType() {
        return 0;
    }

    public void onTick(int ms) {
    }
}
