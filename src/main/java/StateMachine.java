/*
 * Runs a screen-flow state graph read from a binary resource. It moves between states through
 * timed transitions that are split into slices, and hands all drawing and per-state behaviour to a
 * Renderer. The constructor parses the resource and puts the initial state in nextState, so the
 * first update call starts a transition. Each update does one of four things: counts down a hold,
 * counts down a fade, advances processTransitions in slices of about 50 ms, or feeds the current
 * ActionState and turns its results into transition codes via transitionTo. A history stack lets
 * later transitions return to earlier states, which then resume their saved elapsed values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StateMachine {
	/**
	 * Receives every drawing, query and lifecycle call; set once in loadStateData.
	 */
	private Renderer host;
	
	/**
	 * Raw resource bytes; dataOffsets point into it for the per-state records read by buildAction
	 * and the target loaders.
	 */
	private byte[] stateData;
	/**
	 * Maps a transition code to a target state; entries are big-endian 16-bit, so 0xFFFF reads as
	 * -1, meaning the code leads nowhere.
	 */
	private short[] transitionTable;
	private int frameCount;
	/**
	 * Start of each state's record in stateData, indexed by state number.
	 */
	private short[] dataOffsets;
	/**
	 * Group of each state, read as a signed byte, so -1 marks a state outside any group.
	 */
	private byte[] stateGroup;

	/**
	 * -1 until the first transition commits.
	 */
	public int currentState = -1;
	/**
	 * Target of a pending or running transition, or -1 when none; set by transitionTo and cleared
	 * when processTransitions commits.
	 */
	public int nextState = -1;
	
	/**
	 * Action of the current normal state; null in extra and link states and after
	 * clearCurrentAction.
	 */
	private ActionState currentAction;
	/**
	 * Target codes of the current extra state; transitionTo(-2) follows the first one.
	 */
	private short[] pendingTargets;
	/**
	 * Two target codes of the current link state; once set, processTransitions dispatches onward
	 * at once.
	 */
	private short[] exitTargets;
	
	/**
	 * Built during transitions and released when its group is unloaded; null means not built.
	 */
	private ActionState[] actions;
	/**
	 * Flat pairs of event id and transition code per normal state, taken from the two slots of its
	 * record.
	 */
	private short[][] actionEvents;
	private short[][] enterTargets;
	private short[][] linkTargets;
	/**
	 * States are numbered in three ranges: normal below normalStateCount, extra below stateLimit,
	 * then link states.
	 */
	private int normalStateCount;
	private int baseStateCount;
	private int extraStateCount;
	private int stateLimit;
	private int linkSlotCount;

	/**
	 * True after a forward transition, false after a return; decides whether a normal state
	 * restarts at elapsed 0 or resumes its saved value.
	 */
	private boolean forwardMode;
	/**
	 * Whether the state being left is pushed on history; set on entering each state.
	 */
	private boolean recordHistory;
	/**
	 * Stack of states to return to, sized to the total state count; historySize is its depth.
	 */
	private short[] history;
	private int historySize;

	/**
	 * True while processTransitions is spreading its work over several update calls.
	 */
	private boolean transitioning;
	/**
	 * Steps in the current phase; the build phase runs pre, post and pending steps in that order,
	 * and the load phase drains the image cache queue.
	 */
	private int stepTotal;
	private int stepIndex;
	private int preStepCount;
	private int postStepCount;
	/**
	 * Share of the 0 to 100 progress range kept for the load phase.
	 */
	private int progressBase;
	private boolean inLoadPhase;
	private short[] pendingStates;
	/**
	 * Elapsed time per normal state, stored as a byte and read back unsigned, so values above 255
	 * wrap.
	 */
	private byte[] stateParams;
	/**
	 * Per group, whether a finished transition has built its actions.
	 */
	private boolean[] visited;

	/**
	 * -1 when idle; positive while a 250 ms hold runs before a transition, with 0 meaning the hold
	 * is over and the transition may start.
	 */
	private int holdTimer = -1;
	
	/**
	 * Remaining fade-in time after a transition; 0 or -1 when none.
	 */
	private int fadeTimer = 0;
	/**
	 * Set by render and consumed by drawFade, which zeroes the alpha after each draw.
	 */
	public static int fadeColor = 0;
	public static int fadeAlpha = 0;
	
	/**
	 * Set by enterState for the states matched by isSkipKey; becomes a 250 ms fade-in once the
	 * transition finishes.
	 */
	private boolean pendingFadeIn = false;


	/**
	 * One 32 by 32 tile of ARGB pixels, shared by every instance and refilled on each drawFade.
	 */
	private static int[] fadeBuffer;
	

	public StateMachine(int resourceId, Renderer renderer) {
		loadStateData(resourceId, renderer);
		initFadeBuffer();
	}
	
	/**
	 * 1024 ints hold exactly one 32 by 32 tile as drawn by drawFade; each new instance reallocates
	 * the shared buffer.
	 */
	private static void initFadeBuffer() {
		fadeBuffer = new int[  1024 ];
	}
	
	/**
	 * Matches three fixed codes; enterState passes a state number here to pick states that fade in
	 * after entry.
	 */
	private boolean isSkipKey(int keyCode) {
		return keyCode == 36
				|| keyCode == 29
				|| keyCode == 65536;
	}
	
	/**
	 * Same three codes as isSkipKey; update passes the current state to decide whether to hold for
	 * 250 ms before leaving it.
	 */
	private boolean isBackKey(int keyCode) {
		return keyCode == 36
				|| keyCode == 29
				|| keyCode == 65536;
	}
	
	/**
	 * Steps the machine by delta milliseconds. Each call runs only one of these, in priority
	 * order: hold countdown, fade countdown, pending transition, action update.
	 */
	public void update(int delta) {
		if (holdTimer > 0) {
			holdTimer -= delta;
			holdTimer = Math.max(holdTimer, 0);
			
			return;
		}
		
		if (fadeTimer > 0) {
			fadeTimer -= delta;
			
			fadeTimer = Math.max(fadeTimer, 0);
			
			return;
		}
		
		if (nextState != -1) {
			// The hold starts once per transition; after it reaches 0 the next call skips it, and
			// a transition already running never starts one.
			if (holdTimer == -1) {
				if (!transitioning && isBackKey(currentState)) {
					holdTimer = 250;
					return;
				}
			}
			
			System.out.println("mCurrentState=" + currentState);
			System.out.println("mNextState=" + nextState);
			
			// May return with the transition still running; later calls come back here because
			// nextState stays set.
			processTransitions();
			
			holdTimer = -1;
			
			// pendingFadeIn is set only when a state is actually entered, so an unfinished slice
			// gets no fade-in.
			if (pendingFadeIn) {
				fadeTimer = 250;
				pendingFadeIn = false;
			} else {
				fadeTimer = -1;
			}
		} else {
			// The host may turn the current state and time into a transition code; -1 changes
			// nothing.
			int cellValue = host.getCellValue(currentState, delta);
			transitionTo(cellValue);
			if (currentAction != null) {
				int[] result = currentAction.update(delta);
				// Saving the elapsed time on every tick lets a later return resume it.
				stateParams[currentState] = (byte) currentAction
						.getElapsedTime();
				if (result != null) {
					// Result kind 1 carries a transition code; kind 0 carries an event id, which
					// is matched against the state's event pairs.
					if (result[0] == 1) {
						transitionTo(result[1]);
					} else if (result[0] == 0) {
						int event = result[1];
						boolean dispatched = false;
						short[] ss = actionEvents[currentState];
						if (ss != null) {
							int i = 0;
							// Every matching pair fires, so with several matches the last one
							// decides nextState.
							while (i < ss.length) {
								short eventId = ss[i++];
								short targetState = ss[i++];
								if (eventId == event) {
									transitionTo(targetState);
									dispatched = true;
								}
							}
						}
						// An unmatched event may still pop history through tryReturn.
						if (!dispatched) {
							tryReturn(event);
						}
					}
				}
			}
		}
	}

	/**
	 * During a transition only the host's progress screen for nextState is drawn; otherwise the
	 * state layer, the action and then the overlay.
	 */
	public void render(Graphics graphics) {
		if (transitioning) {
			host.paintAt(graphics, getProgress(), // mNextState
					nextState);
			return;
		}
		if (GameMode.isActive()) {}
		host.drawLayer(currentState, graphics);
		
		if (currentAction != null) {
			host.drawLayerIn(currentState, graphics, currentAction);
		}

		// Example: holdTimer 125 gives alpha 255*125/250 = 127, which rises to 255 as the hold
		// ends; fadeTimer 50 gives 51, which falls to 0.
		if (holdTimer >= 0 || fadeTimer > 0) {
			fadeColor = 0x030303;
			
			if (holdTimer >= 0) {
				fadeAlpha = 255 * (250 - holdTimer) / 250;
			} else {
				fadeAlpha = 255 * fadeTimer / 250;
			}
		}
		
		drawFade(graphics);
		
		// When enabled, the promotional screen blacks out the whole canvas and covers everything
		// drawn before it.
		if (GameConfig.promoEnabled) {
			int cy = GameScreen.getCanvasHeight() / 2 - 20;
			int cx = GameScreen.getCanvasWidth() / 2;
			int step = 20;

			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getCanvasHeight());

			graphics.setColor(0xffffff);
			
			// The image is centred on the screen instance's size, while the text is centred on the
			// canvas size.
			if (GameConfig.promoImage != null) {
				graphics.drawImage(GameConfig.promoImage, (GameScreen.instance.getWidth() - GameConfig.promoImage.getWidth()) / 2, 
						(GameScreen.instance.getHeight() - GameConfig.promoImage.getHeight()) / 2, 0);
			}
			graphics.drawString("更多精彩游戏",   cx, cy + 0 * step,  Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("尽在游戏频道", cx, cy + 1 * step,  Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("wap.gamesite.example",    cx, cy + 2 * step, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Packs alpha into the top byte over a 24-bit color; a color wider than 24 bits would spill
	 * into the alpha.
	 */
	public static final void fillFadeBuffer(int alpha, int color) {
		for (int i = 0; i < fadeBuffer.length; ++i) {
			fadeBuffer[  i  ] = (alpha<<24) | color;
		}

	}
	
	/**
	 * Does nothing unless fadeAlpha was set above 0 for this frame.
	 */
	public static void drawFade(Graphics graphics) {
		if (fadeAlpha <= 0) {
			return;
		}

		fadeAlpha = Math.min(255, fadeAlpha);


		StateMachine.fillFadeBuffer(fadeAlpha, fadeColor);


		// Tiles the canvas with the single 32 by 32 buffer. A 250 by 320 canvas takes 8 by 10
		// draws, with the last column 26 pixels wide.
		int tileW = 32;
		int tileH = 32;

		int width = GameScreen.getCanvasWidth();
		int height = GameScreen.getCanvasHeight();

		for (int x = 0; x < width; x += tileW) {
			for (int y = 0; y < height; y += tileH) {
				// Edge tiles are cut to the canvas, since the emulator's drawRGB does not clip.
				graphics.drawRGB(  fadeBuffer  , 0, tileW, x, y, Math.min(tileW, width - x), Math.min(tileH, height - y), true);
			}
		}

		// Cleared so the overlay shows only in frames where it is set again.
		fadeAlpha = 0;
	}
	

	
	/**
	 * Input is dropped while transitioning, holding or fading in; otherwise the action sees the
	 * key first, then the host.
	 */
	public void onKeyEvent(int keyCode, int action) {
		if (transitioning) {
			return;
		}
		
		if (holdTimer >= 0 || fadeTimer > 0) {
			return;
		}
		
		if (currentAction != null) {
			currentAction.onPressed(keyCode, action);
		}
		
		if (host != null) {
			// The first key after a pause that came during a transition clears the deferred flag
			// and asks for a repaint and relayout.
			if (GameConfig.skipPending) {
				GameConfig.repaintRequested = true;
				GameConfig.layoutDirty = true;
				
				GameConfig.skipPending = false;
			}
			
			host.onKeyEvent(currentState, keyCode, action);
		}
	}
	
	/**
	 * Outside a transition the host is re-initialised at once; during one, the request is deferred
	 * through GameConfig flags.
	 */
	public void onPause() {
		System.out.println("aaaaaaaa" + transitioning);
		if (!transitioning) {
			System.out.println("pause1111111");
			host.init();
		} else {
			GameConfig.repaintRequested = true;
			GameConfig.pauseRequested = true;
			GameConfig.skipPending = true;
		}
	}

	public void onHide() {
		host.reset();
	}


	/**
	 * Layout: transition count byte, frame count byte, big-endian 16-bit transition entries, group
	 * count byte, normal, extra and link count bytes, one group byte per state, a big-endian
	 * 16-bit offset per state, then the initial state byte.
	 */
	private void loadStateData(int resourceId, Renderer renderer) {
		host = renderer;
		byte[] data = GameScreen.loadResource(resourceId);
		stateData = data;
		int transitionCount = data[0] & 0xFF;
		frameCount = data[1] & 0xFF;
		int pos = 2;
		transitionTable = new short[transitionCount];
		for (int i = 0; i < transitionCount; i++) {
			short hi = (short) (data[pos++] & 0xFF);
			short lo = (short) (data[pos++] & 0xFF);
			transitionTable[i] = (short) ((hi << 8) | lo);
		}
		visited = new boolean[data[pos++] & 0xFF];
		normalStateCount = data[pos++] & 0xFF;
		baseStateCount = normalStateCount;
		extraStateCount = data[pos++] & 0xFF;
		stateLimit = baseStateCount + extraStateCount;
		int linkCount = data[pos++] & 0xFF;
		int totalStates = normalStateCount + extraStateCount + linkCount;
		stateGroup = new byte[totalStates];
		for (int i = 0; i < totalStates; i++) {
			stateGroup[i] = data[pos++];
		}
		dataOffsets = new short[totalStates];
		for (int i = 0; i < totalStates; i++) {
			short hi = (short) (data[pos++] & 0xFF);
			short lo = (short) (data[pos++] & 0xFF);
			dataOffsets[i] = (short) ((hi << 8) | lo);
		}
		// The initial state goes to nextState, not currentState, so the first update runs a full
		// transition into it.
		nextState = data[pos] & 0xFF;
		actions = new ActionState[normalStateCount];
		actionEvents = new short[normalStateCount][];
		enterTargets = new short[extraStateCount][];
		linkTargets = new short[linkCount][];
		stateParams = new byte[normalStateCount];
		// Extra and link target lists load here; normal-state actions wait for a transition.
		int nextIndex = normalStateCount;
		int extraIndex = 0;
		while (extraIndex < extraStateCount) {
			loadStateTargets(nextIndex);
			extraIndex++;
			nextIndex++;
		}
		int linkIndex = 0;
		while (linkIndex < linkCount) {
			loadLinkTargets(nextIndex);
			linkIndex++;
			nextIndex++;
		}
		linkSlotCount = linkCount;
		history = new short[normalStateCount + extraStateCount + linkCount];
		historySize = 0;
		recordHistory = false;
	}

	/**
	 * Each call starts a transition, runs up to about 50 ms of its steps, or commits it. When a
	 * committed link state sets a new nextState, the loop goes round again, so a chain of link
	 * states finishes in one call.
	 */
	public void processTransitions() {
		GameMidlet.skipNextTick();
		while (true) {
			if (nextState == -1) {
				return;
			}
			if (!transitioning) {
				byte fromGroup = currentState != -1 ? stateGroup[currentState]
						: -1;
				byte toGroup = stateGroup[nextState];
				if (currentState != -1) {
					if (fromGroup != -1) {
						// When the host cannot move between the two groups, every other loaded
						// group is unloaded and its actions released, so they are rebuilt on the
						// next visit.
						if (fromGroup != toGroup && !host.canMove(fromGroup, toGroup)) {
							int group = visited.length;
							while (--group >= 0) {
								if (visited[group] && group != toGroup) {
									host.setTimer(group, toGroup);
									int state = stateGroup.length;
									while (--state >= 0) {
										if (stateGroup[state] == group && isNormalState(state)) {
											if (actions[state] != null) {
												
											}
											releaseAction(state);
										}
									}
									visited[group] = false;
								}
							}
						}
					} else if (isNormalState(currentState)) {
						if (actions[currentState] != null) {
							
						}
						releaseAction(currentState);
					}
					host.setRange(currentState, nextState);
					clearCurrentAction();
				}
				preStepCount = 0;
				// Within one group, or with no group, only the target itself may need building.
				// Otherwise every unbuilt normal state of the target group is queued, counted
				// first and filled second so the array is exact.
				if (toGroup == -1 || toGroup == fromGroup) {
					int i = nextState;
					if (isNormalState(i) && actions[i] == null) {
						pendingStates = new short[] { (short) i };
					} else {
						pendingStates = new short[0];
					}
				} else {
					// Group steps run only when the host reports it cannot move from the target
					// group back to the source.
					if (!host.canMove(toGroup, fromGroup)) {
						preStepCount = host.getState(toGroup);
					}
					int count = 0;
					for (int i = 0; i < stateGroup.length; i++) {
						if (stateGroup[i] == toGroup && isNormalState(i) && actions[i] == null) {
							count++;
						}
					}
					pendingStates = new short[count];
					int fillIndex = 0;
					for (int i = 0; i < stateGroup.length; i++) {
						if (stateGroup[i] == toGroup && isNormalState(i) && actions[i] == null) {
							pendingStates[fillIndex++] = (short) i;
						}
					}
				}
				postStepCount = host.getKind(nextState);
				// Example: 2 group steps, 3 host steps and 4 pending actions give stepTotal 9, run
				// in that order.
				stepTotal = preStepCount + postStepCount + pendingStates.length;
				progressBase = host.getHeight(nextState);
				// With no work the loop falls through and commits at once, without entering the
				// transitioning phase.
				if (stepTotal > 0) {
					break;
				}
			} else {
				// Steps run until all are done or 50 ms pass, then control goes back to update so
				// frames keep drawing.
				if (stepIndex < stepTotal) {
					long startTime = System.currentTimeMillis();
					int elapsed;
					do {
						if (inLoadPhase) {
							ImageCache.processNext();
						} else {
							int step = stepIndex;
							if (step < preStepCount) {
								byte group = stateGroup[nextState];
								host.moveTo(group, step);
							} else {
								int postIndex = step - preStepCount;
								if (postIndex < postStepCount) {
									host.setSpeed(nextState, postIndex);
								} else {
									int pendingIndex = postIndex - postStepCount;
									buildAction(pendingStates[pendingIndex]);
								}
							}
						}
						stepIndex++;
						elapsed = (int) (System.currentTimeMillis() - startTime);
					} while (stepIndex < stepTotal && elapsed < 50);
					return;
				} else {
					// After the build steps, queued ImageCache work becomes a second phase with
					// its own count; an empty queue, or a finished load phase, commits.
					if (!inLoadPhase) {
						stepTotal = ImageCache.size();
						if (stepTotal > 0) {
							stepIndex = 0;
							inLoadPhase = true;
							return;
						}
					}
				}
				// The target group counts as loaded only now, once all its actions are built.
				byte group = stateGroup[nextState];
				if (group != -1) {
					visited[group] = true;
				}
				host.setFlag(nextState, false);
				transitioning = false;
			}
			int previousState = currentState;
			currentState = nextState;
			nextState = -1;
			// Entering a state already in history trims the stack back to that entry: with history
			// [2, 5, 7], entering 5 leaves depth 1.
			int k = historySize;
			while (--k >= 0) {
				if (history[k] == currentState) {
					historySize = k;
					break;
				}
			}
			enterState(currentState);
			host.attachTo(previousState, currentState, currentAction);
			// Only link states set exitTargets; dispatching sets nextState, so the loop continues.
			if (exitTargets != null) {
				dispatchLinkEvent(currentState);
			}
		}
		// Reached only through the break with stepTotal above 0; from here the following update
		// calls run the step phase.
		host.setFlag(nextState, true);
		stepIndex = 0;
		transitioning = true;
		inLoadPhase = false;
		GameScreen.clearHud();
	}

	private void clearCurrentAction() {
		currentAction = null;
		pendingTargets = null;
		exitTargets = null;
		GameScreen.clearHud();
	}

	private void enterState(int state) {
		if (isSkipKey(state)) {
			pendingFadeIn = true;
		}
		if (isNormalState(state)) {
			enterNormalState(state);
			return;
		}
		if (state < normalStateCount + extraStateCount) {
			enterGroupState(state);
			return;
		}
		enterLinkState(state);
	}

	private boolean isNormalState(int state) {
		return state < normalStateCount;
	}

	/**
	 * Needs the action built during the transition. Forward entries start at elapsed 0; returns
	 * resume the value saved in stateParams.
	 */
	private void enterNormalState(int state) {
		currentAction = actions[state];
		if (forwardMode) {
			currentAction.setElapsed(0);
		} else {
			currentAction.setElapsed(stateParams[currentState] & 0xFF);
		}
		host.spawn(state, currentAction, 2);
		currentAction.start();
		host.spawn(state, currentAction, 3);
		recordHistory = host.hasItem(state);
	}

	private void enterGroupState(int state) {
		if (enterTargets[state - baseStateCount] == null) {
			loadStateTargets(state);
		}
		pendingTargets = enterTargets[state - baseStateCount];
		recordHistory = host.hasItem(state);
	}

	/**
	 * Link states never go on history, since recordHistory stays false while one is current.
	 */
	private void enterLinkState(int state) {
		if (linkTargets[state - stateLimit] == null) {
			loadLinkTargets(state);
		}
		exitTargets = linkTargets[state - stateLimit];
		recordHistory = false;
	}

	/**
	 * The host's visibility check picks the first or second target code.
	 */
	private void dispatchLinkEvent(int state) {
		if (host.isVisible(state)) {
			transitionTo(exitTargets[0]);
		} else {
			transitionTo(exitTargets[1]);
		}
	}

	/**
	 * Skipped when the host reports the state inactive, which leaves actions[i] null. Record: part
	 * count, origin x, origin y, attach slot, a 4-byte title id, one image entry, anchor, two slot
	 * and target pairs, then the parts.
	 */
	private void buildAction(int i) {
		if (!host.isActive(i)) {
			return;
		}
		byte[] data = stateData;
		int pos = dataOffsets[i];
		byte partCount = data[pos++];
		Vector eventList = new Vector();
		// Single-element out-parameters for readImages; they are read right after each call
		// because the next call clears them.
		Image[][] images = new Image[1][];
		AnimPlayer[] anims = new AnimPlayer[1];
		byte originX = data[pos++];
		byte originY = data[pos++];
		ActionState action = new ActionState();
		host.spawn(i, action, 0);
		host.drawSprite(i, action, originX, partCount, originY);
		byte attachSlot = data[pos++];
		host.attach(i, action, attachSlot);
		int titleId = StateMachine.readInt(data, pos);
		pos += 4;
		String title = host.describeCell(i, titleId, -1);
		pos = readImages(data, pos, 1, images, anims);
		Image image = images[0] == null ? null : images[0][0];
		AnimPlayer anim = anims[0];
		byte anchor = data[pos++];
		// A title is shown only with text or media, and an animation takes precedence over a still
		// image.
		if ((title != null && title.length() != 0) || anim != null
				|| image != null) {
			if (anim != null) {
				host.showText(i, action, title, anim, anchor);
			} else {
				host.showImage(i, action, title, image, anchor);
			}
		}
		byte slotA = data[pos++];
		int targetA = data[pos++] & 0xFF;
		// Target 0xFF means the slot has no event; other pairs go to actionEvents for update to
		// match.
		if (targetA != 255) {
			eventList.addElement(new Integer(slotA));
			eventList.addElement(new Integer(targetA));
		}
		host.placeAt(i, action, slotA, 0);
		byte slotB = data[pos++];
		int targetB = data[pos++] & 0xFF;
		if (targetB != 255) {
			eventList.addElement(new Integer(slotB));
			eventList.addElement(new Integer(targetB));
		}
		host.placeAt(i, action, slotB, 1);
		// Each part starts with a kind byte. Kind 0 has a text id, 3 images and an extra byte.
		// Kind 1 has a text id, 4 images, a label count, label ids, label images and an extra
		// byte. Kind 2 has a text id, 4 images, two icon bytes and an extra byte. Kind 4 has a
		// text id and 1 image. Any other kind consumes only its kind byte.
		for (int part = 0; part < partCount; part++) {
			byte kind = data[pos++];
			switch (kind) {
			case 0: {
				int textId = StateMachine.readInt(data, pos);
				pos += 4;
				String label = host.describeCell(i, textId, part);
				pos = readImages(data, pos, 3, images, anims);
				Image[] itemImages = images[0];
				AnimPlayer itemAnim = anims[0];
				short extra = StateMachine.toShortId(data[pos++]);
				host.addMenuItem(i, action, part, kind, label, itemAnim, itemImages,
						extra);
				break;
			}
			case 1: {
				int textId = StateMachine.readInt(data, pos);
				pos += 4;
				String label = host.describeCell(i, textId, part);
				int cursor = readImages(data, pos, 4, images, anims);
				Image[] itemImages = images[0];
				AnimPlayer itemAnim = anims[0];
				byte labelCount = data[cursor++];
				String[] labels = new String[labelCount];
				for (int j = 0; j < labelCount; j++) {
					int labelId = StateMachine.readInt(data, cursor);
					cursor += 4;
					labels[j] = host.describeCell(i, labelId, part);
				}
				pos = readImages(data, cursor, labelCount, images, anims);
				Image[] labelImages = images[0];
				AnimPlayer labelAnim = anims[0];
				short extra = StateMachine.toShortId(data[pos++]);
				host.addDialog(i, action, part, label, itemAnim, itemImages, labels,
						labelAnim, labelImages, extra);
				break;
			}
			case 2: {
				int textId = StateMachine.readInt(data, pos);
				pos += 4;
				String label = host.describeCell(i, textId, part);
				pos = readImages(data, pos, 4, images, anims);
				Image[] itemImages = images[0];
				AnimPlayer itemAnim = anims[0];
				int iconA = data[pos++] & 0xFF;
				int iconB = data[pos++] & 0xFF;
				short extra = StateMachine.toShortId(data[pos++]);
				host.addButton(i, action, part, label, itemAnim, itemImages, iconA,
						iconB, extra);
				break;
			}
			case 3: {
				// Skips 9 bytes, three image entries and 2 bytes, so the offset stays aligned for
				// the next part.
				pos += 9;
				pos = readImages(data, pos, 3, images, anims);
				pos += 2;
				break;
			}
			case 4: {
				int textId = StateMachine.readInt(data, pos);
				pos += 4;
				String label = host.describeCell(i, textId, part);
				pos = readImages(data, pos, 1, images, anims);
				Image[] itemImages = images[0];
				AnimPlayer itemAnim = anims[0];
				host.addMenuItem(i, action, part, 1, label, itemAnim, itemImages, -1);
				break;
			}
			}
		}
		host.spawn(i, action, 1);
		host.bindTo(i, action);
		action.setElapsed(0);
		actions[i] = action;
		// Without event pairs, actionEvents[i] keeps its previous value.
		if (eventList.size() > 0) {
			short[] eventArray = new short[eventList.size()];
			for (int e = 0; e < eventList.size(); e++) {
				eventArray[e] = (short) ((Integer) eventList.elementAt(e))
						.intValue();
			}
			actionEvents[i] = eventArray;
		}
	}

	/**
	 * Each entry is a 4-byte id plus a kind byte, so a count of 3 consumes 15 bytes. If all ids
	 * are -1, both outputs stay null. Any kind 2 or 3 gives one AnimPlayer over all ids. Otherwise
	 * an Image array is filled, with kind 0 loaded through GameScreen, kind 1 through ImageCache
	 * and other kinds left null.
	 */
	private static int readImages(byte[] data, int offset, int count,
			Image[][] images, AnimPlayer[] anims) {
		images[0] = null;
		anims[0] = null;
		int[] ids = new int[count];
		byte[] kinds = new byte[count];
		int anyAnimated = 0;
		int anyResolved = 0;
		for (int k = 0; k < count; k++) {
			ids[k] = StateMachine.readInt(data, offset);
			offset += 4;
			anyResolved = (anyResolved) == 0 && ids[k] == -1 ? 0 : 1;
			kinds[k] = data[offset++];
			anyAnimated = anyAnimated == 0 && kinds[k] != 2 && kinds[k] != 3 ? 0
					: 1;
		}
		if (anyResolved != 0) {
			if (anyAnimated != 0) {
				anims[0] = new AnimPlayer(ImageCache.loadAnimations(ids),
						true);
			} else {
				images[0] = new Image[count];
				for (int k = 0; k < count; k++) {
					Image image = null;
					if (kinds[k] == 0) {
						image = GameScreen.loadImage(ids[k]);
					} else if (kinds[k] == 1) {
						image = ImageCache.loadImage(ids[k]);
					}
					images[0][k] = image;
				}
			}
		}
		return offset;
	}

	/**
	 * Record: a count byte, then that many target bytes. Since baseStateCount equals
	 * normalStateCount, the offset index is the state number itself.
	 */
	private void loadStateTargets(int state) {
		byte[] data = stateData;
		int pos = dataOffsets[normalStateCount + (state - baseStateCount)];
		int count = data[pos++] & 0xFF;
		short[] targets = new short[count];
		for (int j = 0; j < count; j++) {
			targets[j] = toShortId(data[pos++]);
		}
		enterTargets[state - baseStateCount] = targets;
	}

	/**
	 * Maps an unsigned byte to 0..254, with 0xFF becoming the no-target code -1.
	 */
	private static short toShortId(byte b) {
		short value = (short) (b & 0xFF);
		return (short) (value == 0xFF ? -1 : value);
	}

	/**
	 * Big-endian signed 32-bit read; the first byte is left unmasked so it carries the sign, e.g.
	 * FF FF FF FF gives -1.
	 */
	public static int readInt(byte[] data, int offset) {
		return (data[offset++] << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
	}

	/**
	 * Record: two target bytes, the first used when the host reports the state visible, the second
	 * otherwise.
	 */
	private void loadLinkTargets(int state) {
		byte[] data = stateData;
		int pos = dataOffsets[normalStateCount + extraStateCount
				+ (state - stateLimit)];
		short[] targets = new short[2];
		targets[0] = toShortId(data[pos++]);
		targets[1] = toShortId(data[pos]);
		linkTargets[state - stateLimit] = targets;
	}

	/**
	 * Target codes are -1 for nothing, -2 for the first pending target, -3 for popping history,
	 * and 0 or more as an index into transitionTable. Popping with an empty history sets nextState
	 * to -1 and leaves historySize at 0.
	 */
	public void transitionTo(int code) {
		// top is the state a return would go to, or -1 when history is empty.
		short top = -1;
		if (historySize > 0) {
			top = history[historySize - 1];
		}
		if (code != -1) {
			if (code == -2) {
				if (pendingTargets != null && pendingTargets.length > 0) {
					// The pending target is itself a code, so a stored -1 does nothing.
					transitionTo(pendingTargets[0]);
				}
			} else if (code == -3) {
				forwardMode = false;
				nextState = top;
				if (historySize > 0) {
					historySize--;
				}
			} else if (code >= 0) {
				short target = transitionTable[code];
				if (target != -1) {
					forwardMode = true;
					nextState = target;
					// Saves the elapsed time of the state being left so a later return can resume
					// it.
					if (isNormalState(currentState)) {
						stateParams[currentState] = (byte) currentAction
								.getElapsedTime();
					}
					// Going forward to the state on top of history counts as a return. With
					// history [3] and current 8, a code leading to 3 pops it, so 3 resumes its
					// saved elapsed value.
					if (top == target) {
						forwardMode = false;
						historySize--;
					} else if (recordHistory) {
						history[historySize++] = (short) currentState;
					}
				}
				// The host hears of every non-negative code, even one whose table entry is -1.
				host.setFrame(currentState, code);
			}
		}
	}

	/**
	 * Pops history only when GameScreen reports 2 for the event id; -1 is ignored.
	 */
	private void tryReturn(int hintId) {
		if (hintId != -1) {
			if (GameScreen.getEntryValue(hintId) == 2) {
				transitionTo(-3);
			}
		}
	}

	/**
	 * Clearing the slot queues the state for building on its next transition.
	 */
	private void releaseAction(int state) {
		if (actions[state] != null) {
			actions[state].release();
			actions[state] = null;
		}
	}

	/**
	 * Returns -1 when idle, otherwise 0 to 100. The build phase fills 0 to 100 minus progressBase
	 * and the load phase fills the rest. With progressBase 40, build step 5 of 10 gives 30 and
	 * load step 2 of 4 gives 60 + 20 = 80. A finished build with an empty image queue reports 100.
	 */
	public int getProgress() {
		int progress = -1;
		if (transitioning) {
			int remaining = 100 - progressBase;
			if (inLoadPhase) {
				progress = remaining + stepIndex * progressBase / stepTotal;
			} else {
				progress = stepIndex * remaining / stepTotal;
				if (stepIndex == stepTotal && ImageCache.size() == 0) {
					progress = 100;
				}
			}
		}
		return progress;
	}
}
