import javax.microedition.lcdui.Graphics;

/**
 * Contract for placeable, updatable, damageable map objects with cost and passability per
 * direction.
 */
public interface Actor {
    boolean isPassable(int direction);
    int getCost(int direction);
    void paint(Graphics g);
    void setPosition(int x, int y);
    void update();
    void applyDamage(int amount);
    String getName();
    int getType();

    /** Called once per game loop pass with the last tick's length in ms. */
    void onTick(int ms);
}
