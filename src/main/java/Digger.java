/*
 * Controls one digging character on a LevelMap of 28-pixel tiles. move and tryMove turn a
 * direction into a walk, a dig or a refusal. update then advances the animations, the timers and
 * the walk on each tick, and paint draws the sprite, a tile effect and a gold bar. The integer
 * mode selects the animation, and setStateWithNext queues a follow-up mode that update applies
 * once the current animation finishes. While digging, checkDig runs when the dig starts and again
 * each time its animation wraps, spending cracks through map.useTile and granting gold or bonus on
 * the last crack.
 */
import javax.microedition.lcdui.Graphics;

public class Digger {
	private int mode;
	/**
	 * These are the animation slots that updateAnimation picks through currentAnim. Entries 14 to
	 * 19 are -1, the same id createAnimations passes for blankAnim.
	 */
	public static final int[] animationIds = new int[]{65629, 65630, 65631, 65632, 65633, 65634, 65635, 65636, 65637, 65638, 65639, 65640, 65641, 65642, -1, -1, -1, -1, -1, -1};
	
	AnimPlayer animations[];
	
	private int currentAnim;
	private boolean facingRight;
	/**
	 * Dig time still to run. update reduces it by dt only while it is zero or more, and reset sets
	 * it to -1 so no countdown runs until setCrackTime fills it.
	 */
	private int timeLeft;
	
	private LevelMap map;
	private AnimPlayer digEffect;
	/**
	 * Tile column of the effect started by setEffect, or -1 when there is none. update puts it
	 * back to -1 once a visible digEffect finishes.
	 */
	private int effectCol;
	private int effectRow;
	private boolean effectVisible;
	private int startX;
	private int startY;
	/**
	 * True from entering state 2 until the dig completes. While it is set, move can only cancel
	 * the dig.
	 */
	private boolean crackPending;
	private int posX;
	private int posY;
	private int targetX;
	private int targetY;
	/**
	 * Tile being dug, set by startDig. This is not the digger's own tile, which getCol and getRow
	 * derive from posX and posY.
	 */
	private int col;
	private int row;
	// 0 = up, 1 = right, 2 = down, 3 = left
	private int direction;
	private boolean needToDig;
	private int animTime;
	private boolean animEnded;
	/**
	 * useTile calls still owed for the current dig. tryMove sets 4 for types 30 and 57 and 1 for
	 * the other diggable types.
	 */
	private int crackCount;
	private boolean active;
	private int pendingResult;
	/**
	 * Sign marks a held score. setScore stores it negated, checkDig flips it positive when the dig
	 * completes, and consumeScore hands it out once. Example: setScore(50) stores -50, the last
	 * crack makes it 50, and consumeScore returns 50 and leaves Integer.MIN_VALUE. Negating that
	 * value gives itself, so later flips keep it negative and consumeScore returns -1.
	 */
	private int pendingScore;
	/**
	 * Pixels the sprite is drawn above posY, kept between 0 and 7.
	 */
	private int shake;
	private boolean pendingDig;
	/**
	 * Number of dig() calls counted so far. hasEnergy compares it with Tables.timeouts for the
	 * current tier.
	 */
	private int energy;
	private boolean outOfEnergy;
	private int bonus;
	private AnimPlayer blankAnim;
	private boolean isPlayer;
	private boolean gotGold;
	/**
	 * Set when the current animation wraps back to an earlier frame and on entering state 2.
	 * checkDig clears it, so its work runs once per loop.
	 */
	private boolean needCheck;
	private int unusedCounter;
	private final int maxTicks = 800;
	private AnimPlayer goldLeft;
	private AnimPlayer goldLeftAlt;
	private AnimPlayer goldMiddle;
	private AnimPlayer goldMiddleAlt;
	private AnimPlayer goldRight;
	private AnimPlayer goldRightAlt;
	/**
	 * Nearby gold total minus 5 from initGold, or 0 when resetGold runs before the bar was drawn.
	 * paintGold draws nothing unless it is positive.
	 */
	private int goldValue;
	private boolean showGold;
	private boolean goldStarted;

	/**
	 * createAnimations must run first because reset calls setState(0), which indexes animations
	 * and restarts the gold sprites.
	 */
	public Digger(LevelMap map, boolean isPlayer)
	{
		super();
		this.map = map;
		this.isPlayer = isPlayer;
		createAnimations();
		reset();
	}
	private void reset() {
		facingRight = true;
		pendingDig = false;
		timeLeft = -1;
		currentAnim = 0;
		setState(0);
		animTime = 0;
		setActive(true);
		animEnded = false;
		energy = 0;
		bonus = 0;
		nextState = -1;
		shake = 0;
		pendingResult = -1;
		pendingScore = -1;
		effectCol = -1;
		unusedCounter = -1;
		gotGold = false;
		outOfEnergy = false;
	}
	private void createAnimations() {
		animations = new AnimPlayer[animationIds.length];
		blankAnim = SpriteFactory.createSprite(-1);
		for (int i = animationIds.length - 1; i >= 0; --i) {
				animations[i] = SpriteFactory.createSprite(animationIds[i]);
		}
		digEffect = SpriteFactory.createSprite(65643);
		goldLeft = SpriteFactory.createSprite(65644);
		goldLeftAlt = SpriteFactory.createSprite(65645);
		goldMiddle = SpriteFactory.createSprite(65647);
		goldMiddleAlt = SpriteFactory.createSprite(65646);
		goldRight = SpriteFactory.createSprite(65648);
		goldRightAlt = SpriteFactory.createSprite(65649);
	}
	
	public void paint(Graphics g, int scrollX, int scrollY) {
		// An inactive digger draws nothing, not even the gold bar.
		if (!this.active) {
			return;
		}
		// Screen position is world position minus scroll, and shake lifts the sprite by up to 7
		// pixels.
		this.animations[this.currentAnim].draw(g, this.posX - scrollX, this.posY - scrollY - this.shake);
		if (this.effectCol != -1 && this.effectVisible) {
			this.digEffect.draw(g, this.effectCol * 28 - scrollX, this.effectRow * 28 - scrollY);
		}
		this.paintGold(g, scrollX, scrollY);
	}
	/**
	 * Runs one tick of length dt: it advances the animations, runs the dig check, applies a queued
	 * state, moves a walking digger, and counts down dig time and the gold bar, then returns
	 * pendingResult.
	 */
	public int update(int dt, ParticleSystem ps, Listener gameScreen) {
		final int lastFrame = this.animations[this.currentAnim].getFrameIndex();
		this.animations[this.currentAnim].advance(dt);
		// A lower frame index after advance means the animation looped back to its start, which is
		// the cue for checkDig to run again.
		if (lastFrame > this.animations[this.currentAnim].getFrameIndex())
		{
			this.needCheck = true;
		}
		if (this.effectCol != -1 && this.effectVisible) {
			this.digEffect.advance(dt);
			if (this.digEffect.isFinished()) {
				this.effectCol = -1;
			}
		}
		checkDig(ps, gameScreen);
		// A follow-up state queued by setStateWithNext takes over only after the current animation
		// finishes. animEnded lets consumeEnded report that switch once.
		if (this.animations[this.currentAnim].isFinished() && this.nextState != -1) {
			setState(this.nextState);
			this.nextState = -1;
			this.animEnded = true;
		}
		this.animTime += dt;
		
		if (mode == 1) {
			int x = posX / map.getTileWidth();
			int y = posY / map.getTileHeight();
			int prevX = posX; // old posX
			boolean keepWalking = false;
			final int maxTime=500;
			// Linear interpolation over 500 time units. Example: startX 42, targetX 70 and
			// animTime 250 give 42 - (-28) * 250 / 500 = 56.
			posX = startX - (startX - targetX) * animTime / maxTime;
			posY = startY - (startY - targetY) * animTime / maxTime;
			
			// Shake rises by 1 per tick up to 7 while the target tile is solid, and falls by 1 per
			// tick to 0 otherwise.
			if(map.isSolid(getMapIndex())){
				shake=Math.min(7, shake+1);
			}else{
				shake=Math.max(0, shake-1);
			}
			
			// Once 500 units have passed, the position snaps to the target, because a late tick
			// overshoots. Example: animTime 520 gives 42 + 28 * 520 / 500 = 71, one pixel past 70.
			if (animTime >= maxTime) {
				// correct
				posX = targetX;
				posY = targetY;
				
				// walk
				int nextX=prevX>posX?x-1:x+1;
				
				// keepWalking is always false here, so this branch never runs and a finished move
				// always ends in idle or state 7.
				if (prevX != posX && keepWalking && !map.isBlockedAt(nextX, y)) {
					if(prevX>posX)
					{
						animTime=0;
    					setTargetPos(posX - 28, posY);
					}else{
						animTime=0;
    					setTargetPos(posX + 28, posY);
					}
				} else {
					if(pendingDig){
						pendingDig=false;
						setState(7);
					}else{
						setStateWithNext(3, 0);
					}
					animEnded = true;
					if( posY % 28!=0){
						setTargetPos(posX, posY/28*28);
					}
				}
			}
		}
		if (mode == 0) {
			int tileType = getTileType();
			
			if(tileType==23){
			}
		} else if (mode == 7 && this.animations[this.currentAnim].isFinished()) {
			this.setState(0);
		}
		// The countdown runs only while timeLeft is non-negative. When it has run out and the
		// animation has finished, state 3 plays and then idle follows.
		if (this.timeLeft >= 0) {
			this.timeLeft -= dt;
			if (this.animations[this.currentAnim].isFinished() && this.timeLeft <= 0) {
				this.setStateWithNext(3, 0);
			}
		}
		this.updateGold(dt);
		// pendingResult is read and reset to -1, so each value is returned by one update only.
		final int localResult = this.pendingResult;
		this.pendingResult = -1;
		return localResult;
	}
	/**
	 * Does the dig work for state 2. It decides whether this loop cracks the tile, spends cracks
	 * through map.useTile, settles the reward on the last crack, and emits debris. It also checks
	 * the tiles ahead of the dig for types 36 and 37.
	 */
	private void checkDig(ParticleSystem ps, Listener gameScreen)
	{
		if (getState() == 2)
		{
			if(needCheck &&  this.animations[this.currentAnim].getFrameData(0) != null)
			{
				needCheck = false;
				// This is the quotient of timeLeft by getFrameWidth, the same count
				// updateAnimation passed to setSequence when the dig began.
				int someTimeCheck = this.timeLeft
						/ this.animations[this.currentAnim].getFrameWidth();
				boolean timeToCrack = false;

				// With one play or fewer left, any remaining crack is taken. With more, a crack
				// happens only when half the plays left is below crackCount. Example: crackCount 4
				// with 6 plays left gives 3 < 4, so this loop cracks, while 10 plays left gives 5
				// and does not. A single-crack dig waits for the last play.
				if( someTimeCheck <= 1 )
				{
					// time to crack only if this is the last time
					if( crackCount >= 1 )
						timeToCrack = true;
				}
				else
				{
					// crack with the animation
					// that is if there are still "more than" one time for the last crack
					if( crackCount > 1 )
						if( someTimeCheck / 2 < crackCount )
							timeToCrack = true;
				}
				// crack at the end of the animation;
				if( this.animations[this.currentAnim].getFrameCount() < 3
						&& this.animations[this.currentAnim].getFrameIndex() == this.animations[this.currentAnim].getFrameCount() - 1 )
				{
					// Animations under 3 frames crack on their last frame regardless, and they
					// release a held score by flipping its sign.
					timeToCrack = true;
					needToDig = true;
					
					if (this.pendingScore < 0) {
						this.pendingScore = -this.pendingScore;
					}
				}

				// Row-major index of the tile being dug, and diggingTop is the neighbour one step
				// further in the dig direction. Example: with map width 10, dug tile 55 and
				// direction 1, diggingTop is 56.
				int diggingIndex = this.col + this.row * this.map.getMapWidth();
				final int diggingTile = this.map.getTypeIndex(diggingIndex);
				int diggingTop = diggingIndex;
				if( direction == 1 )
					diggingTop = diggingIndex + 1;
				else if( direction == 3 )
					diggingTop = diggingIndex - 1;
				else if( direction == 0 )
					diggingTop = diggingIndex - this.map.getMapWidth();
				else if( direction == 2 )
					diggingTop = diggingIndex + this.map.getMapWidth();

				int tileIndexLeftDown;
				int tileIndexRightDown;
				// These are the two tiles beside diggingTop across the dig direction: above and
				// below it for a horizontal dig, left and right of it for a vertical one. In the
				// example they are 46 and 66.
				if (direction == 1 || direction == 3) {
					tileIndexLeftDown = diggingTop - this.map.getMapWidth();
					tileIndexRightDown = diggingTop + this.map.getMapWidth();
				} else {
					tileIndexLeftDown = diggingTop - 1;
					tileIndexRightDown = diggingTop + 1;
				}
				boolean alreadyDiscoveredDot = this.map.isRevealed(diggingTop);
				boolean alreadyDiscoveredLeftDot = this.map.isRevealed(tileIndexLeftDown);
				boolean alreadyDiscoveredRightDot = this.map.isRevealed(tileIndexRightDown);

				Logger.log(new StringBuffer().append( "numberTimeToPlayAnimationLeft " ).append( someTimeCheck ).append( " mNumberOfCracksLeft " )
						.append( crackCount ).append( " timeToCrack " ).append( timeToCrack ).toString() );
				Logger.log(new StringBuffer().append( "timeToCrack " ).append( timeToCrack ).append( " mNeedToDigForThisAnimation " )
						.append( needToDig ).toString() );

				// Cracks are spent only when this loop cracks and also needs digging.
				if( timeToCrack && needToDig )
				{
					Logger.log(new StringBuffer().append( "diggingIndex " ).append( diggingIndex ).append( " mScrollingMap.isThereGold( diggingIndex ) " )
							.append( this.map.isGemTile( diggingIndex ) ).toString());
					// last crack of this dig
					if( crackCount == 1 )
					{
						// The reward is settled on the final crack. A gem tile sets gotGold for
						// the player, or sends a particle from the tile centre for any other
						// digger. Types 39 and 40 add 1000 or 2000 to bonus.
						Logger.log( "last crack----" );
						crackPending = false;
						if (this.pendingScore < 0) {
							this.pendingScore = -this.pendingScore;
						}

						if( this.map.isGemTile( diggingIndex ) )
						{
							GoldVeinManager.getInstance().logRemoveMoney( diggingIndex, getTileIndex(), direction );
							
							if (isPlayer) {
								gotGold = true;
							} else {
								final int olyan = 0;
								final int txtH = TextRenderer.fontMono.getHeight();
								LevelMap.needsRedraw = true;
								ps.addParticle(15, col * 28 + 14, row * 28 + 14,
										GameScreen.getCanvasWidth() >> 1, Integer.MIN_VALUE, GameScreen.getCanvasHeight() - (txtH >> 1));
							}
						}
						else if( diggingTile == 39 )
						{
							ps.emitAt( 12, this.getX(), this.getY() - this.getHeight() / 2, 1000 );
							this.bonus += 1000;
						}
						else if( diggingTile == 40 )
						{
							ps.emitAt( 12, this.getX(), this.getY() - this.getHeight() / 2, 2000 );
							this.bonus += 2000;
						}

					}

					// Each crack costs one useTile on the dug tile. With someTimeCheck at 0, the
					// remaining cracks are spent at once, so crackCount ends at 0.
					crackCount--;

					// tells the tilemap to break the ground at the dug tile
					map.useTile(this.col,this.row, ps);
					if( someTimeCheck == 0 )
						while( crackCount > 0 )
						{
							crackCount--;
							map.useTile(this.col,this.row,ps);
						}
				}
				

				
				if( needToDig )
				{

					int x = this.col * 28 + (direction == 3?28:0) ;

					// Debris starts at the sprite position, offset by getFrameMetric(0, 2) and
					// getFrameMetric(0, 3).
					int particleX = posX + this.animations[ this.currentAnim ].getFrameMetric( 0, 2 );
					int particleY = posY + this.animations[ this.currentAnim ].getFrameMetric( 0, 3 );

					if( this.map.isGemTile( diggingIndex ) )
					{
						ps.addParticle( 4, particleX, particleY, 0, Integer.MAX_VALUE, 0  );
					}

				// With no cracks left the dig is complete. crackPending clears so move accepts new
				// directions, and a held score is released. Types 30 and 57 burst at the tile
				// centre, and other types throw three debris particles.
				if( crackCount == 0 )
				{
					crackPending = false;
					if (this.pendingScore < 0) {
						this.pendingScore = -this.pendingScore;
					}
					if (true ) {
						if( diggingTile == 30 || diggingTile == 57 ) {
							ps.emitBurst(this.col*28+28/2, this.row*28+28/2);
						} else {
							// Horizontal speed is 20 plus nextRandom() % 80, negated for direction
							// 1. The three particles differ only in their last argument.
							int vx = 20 + GameUtil.nextRandom() % 80;
							if (direction == 1)
							{
								vx = -vx;
							}
							
							ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -200);
							ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -100);
							ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -50);
						}
					
					}

					// now tells which way is the swapping
					// top of the dig
					boolean diggingTopSwap = !alreadyDiscoveredDot
												&& ( map.getTypeIndex( diggingTop ) == 36
														|| this.map.getTypeIndex( diggingTop ) == 37 )
											;
					// left top swap
					boolean leftTopSwap = !alreadyDiscoveredLeftDot
											&& ( this.map.getTypeIndex( tileIndexLeftDown ) == 36
													|| this.map.getTypeIndex( tileIndexLeftDown ) == 37 )
										;

					// right top swap
					boolean rightTopSwap = !alreadyDiscoveredRightDot
											&& ( this.map.getTypeIndex( tileIndexRightDown ) == 36
													|| this.map.getTypeIndex( tileIndexRightDown ) == 37 )
										;


					// An unrevealed tile of type 36 or 37 ahead of the dig, or beside that tile,
					// requests state 7 when the dug tile is not blocked.
					if( diggingTopSwap || leftTopSwap || rightTopSwap )
					{
						if( !map.isBlocked( diggingIndex ) )
						{
							setState(7);
						}
					}
				}
				else
				{
					// Cracks remain, so this loop only throws debris.
					int vx = 20 + GameUtil.nextRandom() % 80;
					if (direction == 1)
					{
						vx = -vx;
					}
					
					ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -200);
					ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -100);
					ps.addParticle(0 + GameUtil.nextRandom() % 4, particleX, particleY, vx, Integer.MIN_VALUE, -50);
				}
				}
			// needToDig clears after each check and is set again on any state-2 tick that runs no
			// check.
			needToDig = false;
			}else{
				needToDig=true;
			}
		}
	}
	

	/**
	 * Maps the mode and facing to an animations slot and restarts its sequence where needed. For
	 * mode 1, horizontal movement takes priority over vertical, and a target equal to the position
	 * keeps the current slot.
	 */
	private void updateAnimation() {
		switch (mode) {
			case 0:
				if (facingRight) {
					currentAnim = 1;
				}else {
					currentAnim = 0;
				}
				break;
			case 1:
				if (targetX > posX) {
					facingRight = true;
					currentAnim = 3;
				}else if (targetX < posX) {
					facingRight = false;
					currentAnim = 2;
				}else if (targetY > posY) {
					currentAnim = 5;
				}else if (targetY < posY) {
					currentAnim = 4;
				}
				break;
			case 2:
				if (direction == 0) {
					currentAnim = 12;
				}else if (direction == 2) {
					currentAnim = 13;
				}
				else if (facingRight) {
					currentAnim = 7;
				}else {
					currentAnim = 6;
				}
				{
					// The dig plays as many loops as fit in timeLeft, and timeLeft is rounded down
					// to that many loops. Example: timeLeft 1000 and getFrameWidth 300 give 3
					// loops and timeLeft 900. Animations under 3 frames always get 1, and a
					// timeLeft below one width gives 0.
					int someTimeCheck = this.timeLeft
							/ this.animations[this.currentAnim].getFrameWidth();
					if( this.animations[this.currentAnim].getFrameCount() < 3 )
					{
						someTimeCheck = 1;
					}
					animations[currentAnim].setSequence(0, someTimeCheck, false);
					timeLeft=someTimeCheck*animations[currentAnim].getFrameWidth();
				}
				break;
			case 3:
				if (facingRight) {
					currentAnim = 11;
				}else {
					currentAnim = 10;
				}
				animations[currentAnim].setSequence(0, 1, true);
				break;
			case 4:
				if (facingRight) {
					currentAnim = 9;
				}else {
					currentAnim = 8;
				}
				animations[currentAnim].setSequence(0, 1, true);
				break;
			case 7:
				if (facingRight) {
					currentAnim = 19;
				}else {
					currentAnim = 18;
				}
				animations[currentAnim].setSequence(0, 1, true);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Restarts digEffect at the given tile. An invisible effect is never advanced by update, so
	 * its effectCol stays set.
	 */
	private void setEffect(int col, int row, boolean visible) {
		effectCol = col;
		if (effectCol != -1) {
		}
		effectRow = row;
		effectVisible = visible;
		digEffect.setSequence(0, 1, true);
	}
	/**
	 * State that update switches to once the current animation finishes, or -1 when none is
	 * queued.
	 */
	private int nextState;
	
	/**
	 * Turns a direction (0 up, 1 right, 2 down, 3 left) into a one-tile step for tryMove. During a
	 * dig it returns -1, and a direction of -1 or the opposite direction cancels the dig to idle.
	 */
	public int move(int direction, Listener listener) {
		if (mode == 2 && crackPending) {
			if (direction == -1
					|| (this.direction == 1	&& direction == 3)
					|| (this.direction == 3		&& direction == 1)
					|| (this.direction == 0		&& direction == 2)
					|| (this.direction == 2		&& direction == 0)) {
			
				setState(0);
			}
			return -1;
		}
		// New moves start only from state 0 or 3, and only while the digger is active.
		if ((mode == 0 || mode == 3) && this.active) {
			int newX = posX;
			int newY = posY;
			if (direction == 1) {
				newX += map.getTileWidth();
			}else if (direction == 3) {
				newX -= map.getTileWidth();
			}else if (direction == 0) {
				newY -= map.getTileHeight();
				
				// Upward moves are refused while the digger is within the top 4 rows.
				boolean isTileBlocked = isNearTop();
				if (isTileBlocked) {
					return -1;
				}
			}
			else if (direction == 2 ) {
				newY += map.getTileHeight();
			}
			return this.tryMove(direction, newX, newY, listener);
		}
		return -1;
	}
	/**
	 * Starts the action for the map tile at pixel (x, y). It returns 0 for a walk, the tileReward
	 * code for a dig, -2 for types 31 to 38 without energy, and -1 when nothing starts.
	 */
	public int tryMove(int dir, int x, int y, Listener context) {
		int tileX = (x / map.getTileWidth());
		int tileY = (y / map.getTileHeight());
		// x < 0 is tested on its own because integer division truncates toward zero: x = -5 gives
		// tileX 0, which would pass the range check.
		if (x < 0 || tileX < 0 || tileX >= map.getMapWidth() || tileY < 0 || tileY >= map.getMapHeight() ) {
			return -1;
		}
Logger.log(new StringBuffer().append( "mScrollingMap.getTileType( tilex, tiley ) " ).append( this.map.getTypeAt( tileX, tileY ) ).toString());
		int tileType = this.map.getTypeAt( tileX, tileY );
		
		switch (tileType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 28:
			case 29:
			case 51:
			{
				// For walkable types the direction is stored, the walk target is set, and state 1
				// is entered, through turn state 4 when the move points against the facing.
				direction = dir;
				setTargetPos(x, y);
				playDigAnim(1, dir);
				return 0;
			}

			case 30:
			case 41:
			case 42:
			case 43:
			case 53:
			case 54:
			case 57:
			case 58:
			{
	Logger.log("GRAVEL or ROCK");
				// This group digs only sideways or down, and an upward move falls through to -1.
				// Types 30 and 57 take 4 cracks and the rest take 1.
				if (dir == 3 || dir == 1 || dir == 2) {
					final boolean harderToDig = tileType == 30 || tileType == 57;
					crackCount = harderToDig ? 4 : 1;
					startDig(tileX, tileY, tileType, dir);
					return tileReward(tileType);
				}
				break;
			}
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			{
	Logger.log("GOLD");
				// This group needs energy left, and without it the caller gets -2.
				if( hasEnergy() )
				{
					// A downward dig here is refused while the tile at tileY - 1 is solid; for a
					// step from move, that is the digger's own row.
					if( dir == 2 && map.isSolidAt( tileX, tileY - 1 ) )
					{
						return -1;
					}
					crackCount = 1;
					startDig(tileX, tileY, tileType, dir);
					return tileReward(tileType);
				}else {
					return -2;
				}
			}

			case 39:
			case 40:
			case 48:
			case 49:
			case 50:
			{
// This group digs in any direction with a single crack and needs no energy.
Logger.log("DIAMOND");
				crackCount = 1;
				startDig(tileX, tileY, tileType, dir);
				return tileReward(tileType);
			}
			// Types 44 and 56 only start an effect on that tile, visible for 44 and hidden for 56,
			// and never move the digger.
			case 44:
			{
				setEffect(tileX, tileY, true);
				return -1;
			}
			
			case 56:
			{
				setEffect(tileX, tileY, false);
				return -1;
			}
		}
		return -1;
	}
	/**
	 * Maps a diggable tile type to the code tryMove returns, which setCrackTime also uses as a
	 * Tables.prices index. Any type not listed gives -1.
	 */
	private int tileReward(int val)
	{
		switch( val )
		{
			case 30:
			case 54:
			case 57:
				return 16;
			case 31:
				return 4;
			case 32:
				return 5;
			case 33:
				return 6;
			case 34:
				return 7;
			case 35:
			case 38:
				return 8;
			case 36:
				return 9;
			case 37:
				return 10;
			case 39:
				return 11;
			case 40:
			case 48:
			case 49:
			case 50:
				return 12;
			case 41:
			case 58:
				return 13;
			case 42:
			case 53:
				return 14;
			case 43:
				return 15;
		}
		return -1;
	}
	/**
	 * A dig to the left faces left, and every other direction faces right. setCrackTime must run
	 * before playDigAnim, because entering state 2 reads timeLeft in updateAnimation to size the
	 * dig animation.
	 */
	private boolean startDig(final int x, final int y, final int digTileType, final int direction) {
		if (direction == 3) {
			facingRight = false;
		}else {
			facingRight = true;
		}
		
		this.col = x;
		this.row = y;
		this.direction = direction;

		setCrackTime(digTileType);

		playDigAnim(2, direction);
		return true;
	}
	/**
	 * When the move points against the facing, turn state 4 plays first and nextState follows when
	 * it finishes. Otherwise nextState starts at once.
	 */
	private void playDigAnim(int nextState, int direction)
	{
		if (
				(direction == 3 && facingRight) ||
				(direction == 1 && !facingRight)
				) {
			this.setStateWithNext(4, nextState);
		} else {
			setState(nextState);
		}
	}
	/**
	 * Returns the type of the tile under posX and posY, or -1 when that point lies outside the
	 * map.
	 */
	public int getTileType() {
		int tileX = (posX / map.getTileWidth());
		int tileY = (posY / map.getTileHeight());
		if (tileX < 0 || tileX >= map.getMapWidth() || tileY < 0 || tileY >= map.getMapHeight() ) {
			return -1;
		}
		return map.getTypeAt(tileX, tileY);
	}
	/**
	 * Uses the target position rather than the current one, so during a walk it already names the
	 * tile being entered.
	 */
	public int getMapIndex() {
		return targetX/28+targetY/28*map.getMapWidth();
	}

	/**
	 * Read-and-clear, so each state switch made by update is reported once.
	 */
	public boolean consumeEnded() {
		if (this.animEnded) {
			this.animEnded = false;
			return true;
		}
		return false;
	}
	/**
	 * Every branch picks the same Tables.prices index that tileReward gives; for example, 33 gives
	 * 4 + 33 - 31 = 6 and 30 gives 16. A type that tileReward does not map would index -1 and
	 * throw ArrayIndexOutOfBoundsException, but tryMove only passes mapped types.
	 */
	public void setCrackTime(int val)
	{
		if( val != 30
			&& val != 57 )
		{
			if( val >= 41
				&& val <= 43 )
			{
				timeLeft = Tables.prices[ 13 + val - 41 ];
			}
			else if( val >= 31
				&& val <= 37 )
			{
				timeLeft = Tables.prices[ 4 + val - 31 ];
			}
			else if( val >= 39
				&& val <= 40 )
			{
				timeLeft = Tables.prices[ 11 + val - 39 ];
			}
			else if( val != 49
				&& val != 48
				&& val != 50 )
			{
				timeLeft = Tables.prices[ tileReward( val ) ];
			}
			else
			{
				timeLeft = Tables.prices[ 12 ];
			}
		}
		else
		{
			timeLeft = Tables.prices[ 16 ];
		}
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * Entering 0 recomputes the gold bar, and entering 2 arms crackPending and needCheck. Every
	 * accepted state then restarts its animation and resets animTime to 0. A request for 7 returns
	 * before any of this.
	 */
	public void setState(int state) {
Logger.log("SET STATE " + state);
		if (state == 7) {
			return;
		}
		if (state == 0) {
			initGold();
		} else if (state == 2) {
			this.crackPending = true;
			this.needCheck = true;
		}
		// This tests the mode being left, before the assignment below. A setState(0) while already
		// idle runs initGold and then this, which zeroes goldValue again because goldStarted was
		// just cleared.
		if (mode == 0) {
			resetGold();
		}
		mode = state;
		updateAnimation();
		animTime = 0;
	}
	public void setStateWithNext(int state, int next) {
Logger.log("SET STATE " + state + " NEXT STATE " + next);

		nextState = next;
		setState(state);
	}
	public int getX() {
		return posX;
	}
	public int getY() {
		return posY;
	}
	public int getHeight() {
		return animations[currentAnim].getSequenceHeight();
	}
	public int getCol() {
		return (posX / map.getTileWidth());
	}
	public int getRow() {
		return (posY / map.getTileHeight());
	}
	public int getTileIndex() {
		return getCol() + getRow() * map.getMapWidth();
	}
	public int getState() {
		return mode;
	}

	/**
	 * Puts the digger on a tile's bottom-centre pixel and starts fully shaken when that tile is
	 * solid. It also clears any walk target, so interpolation stays put.
	 */
	public void placeAt(int tileX, int tileY) {
		posX = colToX(tileX);
		posY = rowToY(tileY);	
		
		if(map.isSolid(getTileIndex())){
			shake=7;
		}
		snapToTarget();
	}
	/**
	 * Horizontal tile centre: tile 2 gives 2 * 28 + 14 = 70.
	 */
	public int colToX(int tx) {
		return tx * 28 + (28>>1);
	}
	/**
	 * Bottom pixel row of the tile, so posY / 28 gives the tile row back: tile 3 gives 111, and
	 * 111 / 28 = 3.
	 */
	public int rowToY(int ty) {
		return (ty + 1) * 28 - 1;
	}
	
	public boolean isNearTop() {
		int blocksFromTop = 4;
		return getRow() < blocksFromTop;
	}
	/**
	 * Starts a new interpolation leg from the current position. update also needs animTime back at
	 * 0, which setState resets.
	 */
	public void setTargetPos(final int x, final int y) {
		startX = posX;
		startY = posY;
		targetX = x;
		targetY = y;
	}
	public void snapToTarget() {
		startX = posX;
		startY = posY;
		targetX = posX;
		targetY = posY;
	}
	public int getEnergy() {
		return energy;
	}
	public void resetEnergy() {
		energy = 0;
	}
	/**
	 * Counts one unit while under the limit and steps the shared coin-pile sprite, wrapping its
	 * frame. Reaching the limit raises outOfEnergy once. Example: limit 3 and energy 2 give energy
	 * 3, then hasEnergy is false and outOfEnergy is true.
	 */
	public void dig() {
		if (hasEnergy() ) {
			energy++;
			TextRenderer.coinPile.setFrame((TextRenderer.coinPile.getFrameIndex() + 1) % TextRenderer.coinPile.getFrameCount());
			if (!hasEnergy()) {
				this.outOfEnergy = true;
			}
		}
	}
	/**
	 * Energy is floored at 0.
	 */
	public void reduceEnergy(final int amount) {
		energy = Math.max(0, energy - amount);
	}
	/**
	 * True while energy is below Tables.timeouts for TextRenderer.currentTier.
	 */
	public boolean hasEnergy() {
		int energyLimit=Tables.timeouts[ TextRenderer.currentTier ];
		int energy = getEnergy();
		return energy < energyLimit;
	}
	public boolean consumeOutOfEnergy() {
		boolean out = outOfEnergy;
		outOfEnergy = false;
		return out;
	}

	public int getBonus() {
		return bonus;
	}
	public void resetBonus() {
		bonus = 0;
	}
	public boolean consumeGoldFlag() {
		boolean out = gotGold;
		gotGold = false;
		return out;
	}
	/**
	 * Gate states 2 and above enable the gold bar.
	 */
	public void setShowGold(final int gateState) {
		if (gateState >= 2) {
			showGold = true;
		} else {
			showGold = false;
		}
	}
	/**
	 * Runs on entering state 0. The bar value is the nearby gold around the current tile minus 5,
	 * the idle pieces restart, and goldStarted stays false until paintGold draws them.
	 */
	private void initGold() {
		int amountNearby = GoldVeinManager.getInstance().sumNearbyAmount(
				getCol(), getRow(), map.getMapWidth(),
				map.getMapHeight());
		goldValue = amountNearby - 5;
		goldLeft.setSequence(0, 1, true);
		goldMiddle.setSequence(0, 1, true);
		goldRight.setSequence(0, 1, true);
		goldStarted = false;
	}
	/**
	 * Runs when leaving state 0. A bar already shown plays its alternate pieces, while a bar never
	 * shown is dropped by zeroing goldValue.
	 */
	private void resetGold() {
		if (goldStarted) {
			goldLeftAlt.setSequence(0, 1, true);
			goldMiddleAlt.setSequence(0, 1, true);
			goldRightAlt.setSequence(0, 1, true);
		} else {
			goldValue = 0;
		}
	}
	/**
	 * The bar is min(goldValue / 5, 40) pixels, centred on posX, with middle pieces tiled while
	 * another one fits. Example: goldValue 105 gives 21, and with midW 4 the middles go at offsets
	 * 0 to 16 and the right cap at 20.
	 */
	private void paintGold(Graphics g, int scrollX, int scrollY) {
		if (!showGold || goldValue <= 0) {
			return;
		}
		if (getState() == 0) {
			// The idle bar appears only after 150 units of idle time. Drawing it sets goldStarted,
			// so leaving idle plays the alternate pieces.
			if (animTime < 150) {
				return;
			}
			goldStarted = true;
			final int oneUnitW = 1;
			final int oneUnit = 5;
			int totalLen = Math.min(goldValue * oneUnitW / oneUnit, 40);
			int midW = goldMiddle.getSequenceWidth();
			int startX = posX - scrollX - totalLen / 2;
			int startY = posY - scrollY;
			goldLeft.draw(g, startX, startY);
			int x = startX;
			while (x + midW < startX + totalLen) {
				goldMiddle.draw(g, x, startY);
				x += midW;
			}
			goldRight.draw(g, x, startY);
		} else {
			// Outside idle, the alternate pieces are drawn until goldLeftAlt finishes.
			if (goldLeftAlt.isFinished()) {
				return;
			}
			final int oneUnitW = 1;
			final int oneUnit = 5;
			int totalLen = Math.min(goldValue * oneUnitW / oneUnit, 40);
			int midW = goldMiddle.getSequenceWidth();
			int startX = posX - scrollX - totalLen / 2;
			int startY = posY - scrollY;
			goldLeftAlt.draw(g, startX, startY);
			int x = startX;
			while (x + midW < startX + totalLen) {
				goldMiddleAlt.draw(g, x, startY);
				x += midW;
			}
			goldRightAlt.draw(g, x, startY);
		}
	}
	/**
	 * Follows paintGold's timing: it advances the idle pieces after 150 units, and the alternate
	 * pieces until goldLeftAlt finishes.
	 */
	private void updateGold(int dt) {
		if (getState() == 0) {
			if (animTime > 150) {
				// start animating after 150 ms
				goldLeft.advance(dt);
				goldMiddle.advance(dt);
				goldRight.advance(dt);
			}
		} else {
			if (goldLeftAlt.isFinished()) {
				return;
			}
			goldLeftAlt.advance(dt);
			goldMiddleAlt.advance(dt);
			goldRightAlt.advance(dt);
		}
	}
	/**
	 * A released, non-negative score is returned once, after which Integer.MIN_VALUE blocks it. A
	 * held or already consumed score gives -1.
	 */
	public int consumeScore() {
		if (this.pendingScore < 0) {
			return -1;
		}
		int score = this.pendingScore;
		this.pendingScore = Integer.MIN_VALUE;
		return score;
	}
	/**
	 * Stored negated so it stays held until a dig completes. setScore(0) stores 0, which
	 * consumeScore returns at once.
	 */
	public void setScore(int score) {
		this.pendingScore = -score;
	}
}
