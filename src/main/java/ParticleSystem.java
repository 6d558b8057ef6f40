/*
 * Runs a fixed pool of 50 particles that addParticle and its emit helpers spawn, render draws and
 * update ages; spawning and drawing happen only in modes 0, 2 and 3. A slot is free whenever its
 * remaining lifetime is zero or below. update drains lifetimes, queues the types of expired
 * particles and returns at most one per call, and on request runs tickSlots, which emits particles
 * on a timer per active slot. reset clears the pool, slots and queue.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ParticleSystem {
	
	/**
	 * Default lifetime in milliseconds per type, used when addParticle gets Integer.MIN_VALUE as
	 * dy, and by render to work out elapsed time.
	 */
	private static final int[] typeLifetimes = { 3000, 3000, 3000, 3000, 3000, 1000, 5000, 3000, 2000, 1500, 4000, 4000, 1000, 1000, 1500, 500, 1000, 1000, 1000, 3000, 3000 };
	private static final int[] typeSprites = {
		65610,
		65611,
		65612,
		65613,
		65614,
		65615,
		65616,
		65617,
		65618,
		65619,
		65620,
		-1,
		-1,
		-1,
		65621,
		-1,
		-1,
		-1,
		65622,
		65623,
	};

	
	/**
	 * Milliseconds between emissions per slot type, indexed by slotTypes entries in tickSlots.
	 */
	public static final int[] triggerIntervals = { 80, 40, 40, 5, 250 };
	
	public AnimPlayer[] sprites;
	private Vector expiredTypes = new Vector();
	
	int[][] particles = new int[50][6]; // x, y, ttl, dx, dv, type
	/**
	 * Per-slot auto-emitter type, -1 when inactive; slotCounters holds milliseconds accumulated
	 * toward the next emission.
	 */
	public int[] slotTypes;
	public int[] slotCounters;
	
	int mode;
	int originX;
	int originY;
	int offsetX;
	int offsetY;
	
	public ParticleSystem(int mode) {
		this.mode = mode;
				
		slotTypes = new int[2];
		slotCounters = new int[2];
		
		sprites = new AnimPlayer[typeSprites.length];
		for (int i = typeSprites.length - 1; i >= 0; i--) {
			sprites[i] = SpriteFactory.createSprite(typeSprites[i]);
			if (sprites[i] != null) {
				sprites[i].setSequence(0, 1, false);
			}
		}
		
		// reset needs slotTypes allocated above, since it sets every slot to -1.
		reset();
	}
	
	public void setOrigin(int originX, int originY, int offsetX, int offsetY) {
		this.originX = originX;
		this.originY = originY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public void render(Graphics g, int scrollX, int scrollY) {
		for (int j = 0; j < particles.length; j++) {
			if (particles[j][2] > 0) {
				
				// only modes 0, 2 and 3 draw particles
				switch (mode) {
				case 0:
				case 2:
				case 3:
					
					int type = particles[j][5];
					
					int ttl = typeLifetimes[type];
					switch (type) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 14:
					case 18:
					case 19: {
						// MOTION
						int time = ttl - particles[j][2];
						int acc = 1;
						for (int step = 1; step <= time; step++) {
							acc += step;
						}
						int gravity = 1;
						
						// verticals
						int verticalMove = particles[j][1];
						verticalMove += (particles[j][4] * time) / 1000;
						verticalMove += (gravity * acc) / 1000;
						
						// horizontals
						int horizontalMove = particles[j][0];
						horizontalMove += (particles[j][3] * time) / 1000;
						
						sprites[type].draw(g, horizontalMove - scrollX, verticalMove - scrollY);
						} break;
					case 4:
					case 9:
					case 10:
						// The last argument counts up from 0 as the lifetime drains, which fits
						// particles whose lifetime was set to getFrameWidth() by passing
						// Integer.MAX_VALUE as dy.
						sprites[type].drawAt(
							g,
							particles[j][0] - scrollX,
							particles[j][1] - scrollY,
							sprites[type].getFrameWidth() - particles[j][2]
						);
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
						break;
						
					case 15: {
						// moves from the particle position towards the target over its lifetime
						int targetX = particles[j][3];
						int targetY = particles[j][4];
						int screenX = particles[j][0] - scrollX;
						int screenY = particles[j][1] - scrollY;
						// Linear interpolation in screen space: ttl 500, 250 ms left, screenX 100,
						// targetX 0 gives x = 100 - 250*100/500 = 50.
						int x = screenX - (((ttl - particles[j][2]) * (screenX - targetX)) / ttl);
						int y = screenY - (((ttl - particles[j][2]) * (screenY - targetY)) / ttl);
						
						sprites[14].draw(g, x, y);
						} break;
					case 12:
					case 13:
					case 16:
					case 17: {
						// rising text character
						int verticalSpeed = 30;
						// particles[j][3] holds the number that is drawn; drawNumber does not draw
						// the pad character.
						int padChar = type == 12 ? 36 : 84;
						if (type == 16) {
							padChar = 83;
						} else if (type == 17) {
							padChar = 68;
						}
							
						int vOffset = particles[j][1];
						// Rises 30 px over the lifetime: type 12 with 500 of its 1000 ms elapsed
						// is drawn 15 px up.
						vOffset -= (verticalSpeed * (ttl - particles[j][2])) / ttl;
						TextRenderer.drawNumber(g, TextRenderer.fontMono, particles[j][3], -1, (char) padChar, true, particles[j][0] - scrollX, vOffset - scrollY, 0, Graphics.BOTTOM | Graphics.HCENTER);
						} break;
					default:
						sprites[type].draw(g, particles[j][0] - scrollX, particles[j][1] - scrollY);
					} // end type switch
					break;
				
				default:
					break;
				} // end mode switch
			} // end ttl if
		} // end for loop
	} // end method
	
	public int update(int time, boolean autoGenerate) {
		for (int i = typeSprites.length - 1; i >= 0; i--) {
			if (sprites[i] != null) {
				sprites[i].advance(time);
			}
		}
		
		// Only the step that takes a lifetime to zero or below queues the type, and only once,
		// because later updates skip non-positive slots.
		for (int j = 0; j < particles.length; j++) {
			if (particles[j][2] > 0) {
				particles[j][2] -= time;
				
				if (particles[j][2] <= 0) {
					// these types are not reported when they expire
					if (particles[j][5] != 5 &&
							particles[j][5] != 6 &&
							particles[j][5] != 7 &&
							particles[j][5] != 8 &&
							particles[j][5] != 11 &&
							particles[j][5] != 103 &&
							particles[j][5] != 104) {
						expiredTypes.addElement(new Integer(particles[j][5]));
					}
				}
			}
		}
		
		if (autoGenerate) {
			tickSlots(time);
		}
		
		// any particles that expired?
		int expiredType = -1;
		// When several particles expire in one update, the rest come out on later calls in the
		// order they expired; -1 means nothing was queued.
		if (!expiredTypes.isEmpty()) {
			expiredType = ((Integer)expiredTypes.elementAt(0)).intValue();
			expiredTypes.removeElementAt(0);
		}
		
		return expiredType;
	}
	
	/**
	 * The Integer.MIN_VALUE position and motion are not stored for the position-less types
	 * tickSlots passes here; dy selects the type's default lifetime.
	 */
	public void emit(int type) {
		addParticle(type, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0);
	}
	public void emitAt(int type, int x, int y, int ttl) {
		addParticle(type, x, y, ttl, Integer.MIN_VALUE, 0);
	}
	
	/**
	 * dy selects the lifetime: Integer.MIN_VALUE takes the type default, Integer.MAX_VALUE the
	 * sprite's getFrameWidth(), anything else is used as milliseconds. Only the first free slot is
	 * taken; with all 50 live nothing is added.
	 */
	public void addParticle(int type, int x, int y, int dx, int dy, int dv) {
		for (int j = 0; j < particles.length; j++) {
			try {
				if (particles[j][2] > 0) { continue; }
				
				switch (mode) {
				case 0:
				case 2:
				case 3:
					particles[j][5] = type;
					if (dy == Integer.MIN_VALUE) {
						particles[j][2] = typeLifetimes[particles[j][5]];
					} else if (dy == Integer.MAX_VALUE) {
						particles[j][2] = sprites[type].getFrameWidth();
					} else {
						particles[j][2] = dy;
					}
					
					// these types only keep a lifetime, no position or motion
					switch (particles[j][5]) {
					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
						break;
						
					default:
						particles[j][0] = x;
						particles[j][1] = y;
						particles[j][3] = dx;
						particles[j][4] = dv;
						
						Logger.log("add !!! " + particles[j][2]);
					}
					break;
				default:
					break;
				}
				
				// only the first free slot is used
				break;
			} catch (Exception e) {
				// The slot is marked free again and the loop moves on to the next slot.
				Logger.log("particle ddddd " + e.toString());
				particles[j][2] = 0;
			}
		} // end j-looop
	}

	/**
	 * Seven particles of type nextRandom() % 4: three drifting left and three right at 20 plus
	 * nextRandom() % 80 units per second, one straight, each launched upward with dv from -50 to
	 * -200 and then pulled down by render's motion curve.
	 */
	public void emitBurst(int x, int y) {
		addParticle(GameUtil.nextRandom() % 4, x, y, -(20 + (GameUtil.nextRandom() % 80)), Integer.MIN_VALUE, -200);
		addParticle(GameUtil.nextRandom() % 4, x, y, -(20 + (GameUtil.nextRandom() % 80)), Integer.MIN_VALUE, -100);
		addParticle(GameUtil.nextRandom() % 4, x, y, -(20 + (GameUtil.nextRandom() % 80)), Integer.MIN_VALUE, -50);
		
		addParticle(GameUtil.nextRandom() % 4, x, y, 20 + (GameUtil.nextRandom() % 80), Integer.MIN_VALUE, -200);
		addParticle(GameUtil.nextRandom() % 4, x, y, 20 + (GameUtil.nextRandom() % 80), Integer.MIN_VALUE, -100);
		addParticle(GameUtil.nextRandom() % 4, x, y, 20 + (GameUtil.nextRandom() % 80), Integer.MIN_VALUE, -50);
		
		addParticle(GameUtil.nextRandom() % 4, x, y, 0, Integer.MIN_VALUE, -150);
	}
	
	public void emitDust(int x, int y) {
		// Like emitBurst, but three particles of type 18 or 19.
		addParticle(18 + (GameUtil.nextRandom() % 2), x, y, -(20 + (GameUtil.nextRandom() % 80)), Integer.MIN_VALUE, -100);
		addParticle(18 + (GameUtil.nextRandom() % 2), x, y, 20 + (GameUtil.nextRandom() % 80), Integer.MIN_VALUE, -100);
		addParticle(18 + (GameUtil.nextRandom() % 2), x, y, 0, Integer.MIN_VALUE, -150);
	}
	
	public void reset() {
		for (int j = 0; j < particles.length; j++) {
			particles[j][2] = 0;
		}
		
		// slotCounters are not cleared here, so a slot enabled later keeps its old count.
		for (int i = slotTypes.length - 1; i >= 0; i--) {
			slotTypes[i] = -1;
		}
		
		expiredTypes.removeAllElements();
	}
	
	public void tickSlots(int time) {
		// for any active slots
		for (int slot = slotTypes.length - 1; slot >= 0; slot--) {
			if (slotTypes[slot] == -1) { continue; }
			
			slotCounters[slot] += time;
			// The counter resets to 0 rather than subtracting the interval, so overshoot is
			// dropped: 100 ms against an interval of 80 gives one emission and restarts from 0.
			if (slotCounters[slot] >= triggerIntervals[slotTypes[slot]]) {
				slotCounters[slot] = 0;
				
				if (slotTypes[slot] == 0 ||
						slotTypes[slot] == 1) {
					emit(6 + GameUtil.nextRandom() % 3);
				} else if (slotTypes[slot] == 2 ||
						slotTypes[slot] == 3) {
					emit(5);
				} else if (slotTypes[slot] == 4) {
					emit(11);
				}
			}
		}
	}
}
