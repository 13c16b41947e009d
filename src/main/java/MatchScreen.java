import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MatchScreen extends GameScreen {
	private static final int MENU_SCREEN = 0;
	private static final int CONTROL_SCREEN = 1;
	private static final int DRIBBLE_MODE = -1;
	OptionsScene matchState;
	private int teamA;
	private int teamB;
	private int mode;
	private int homeSide;
	private int awaySide;
	private int pitchType;
	int pendingAction;
	private int seed;
	int busy;
	private boolean shotTaken;
	private int cameraDrift;
	int stageEndTick;
	TileLevel ballHandler;
	Resources pitch;
	TankSquad[] players;
	TankSquad activePlayer;
	private int[] teamFlags = new int[2];
	GameUnit ballTarget;
	Camera renderer;
	CameraFollower camera;
	int clockTicks;
	private int tickRate;
	private int timeScale;
	int gameTime;
	private int messageDeadline;
	int phase;
	private int returnPhase;
	private int kickoffTeam;
	Panel hud;
	private boolean paused2;
	private int teamCount;
	private Dialog popup;
	public static int scrollY2;
	private int playerListSize;
	private int[] lastOrder;
	int[] playerOrder;
	int swapCount;
	private int pendingSwaps;
	private Vector undoPairs;
	private Vector swapPairs;
	Vec3 kickVector;
	private Resources controlledBall;
	private AiTank controlledKeeper;
	private static int[] passChances = { 60, 30, 0 };
	public int targetX;
	public int targetZ;
	private int shotType;
	public GameUnit passer;
	public GameUnit receiver;
	private boolean passPending;
	private boolean shotPending;
	public boolean autoPlay;
	public boolean substitutionPending;
	public boolean cued;
	private int accumulatedTime;
	GameUnit lastTouch;
	int shotPower;

	public final void setup(int homeTeam, int awayTeam, int t2, int t3, int hudType, int pitchType, int seed) {
		this.teamA = homeTeam;
		this.teamB = awayTeam;
		this.homeSide = t2;
		this.awaySide = t3;
		this.pitchType = pitchType;
		this.paused2 = false;
		this.mode = hudType;
		this.seed = seed;
		// pitchType must be nonzero here, or the integer division throws.
		GameUnit.pathStep = 1024 / pitchType;
		this.phase = 0;
	}

	public final void initDemo(int t, int seed) {
		this.teamA = t;
		this.mode = 0;
		this.homeSide = 0;
		this.seed = seed;
		this.paused2 = false;
		GameUnit.pathStep = 512;
		this.phase = 33;
	}

	public final void beginHalf() {
		System.currentTimeMillis();
		this.phase = 24;
		this.startAction(10, 0);
	}

	public static void computeStrengths(int homeTeamIndex, int awayTeamIndex, Standing homeStanding, Standing awayStanding) {
		// Home advantage: the home rating is raised 10% first. Ratings up to about 189 give
		// strength 0. The level is the better of two random draws below the strength.
		int homeTeamStrength = Math.max((game.clubs[homeTeamIndex].rating() * 110 / 100 - 175) / 15, 0);
		int awayTeamStrength = Math.max((game.clubs[awayTeamIndex].rating() - 175) / 15, 0);
		homeStanding.goals = Math.max(randomBelow(homeTeamStrength), randomBelow(homeTeamStrength));
		awayStanding.goals = Math.max(randomBelow(awayTeamStrength), randomBelow(awayTeamStrength));
	}

	private void initOrdering() {
		this.swapCount = 0;
		this.pendingSwaps = 0;
		this.undoPairs = new Vector();
		this.swapPairs = new Vector();
		this.playerListSize = game.squadSize;
		this.lastOrder = new int[this.playerListSize];
		this.playerOrder = new int[this.playerListSize];
		for (int i = 0; i < this.playerListSize; ++i) {
			this.playerOrder[i] = i;
		}
		this.syncOrder();
	}

	private boolean tryPairing(int a, int b) {
		swap(this.playerOrder, a, b);
		this.swapCount = 0;
		this.pendingSwaps = 0;
		this.undoPairs.removeAllElements();
		this.swapPairs.removeAllElements();

		// Only starter slots are compared with the last synced order. A swap between two starters
		// is a positional swap. Any other change counts against the substitutions still left, 3
		// minus those already used.
		outer: for (int i = 0; i < this.activePlayer.unitCount; ++i) {
			if (this.lastOrder[i] != this.playerOrder[i]) {
				int p;
				if ((p = indexOf(this.lastOrder, this.playerOrder[i])) < this.activePlayer.unitCount) {
					// a swap between two starters is recorded only once
					int s = this.swapPairs.size();
					for (int ind = 0; ind < s; ind += 2) {
						if (((Integer) this.swapPairs.elementAt(ind)).intValue() == p
								&& ((Integer) this.swapPairs.elementAt(ind + 1)).intValue() == i) {
							continue outer;
						}
					}

					++this.pendingSwaps;
					this.swapPairs.addElement(new Integer(i));
					this.swapPairs.addElement(new Integer(p));
					continue;
				}

				if (this.swapCount >= 3 - this.activePlayer.stats.substitutions) {
					// too many substitutions: undo the swap
					this.tryPairing(a, b);
					return false;
				}

				++this.swapCount;
				this.undoPairs.addElement(new Integer(i));
				this.undoPairs.addElement(new Integer(p));
			}
		}

		return true;
	}

	public final void removeFromOrder(int index) {
		int length = this.playerOrder.length;
		int removed = this.playerOrder[index];
		// Moves the entry at index to the end of the array and shifts the rest up. playerListSize
		// then excludes it while the array length stays the same.
		System.arraycopy(this.playerOrder, index + 1, this.playerOrder, index, length - index - 1);
		this.playerOrder[length - 1] = removed;
		this.syncOrder();
		--this.playerListSize;
	}

	private void syncOrder() {
		System.arraycopy(this.playerOrder, 0, this.lastOrder, 0, this.playerOrder.length);
	}

	private void applyPendingSwaps() {
		int cSlot = -1;
		GameUnit sel;
		if ((sel = this.activePlayer.activeTarget) != null) {
			cSlot = sel.index;
		}

		// Walks the stored pairs from the last one back, so removing an applied pair does not
		// shift the index of pairs still to visit. Pairs that touch the selected unit stay pending
		// and are tried again on a later tick.
		for (int i = this.pendingSwaps - 1 << 1; i >= 0; i -= 2) {
			int a = (Integer) this.swapPairs.elementAt(i);
			int b = (Integer) this.swapPairs.elementAt(i + 1);
			// the selected unit is not moved while it is in play
			if (cSlot != a && cSlot != b) {
				this.activePlayer.swapPlayers(a, b);
				swap(this.lastOrder, a, b);
				--this.pendingSwaps;
				// Two removals at the same index drop both halves of the pair, because the second
				// element slides down into place i.
				this.swapPairs.removeElementAt(i);
				this.swapPairs.removeElementAt(i);
			}
		}
	}

	public final void replaceUnit(GameUnit old, GameUnit n) {
		if (this.passer == old) {
			this.passer = n;
		}

		if (this.receiver == old) {
			this.receiver = n;
		}

		if (this.lastTouch == old) {
			this.lastTouch = n;
		}

		if (this.activePlayer.activeTarget == old) {
			this.activePlayer.activeTarget = n;
		}

		if (this.activePlayer.lastTarget == old) {
			this.activePlayer.lastTarget = n;
		}

		if (this.ballTarget == old) {
			this.ballTarget = n;
		}

		// Ball holder references are cleared rather than handed to the replacement, so the
		// newcomer does not inherit possession.
		if (this.pitch.controlled == old) {
			this.pitch.controlled = null;
		}

		if (this.pitch.holder == old) {
			this.pitch.holder = null;
		}

		GameUnit.refreshBoard();
	}

	public final void finishTurn(boolean end) {
		// Each call launches one recorded substitution and decrements swapCount. Only when no
		// substitutions are left does the turn close and the camera return. Each pair takes two
		// vector entries, so both are removed.
		if (this.swapCount-- > 0) {
			int a = (Integer) this.undoPairs.elementAt(0);
			this.undoPairs.removeElementAt(0);
			this.undoPairs.removeElementAt(0);
			this.activePlayer.launchUnit(a, end);
			return;
		}

		this.substitutionPending = false;
		this.cued = false;
		this.camera.follow(this.kickVector);
		if (end) {
			this.refreshView();
		}

		this.kickVector = null;
		this.popState();
		// The tick is stepped back by one, presumably so that the stage-end comparison against
		// tick in onTick still lines up after the state is popped.
		--this.tick;
		this.activePlayer.runPhase();
		this.hud.setMode(0);
	}

	private void configureCamera(Vec3 targetVec) {
		CameraFollower et = this.camera;
		int zMax = 3481600;
		int xMax = 1740800;
		int zMin = -4403200;
		int xMin = -2662400;
		int friction = 245760;
		Vec3 target = targetVec;
		CameraFollower lab = et;
		lab.minX = xMin;
		lab.minZ = zMin;
		lab.maxX = xMax;
		lab.maxZ = zMax;
		lab.stepDivisor = 4608;
		lab.maxStep = friction;
		lab.lagFrames = 5;
		lab.follow(target);
	}

	public final void onUpdate() {
		int xx = 0;
		if (this.formation != null) {
			switch (this.formation.priority) {
			case MENU_SCREEN:
				switch (this.formation.getPriority()) {
				case 0: {
					this.clearPopup();
					this.unloadImage(10);
					System.gc();
					SlotReel.createReelImage(mainFont.lineHeight, mainFont.lineHeight, PALETTE_LIGHT, PALETTE_DARK);
					this.selectedItemIndex = -1;
					this.listBox = new SlotReel(this);
					MatchScreen self = this;
					int[] colors = new int[game.squadSize];
					SlotReel.fill(colors, 6, 0, self.activePlayer.unitCount);
					SlotReel.fill(colors, 10, self.activePlayer.unitCount, self.playerListSize);
					SlotReel.fill(colors, 14, self.playerListSize, game.squadSize);
					self.listBox.setReels(game.buildSquadTable(game.userClub, true, self.playerOrder), new byte[][] { this.getText(23),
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
					this.listBox.stopReel(0);
					break;
				}
				case 1:
					this.clearPopup();
					this.unloadImage(11);
					System.gc();
					this.preloadImages(12, 13);
					this.showPopup(7);
					scrollY2 += this.popup.y;
					this.createFormation(1, 46, scrollY2, -5);
					break;
				case 2:
					this.resetScreen();
					break;
				case 3:
					this.resetScreen();
					this.matchState.exitCode = 1;
					restoreState();
					return;
				default:
					break;
				}
				break;
			case CONTROL_SCREEN:
				if (this.formation.getPriority() >= 0) {
					this.resetScreen();
				}
				break;
			default:
				break;
			}

			xx = 1;
		}

		if (this.listBox != null) {
			int tOption;
			// New selections are ignored while substitutions or positional swaps are still waiting
			// to be applied.
			if ((tOption = this.listBox.getPriority()) >= 0 && tOption < this.playerListSize && this.swapCount < 1
					&& this.pendingSwaps < 1) {
				if (this.selectedItemIndex >= 0) {
					int pos1 = this.playerOrder[this.selectedItemIndex];
					int pos2 = this.playerOrder[tOption];
					// A swap is allowed only when DIRECTION_MASK permits it for both units'
					// positions. Locked units and any swap over the substitution limit are
					// refused. A second selection of the same row just clears the mark.
					if (DIRECTION_MASK[this.activePlayer.club.getPlayer(pos1).position][this.activePlayer.club.getPlayer(pos2).position]) {
						if (this.selectedItemIndex != tOption) {
							if (!this.activePlayer.stats.isLocked(pos1) && !this.activePlayer.stats.isLocked(pos2)
									&& this.tryPairing(this.selectedItemIndex, tOption)) {
								this.listBox.swapRows(this.selectedItemIndex, tOption);
								this.listBox.stopReel(tOption);
								this.listBox.unlockReel(this.selectedItemIndex);
								this.selectedItemIndex = -1;
							}
						} else {
							this.listBox.unlockReel(this.selectedItemIndex);
							this.selectedItemIndex = -1;
						}
					}
				} else {
					this.selectedItemIndex = tOption;
					this.listBox.lockReel(this.selectedItemIndex);
				}
			}

			xx = 1;
		}

		if (xx != 0) {
			gameHolder.markDirty(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
		}

		if (GameCore.keyLeftSoft || GameCore.keyRightSoft) {
			GameCore.keyLeftSoft = GameCore.keyRightSoft = false;
			this.paused2 = !this.paused2;
			if (this.paused2) {
				this.showMenu();
			} else {
				this.resetScreen();
			}
		}

		if (!this.paused2) {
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
				// No break here: the drifting phases also fall through to the any-key check below,
				// so a key press skips the drift.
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
				if (GameCore.consumeAction()) {
					this.popup = null;
					this.phase = this.returnPhase;
					this.stageEndTick = this.tick;
				}
				break;
			case 11:
				if (this.gameTime >= 45) {
					x = this.computeElapsed();
					this.messageDeadline = x + 45;
					this.hud.showMessages(new byte[][] { this.getText(91), buildSound(92, stringToBytes(x + "")) }, new short[] { 1, 1 }, 1);
					this.hud.subtitle = this.getText(46);
					this.phase = 12;
				}
				break;
			case 12:
				if (this.gameTime >= this.messageDeadline) {
					GameCore.soundManager.clearEvents();
					this.playEffectAt(8, 5);
					this.playEffectAt(8, 10);
					GameCore.soundManager.queueEvent(2, 0, 25);
					this.hud.subtitle = null;
					System.currentTimeMillis();
					this.phase = 13;
					this.startAction(10, 0);
				}
				break;
			case 22:
				if (this.gameTime >= 90) {
					x = this.computeElapsed();
					this.messageDeadline = x + 90;
					this.hud.showMessages(new byte[][] { this.getText(91), buildSound(92, stringToBytes(x + "")) }, new short[] { 1, 1 }, 1);
					this.hud.subtitle = this.getText(46);
					this.phase = 23;
				}
				break;
			case 23:
				if (this.gameTime >= this.messageDeadline) {
					GameCore.soundManager.clearEvents();
					this.playEffectAt(8, 5);
					this.playEffectAt(8, 10);
					GameCore.soundManager.queueEvent(2, 0, 25);
					this.hud.subtitle = null;
					this.beginHalf();
				}
				break;
			case 33:
				if (!((Resources) this.pitch).inScene) {
					this.players[0].startDemo();
					this.setAction(9, 0);
				}
				break;
			default:
				break;
			}

			// stageEndTick set by setAction marks when the current stage ends. For pendingAction
			// 10 most phases advance by one and start the next stage. Phases 10 and 21 return to
			// kickoff, and phase 31 ends the match.
			if (this.tick == this.stageEndTick) {
				this.hud.clearMessage();
				switch (this.pendingAction) {
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					this.enableAi();
					break;
				case 5:
					this.enableAi();
					this.pitch.startX = this.targetX;
					this.pitch.startZ = this.targetZ;
					break;
				case 8:
					this.setAction(9, this.kickoffTeam);
					break;
				case 9:
					this.enableAi();
					break;
				case 10:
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
						this.phase = this.returnPhase + 1;
						this.updateTeamCount();
						this.clockTicks = 0;
						this.hud.clockVisible = true;
						this.setAction(9, this.kickoffTeam);
						break;
					case 31:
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

			MatchScreen self = this;
			// start a requested substitution once play allows it
			if (this.cued && !self.substitutionPending && self.swapCount > 0 && self.busy == 0) {
				self.substitutionPending = true;
				self.cued = false;
				pushState();
				self.kickVector = self.camera.target;
				self.syncOrder();
				self.hud.showMessage(this.getText(95), 2, 10);
				self.finishTurn(false);
			}

			if (self.pendingSwaps > 0) {
				self.applyPendingSwaps();
			}

			this.pitch.stepFlight();
			// Unit AI thinks only every 32nd tick, while every unit still updates each tick.
			boolean var7 = this.tick % 32 == 0 && this.autoPlay;

			for (x = 0; x < this.players.length; ++x) {
				if (var7) {
					this.players[x].think();
				}

				this.players[x].update();
			}

			this.pitch.tick();
			if (this.camera.target == this.pitch && this.pendingAction == -1 && this.pitch.controlled == null) {
				this.camera.reset();
			}

			this.renderer.update();
		}

	}

	private void showMenu() {
		this.popup = null;
		System.gc();
		this.preloadImages(10, 11);
		pushState();
		this.showPopup(0);
		this.formation = new ImageCarousel(this, MENU_SCREEN, -2, new byte[][] { this.getText(8), this.getText(4), this.getText(35), this.getText(36) },
				new byte[][][] { null, null, null, null }, this.getImage(10));
		this.formation.setAnchor(this.popup.x + (this.popup.width >> 1), this.popup.y + 31, 17);
		// Index is teamCount, 0 to 2; the first x menu items are disabled. The loop that follows
		// assumes at least one item stays enabled, otherwise it runs past the array.
		int x = new int[] { 0, 2, 2 }[this.teamCount];

		int index;
		for (index = 0; index < x; ++index) {
			this.formation.items[index].enabled = false;
		}

		if (this.formation.items[0].enabled) {
			this.formation.items[0].enabled = !this.shotTaken;
		}

		while (!this.formation.items[index].enabled) {
			++index;
		}

		this.formation.selected = index;
		this.formation.layout();
	}

	private void resetScreen() {
		this.unloadImages(5, 15);
		SlotReel.img = null;
		System.gc();
		this.clearPopup();
		this.popState();
		this.paused2 = false;
	}

	private void clearPopup() {
		this.popup = null;
		this.disposeFormation();
		this.disposeListBox();
		this.items.removeAllElements();
		System.gc();
	}

	private void updateTeamCount() {
		this.teamCount = 1;
		if (this.activePlayer != null && this.phase != 33) {
			this.teamCount = 0;
		}
	}

	private void advanceTime() {
		if (this.autoPlay) {
			this.clockTicks += 1024;
			// clockTicks and tickRate are both 10-bit fixed point, so the product goes through
			// long before the two shifts. In the second half, phases 22 and 23, 45 is added and
			// the per-team clocks are not updated.
			this.gameTime = (int) ((long) this.clockTicks * this.tickRate >> 10) >> 10;
			switch (this.phase) {
			case 22:
			case 23:
				this.gameTime += 45;
				return;
			default:
				for (int i = 0; i < this.players.length; i++) {
					this.players[i].setClock(this.gameTime);
				}
				break;
			}
		}
	}

	public final void setAction(int actionId, int polarity) {
		// The low 16 bits hold the action id and the high bits hold a booking flag, 65536 for
		// yellow and 131072 for red. Either flag makes the camera follow the offender first.
		this.pendingAction = actionId & 0xffff;
		this.busy = actionId & ~0xffff;
		switch (this.busy) {
		case 65536:
			this.camera.follow(this.passer);
			pushState();
			break;
		case 131072:
			this.camera.follow(this.passer);
			pushState();
			break;
		default:
			break;
		}

		switch (this.pendingAction) {
		case 2:
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.decideShotAt(polarity);
			if (this.busy == 0) {
				this.hud.showBanner(22, 3, 0);
				this.camera.follow(this.receiver);
				return;
			}
			break;
		case 3:
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.decideShotAt(polarity);
			if (this.busy == 0) {
				this.hud.showBanner(22, 3, 0);
				return;
			}
			break;
		case 4:
			this.playEffectAt(7, 4);
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.players[polarity ^ 1].playAnimation(15);
			this.players[polarity].playAnimation(16);
			if (this.busy == 0) {
				this.hud.showBanner(24, 3, 0);
				this.camera.follow(this.receiver);
			}
			break;
		case 5:
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.hud.showBanner(25, 3, 0);
			this.players[polarity].playAnimation(9);
			this.players[polarity ^ 1].playAnimation(2);
			return;
		case 6:
			this.playEffectAt(10, 4);
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.hud.showBanner(26, 3, 0);
			this.players[polarity ^ 1].playAnimation(3);
			this.players[polarity].playAnimation(10);
			return;
		case 7:
			this.clearFlags();
			this.detachBall();
			this.hud.setMode(0);
			this.hud.showBanner(27, 3, 0);
			this.players[polarity ^ 1].playAnimation(4);
			this.players[polarity].playAnimation(11);
			return;
		case 8: {
			this.playEffectAt(9, 3);
			this.playEffectAt(7, 25);
			this.detachBall();
			this.kickoffTeam = polarity ^ 1;
			this.hud.setMode(0);
			this.hud.showBanner(28, 4, 2);
			this.ballHandler.resetBlink();
			this.ballTarget = this.pitch.holder;
			// When a goalkeeper (role type 0) of the conceding side holds the ball, the previous
			// holder is credited instead.
			if (this.pitch.previousHolder != null && this.ballTarget != null && this.ballTarget.stats.position == 0
					&& this.ballTarget.squad == this.players[this.kickoffTeam]) {
				this.ballTarget = this.pitch.previousHolder;
			}

			this.players[this.kickoffTeam].playAnimation(7);
			int duration = this.players[polarity].playAnimation(6);
			// Celebration length: the animation duration halved, since 33/66 = 1/2. A 40-frame
			// animation ends the stage after 20 ticks.
			this.stageEndTick = this.tick + duration * 33 / 66;
			return;
		}
		case 9:
			GameCore.soundManager.clearEvents();
			this.clearFlags();
			this.pitch.placeAt(0, 0, 0);
			this.attachBall(this.pitch);
			// Kick-off snaps the camera onto the ball: the demo and a skipped presentation have given
			// the camera no target yet.
			this.camera.follow(this.pitch);
			this.refreshView();
			GameUnit.refreshBoard();
			if (this.phase != 33) {
				this.hud.setMode(0);
				this.hud.showBanner(18, 4, 0);
				this.players[polarity].playAnimation(1);
				this.players[polarity ^ 1].playAnimation(8);
				return;
			}

			this.players[polarity].playAnimation(19);
			return;
		case 10:
			Vec3 gm;
			switch (this.phase) {
			case 0:
				GameCore.soundManager.play(2, 0);
				this.updateTeamCount();
				this.returnPhase = 10;
				this.kickoffTeam = 0;
				this.hud.setMode(3);
				this.hud.subtitle = null;
				this.hud.clockVisible = false;
				this.ballHandler.setMusic(true);
				this.gameTime = 0;
				this.pitch.placeAt(0, 0, 0);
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
				this.players[0].playAnimation(17);
				this.players[1].playAnimation(17);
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
				this.players[0].presentPlayers();
				this.hud.showMessage(this.getText(45), 1, 1);
				this.stageEndTick = this.tick + 60;
				return;
			case 3:
				this.players[1].presentPlayers();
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
				this.players[this.kickoffTeam].setFormationFrame(11);
				this.players[this.kickoffTeam ^ 1].setFormationFrame(12);
				// 32767 appears to be a sentinel passed to setTargets.
				short[] xyz = new short[] { 32767, 32767 };
				this.players[0].setTargets(xyz);
				this.players[1].setTargets(xyz);
				break;
			}
			case 13:
				this.updateTeamCount();
				this.camera.follow(this.pitch);
				this.camera.reset();
				this.returnPhase = 18;
				this.hud.showBanner(19, 4, 0);
				this.hud.setMode(0);
				this.hud.showMessage(this.getText(93), 0, 1);
				this.players[0].playAnimation(18);
				this.players[1].playAnimation(18);
				this.stageEndTick = this.tick + 35;
				return;
			case 14:
				// Falls through to case 25 on purpose; phase 14 only adds the half-time message.
				// Case 15 likewise falls into 28.
				this.hud.showMessage(this.getText(11), 0, 1);
			case 25:
				this.hud.clockVisible = false;
				this.ballHandler.setMusic(true);
				this.pitch.placeAt(0, 0, 0);
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = 307200;
				this.camera.follow(gm);
				this.stageEndTick = this.tick + 35;
				return;
			case 15:
				this.hud.setMode(3);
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
			case 19:
				this.returnPhase = 21;
				this.kickoffTeam = 1;
				this.hud.setMode(3);
				this.hud.clockVisible = false;
				this.ballHandler.setMusic(true);
				this.gameTime = 45;
				this.pitch.placeAt(0, 0, 0);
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
				this.players[this.kickoffTeam].setFormationFrame(11);
				this.players[this.kickoffTeam ^ 1].setFormationFrame(12);
				this.players[0].playAnimation(17);
				this.players[1].playAnimation(17);
				this.hud.showMessage(this.getText(90), 1, 1);
				this.stageEndTick = this.tick + 30;
				return;
			case 20: {
				gm = new Vec3();
				gm.posX = -2662400;
				gm.posY = 179200;
				gm.posZ = 307200;
				this.camera.follow(gm);
				short[] xyzEf = new short[] { -2340, (short) (100 * this.players[0].direction), 32767, 32767 };
				this.players[0].setTargets(xyzEf);
				short[] xyzEf1 = new short[] { -2340, (short) (100 * this.players[1].direction), 32767, 32767 };
				this.players[1].setTargets(xyzEf1);
				this.hud.showMessage(this.getText(45), 1, 1);
				this.stageEndTick = this.tick + 145;
				return;
			}
			case 21:
				break;
			case 24:
				this.teamCount = 2;
				this.camera.follow(this.pitch);
				this.camera.reset();
				this.returnPhase = 31;
				this.hud.showBanner(21, 4, 0);
				this.hud.setMode(0);
				this.hud.showMessage(this.getText(10), 0, 1);
				this.players[0].playAnimation(18);
				this.players[1].playAnimation(18);
				this.stageEndTick = this.tick + 35;
				return;
			case 26:
				this.hud.setMode(3);
				this.showPopup(6);
				// Falls through to the default return.
				this.stageEndTick = this.tick + 50;
			default:
				return;
			case 33:
				this.updateTeamCount();
				this.ballHandler.setMusic(false);
				this.players[0].startDemo();
				this.setAction(9, 0);
				return;
			}

			this.camera.follow(this.pitch);
			this.stageEndTick = this.tick + 115;
			return;
		default:
			break;
		}
	}

	private void decideShotAt(int polarity) {
		int goalDistZ = this.passer.squad.centerY - this.targetZ;
		int distToGoal = hypot2((long) this.targetX, (long) goalDistZ);
		int goalAngle = atan2Fixed(-this.targetX, goalDistZ);
		this.receiver.squad.aimLateral = goalAngle;
		// The angle is folded so that both sides of the goal measure against the same reference.
		if (goalAngle > 184320) {
			goalAngle = -goalAngle;
		}

		// Shot power is distance from goal minus deviation of the goal angle from 92160, then
		// clamped to 0..5. Values above 1 play the stronger pair of animations.
		int x = (int) ((2867200 - distToGoal) * 7L >> 10);
		int z = angleDiff(goalAngle, 92160) * 46 >> 10;
		this.shotPower = Math.max(Math.min(x - z >> 10, 5), 0);
		if (this.shotPower > 1) {
			this.players[polarity].playAnimation(14);
			this.players[polarity ^ 1].playAnimation(13);
			return;
		}

		this.players[polarity].playAnimation(12);
		this.players[polarity ^ 1].playAnimation(5);
	}

	public final void enableAi() {
		this.autoPlay = true;
		this.pendingAction = -1;
		this.shotTaken = false;
		if (this.phase != 33) {
			this.hud.setMode(1);
			this.players[0].playAnimation(0);
			this.players[1].playAnimation(0);
		}

	}

	public final void refreshView() {
		CameraFollower ce = this.camera;
		// Snaps the camera to its target; the target must be non-null.
		ce.posY = ce.target.posY;
		ce.posX = ce.target.posX;
		ce.posZ = ce.target.posZ;
		ce.recompute();
	}

	public final void refresh(boolean flush) {
		Camera scene = this.renderer;
		if (Camera.follower != null) {
			Camera.screenGraphics.setClip(Camera.clipX, Camera.clipY, Camera.clipWidth, Camera.clipHeight);
			for (int i = 0; i < PolygonMesh.sharedCount; i++) {
				PolygonMesh.projected[i] = false;
			}

			scene.visible.removeAllElements();

			for (int i = 0; i < scene.count; i++) {
				SceneNode node = scene.sprites[i];
				if (node.dirty) {
					node.recompute();
					node.dirty = false;
				}

				node.collectVisible(scene.visible);
			}

			int size = scene.visible.size();
			if (size > 0) {
				// Visible nodes are depth-sorted in a buffer and written back before painting.
				scene.visible.copyInto(scene.sortBuffer);
				scene.sortSprites(0, size - 1);

				for (int i = 0; i < size; i++) {
					scene.visible.setElementAt(scene.sortBuffer[i], i);
				}
			}

			applyClip();
			scene.focusSprite.update();
			int count = scene.drawList.size();

			for (int i = 0; i < count; i++) {
				((RenderLayer) scene.drawList.elementAt(i)).paint();
			}

			count = scene.visible.size();

			for (int i = 0; i < count; i++) {
				((SceneNode) scene.visible.elementAt(i)).update();
			}

			count = scene.overlayList.size();

			for (int i = 0; i < count; i++) {
				((RenderLayer) scene.overlayList.elementAt(i)).paint();
			}
		}

		this.hud.render();

		if (this.popup != null) {
			Dialog v17 = this.popup;
			Dialog.screenGraphics.setClip(v17.x, v17.y, v17.width, v17.height);

			for (int i = 0; i < v17.count; i++) {
				PixelImage image = v17.sprites[i];
				Dialog.screenGraphics.drawRGB(image.pixels, 0, image.width, v17.x + v17.offsetsX[i], v17.y + v17.offsetsY[i], image.width, image.height, true);
			}
		}

		this.updateItems();
		// The control overlay is drawn last so it sits above the popup and child nodes.
		if (this.formation != null && this.formation.priority == CONTROL_SCREEN) {
			resetClip(MatchScreen.screenGraphics);
			MatchScreen.screenGraphics.drawImage(this.getImage(12), 110, scrollY2, 3);
			drawPitch(110, scrollY2, MatchScreen.screenGraphics);
		}
	}

	private void swapTeams() {
		this.teamFlags[0] ^= 1;
		this.teamFlags[1] ^= 1;
		this.players[0].swapSides();
		this.players[1].swapSides();
	}

	public final void attachBall(Resources ball) {
		this.controlledBall = ball;
		ball.state = 5;
	}

	// Holds a halted keeper on his line, tracking the ball only (sub-state 5), until a player
	// takes the ball or play restarts; detachBall then frees him and clears his guessed dive.
	public final void attachBall(AiTank keeper) {
		this.controlledKeeper = keeper;
		keeper.subState = 5;
	}

	public final void detachBall() {
		if (this.controlledBall != null && this.controlledBall.state == 5) {
			this.controlledBall.state = 0;
			Resources ball = this.controlledBall;
			this.controlledBall.aimZ = -1;
			ball.aimX = -1;
			this.controlledBall = null;
		}
		AiTank keeper = this.controlledKeeper;
		if (keeper != null && keeper.subState == 5) {
			keeper.subState = 0;
			keeper.aimMode = keeper.lastAimMode = -1;
			this.controlledKeeper = null;
		}

	}

	public final void onPause() {
		try {
			Image[] homeImages = null;
			Image[] awayImages = null;
			Genome awayTeam = null;
			this.matchState = (OptionsScene) this.gameHolder.scenes[2];
			super.onPause();
			this.gameHolder.showLoading();
			setClipRect(0, 0, 176, 208);
			Genome homeTeam = game.clubs[this.teamA];
			if (this.phase != 33) {
				awayTeam = game.clubs[this.teamB];
				// the team the user does not control gets a random formation
				Genome ht = homeTeam;
				if (this.homeSide == 0) {
					ht = awayTeam;
				}

				// The table is weighted: later formations appear more often among the 15 entries.
				ht.formation = new byte[] { 0, 1, 2, 3, 4, 4, 5, 5, 6, 7, 7, 7, 8, 8, 8 }[this.randomBelow(15)];
				SpriteSheet teamImages = (SpriteSheet) Level.assets[4];
				homeImages = new Image[] { teamImages.getPartImage(this.teamA), teamImages.getPartImage(this.teamB) };
				ScaledSprite gkImages = (ScaledSprite) Level.assets[5];
				awayImages = new Image[] { gkImages.toImage(this.teamA, this.teamA), gkImages.toImage(this.teamB, this.teamB) };
				this.timeScale = this.pitchType * 40000 / 5940;
				// tickRate is the fixed-point reciprocal of timeScale, 2^20 / (timeScale * 1024).
				// timeScale must be nonzero, so pitchType must be large enough that
				// pitchType*40000/5940 is at least 1. Any pitchType below 1 makes this divide by
				// zero.
				this.tickRate = (int) (1048576L / (this.timeScale << 10));
				this.players = new TankSquad[2];
			} else {
				this.players = new TankSquad[1];
			}

			// The team images were already copied into homeImages and awayImages above, so the
			// shared asset slots can be freed.
			Level.assets[4] = null;
			Level.assets[5] = null;
			ScaledSprite.releaseBuffers();

			GameUnit.battleField = this;
			TankSquad.world = this;
			TankSquad.scene = this.renderer = createSquad();
			this.ballHandler = this.createBallHandler();
			byte htype = homeTeam.index;
			this.ballHandler.setup((new int[] { 0, 0, 0, 1, 1, 2 })[htype % 6], (new int[] { 0, 1 })[htype % 2],
					(new int[] { 0, 0, 1, 0, 2, 0, 3 })[htype % 7], this.seed);
			DataInputStream ds = new DataInputStream(this.openResource("cfonts.bin"));
			this.loadSpriteData(ds);
			ds.close();
			this.smallFont = new BitmapFont(new Image[] { this.getSprite(1, 1) }, '!', this.readBytesResource("mfont.bin"), 12, 5632);
			this.altFont = new BitmapFont(new Image[] { this.getImage(4) }, '!', this.readBytesResource("lfont.bin"), 12, 6144);
			this.clearSpriteData();
			this.loadTexts(2);
			String prefix = "pl_spr.bin";
			DataInputStream is = new DataInputStream(Tileset.openResource(prefix));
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
			TankSquad.loadAssets();
			this.ballHandler.load();
			this.renderer.focusSprite = this.ballHandler;
			Resources ball = new Resources(this);
			this.pitch = ball;
			TankSquad.aim = ball;
			GameUnit.controlledUnit = ball;
			this.renderer.layer(0).add(this.pitch);
			this.renderer.add(this.pitch);
			this.players[0] = new TankSquad(this.homeSide, homeTeam, 1, 0);
			this.matchState.homeStats = this.players[0].stats = new Standing();
			this.teamFlags[0] = 1;
			this.teamFlags[1] = 0;
			if (this.phase != 33) {
				this.players[1] = new TankSquad(this.awaySide, awayTeam, -1, 1);
				this.matchState.awayStats = this.players[1].stats = new Standing();
				this.players[0].setOpponent(this.players[1]);
				this.players[1].setOpponent(this.players[0]);
				// compare the kit colours to decide which teams wear their second kit
				int bestType = 0;
				int[] ownBits = new int[4];
				ownBits[0] = Genome.kitDistance(homeTeam.homeKit, awayTeam.homeKit, GameUnit.colorPalette);
				if (ownBits[0] < 1906000) {
					ownBits[1] = Genome.kitDistance(homeTeam.homeKit, awayTeam.awayKit, GameUnit.colorPalette);
					if (ownBits[1] < 1906000) {
						ownBits[2] = Genome.kitDistance(homeTeam.awayKit, awayTeam.awayKit, GameUnit.colorPalette);
						if (ownBits[2] < 1906000) {
							ownBits[3] = Genome.kitDistance(homeTeam.awayKit, awayTeam.homeKit, GameUnit.colorPalette);
							if (ownBits[3] < 1906000) {
								int best = ownBits[0];

								for (int index = 1; index < 4; ++index) {
									if (ownBits[index] > best) {
										bestType = index;
										best = ownBits[index];
									}
								}
							} else {
								bestType = 3;
							}
						} else {
							bestType = 2;
						}
					} else {
						bestType = 1;
					}
				}

				switch (bestType) {
				// No break here: case 2 also sets the away team's alternate kit through case 1.
				case 2:
					this.players[0].altKit = 1;
				case 1:
					this.players[1].altKit = 1;
					break;
				case 3:
					this.players[0].altKit = 1;
					break;
				default:
					break;
				}

				this.players[1].applyAnimationFrames();
			} else {
				this.players[0].setOpponent((TankSquad) null);
			}

			this.players[0].applyAnimationFrames();
			this.activePlayer = this.players[0];
			if (this.homeSide != 0) {
				this.activePlayer = this.players[1];
			}

			this.activePlayer.setControlMode(this.mode);
			this.camera = this.createCamera();
			Camera v135 = this.renderer;
			CameraFollower v136 = this.camera;
			v135.effects[v135.cursor++] = v136;
			Panel.viewport = Camera.follower = this.renderer.effects[0];
			this.configureCamera((Vec3) null);
			Panel lap = new Panel(this, homeImages, awayImages);
			this.hud = lap;
			TankSquad.hud = lap;
			GameUnit.soundPlayer = lap;
			// Starts the intro sequence at phase 0 before any flags are cleared, and the flags
			// below reset the auto-play state it may have set.
			this.setAction(10, 0);
			this.clearSpriteData();
			this.gameHolder.hideLoading();
			System.gc();
			this.autoPlay = false;
			this.shotPending = false;
			this.passPending = false;
			this.shotTaken = false;
			this.cued = false;
			this.substitutionPending = false;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public final void onResume() {
		GameCore.soundManager.clearEvents();
		super.onResume();
		this.smallFont = null;
		this.altFont = null;
		this.spriteData = null;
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
		this.kickVector = null;
		Camera.release();
		this.lastTouch = null;
		this.receiver = null;
		this.passer = null;
		this.ballTarget = null;
		this.controlledBall = null;
		this.controlledKeeper = null;
		GameUnit.release();
		this.pitch = null;
		Resources.unloadSamples();
		this.players = null;
		this.activePlayer = null;
		TankSquad.release();
		this.ballHandler = null;
		this.clearPopup();
		this.stateStack.removeAllElements();
		System.gc();
	}

	public final void onEvent(Node object, int m) {
		if (object == this.formation) {
			switch (this.formation.priority) {
			case CONTROL_SCREEN:
				game.userClub.formation = (byte) ((ImageCarousel) object).selected;
				this.activePlayer.refreshFormations();
				break;
			default:
				break;
			}
		}

	}

	private void showPopup(int id) {
		this.popup = null;
		System.gc();
		this.popup = this.createScreen(id);
		this.popup.x = clipWidth - this.popup.width >> 1;
		this.popup.y = clipHeight - this.popup.height >> 1;
		this.setBounds(this.popup.x, this.popup.y, this.popup.width, this.popup.height);
	}

	private void clearFlags() {
		this.shotPending = false;
		this.passPending = false;
		this.lastTouch = null;
	}

	public final void onBallLost(GameUnit ball) {
		switch (this.pendingAction) {
		case DRIBBLE_MODE:
			if (this.pitch.holder.squad == ball.squad && this.pitch.targetIndex != 2) {
				this.kickBall(ball, ball.rivalSquad.currentUnit(), ball.posX, ball.posZ, 3, 0);
			}
			break;
		default:
			break;
		}
	}

	public final void onPass(GameUnit passer, GameUnit receiver, int mode) {
		switch (this.pendingAction) {
		case DRIBBLE_MODE: {
			int passMode = -1;
			if (mode == 2) {
				passMode = 65536;
			} else if (passer.lastShotTick > this.tick && !this.chance(passChances[mode], 100)) {
				if (this.chance(20, 100)) {
					passMode = 65536;
				} else {
					passMode = 0;
				}
			}

			if (passMode != -1) {
				int tx = receiver.posX;
				int tz = receiver.posZ;
				// A pass to a goalkeeper goes to the nearest teammate unless the keeper is busy,
				// in which case it is booked.
				if (receiver.stats.position == 0) {
					if (!receiver.hasTarget()) {
						receiver = receiver.squad.findNearest(receiver, tx, tz);
					} else {
						passMode = 65536;
					}
				}

				this.kickBall(passer, receiver, tx, tz, 2, passMode);
			}
			break;
		}
		default:
			break;
		}
	}

	public final void onTouch(GameUnit unit) {
		this.shotPending = false;
		if (this.passPending) {
			this.passPending = false;
			if (this.pitch.holder == unit) {
				this.kickBall(unit, unit.rivalSquad.currentUnit(), unit.posX, unit.posZ, 3, -1);
			}
		}

	}

	public final void checkInterception(GameUnit p) {
		// The offside check runs only in the defending half, when possession is not 1, and with
		// the landing point past 184320 toward the team's goal. The opponent's rearmost unit must
		// be ahead of the chosen attacker.
		if (p.posZ * p.squad.direction < 0 && this.pitch.targetIndex != 1 && (this.pitch.landingZ - 184320) * p.squad.direction < 0) {
			GameUnit iPlayer = p.squad.unitAt(1);
			if (iPlayer != p && iPlayer.targetDistance < 4055 && (GameUnit.targetUnit == iPlayer || this.chance(40, 100))) {
				GameUnit receiver;
				if ((receiver = p.rivalSquad.unitAt(-1)).targetDistance > iPlayer.targetDistance) {
					++iPlayer.squad.stats.offsides;
					this.kickBall(iPlayer, receiver, iPlayer.posX, iPlayer.posZ, 3, -1);
					this.hud.showBanner(23, 3, 0);
				}
			}
		}

	}

	// Keeps the user's defender in view while the CPU takes a restart: the camera stays on its
	// target, the ball, offset halfway toward him until play goes on.
	public final void trackDefender(GameUnit defender) {
		Vec3 target = this.camera.target;
		this.camera.setOffset(defender.posX - target.posX >> 1, defender.posZ - target.posZ >> 1);
	}

	protected static boolean isOffPitch(GameUnit unit) {
		return unit.posX < -2539520 || unit.posX > 2539520 || unit.posZ < -4193280 || unit.posZ > 4193280;
	}

	protected final void checkOutOfBounds(GameUnit zPass) {
		if (isOffPitch(zPass) && this.pendingAction == DRIBBLE_MODE && this.phase != 33) {
			++zPass.outTicks;
			// A unit must stay off the pitch for more than 6 consecutive ticks before a restart.
			// The restart point is clamped just inside the lines. Any tick back on the pitch
			// resets the counter.
			if (zPass.outTicks <= 6) {
				return;
			}

			int destX = zPass.posX;
			if (destX < -2396160) {
				destX = -2396160;
			}

			if (destX > 2396160) {
				destX = 2396160;
			}

			int destZ = zPass.posZ;
			if (destZ < -4049920) {
				destZ = -4049920;
			}

			if (destZ > 4049920) {
				destZ = 4049920;
			}

			this.kickBall(zPass, zPass.rivalSquad.currentUnit(), destX, destZ, 3, 65536);
		}

		zPass.outTicks = 0;
	}

	public final void kickBall(GameUnit passer, GameUnit receiver, int dirX, int dirZ, int mode, int shotMode) {
		// shotMode -1 means no booking. A passer already queued for substitution by the user keeps
		// a clean record.
		if (shotMode != -1) {
			// a unit that is about to be substituted is not booked
			boolean active = false;
			if (this.swapCount > 0 && passer.squad == this.activePlayer) {
				for (int i = this.swapCount - 1 << 1; i >= 0; i -= 2) {
					if (((Integer) this.undoPairs.elementAt(i)).intValue() == passer.index) {
						active = true;
						break;
					}
				}
			}

			if (active) {
				shotMode = -1;
			}
		}

		// A normal pass to a team with a blocker is ignored entirely.
		if (mode != 2 || receiver.squad.leader == null) {
			TankSquad ownTeam = passer.squad;
			int a6 = ownTeam.team;
			this.passer = passer;
			this.shotType = mode;
			this.receiver = receiver;
			if (!passer.isInZoneAt(dirX, dirZ)) {
				this.targetX = dirX;
				this.targetZ = dirZ;
			} else if (mode == 3) {
				int goalZ = 2754560 * ownTeam.direction;
				int xl = Math.abs(dirX + 1582080);
				int xr = Math.abs(dirX - 1582080);
				int zo = Math.abs(dirZ - goalZ);
				if (xl < xr) {
					if (xl < zo) {
						this.targetX = -1582080;
						this.targetZ = dirZ;
					} else {
						this.targetX = dirX;
						this.targetZ = goalZ;
					}
				} else if (xr < zo) {
					this.targetX = 1582080;
					this.targetZ = dirZ;
				} else {
					this.targetX = dirX;
					this.targetZ = goalZ;
				}
			} else {
				// A foul in the area gives a penalty only half the time; otherwise nothing is
				// awarded.
				if (this.chance(50, 100)) {
					return;
				}

				++ownTeam.stats.penalties;
				this.shotType = 4;
				this.targetX = 0;
				this.targetZ = 3230720 * ownTeam.direction;
				this.accumulatedTime += 256;
			}

			switch (shotMode) {
			case -1:
				break;
			case 65536:
				this.shotType |= countShots(passer);
				break;
			case 131072:
				this.shotType |= shotMode;
				break;
			default:
				// Without an explicit booking, every third foul by the passer earns a card.
				this.shotType |= ++passer.foulCount % 3 == 0 ? countShots(passer) : 0;
				break;
			}

			this.accumulatedTime += 128;
			// the upper bits hold the booking given with the kick
			switch (this.shotType & ~0xffff) {
			case 65536:
				++ownTeam.stats.yellowCards;
				this.accumulatedTime += 128;
				break;
			case 131072:
				Standing var11 = ownTeam.stats;
				++var11.redCards;
				var11.sentOff.addElement(new Integer(passer.homeY));
				this.accumulatedTime += 256;
				if (passer.squad == this.activePlayer) {
					this.shotTaken = true;
				}
				break;
			default:
				break;
			}

			++ownTeam.stats.fouls;
			this.startAction(this.shotType, a6);
			this.playEffectAt(10, 5);
		}
	}

	public final void endPhase(int timePassed) {
		this.passPending = true;
		if (timePassed == 0 && (this.shotType & 0xffff) == 3) {
			this.shotPending = true;
		}

	}

	// the second booking of a unit escalates the flag
	private static int countShots(GameUnit unit) {
		// A unit's second booking turns into a red card flag.
		return ++unit.bookings >= 2 ? 131072 : 65536;
	}

	public final void checkSoundTimer(int timerId) {
		if (this.pendingAction == DRIBBLE_MODE && this.phase != 33) {
			if (this.lastTouch != null) {
				this.startAction(5, this.lastTouch.squad.team);
				this.lastTouch = null;
				return;
			}

			GameUnit sch;
			if ((sch = this.pitch.getTarget()) != null) {
				int t6 = sch.squad.team;
				// Timer ids 1 and 2 are the two goal lines, giving a corner or a goal kick by the
				// last toucher's direction. 3 is a side line throw-in. 4 and 5 are goals, turned
				// into a goal kick when a shot was pending and came from the matching side.
				switch (timerId) {
				case 1:
					if (sch.squad.direction == -1) {
						if (this.pitch.posX > 0) {
							this.targetX = 2497536;
						} else {
							this.targetX = -2497536;
						}

						this.targetZ = -4151296;
						this.startAction(7, t6);
						return;
					}

					if (this.pitch.posX > 0) {
						this.targetX = 896000;
					} else {
						this.targetX = -896000;
					}

					this.targetZ = -3553280;
					this.startAction(6, t6);
					return;
				case 2:
					if (sch.squad.direction == 1) {
						if (this.pitch.posX > 0) {
							this.targetX = 2497536;
						} else {
							this.targetX = -2497536;
						}

						this.targetZ = 4151296;
						this.startAction(7, t6);
						return;
					}

					if (this.pitch.posX > 0) {
						this.targetX = 896000;
					} else {
						this.targetX = -896000;
					}

					this.targetZ = 3553280;
					this.startAction(6, t6);
					return;
				case 3:
					if (this.pitch.posX > 0) {
						this.targetX = 2524160;
					} else {
						this.targetX = -2524160;
					}

					this.targetZ = this.pitch.startZ;
					this.startAction(5, t6);
					return;
				case 4:
					if (this.shotPending && sch.squad.facing == 1) {
						this.startAction(6, this.teamFlags[0]);
					} else {
						this.startAction(8, this.teamFlags[1]);
					}

					this.shotPending = false;
					return;
				case 5:
					if (this.shotPending && sch.squad.facing == 0) {
						this.startAction(6, this.teamFlags[1]);
					} else {
						this.startAction(8, this.teamFlags[0]);
					}

					this.shotPending = false;
					break;
				default:
					break;
				}
			}
		}
	}

	private int computeElapsed() {
		// Fixed-point scaling: accumulatedTime times tickRate times 40, then two 10-bit shifts.
		// With tickRate 1024 and accumulatedTime 128, 128*1024*40 >> 20 gives 5. The accumulator
		// is cleared after each read, so added time is counted once per half.
		int x = this.accumulatedTime * this.tickRate * 40 >> 10 >> 10;
		this.accumulatedTime = 0;
		return x;
	}

	void startAction(int actionStage, int actionTime) {
		// Each stoppage type adds fixed added time, read later by computeElapsed.
		int tv = 0;
		this.autoPlay = false;
		switch (actionStage & 0xffff) {
		case 4:
			tv = 448;
			break;
		case 5:
			tv = 128;
			break;
		case 6:
			tv = 384;
			break;
		case 7:
			tv = 256;
			break;
		case 8:
			tv = 448;
			break;
		default:
			break;
		}

		this.accumulatedTime += tv;
		this.setAction(actionStage, actionTime);
		this.playEffect(8);
	}

	public final void advance() {
		this.autoPlay = true;
		this.shotTaken = false;
		this.cued = false;
		this.playEffect(8);
	}

	/**
	 * Rethrows any Throwable unchecked; the cast is erased at runtime, so the original exception
	 * propagates unchanged without being wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable var0) throws T {
		throw (T) var0;
	}
}
