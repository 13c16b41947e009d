/*
 * Runs one football match, or a single-squad demo when phase is 33, frame by frame. onUpdate polls
 * the pause, squad and tactics menus and advances the clock. It then steps the phase machine and,
 * when tick reaches stageEndTick, runs the next step chosen by pendingAction; after that it steps
 * teams, ball and renderer. Unit and ball callbacks (onTackle, onTouch, onKeeperCatch,
 * checkOffside, checkOutOfBounds, onBallEvent) feed awardFoul or startAction, which add stoppage
 * time and call setAction to set up the restart. Squad edits are queued by tryPairing in subPairs
 * and swapPairs and applied later from onUpdate. setup or initDemo must run before onEnter, which
 * reads the indices and phase they store.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MatchScreen extends GameScreen {
	/**
	 * PAUSE_MENU and TACTICS_SCREEN are carousel ids checked in onUpdate and onEvent; IN_PLAY is
	 * the pendingAction value that startPlay sets for open play, and the foul and ball callbacks
	 * only act while it is set.
	 */
	private static final int PAUSE_MENU = 0;
	private static final int TACTICS_SCREEN = 1;
	private static final int IN_PLAY = -1;
	/**
	 * Scene 2 of the core, told how the match ended through exitCode (1 on quit, 0 after full
	 * time) and given both teams' Standing objects.
	 */
	OptionsScene matchState;
	private int homeIndex;
	private int awayIndex;
	private int controlMode;
	private int homeSide;
	private int awaySide;
	private int matchLength;
	/**
	 * Low 16 bits of the last setAction id; the stage-end block in onUpdate dispatches on it.
	 */
	int pendingAction;
	private int filter;
	/**
	 * High bits of the last setAction id: 65536 for a booking flag, 131072 for a sending-off flag,
	 * 0 for none.
	 */
	int booking;
	private boolean userRedCard;
	/**
	 * Per-frame camera slide during intro and break phases, set to plus or minus 16384 together
	 * with the start position.
	 */
	private int cameraDrift;
	/**
	 * Tick at which onUpdate runs the step chosen by pendingAction; setting it to the current tick
	 * makes that step run in the same frame.
	 */
	int stageEndTick;
	TileLevel stadium;
	Resources ball;
	TankSquad[] teams;
	TankSquad userTeam;
	/**
	 * Team numbers given the kick-off after a goal in each end; swapTeams flips both at half time.
	 */
	private int[] defendingTeam = new int[2];
	GameUnit scorer;
	Camera renderer;
	CameraFollower camera;
	/**
	 * Frame count scaled by 1024 since the current half began; advanceTime turns it into gameTime.
	 */
	int clockTicks;
	private int tickRate;
	private int timeScale;
	int gameTime;
	private int halfEndTime;
	/**
	 * Match stage: intro stages below 11, first half 11 to 12, half time 13 to 21, second half 22
	 * to 23, full time 24 to 31, demo 33.
	 */
	int phase;
	/**
	 * Stage that a skip in onUpdate jumps to: 10 in the intro, 18 at half time, 21 at the
	 * second-half intro, 31 at full time.
	 */
	private int returnPhase;
	private int kickoffTeam;
	Panel hud;
	private boolean pauseMenuOpen;
	private int menuMode;
	private Dialog popup;
	public static int pitchY;
	private int rosterSize;
	/**
	 * syncedOrder is the order already applied to the squad and playerOrder the order edited in
	 * the list; tryPairing compares the two to find pending changes.
	 */
	private int[] syncedOrder;
	int[] playerOrder;
	int pendingSubs;
	private int pendingSwaps;
	/**
	 * Each vector holds pairs as two Integer entries: the starter slot and the slot it takes a
	 * player from.
	 */
	private Vector subPairs;
	private Vector swapPairs;
	/**
	 * Camera target saved while a substitution is shown and restored by finishSubstitution.
	 */
	Vec3 savedTarget;
	private Resources heldBall;
	private AiTank heldKeeper;
	/**
	 * Indexed by victimMode: percent chance that a late tackle goes unpunished. Mode 2 is handled
	 * before this table is read.
	 */
	private static int[] cleanTackleChances = { 60, 30, 0 };
	/**
	 * Restart spot for the next set piece, filled by awardFoul and onBallEvent.
	 */
	public int targetX;
	public int targetZ;
	/**
	 * Restart action in the low 16 bits, with the card flag from addBooking ORed into the high
	 * bits.
	 */
	private int foulAction;
	public GameUnit offender;
	public GameUnit taker;
	/**
	 * restartKicked marks a restart kick waiting for its next touch; indirectShot marks that an
	 * indirect free kick has been taken and not yet touched.
	 */
	private boolean restartKicked;
	private boolean indirectShot;
	public boolean autoPlay;
	public boolean substitutionPending;
	public boolean restartReady;
	/**
	 * Stoppage time in fixed point, added to by fouls and restarts and converted to minutes by
	 * takeAddedTime.
	 */
	private int addedTime;
	/**
	 * When set, the next ball event in open play gives action 5 to this unit's team instead of
	 * being decoded.
	 */
	GameUnit lastTouch;
	/**
	 * Players in the defensive wall, 0 to 5, set by setUpFreeKick.
	 */
	int wallSize;

	public final void setup(int homeTeam, int awayTeam, int homeSide, int awaySide, int controlMode, int matchLength, int filter) {
		this.homeIndex = homeTeam;
		this.awayIndex = awayTeam;
		this.homeSide = homeSide;
		this.awaySide = awaySide;
		this.matchLength = matchLength;
		this.pauseMenuOpen = false;
		this.controlMode = controlMode;
		this.filter = filter;
		// matchLength must be nonzero here, or the integer division throws.
		GameUnit.staminaRate = 1024 / matchLength;
		// Phase 0 makes the setAction(10, 0) call in onEnter start the intro.
		this.phase = 0;
	}

	public final void initDemo(int team, int filter) {
		this.homeIndex = team;
		this.controlMode = 0;
		this.homeSide = 0;
		this.filter = filter;
		this.pauseMenuOpen = false;
		GameUnit.staminaRate = 512;
		// Phase 33 makes onEnter build one squad only and makes setAction(10) start the demo
		// kick-off.
		this.phase = 33;
	}

	public final void endMatch() {
		System.currentTimeMillis();
		// Phase 24 selects the full-time stage, which sets menuMode 2 and returnPhase 31.
		this.phase = 24;
		this.startAction(10, 0);
	}

	public static void simulateScore(int homeTeamIndex, int awayTeamIndex, Standing homeStanding, Standing awayStanding) {
		// Home advantage: the home rating is raised 10% first. Ratings up to about 189 give
		// strength 0. Goals are the better of two random draws below the strength.
		int homeTeamStrength = Math.max((game.clubs[homeTeamIndex].rating() * 110 / 100 - 175) / 15, 0);
		int awayTeamStrength = Math.max((game.clubs[awayTeamIndex].rating() - 175) / 15, 0);
		homeStanding.goals = Math.max(randomBelow(homeTeamStrength), randomBelow(homeTeamStrength));
		awayStanding.goals = Math.max(randomBelow(awayTeamStrength), randomBelow(awayTeamStrength));
	}

	private void initOrdering() {
		// Starts with no pending edits and the identity order, and sets syncedOrder equal to it.
		this.pendingSubs = 0;
		this.pendingSwaps = 0;
		this.subPairs = new Vector();
		this.swapPairs = new Vector();
		this.rosterSize = game.squadSize;
		this.syncedOrder = new int[this.rosterSize];
		this.playerOrder = new int[this.rosterSize];
		for (int i = 0; i < this.rosterSize; ++i) {
			this.playerOrder[i] = i;
		}
		this.syncOrder();
	}

	private boolean tryPairing(int a, int b) {
		// Swaps two list positions, then rebuilds both pending lists from scratch by comparing
		// every starter slot with syncedOrder. A player taken from another starter slot makes a
		// swap, and one taken from a slot at or beyond unitCount makes a substitution.
		swap(this.playerOrder, a, b);
		this.pendingSubs = 0;
		this.pendingSwaps = 0;
		this.subPairs.removeAllElements();
		this.swapPairs.removeAllElements();

		outer: for (int i = 0; i < this.userTeam.unitCount; ++i) {
			if (this.syncedOrder[i] != this.playerOrder[i]) {
				int fromSlot;
				// Example with unitCount 11: putting the player at slot 12 into slot 3 finds 12 in
				// syncedOrder, which is not below 11, so the pair (3, 12) becomes a substitution.
				if ((fromSlot = indexOf(this.syncedOrder, this.playerOrder[i])) < this.userTeam.unitCount) {
					// a swap between two starters is recorded only once
					int pairCount = this.swapPairs.size();
					// When starters in slots 2 and 5 swap, slot 2 records (2, 5); slot 5 then
					// finds fromSlot 2, matches that stored pair, and skips.
					for (int ind = 0; ind < pairCount; ind += 2) {
						if (((Integer) this.swapPairs.elementAt(ind)).intValue() == fromSlot
								&& ((Integer) this.swapPairs.elementAt(ind + 1)).intValue() == i) {
							continue outer;
						}
					}

					++this.pendingSwaps;
					this.swapPairs.addElement(new Integer(i));
					this.swapPairs.addElement(new Integer(fromSlot));
					continue;
				}

				// The limit is 3 minus the substitutions already made. The recursive call swaps a
				// and b back and rebuilds the lists for the previous order, which had been
				// accepted before.
				if (this.pendingSubs >= 3 - this.userTeam.stats.substitutions) {
					// too many substitutions: undo the swap
					this.tryPairing(a, b);
					return false;
				}

				++this.pendingSubs;
				this.subPairs.addElement(new Integer(i));
				this.subPairs.addElement(new Integer(fromSlot));
			}
		}

		return true;
	}

	public final void removeFromOrder(int index) {
		int length = this.playerOrder.length;
		int removed = this.playerOrder[index];
		// Moves the entry at index to the end of the array and shifts the rest up. rosterSize
		// then excludes it while the array length stays the same.
		System.arraycopy(this.playerOrder, index + 1, this.playerOrder, index, length - index - 1);
		this.playerOrder[length - 1] = removed;
		// syncedOrder is set to the new order here, before rosterSize shrinks.
		this.syncOrder();
		--this.rosterSize;
	}

	private void syncOrder() {
		System.arraycopy(this.playerOrder, 0, this.syncedOrder, 0, this.playerOrder.length);
	}

	private void applyPendingSwaps() {
		// -1 when no unit is active, so no pair is then held back.
		int activeSlot = -1;
		GameUnit active;
		if ((active = this.userTeam.activeUnit) != null) {
			activeSlot = active.index;
		}

		// The subtraction binds tighter than the shift, so with 2 pairs i starts at 2 and then
		// goes to 0. Walking from the end means the two removals at i never move a pair not yet
		// visited.
		for (int i = this.pendingSwaps - 1 << 1; i >= 0; i -= 2) {
			int a = (Integer) this.swapPairs.elementAt(i);
			int b = (Integer) this.swapPairs.elementAt(i + 1);
			// the selected unit is not moved while it is in play
			if (activeSlot != a && activeSlot != b) {
				this.userTeam.swapPlayers(a, b);
				swap(this.syncedOrder, a, b);
				--this.pendingSwaps;
				this.swapPairs.removeElementAt(i);
				this.swapPairs.removeElementAt(i);
			}
		}
	}

	public final void replaceUnit(GameUnit old, GameUnit replacement) {
		// Every match reference to the outgoing unit is moved to the incoming one, so later fouls,
		// restarts and the user's control use the new unit.
		if (this.offender == old) {
			this.offender = replacement;
		}

		if (this.taker == old) {
			this.taker = replacement;
		}

		if (this.lastTouch == old) {
			this.lastTouch = replacement;
		}

		if (this.userTeam.activeUnit == old) {
			this.userTeam.activeUnit = replacement;
		}

		if (this.userTeam.lastActiveUnit == old) {
			this.userTeam.lastActiveUnit = replacement;
		}

		if (this.scorer == old) {
			this.scorer = replacement;
		}

		// Ball carrier and toucher references are cleared rather than handed to the replacement, so the
		// newcomer does not inherit possession.
		if (this.ball.carrier == old) {
			this.ball.carrier = null;
		}

		if (this.ball.lastToucher == old) {
			this.ball.lastToucher = null;
		}

		GameUnit.clearTargets();
	}

	public final void finishSubstitution(boolean end) {
		// Each call launches one recorded substitution and decrements pendingSubs. Only when no
		// substitutions are left does the turn close and the camera return. Each pair takes two
		// vector entries, so both are removed.
		if (this.pendingSubs-- > 0) {
			// Only the starter slot of the pair is passed on; the second entry is discarded.
			int a = (Integer) this.subPairs.elementAt(0);
			this.subPairs.removeElementAt(0);
			this.subPairs.removeElementAt(0);
			this.userTeam.startSubstitution(a, end);
			return;
		}

		this.substitutionPending = false;
		this.restartReady = false;
		// Closes the sequence begun in onUpdate: the camera target saved there is restored and the
		// clock pushed there is popped here.
		this.camera.follow(this.savedTarget);
		if (end) {
			// With end set the camera jumps to the restored target instead of easing toward it.
			this.snapCamera();
		}

		this.savedTarget = null;
		this.popClock();
		// The tick is stepped back by one, presumably so that the stage-end comparison against
		// tick in onUpdate still lines up after the state is popped.
		--this.tick;
		this.userTeam.resumeMode();
		// Only reached once every queued substitution has been launched.
		this.hud.setLayout(0);
	}

	private void configureCamera(Vec3 target) {
		// Runs once from onEnter with a null target; the limits, step cap and lag set here hold
		// for the whole match.
		CameraFollower cam = this.camera;
		int zMax = 3481600;
		int xMax = 1740800;
		int zMin = -4403200;
		int xMin = -2662400;
		int maxStep = 245760;
		cam.minX = xMin;
		cam.minZ = zMin;
		cam.maxX = xMax;
		cam.maxZ = zMax;
		cam.stepDivisor = 4608;
		cam.maxStep = maxStep;
		cam.lagFrames = 5;
		cam.follow(target);
	}

	public final void onUpdate() {
		int redraw = 0;
		// The carousel is either the pause menu or the tactics screen; poll gives the chosen item,
		// or a negative value while nothing is chosen.
		if (this.carousel != null) {
			switch (this.carousel.id) {
			case PAUSE_MENU:
				switch (this.carousel.poll()) {
				// Pause item 0 opens the squad list. Rows are coloured 6 for starters, 10 for the
				// rest of the roster and 14 for entries beyond rosterSize. The width is capped at
				// 149 with 10-pixel margins and the 140-pixel dialog is centred.
				case 0: {
					this.clearPopup();
					this.unloadImage(10);
					System.gc();
					SlotReel.createCellImage(mainFont.lineHeight, mainFont.lineHeight, PALETTE_LIGHT, PALETTE_DARK);
					this.selectedItemIndex = -1;
					this.listBox = new SlotReel(this);
					int[] colors = new int[game.squadSize];
					SlotReel.fill(colors, 6, 0, this.userTeam.unitCount);
					SlotReel.fill(colors, 10, this.userTeam.unitCount, this.rosterSize);
					SlotReel.fill(colors, 14, this.rosterSize, game.squadSize);
					this.listBox.setRows(game.buildSquadTable(game.userClub, true, this.playerOrder), new byte[][] { this.getText(23),
							this.getText(24), this.getText(25) },
							new int[] { 2, 6, 2 }, new int[] { 24, 20, 20 }, null, colors);
					int w = Math.min(this.listBox.contentWidth + 10 + 10, 149);
					int x = clipWidth - w >> 1;
					int y = clipHeight - 140 >> 1;
					this.setBounds(x, y, w, 140);
					this.popup = new Dialog(x, y, w, 140, this.getText(8), (w << 3) / 10, -1207957488, 536872976,
							10, 31, w - 10 - 10, 97);
					this.listBox.setBounds(this.boundsX + 10, this.boundsY + 31, this.boundsWidth - 10 - 10,
							this.boundsHeight - 31 - 12);
					this.listBox.resetBounds();
					this.listBox.selectRow(0);
					break;
				}
				// Pause item 1 opens the tactics screen. pitchY is moved by the dialog's top so
				// the formation widget and refresh draw inside it.
				case 1:
					this.clearPopup();
					this.unloadImage(11);
					System.gc();
					this.preloadImages(12, 13);
					this.showPopup(7);
					pitchY += this.popup.y;
					this.createFormation(1, 46, pitchY, -5);
					break;
				case 2:
					this.closeMenu();
					break;
				case 3:
					this.closeMenu();
					// Quitting sets exit code 1 and returns at once, skipping the rest of this
					// frame.
					this.matchState.exitCode = 1;
					restoreState();
					return;
				default:
					break;
				}
				break;
			case TACTICS_SCREEN:
				if (this.carousel.poll() >= 0) {
					this.closeMenu();
				}
				break;
			default:
				break;
			}

			redraw = 1;
		}

		if (this.listBox != null) {
			int row;
			// A choice is accepted only while no edit is still pending, so each edit is applied
			// before the next one starts; rows at or beyond rosterSize are ignored.
			if ((row = this.listBox.poll()) >= 0 && row < this.rosterSize && this.pendingSubs < 1
					&& this.pendingSwaps < 1) {
				if (this.selectedItemIndex >= 0) {
					int playerA = this.playerOrder[this.selectedItemIndex];
					int playerB = this.playerOrder[row];
					// A swap is allowed only when SWAP_ALLOWED permits it for both units'
					// positions. Locked units and any swap over the substitution limit are
					// refused. A second selection of the same row just clears the mark.
					if (SWAP_ALLOWED[this.userTeam.club.getPlayer(playerA).position][this.userTeam.club.getPlayer(playerB).position]) {
						if (this.selectedItemIndex != row) {
							if (!this.userTeam.stats.isLocked(playerA) && !this.userTeam.stats.isLocked(playerB)
									&& this.tryPairing(this.selectedItemIndex, row)) {
								this.listBox.swapRows(this.selectedItemIndex, row);
								this.listBox.selectRow(row);
								this.listBox.unmarkRow(this.selectedItemIndex);
								this.selectedItemIndex = -1;
							}
						} else {
							this.listBox.unmarkRow(this.selectedItemIndex);
							this.selectedItemIndex = -1;
						}
					}
				} else {
					this.selectedItemIndex = row;
					this.listBox.markRow(this.selectedItemIndex);
				}
			}

			redraw = 1;
		}

		if (redraw != 0) {
			gameCore.markDirty(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		}

		// Either soft key toggles the pause menu and is cleared so one press toggles once.
		if (GameCore.keyLeftSoft || GameCore.keyRightSoft) {
			GameCore.keyLeftSoft = GameCore.keyRightSoft = false;
			this.pauseMenuOpen = !this.pauseMenuOpen;
			if (this.pauseMenuOpen) {
				this.showPauseMenu();
			} else {
				this.closeMenu();
			}
		}

		// While paused nothing below runs: no clock, phase steps, units, ball or renderer.
		if (!this.pauseMenuOpen) {
			int x;
			if (this.phase != 33) {
				this.advanceTime();
			}

			switch (this.phase) {
			case 0:
			case 1:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
				// These intro and break stages slide the camera, then fall through with no break
				// into the skip check shared with the next group.
				this.camera.posX += this.cameraDrift;
				this.camera.posZ -= this.cameraDrift;
				this.camera.recompute();
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 13:
			case 20:
			case 21:
			case 24:
				// A skip sets phase to returnPhase and stageEndTick to tick, so the stage-end
				// block below runs this frame. Example: at half time phase 13 jumps to 18, then
				// the stage-end block raises it to 19 and starts the second-half setup.
				if (GameCore.consumeAction()) {
					this.popup = null;
					this.phase = this.returnPhase;
					this.stageEndTick = this.tick;
				}
				break;
			case 11:
				// At 45 minutes the added minutes are announced and phase 12 waits for them to run
				// out.
				if (this.gameTime >= 45) {
					x = this.takeAddedTime();
					this.halfEndTime = x + 45;
					this.hud.showMessages(new byte[][] { this.getText(91), formatText(92, stringToBytes(x + "")) }, new short[] { 1, 1 }, 1);
					this.hud.subtitle = this.getText(46);
					this.phase = 12;
				}
				break;
			case 12:
				// When 45 plus the added minutes is reached, the whistle sounds and phase 13
				// starts the half-time stage.
				if (this.gameTime >= this.halfEndTime) {
					GameCore.soundManager.stopAndClearQueue();
					this.playEffectAt(8, 5);
					this.playEffectAt(8, 10);
					GameCore.soundManager.queueSound(2, 0, 25);
					this.hud.subtitle = null;
					System.currentTimeMillis();
					this.phase = 13;
					this.startAction(10, 0);
				}
				break;
			case 22:
				// Second-half counterpart of phase 11, measured from 90 minutes.
				if (this.gameTime >= 90) {
					x = this.takeAddedTime();
					this.halfEndTime = x + 90;
					this.hud.showMessages(new byte[][] { this.getText(91), formatText(92, stringToBytes(x + "")) }, new short[] { 1, 1 }, 1);
					this.hud.subtitle = this.getText(46);
					this.phase = 23;
				}
				break;
			case 23:
				// When the added minutes run out, endMatch switches to the full-time stage.
				if (this.gameTime >= this.halfEndTime) {
					GameCore.soundManager.stopAndClearQueue();
					this.playEffectAt(8, 5);
					this.playEffectAt(8, 10);
					GameCore.soundManager.queueSound(2, 0, 25);
					this.hud.subtitle = null;
					this.endMatch();
				}
				break;
			case 33:
				// The demo restarts with a fresh kick-off whenever the ball leaves the scene.
				if (!this.ball.inScene) {
					this.teams[0].startDemo();
					this.setAction(9, 0);
				}
				break;
			default:
				break;
			}

			if (this.tick == this.stageEndTick) {
				this.hud.hideBanner();
				switch (this.pendingAction) {
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					this.startPlay();
					break;
				case 5:
					this.startPlay();
					// Action 5 also moves the ball's start point to the restart spot chosen by
					// awardFoul or onBallEvent.
					this.ball.startX = this.targetX;
					this.ball.startZ = this.targetZ;
					break;
				case 8:
					// The team that conceded kicks off; setAction(8) stored it as the scoring
					// side's opponent.
					this.setAction(9, this.kickoffTeam);
					break;
				case 9:
					this.startPlay();
					break;
				case 10:
					// For most stages the phase is raised by one and setAction(10) sets up the
					// next stage, so each stage times the next through stageEndTick.
					switch (this.phase) {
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
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
						++this.phase;
						this.setAction(this.pendingAction, 0);
						break;
					case 10:
					case 21:
						// Stages 10 and 21 start a half: returnPhase + 1 gives 11 for the first
						// half and 22 for the second. The clock count starts again from 0 and the
						// teams kick off.
						this.phase = this.returnPhase + 1;
						this.updateMenuMode();
						this.clockTicks = 0;
						this.hud.clockVisible = true;
						this.setAction(9, this.kickoffTeam);
						break;
					case 31:
						// The last full-time stage leaves the match with exit code 0.
						this.matchState.exitCode = 0;
						restoreState();
						return;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}

			// start a requested substitution once play allows it
			if (this.restartReady && !this.substitutionPending && this.pendingSubs > 0 && this.booking == 0) {
				// booking 0 means no card sequence is running. The clock push here is matched by
				// the popClock in finishSubstitution.
				this.substitutionPending = true;
				this.restartReady = false;
				pushClock();
				this.savedTarget = this.camera.target;
				this.syncOrder();
				this.hud.showMessage(this.getText(95), 2, 10);
				this.finishSubstitution(false);
			}

			if (this.pendingSwaps > 0) {
				this.applyPendingSwaps();
			}

			this.ball.stepFlight();
			// Stamina is applied every 32 ticks, and only while the clock runs.
			boolean aiThinks = this.tick % 32 == 0 && this.autoPlay;

			for (x = 0; x < this.teams.length; ++x) {
				if (aiThinks) {
					this.teams[x].applyStamina();
				}

				this.teams[x].update();
			}

			this.ball.tick();
			// In open play, once no unit carries the ball, the camera's offset state is reset
			// while it follows the ball.
			if (this.camera.target == this.ball && this.pendingAction == IN_PLAY && this.ball.carrier == null) {
				this.camera.reset();
			}

			this.renderer.update();
		}

	}

	private void showPauseMenu() {
		this.popup = null;
		System.gc();
		this.preloadImages(10, 11);
		// Paired with the popClock in closeMenu.
		pushClock();
		this.showPopup(0);
		// Item order matters to onUpdate: 0 squad, 1 tactics, 2 resume, 3 quit.
		this.carousel = new ImageCarousel(this, PAUSE_MENU, -2, new byte[][] { this.getText(8), this.getText(4), this.getText(35), this.getText(36) },
				new byte[][][] { null, null, null, null }, this.getImage(10));
		this.carousel.setAnchor(this.popup.x + (this.popup.width >> 1), this.popup.y + 31, 17);
		// Index is menuMode, 0 to 2; the first disabledCount items are off. The loop that follows
		// assumes at least one item stays enabled, otherwise it runs past the array.
		int disabledCount = new int[] { 0, 2, 2 }[this.menuMode];

		int index;
		for (index = 0; index < disabledCount; ++index) {
			this.carousel.items[index].enabled = false;
		}

		if (this.carousel.items[0].enabled) {
			// The squad item stays off after the user's team has a player sent off, until
			// startPlay or resumePlay clears userRedCard.
			this.carousel.items[0].enabled = !this.userRedCard;
		}

		while (!this.carousel.items[index].enabled) {
			++index;
		}

		this.carousel.selected = index;
		this.carousel.layout();
	}

	private void closeMenu() {
		// Frees the images loaded by showPauseMenu and the menus that follow it, and undoes its
		// clock push.
		this.unloadImages(5, 15);
		SlotReel.img = null;
		System.gc();
		this.clearPopup();
		this.popClock();
		this.pauseMenuOpen = false;
	}

	private void clearPopup() {
		this.popup = null;
		this.disposeCarousel();
		this.disposeListBox();
		this.items.removeAllElements();
		System.gc();
	}

	private void updateMenuMode() {
		// 0 only when a user team exists outside the demo; 1 disables the squad and tactics items.
		this.menuMode = 1;
		if (this.userTeam != null && this.phase != 33) {
			this.menuMode = 0;
		}
	}

	private void advanceTime() {
		if (this.autoPlay) {
			// Example: matchLength 10 gives timeScale 67 and tickRate 15. gameTime reaches 45 when
			// frames * 15 reaches 45 * 1024, which is after 3072 frames.
			this.clockTicks += 1024;
			this.gameTime = (int) ((long) this.clockTicks * this.tickRate >> 10) >> 10;
			switch (this.phase) {
			case 22:
			case 23:
				// The count restarts at the second-half kick-off, so 45 is added; in these phases
				// the method returns before the trend update.
				this.gameTime += 45;
				return;
			default:
				for (int i = 0; i < this.teams.length; i++) {
					this.teams[i].updateTrend(this.gameTime);
				}
				break;
			}
		}
	}

	public final void setAction(int actionId, int team) {
		// The id packs the action in the low 16 bits and a card flag above them, for example 65536
		// | 2 for a free kick with a booking.
		this.pendingAction = actionId & 0xffff;
		this.booking = actionId & ~0xffff;
		switch (this.booking) {
		// For a card the camera goes to the offender and the clock is pushed while the card is
		// shown.
		case 65536:
			this.camera.follow(this.offender);
			pushClock();
			break;
		case 131072:
			this.camera.follow(this.offender);
			pushClock();
			break;
		default:
			break;
		}

		switch (this.pendingAction) {
		// Action 2 comes from fouls of mode 2 and action 3 from mode 3; only action 2 also moves
		// the camera to the taker.
		case 2:
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			this.setUpFreeKick(team);
			if (this.booking == 0) {
				this.hud.showBanner(22, 3, 0);
				this.camera.follow(this.taker);
				return;
			}
			break;
		case 3:
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			this.setUpFreeKick(team);
			if (this.booking == 0) {
				this.hud.showBanner(22, 3, 0);
				return;
			}
			break;
		case 4:
			this.playEffectAt(7, 4);
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			// Action 4, from a foul in the box, puts the defending side in mode 15 and the fouled
			// side in mode 16.
			this.teams[team ^ 1].startMode(15);
			this.teams[team].startMode(16);
			if (this.booking == 0) {
				this.hud.showBanner(24, 3, 0);
				this.camera.follow(this.taker);
			}
			break;
		case 5:
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			this.hud.showBanner(25, 3, 0);
			this.teams[team].startMode(9);
			this.teams[team ^ 1].startMode(2);
			return;
		case 6:
			this.playEffectAt(10, 4);
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			this.hud.showBanner(26, 3, 0);
			this.teams[team ^ 1].startMode(3);
			this.teams[team].startMode(10);
			return;
		case 7:
			this.clearRestartFlags();
			this.releaseHolds();
			this.hud.setLayout(0);
			this.hud.showBanner(27, 3, 0);
			this.teams[team ^ 1].startMode(4);
			this.teams[team].startMode(11);
			return;
		case 8: {
			this.playEffectAt(9, 3);
			this.playEffectAt(7, 25);
			this.releaseHolds();
			this.kickoffTeam = team ^ 1;
			this.hud.setLayout(0);
			this.hud.showBanner(28, 4, 2);
			this.stadium.resetBlink();
			// The last toucher is credited unless he is a player in position 0 of the conceding
			// side and an earlier toucher exists.
			this.scorer = this.ball.lastToucher;
			if (this.ball.previousToucher != null && this.scorer != null && this.scorer.stats.position == 0
					&& this.scorer.squad == this.teams[this.kickoffTeam]) {
				this.scorer = this.ball.previousToucher;
			}

			this.teams[this.kickoffTeam].startMode(7);
			int duration = this.teams[team].startMode(6);
			// The wait is half of the celebration length, for example 50 ticks for a duration of
			// 100.
			this.stageEndTick = this.tick + duration * 33 / 66;
			return;
		}
		case 9:
			GameCore.soundManager.stopAndClearQueue();
			this.clearRestartFlags();
			// The ball is held at the centre spot until releaseHolds frees it at the next restart.
			this.ball.placeAt(0, 0, 0);
			this.holdBall(this.ball);
			// Kick-off snaps the camera onto the ball: the demo and a skipped presentation have given
			// the camera no target yet.
			this.camera.follow(this.ball);
			this.snapCamera();
			GameUnit.clearTargets();
			if (this.phase != 33) {
				this.hud.setLayout(0);
				this.hud.showBanner(18, 4, 0);
				this.teams[team].startMode(1);
				this.teams[team ^ 1].startMode(8);
				return;
			}

			this.teams[team].startMode(19);
			return;
		case 10:
			Vec3 gm;
			// Each stage sets its own wait through stageEndTick; at the stage end onUpdate raises
			// phase and calls back here for the next one.
			switch (this.phase) {
			case 0:
				GameCore.soundManager.play(2, 0);
				this.updateMenuMode();
				this.returnPhase = 10;
				this.kickoffTeam = 0;
				this.hud.setLayout(3);
				this.hud.subtitle = null;
				this.hud.clockVisible = false;
				this.stadium.setPlayStopped(true);
				this.gameTime = 0;
				this.ball.placeAt(0, 0, 0);
				// One of two opening camera positions is picked at random, each with its own drift
				// direction.
				switch (this.randomBelow(2)) {
				case 0:
					this.camera.posX = 0;
					this.camera.posY = 2867200;
					this.camera.posZ = 0;
					this.cameraDrift = 16384;
					break;
				case 1:
					this.camera.posX = 1740800;
					this.camera.posY = 2867200;
					this.camera.posZ = -1740800;
					this.cameraDrift = -16384;
					break;
				default:
					break;
				}

				this.camera.recompute();
				this.teams[0].startMode(17);
				this.teams[1].startMode(17);
				this.hud.showMessage(this.getText(89), 1, 1);
				this.stageEndTick = this.tick + 35;
				return;
			case 1:
				this.showPopup(1);
				this.stageEndTick = this.tick + 55;
				return;
			case 2:
				this.popup = null;
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = 307200;
				this.camera.follow(gm);
				this.teams[0].presentPlayers();
				this.hud.showMessage(this.getText(45), 1, 1);
				this.stageEndTick = this.tick + 60;
				return;
			case 3:
				this.teams[1].presentPlayers();
				this.stageEndTick = this.tick + 60;
				return;
			case 4:
				this.stageEndTick = this.tick + 50;
				return;
			case 5:
				this.showPopup(2);
				this.stageEndTick = this.tick + 75;
				return;
			case 6:
				this.popup = null;
				this.stageEndTick = this.tick + 15;
				return;
			case 7:
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = -1433600;
				this.camera.follow(gm);
				this.stageEndTick = this.tick + 20;
				return;
			case 8:
				this.showPopup(3);
				this.stageEndTick = this.tick + 75;
				return;
			case 9:
			case 16:
			case 27:
			case 29:
				this.popup = null;
				this.stageEndTick = this.tick + 20;
				return;
			case 10: {
				// Stage 10 lines the teams up, then the break below follows the ball with a
				// 115-tick wait before the kick-off.
				this.teams[this.kickoffTeam].setFormationRow(11);
				this.teams[this.kickoffTeam ^ 1].setFormationRow(12);
				// 32767 appears to be a sentinel passed to setAllWaypoints.
				short[] xyz = new short[] { 32767, 32767 };
				this.teams[0].setAllWaypoints(xyz);
				this.teams[1].setAllWaypoints(xyz);
				break;
			}
			case 13:
				this.updateMenuMode();
				this.camera.follow(this.ball);
				this.camera.reset();
				this.returnPhase = 18;
				this.hud.showBanner(19, 4, 0);
				this.hud.setLayout(0);
				this.hud.showMessage(this.getText(93), 0, 1);
				this.teams[0].startMode(18);
				this.teams[1].startMode(18);
				this.stageEndTick = this.tick + 35;
				return;
			case 14:
				// Stage 14 falls through into stage 25's setup after showing its own message, as
				// stage 15 does into 28 and 26 into the default return.
				this.hud.showMessage(this.getText(11), 0, 1);
			case 25:
				this.hud.clockVisible = false;
				this.stadium.setPlayStopped(true);
				this.ball.placeAt(0, 0, 0);
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = 307200;
				this.camera.follow(gm);
				this.stageEndTick = this.tick + 35;
				return;
			case 15:
				this.hud.setLayout(3);
			case 28:
				this.showPopup(4);
				this.stageEndTick = this.tick + 75;
				return;
			case 17:
			case 30:
				this.showPopup(5);
				this.stageEndTick = this.tick + 75;
				return;
			case 18:
			case 31:
				this.popup = null;
				this.stageEndTick = this.tick + 50;
				return;
			// Second-half setup: the away side kicks off, the clock shows 45, and swapTeams
			// changes ends before the teams line up.
			case 19:
				this.returnPhase = 21;
				this.kickoffTeam = 1;
				this.hud.setLayout(3);
				this.hud.clockVisible = false;
				this.stadium.setPlayStopped(true);
				this.gameTime = 45;
				this.ball.placeAt(0, 0, 0);
				this.camera.target = null;
				this.camera.reset();
				switch (this.randomBelow(2)) {
				case 0:
					this.camera.posX = 0;
					this.camera.posY = 2867200;
					this.camera.posZ = 0;
					this.cameraDrift = 16384;
					break;
				case 1:
					this.camera.posX = 1740800;
					this.camera.posY = 2867200;
					this.camera.posZ = -1740800;
					this.cameraDrift = -16384;
					break;
				default:
					break;
				}

				this.camera.recompute();
				this.swapTeams();
				this.teams[this.kickoffTeam].setFormationRow(11);
				this.teams[this.kickoffTeam ^ 1].setFormationRow(12);
				this.teams[0].startMode(17);
				this.teams[1].startMode(17);
				this.hud.showMessage(this.getText(90), 1, 1);
				this.stageEndTick = this.tick + 30;
				return;
			case 20: {
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = 307200;
				this.camera.follow(gm);
				short[] team0Waypoints = new short[] { -2340, (short) (100 * this.teams[0].direction), 32767, 32767 };
				this.teams[0].setAllWaypoints(team0Waypoints);
				short[] team1Waypoints = new short[] { -2340, (short) (100 * this.teams[1].direction), 32767, 32767 };
				this.teams[1].setAllWaypoints(team1Waypoints);
				this.hud.showMessage(this.getText(45), 1, 1);
				this.stageEndTick = this.tick + 145;
				return;
			}
			case 21:
				break;
			case 24:
				this.menuMode = 2;
				this.camera.follow(this.ball);
				this.camera.reset();
				this.returnPhase = 31;
				this.hud.showBanner(21, 4, 0);
				this.hud.setLayout(0);
				this.hud.showMessage(this.getText(10), 0, 1);
				this.teams[0].startMode(18);
				this.teams[1].startMode(18);
				this.stageEndTick = this.tick + 35;
				return;
			case 26:
				this.hud.setLayout(3);
				this.showPopup(6);
				this.stageEndTick = this.tick + 50;
			default:
				return;
			case 33:
				this.updateMenuMode();
				this.stadium.setPlayStopped(false);
				this.teams[0].startDemo();
				this.setAction(9, 0);
				return;
			}

			this.camera.follow(this.ball);
			this.stageEndTick = this.tick + 115;
			return;
		default:
			break;
		}
	}

	private void setUpFreeKick(int team) {
		// Distance and bearing are measured from the restart spot to the centre of the offending
		// team's goal line.
		int goalDistZ = this.offender.squad.goalLineZ - this.targetZ;
		int distToGoal = hypot2((long) this.targetX, (long) goalDistZ);
		int goalAngle = atan2Fixed(-this.targetX, goalDistZ);
		// The bearing is stored before the mirroring below, so the taker sees the signed angle.
		this.taker.squad.freeKickBearing = goalAngle;
		if (goalAngle > 184320) {
			goalAngle = -goalAngle;
		}

		// The wall grows as the spot nears the goal and shrinks with the angle term z. Example: a
		// spot 1433600 away gives x = 9800, so the wall is 5 unless z takes more than 4680 off.
		int x = (int) ((2867200 - distToGoal) * 7L >> 10);
		int z = angleDiff(goalAngle, 92160) * 46 >> 10;
		this.wallSize = Math.max(Math.min(x - z >> 10, 5), 0);
		// One player or none makes no wall: the modes 12 and 5 are used instead.
		if (this.wallSize > 1) {
			this.teams[team].startMode(14);
			this.teams[team ^ 1].startMode(13);
			return;
		}

		this.teams[team].startMode(12);
		this.teams[team ^ 1].startMode(5);
	}

	public final void startPlay() {
		this.autoPlay = true;
		this.pendingAction = IN_PLAY;
		this.userRedCard = false;
		if (this.phase != 33) {
			this.hud.setLayout(1);
			// The demo leaves its single squad in the mode set at kick-off.
			this.teams[0].startMode(0);
			this.teams[1].startMode(0);
		}

	}

	public final void snapCamera() {
		CameraFollower cam = this.camera;
		// Requires a non-null camera target.
		cam.posY = cam.target.posY;
		cam.posX = cam.target.posX;
		cam.posZ = cam.target.posZ;
		cam.recompute();
	}

	public final void refresh(boolean flush) {
		Camera scene = this.renderer;
		if (Camera.follower != null) {
			Camera.screenGraphics.setClip(Camera.clipX, Camera.clipY, Camera.clipWidth, Camera.clipHeight);
			// Projection flags of the shared meshes are cleared so each is projected afresh this
			// frame.
			for (int i = 0; i < PolygonMesh.sharedCount; i++) {
				PolygonMesh.projected[i] = false;
			}

			scene.visible.removeAllElements();

			for (int i = 0; i < scene.nodeCount; i++) {
				SceneNode node = scene.nodes[i];
				// Dirty nodes are recomputed before visibility is collected, so culling uses
				// current positions.
				if (node.dirty) {
					node.recompute();
					node.dirty = false;
				}

				node.collectVisible(scene.visible);
			}

			int size = scene.visible.size();
			if (size > 0) {
				// copyInto needs sortBuffer to hold at least as many entries as there are visible
				// nodes.
				scene.visible.copyInto(scene.sortBuffer);
				scene.sortNodes(0, size - 1);

				for (int i = 0; i < size; i++) {
					scene.visible.setElementAt(scene.sortBuffer[i], i);
				}
			}

			// Draw order: background, underlays, sorted visible nodes, overlays, then HUD, popup
			// and items on top.
			applyClip();
			scene.background.update();
			int count = scene.underlays.size();

			for (int i = 0; i < count; i++) {
				((RenderLayer) scene.underlays.elementAt(i)).paint();
			}

			count = scene.visible.size();

			for (int i = 0; i < count; i++) {
				((SceneNode) scene.visible.elementAt(i)).update();
			}

			count = scene.overlays.size();

			for (int i = 0; i < count; i++) {
				((RenderLayer) scene.overlays.elementAt(i)).paint();
			}
		}

		this.hud.render();

		if (this.popup != null) {
			Dialog box = this.popup;
			Dialog.screenGraphics.setClip(box.x, box.y, box.width, box.height);

			for (int i = 0; i < box.cellCount; i++) {
				PixelImage image = box.sprites[i];
				// The popup's cells are drawn with per-pixel alpha at their offsets inside the
				// dialog.
				Dialog.screenGraphics.drawRGB(image.pixels, 0, image.width, box.x + box.offsetsX[i], box.y + box.offsetsY[i], image.width, image.height, true);
			}
		}

		this.updateItems();
		// The tactics overlay is drawn last so it sits above the popup and child nodes.
		if (this.carousel != null && this.carousel.id == TACTICS_SCREEN) {
			resetClip(MatchScreen.screenGraphics);
			MatchScreen.screenGraphics.drawImage(this.getImage(12), 110, pitchY, 3);
			drawPitch(110, pitchY, MatchScreen.screenGraphics);
		}
	}

	private void swapTeams() {
		// XOR with 1 turns 0 into 1 and 1 into 0 for both entries.
		this.defendingTeam[0] ^= 1;
		this.defendingTeam[1] ^= 1;
		this.teams[0].swapSides();
		this.teams[1].swapSides();
	}

	public final void holdBall(Resources ball) {
		// The reference lets releaseHolds undo state 5 at the next restart.
		this.heldBall = ball;
		ball.state = 5;
	}

	// Holds a halted keeper on his line, tracking the ball only (sub-state 5), until a player
	// takes the ball or play restarts; releaseHolds then frees him and clears his guessed dive.
	public final void holdKeeper(AiTank keeper) {
		this.heldKeeper = keeper;
		keeper.subState = 5;
	}

	public final void releaseHolds() {
		// The reset only happens if the state is still 5.
		if (this.heldBall != null && this.heldBall.state == 5) {
			this.heldBall.state = 0;
			this.heldBall.aimZ = -1;
			this.heldBall.aimX = -1;
			this.heldBall = null;
		}
		AiTank keeper = this.heldKeeper;
		if (keeper != null && keeper.subState == 5) {
			keeper.subState = 0;
			keeper.aimMode = keeper.lastAimMode = -1;
			this.heldKeeper = null;
		}

	}

	public final void onEnter() {
		try {
			Image[] badgeImages = null;
			Image[] kitImages = null;
			Genome awayTeam = null;
			// Every exception from the loading below is passed on unchanged by rethrow.
			this.matchState = (OptionsScene) this.gameCore.scenes[2];
			super.onEnter();
			this.gameCore.showLoading();
			setClipRect(0, 0, screenWidth, screenHeight);
			Genome homeTeam = game.clubs[this.homeIndex];
			if (this.phase != 33) {
				awayTeam = game.clubs[this.awayIndex];
				// the team the user does not control gets a random formation
				Genome cpuTeam = homeTeam;
				if (this.homeSide == 0) {
					cpuTeam = awayTeam;
				}

				// Index weights: formations 7 and 8 appear three times among the 15 entries and
				// formations 4 and 5 twice, so those are drawn more often.
				cpuTeam.formation = new byte[] { 0, 1, 2, 3, 4, 4, 5, 5, 6, 7, 7, 7, 8, 8, 8 }[this.randomBelow(15)];
				SpriteSheet badgeSheet = (SpriteSheet) Level.assets[4];
				badgeImages = new Image[] { badgeSheet.getPartImage(this.homeIndex), badgeSheet.getPartImage(this.awayIndex) };
				ScaledSprite kitSheet = (ScaledSprite) Level.assets[5];
				kitImages = new Image[] { kitSheet.toImage(this.homeIndex, this.homeIndex), kitSheet.toImage(this.awayIndex, this.awayIndex) };
				// Example: matchLength 10 gives 400000 / 5940 = 67.
				this.timeScale = this.matchLength * 40000 / 5940;
				// tickRate is the fixed-point reciprocal of timeScale, 2^20 / (timeScale * 1024).
				// timeScale must be nonzero, so matchLength must be large enough that
				// matchLength*40000/5940 is at least 1. Any matchLength below 1 makes this divide by
				// zero.
				this.tickRate = (int) (1048576L / (this.timeScale << 10));
				this.teams = new TankSquad[2];
			} else {
				this.teams = new TankSquad[1];
			}

			// The team images were already copied into badgeImages and kitImages above, so the
			// shared asset slots can be freed.
			Level.assets[4] = null;
			Level.assets[5] = null;
			ScaledSprite.releaseBuffers();

			GameUnit.match = this;
			TankSquad.match = this;
			TankSquad.renderer = this.renderer = createRenderer();
			this.stadium = this.createStadium();
			byte homeClubIndex = homeTeam.index;
			// The stadium variant comes from the home club index; for example, index 10 gives
			// table entries 1, 0 and 0.
			this.stadium.setup((new int[] { 0, 0, 0, 1, 1, 2 })[homeClubIndex % 6], (new int[] { 0, 1 })[homeClubIndex % 2],
					(new int[] { 0, 0, 1, 0, 2, 0, 3 })[homeClubIndex % 7], this.filter);
			DataInputStream ds = new DataInputStream(this.openResource("cfonts.bin"));
			this.loadSpriteData(ds);
			ds.close();
			// Both fonts take their glyphs from the sprite data loaded just above, which is
			// cleared right after.
			this.smallFont = new BitmapFont(new Image[] { this.getSprite(1, 1) }, '!', this.readBytesResource("mfont.bin"), 12, 5632);
			this.altFont = new BitmapFont(new Image[] { this.getImage(4) }, '!', this.readBytesResource("lfont.bin"), 12, 6144);
			this.clearSpriteData();
			this.loadTexts(2);
			DataInputStream is = new DataInputStream(Tileset.openResource("pl_spr.bin"));
			Level.assets[0] = new Tileset(is);
			is.close();
			SpriteSheet.load(1, "sj.bin");
			SpriteSheet.load(2, "india.bin");
			SpriteSheet.load(3, "banderin.bin");
			SpriteSheet.load(9, "goals.bin");
			Tileset.prepare();
			SpriteSheet.load(7, "ball.bin");
			SpriteSheet.load(8, "sball.bin");
			ds = new DataInputStream(this.openResource("csbgfxs.bin"));
			this.loadSpriteData(ds);
			ds.close();
			this.initOrdering();
			this.preloadImages(16, 37);
			Resources.loadSamples();
			GameUnit.loadAssets();
			TankSquad.bindLayers();
			this.stadium.spawnFlagsAndGoals();
			this.renderer.background = this.stadium;
			Resources ball = new Resources(this);
			this.ball = ball;
			TankSquad.ball = ball;
			GameUnit.ball = ball;
			this.renderer.layer(0).add(this.ball);
			this.renderer.add(this.ball);
			// The home squad plays toward positive direction 1 as team 0; the away squad built
			// below uses direction -1 as team 1.
			this.teams[0] = new TankSquad(this.homeSide, homeTeam, 1, 0);
			this.matchState.homeStats = this.teams[0].stats = new Standing();
			this.defendingTeam[0] = 1;
			this.defendingTeam[1] = 0;
			if (this.phase != 33) {
				this.teams[1] = new TankSquad(this.awaySide, awayTeam, -1, 1);
				this.matchState.awayStats = this.teams[1].stats = new Standing();
				this.teams[0].setOpponent(this.teams[1]);
				this.teams[1].setOpponent(this.teams[0]);
				// compare the kit colours to decide which teams wear their second kit
				int kitChoice = 0;
				int[] kitScores = new int[4];
				kitScores[0] = Genome.kitDistance(homeTeam.homeKit, awayTeam.homeKit, GameUnit.colorPalette);
				// The chain stops at the first pairing whose distance reaches 1906000. Choice 1
				// gives the away side its second kit, 2 gives both sides their second kit, and 3
				// the home side only; if all four pairings clash, the most distant one is taken.
				if (kitScores[0] < 1906000) {
					kitScores[1] = Genome.kitDistance(homeTeam.homeKit, awayTeam.awayKit, GameUnit.colorPalette);
					if (kitScores[1] < 1906000) {
						kitScores[2] = Genome.kitDistance(homeTeam.awayKit, awayTeam.awayKit, GameUnit.colorPalette);
						if (kitScores[2] < 1906000) {
							kitScores[3] = Genome.kitDistance(homeTeam.awayKit, awayTeam.homeKit, GameUnit.colorPalette);
							if (kitScores[3] < 1906000) {
								int best = kitScores[0];

								for (int index = 1; index < 4; ++index) {
									if (kitScores[index] > best) {
										kitChoice = index;
										best = kitScores[index];
									}
								}
							} else {
								kitChoice = 3;
							}
						} else {
							kitChoice = 2;
						}
					} else {
						kitChoice = 1;
					}
				}

				switch (kitChoice) {
				// Case 2 falls through into case 1 so both teams change.
				case 2:
					this.teams[0].altKit = 1;
				case 1:
					this.teams[1].altKit = 1;
					break;
				case 3:
					this.teams[0].altKit = 1;
					break;
				default:
					break;
				}

				this.teams[1].buildPalettes();
			} else {
				this.teams[0].setOpponent(null);
			}

			this.teams[0].buildPalettes();
			this.userTeam = this.teams[0];
			// homeSide 0 means the user controls the home squad, matching the random formation
			// given above to the other squad.
			if (this.homeSide != 0) {
				this.userTeam = this.teams[1];
			}

			this.userTeam.setControlMode(this.controlMode);
			this.camera = this.createCamera();
			this.renderer.followers[this.renderer.followerCount++] = this.camera;
			// The new camera is appended to the renderer's followers, and slot 0 becomes the
			// shared follower used by Panel and Camera.
			Panel.camera = Camera.follower = this.renderer.followers[0];
			this.configureCamera((Vec3) null);
			Panel panel = new Panel(this, badgeImages, kitImages);
			this.hud = panel;
			TankSquad.hud = panel;
			GameUnit.hud = panel;
			// The HUD must exist before this call, since the stage it starts writes to it; phase
			// decides whether the intro or the demo begins.
			this.setAction(10, 0);
			this.clearSpriteData();
			this.gameCore.hideLoading();
			System.gc();
			// These flags are cleared after the first stage has been set up, so the clock stays
			// stopped until startPlay or resumePlay.
			this.autoPlay = false;
			this.indirectShot = false;
			this.restartKicked = false;
			this.userRedCard = false;
			this.restartReady = false;
			this.substitutionPending = false;
		} catch (Throwable undeclared) {
			// rethrow throws the same Throwable through an unchecked type parameter; its return
			// type only lets the call site use throw.
			throw rethrow(undeclared);
		}
	}

	public final void onExit() {
		GameCore.soundManager.stopAndClearQueue();
		super.onExit();
		this.smallFont = null;
		this.altFont = null;
		this.spritePalettes = null;
		Level.assets[7] = null;
		Level.assets[8] = null;
		Level.assets[1] = null;
		Level.assets[2] = null;
		Level.assets[3] = null;
		Level.assets[9] = null;
		Level.assets[0] = null;
		this.unloadImages(5, 37);
		SlotReel.img = null;
		System.gc();
		this.hud = null;
		this.matchState = null;
		this.renderer = null;
		this.camera = null;
		this.savedTarget = null;
		Camera.release();
		this.lastTouch = null;
		this.taker = null;
		this.offender = null;
		this.scorer = null;
		this.heldBall = null;
		this.heldKeeper = null;
		GameUnit.release();
		this.ball = null;
		Resources.unloadSamples();
		this.teams = null;
		this.userTeam = null;
		TankSquad.release();
		this.stadium = null;
		this.clearPopup();
		// Clears any clock pushes left unpopped, so none carry over into the next match.
		this.clockStack.removeAllElements();
		System.gc();
	}

	public final void onEvent(Node node, int event) {
		if (node == this.carousel) {
			switch (this.carousel.id) {
			case TACTICS_SCREEN:
				// Each change on the tactics carousel writes the chosen formation to the user's
				// club at once and reapplies it to the units.
				game.userClub.formation = (byte) ((ImageCarousel) node).selected;
				this.userTeam.refreshFormations();
				break;
			default:
				break;
			}
		}

	}

	private void showPopup(int id) {
		this.popup = null;
		System.gc();
		this.popup = this.createDialog(id);
		// The dialog is centred in the clip area and becomes this screen's bounds.
		this.popup.x = clipWidth - this.popup.width >> 1;
		this.popup.y = clipHeight - this.popup.height >> 1;
		this.setBounds(this.popup.x, this.popup.y, this.popup.width, this.popup.height);
	}

	private void clearRestartFlags() {
		this.indirectShot = false;
		this.restartKicked = false;
		this.lastTouch = null;
	}

	public final void onKeeperCatch(GameUnit keeper) {
		switch (this.pendingAction) {
		case IN_PLAY:
			// A catch of a ball last touched by the keeper's own side, unless the kick type is 2,
			// gives a mode 3 free kick to the nearest rival. Booking 0 counts toward the
			// third-foul card.
			if (this.ball.lastToucher.squad == keeper.squad && this.ball.kickType != 2) {
				this.awardFoul(keeper, keeper.rivalSquad.nearestUnit(), keeper.posX, keeper.posZ, 3, 0);
			}
			break;
		default:
			break;
		}
	}

	public final void onTackle(GameUnit tackler, GameUnit victim, int victimMode) {
		switch (this.pendingAction) {
		case IN_PLAY: {
			int booking = -1;
			// victimMode 2 always brings a card flag. Otherwise only a tackler whose
			// lastTackleTick is ahead of the current tick can be penalised. Example for mode 1: a
			// 70% foul chance, of which 20% is booked, so 14% booked and 56% counted.
			if (victimMode == 2) {
				booking = 65536;
			} else if (tackler.lastTackleTick > this.tick && !this.chance(cleanTackleChances[victimMode], 100)) {
				if (this.chance(20, 100)) {
					booking = 65536;
				} else {
					booking = 0;
				}
			}

			if (booking != -1) {
				// The restart spot stays where the victim stood, even when the taker changes
				// below.
				int spotX = victim.posX;
				int spotZ = victim.posZ;
				// A foul on a goalkeeper goes to the nearest teammate unless the keeper is busy,
				// in which case it is booked.
				if (victim.stats.position == 0) {
					if (!victim.isInOwnBox()) {
						victim = victim.squad.findNearest(victim, spotX, spotZ);
					} else {
						booking = 65536;
					}
				}

				this.awardFoul(tackler, victim, spotX, spotZ, 2, booking);
			}
			break;
		}
		default:
			break;
		}
	}

	public final void onTouch(GameUnit unit) {
		this.indirectShot = false;
		// Only the first touch after a restart kick is checked; if the ball's last toucher is this
		// same unit, the rival side gets a mode 3 free kick.
		if (this.restartKicked) {
			this.restartKicked = false;
			if (this.ball.lastToucher == unit) {
				this.awardFoul(unit, unit.rivalSquad.nearestUnit(), unit.posX, unit.posZ, 3, -1);
			}
		}

	}

	public final void checkOffside(GameUnit unit) {
		// The offside check runs only in the defending half, when the kick type is not 1, and with
		// the landing point past 184320 toward the team's goal. The opponent's rearmost unit must
		// be ahead of the chosen attacker.
		if (unit.posZ * unit.squad.direction < 0 && this.ball.kickType != 1 && (this.ball.landingZ - 184320) * unit.squad.direction < 0) {
			GameUnit attacker = unit.squad.nearestToGoalLine(1);
			// The call is made at once for the global target unit and with a 40% chance for any
			// other attacker.
			if (attacker != unit && attacker.targetDistance < 4055 && (GameUnit.targetUnit == attacker || this.chance(40, 100))) {
				GameUnit lastDefender;
				if ((lastDefender = unit.rivalSquad.nearestToGoalLine(-1)).targetDistance > attacker.targetDistance) {
					++attacker.squad.stats.offsides;
					this.awardFoul(attacker, lastDefender, attacker.posX, attacker.posZ, 3, -1);
					this.hud.showBanner(23, 3, 0);
				}
			}
		}

	}

	// Keeps the user's defender in view while the CPU takes a restart: the camera stays on its
	// target, the ball, offset halfway toward him until play goes on.
	public final void trackDefender(GameUnit defender) {
		Vec3 target = this.camera.target;
		// The offset is half the gap on each axis, so the view sits midway between the ball and
		// the defender.
		this.camera.setOffset(defender.posX - target.posX >> 1, defender.posZ - target.posZ >> 1);
	}

	protected static boolean isOffPitch(GameUnit unit) {
		return unit.posX < -2539520 || unit.posX > 2539520 || unit.posZ < -4193280 || unit.posZ > 4193280;
	}

	protected final void checkOutOfBounds(GameUnit unit) {
		if (isOffPitch(unit) && this.pendingAction == IN_PLAY && this.phase != 33) {
			// A unit must be off the pitch for more than 6 checks in a row; the 7th gives a booked
			// free kick at its position moved back within the inner limits.
			++unit.outTicks;
			if (unit.outTicks <= 6) {
				return;
			}

			int destX = unit.posX;
			if (destX < -2396160) {
				destX = -2396160;
			}

			if (destX > 2396160) {
				destX = 2396160;
			}

			int destZ = unit.posZ;
			if (destZ < -4049920) {
				destZ = -4049920;
			}

			if (destZ > 4049920) {
				destZ = 4049920;
			}

			this.awardFoul(unit, unit.rivalSquad.nearestUnit(), destX, destZ, 3, 65536);
		}

		// Also reached after a foul and whenever the unit is on the pitch or play is stopped, so
		// the count starts again.
		unit.outTicks = 0;
	}

	public final void awardFoul(GameUnit offender, GameUnit taker, int spotX, int spotZ, int mode, int booking) {
		// booking -1 means none. An offender already queued for substitution by the user keeps
		// a clean record.
		if (booking != -1) {
			// a unit that is about to be substituted is not booked
			boolean queuedForSub = false;
			if (this.pendingSubs > 0 && offender.squad == this.userTeam) {
				for (int i = this.pendingSubs - 1 << 1; i >= 0; i -= 2) {
					if (((Integer) this.subPairs.elementAt(i)).intValue() == offender.index) {
						queuedForSub = true;
						break;
					}
				}
			}

			if (queuedForSub) {
				booking = -1;
			}
		}

		// A foul (mode 2) on a team with a ball holder is ignored entirely.
		if (mode != 2 || taker.squad.ballHolder == null) {
			TankSquad ownTeam = offender.squad;
			int team = ownTeam.team;
			this.offender = offender;
			this.foulAction = mode;
			this.taker = taker;
			// A spot outside the offender's own box is used as it is.
			if (!offender.isInOwnBoxAt(spotX, spotZ)) {
				this.targetX = spotX;
				this.targetZ = spotZ;
			} else if (mode == 3) {
				int boxLineZ = 2754560 * ownTeam.direction;
				int toLeftEdge = Math.abs(spotX + 1582080);
				int toRightEdge = Math.abs(spotX - 1582080);
				int toBoxLine = Math.abs(spotZ - boxLineZ);
				if (toLeftEdge < toRightEdge) {
					if (toLeftEdge < toBoxLine) {
						this.targetX = -1582080;
						this.targetZ = spotZ;
					} else {
						this.targetX = spotX;
						this.targetZ = boxLineZ;
					}
				} else if (toRightEdge < toBoxLine) {
					this.targetX = 1582080;
					this.targetZ = spotZ;
				} else {
					this.targetX = spotX;
					this.targetZ = boxLineZ;
				}
			} else {
				// A mode 2 foul inside the box is dropped half the time; otherwise it becomes a
				// penalty on the spot with 256 of added time.
				if (this.chance(50, 100)) {
					return;
				}

				++ownTeam.stats.penalties;
				this.foulAction = 4;
				this.targetX = 0;
				this.targetZ = 3230720 * ownTeam.direction;
				this.addedTime += 256;
			}

			switch (booking) {
			case -1:
				break;
			case 65536:
				this.foulAction |= addBooking(offender);
				break;
			case 131072:
				this.foulAction |= booking;
				break;
			default:
				// Without an explicit booking, every third foul by the offender earns a card.
				this.foulAction |= ++offender.foulCount % 3 == 0 ? addBooking(offender) : 0;
				break;
			}

			// Every foul adds 128 here, a booking 128 more, a sending-off 256 more; startAction
			// then adds the restart's own amount.
			this.addedTime += 128;
			// the upper bits hold the booking given with the kick
			switch (this.foulAction & ~0xffff) {
			case 65536:
				++ownTeam.stats.yellowCards;
				this.addedTime += 128;
				break;
			case 131072:
				Standing stats = ownTeam.stats;
				++stats.redCards;
				stats.sentOff.addElement(new Integer(offender.rosterIndex));
				this.addedTime += 256;
				if (offender.squad == this.userTeam) {
					// Disables the squad item of the pause menu until play starts again.
					this.userRedCard = true;
				}
				break;
			default:
				break;
			}

			++ownTeam.stats.fouls;
			this.startAction(this.foulAction, team);
			this.playEffectAt(10, 5);
		}
	}

	public final void onRestartKick(int action) {
		this.restartKicked = true;
		// Action 0 following a mode 3 free kick marks an indirect kick, so a goal straight from it
		// is turned into action 6 in onBallEvent.
		if (action == 0 && (this.foulAction & 0xffff) == 3) {
			this.indirectShot = true;
		}

	}

	// the second booking of a unit escalates the flag
	private static int addBooking(GameUnit unit) {
		return ++unit.bookings >= 2 ? 131072 : 65536;
	}

	public final void onBallEvent(int event) {
		if (this.pendingAction == IN_PLAY && this.phase != 33) {
			if (this.lastTouch != null) {
				// A pending lastTouch overrides the event code.
				this.startAction(5, this.lastTouch.squad.team);
				this.lastTouch = null;
				return;
			}

			GameUnit toucher;
			if ((toucher = this.ball.getTarget()) != null) {
				int team = toucher.squad.team;
				// Event codes 1 and 2 are the two goal lines, giving a corner or a goal kick by the
				// last toucher's direction. 3 is a side line throw-in. 4 and 5 are goals, turned
				// into a goal kick when an indirect kick was pending and came from the matching side.
				switch (event) {
				case 1:
					// The attacking direction of the last toucher's side picks the restart.
					// Example: event 1 with direction -1 and the ball at positive x gives action 7
					// at (2497536, -4151296); direction 1 gives action 6 at (896000, -3553280).
					if (toucher.squad.direction == -1) {
						if (this.ball.posX > 0) {
							this.targetX = 2497536;
						} else {
							this.targetX = -2497536;
						}

						this.targetZ = -4151296;
						this.startAction(7, team);
						return;
					}

					if (this.ball.posX > 0) {
						this.targetX = 896000;
					} else {
						this.targetX = -896000;
					}

					this.targetZ = -3553280;
					this.startAction(6, team);
					return;
				case 2:
					if (toucher.squad.direction == 1) {
						if (this.ball.posX > 0) {
							this.targetX = 2497536;
						} else {
							this.targetX = -2497536;
						}

						this.targetZ = 4151296;
						this.startAction(7, team);
						return;
					}

					if (this.ball.posX > 0) {
						this.targetX = 896000;
					} else {
						this.targetX = -896000;
					}

					this.targetZ = 3553280;
					this.startAction(6, team);
					return;
				case 3:
					if (this.ball.posX > 0) {
						this.targetX = 2524160;
					} else {
						this.targetX = -2524160;
					}

					// The side-line restart keeps the ball's recorded start depth and moves it
					// onto the line on its own side.
					this.targetZ = this.ball.startZ;
					this.startAction(5, team);
					return;
				case 4:
					// A goal at this end normally gives the kick-off to defendingTeam[1]; event 5
					// mirrors it with the other entry.
					if (this.indirectShot && toucher.squad.facing == 1) {
						this.startAction(6, this.defendingTeam[0]);
					} else {
						this.startAction(8, this.defendingTeam[1]);
					}

					this.indirectShot = false;
					return;
				case 5:
					if (this.indirectShot && toucher.squad.facing == 0) {
						this.startAction(6, this.defendingTeam[1]);
					} else {
						this.startAction(8, this.defendingTeam[0]);
					}

					this.indirectShot = false;
					break;
				default:
					break;
				}
			}
		}
	}

	private int takeAddedTime() {
		// Fixed-point scaling: addedTime times tickRate times 40, then two 10-bit shifts.
		// With tickRate 1024 and addedTime 128, 128*1024*40 >> 20 gives 5. The accumulator
		// is cleared after each read, so added time is counted once per half.
		int minutes = this.addedTime * this.tickRate * 40 >> 10 >> 10;
		// With tickRate 15 one added minute needs an addedTime of 1748 or more, which is about
		// four goals at 448 each.
		this.addedTime = 0;
		return minutes;
	}

	void startAction(int action, int team) {
		// Each stoppage type adds fixed added time, read later by takeAddedTime.
		int added = 0;
		// Stopping autoPlay freezes advanceTime and the stamina step until play resumes.
		this.autoPlay = false;
		switch (action & 0xffff) {
		case 4:
			added = 448;
			break;
		case 5:
			added = 128;
			break;
		case 6:
			added = 384;
			break;
		case 7:
			added = 256;
			break;
		case 8:
			added = 448;
			break;
		default:
			break;
		}

		this.addedTime += added;
		this.setAction(action, team);
		this.playEffect(8);
	}

	public final void resumePlay() {
		// Unlike startPlay, this restarts the clock without changing pendingAction, the HUD layout
		// or the team modes.
		this.autoPlay = true;
		this.userRedCard = false;
		this.restartReady = false;
		this.playEffect(8);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
		throw (T) error;
	}
}
