/**
 * Keeps fixed pools of animation players and bookkeeping arrays for up to 15 entries, all
 * allocated once when the pool is built. The constructor sizes the per-entry arrays and then fills
 * both player pools through initSlots, with each player coming from
 * SpriteFactory.createSprite(-1). setLevel only stores the level value.
 */
public class ActorPool
{
  private AnimPlayer primary[];
  private AnimPlayer secondary[];
  private int level;
  private int count;
  private int times[];
  private int ids[];
  /**
   * Three ints per entry, indexed in step with times, ids and flags.
   */
  private int entries[][];
  private int flags[];
  private int cursor;

  /**
   * The four per-entry arrays share length 15, so one entry index is valid in each of them. Both
   * count and cursor start at zero.
   */
  public ActorPool()
  {
    count = 0;
    times = new int[ 15 ];
    ids = new int[ 15 ];
    entries = new int[ 15 ][ 3 ];
    flags = new int[ 15 ];
    initSlots();
    cursor = 0;
  }

  public void setLevel( int level )
  {
    this.level = level;
  }

  /**
   * Every primary slot gets a player. Secondary gets players only at indices 0 to 10 and 15 to 25,
   * so indices 11 to 14 and 26 to 29 stay null, and code reading secondary must check or avoid
   * those slots.
   */
  private void initSlots()
  {
    primary = new AnimPlayer[ 9 ];
    primary[ 0 ] = SpriteFactory.createSprite( -1 );
    primary[ 1 ] = SpriteFactory.createSprite( -1 );
    primary[ 2 ] = SpriteFactory.createSprite( -1 );
    primary[ 3 ] = SpriteFactory.createSprite( -1 );
    primary[ 4 ] = SpriteFactory.createSprite( -1 );
    primary[ 5 ] = SpriteFactory.createSprite( -1 );
    primary[ 6 ] = SpriteFactory.createSprite( -1 );
    primary[ 7 ] = SpriteFactory.createSprite( -1 );
    primary[ 8 ] = SpriteFactory.createSprite( -1 );
    secondary = new AnimPlayer[ 30 ];
    secondary[ 0 ] = SpriteFactory.createSprite( -1 );
    secondary[ 1 ] = SpriteFactory.createSprite( -1 );
    secondary[ 2 ] = SpriteFactory.createSprite( -1 );
    secondary[ 3 ] = SpriteFactory.createSprite( -1 );
    secondary[ 4 ] = SpriteFactory.createSprite( -1 );
    secondary[ 5 ] = SpriteFactory.createSprite( -1 );
    secondary[ 6 ] = SpriteFactory.createSprite( -1 );
    secondary[ 7 ] = SpriteFactory.createSprite( -1 );
    secondary[ 8 ] = SpriteFactory.createSprite( -1 );
    secondary[ 9 ] = SpriteFactory.createSprite( -1 );
    secondary[ 10 ] = SpriteFactory.createSprite( -1 );
    secondary[ 15 ] = SpriteFactory.createSprite( -1 );
    secondary[ 16 ] = SpriteFactory.createSprite( -1 );
    secondary[ 17 ] = SpriteFactory.createSprite( -1 );
    secondary[ 18 ] = SpriteFactory.createSprite( -1 );
    secondary[ 19 ] = SpriteFactory.createSprite( -1 );
    secondary[ 20 ] = SpriteFactory.createSprite( -1 );
    secondary[ 21 ] = SpriteFactory.createSprite( -1 );
    secondary[ 22 ] = SpriteFactory.createSprite( -1 );
    secondary[ 23 ] = SpriteFactory.createSprite( -1 );
    secondary[ 24 ] = SpriteFactory.createSprite( -1 );
    secondary[ 25 ] = SpriteFactory.createSprite( -1 );
  }

}
