import java.io.DataInputStream;
import java.io.IOException;

public final class TankSquad extends FootballGame {
	private static byte[][][] shapeData;
	private static byte[][] baseShapeData;
	private static byte[][][] frontData;
	private static byte[][][] rearData;
	private static byte[][][] midData;
	private static byte[][][] topData;
	private static int[][] laneSlots = {
		{0, 2, 3, 4, 6},
		{0, 1, 3, 5, 6}
	};
	private static final int[] phaseDelays = {
		4,
		27
	};
	static Camera scene;
	static Resources aim;
	static Panel hud;
	static MatchScreen world;
	private static RenderLayer moveQueue;
	private static RenderLayer fireQueue;
	private static RenderLayer updateQueue;
	private static RenderLayer reloadQueue;
	private static RenderLayer pushQueue;
	private int mode;
	private int phaseEnd;
	private int nextCheck;
	private int aimTimer;
	private int subState;
	private int launchPhase;
	private int step;
	Genome club;
	TankSquad rival;
	int unitCount;
	GameUnit[] units;
	int side;
	private int level;
	boolean playerFlag;
	int team;
	int direction;
	int facing;
	int altKit;
	private int formationMode;
	int stallCount;
	int lane;
	private int formationRow;
	private short[][] formations;
	private int sortedCount;
	private short[] breakoutIndex;
	private short[] breakoutX;
	private short[] breakoutY;
	private int targetX;
	private int targetY;
	private int targetSide;
	int aimLateral;
	private int flankSide;
	int fireDelay;
	int selectedIndex;
	GameUnit leader;
	GameUnit activeTarget;
	GameUnit lastTarget;
	private int retargetTimer;
	boolean busy;
	private int breakoutCount;
	Standing stats;
	int offsetX;
	int offsetY;
	private int aimX;
	private int aimY;
	private int speedLimit;
	int centerY;
	int boxY;
	private GameUnit pendingUnit;
	private GameUnit launchUnit;
	private int launchSlot;
	private int savedX;
	private int savedY;
	private int minRange;
	private int[] fireTable;
	int forcedRange;
	private int presetRange;
	private int rangeLimit;
	private int trend;

	/**
	 * Binds the five draw or update layers of scene to the static queues. scene must be set before
	 * this call and before any squad is built.
	 */
	public static void loadAssets() {
		moveQueue = scene.layer(2);
		fireQueue = scene.layer(1);
		updateQueue = scene.layer(0);
		reloadQueue = scene.layer(3);
		pushQueue = scene.layer(4);
	}

	/**
	 * Loads the tables once, and later calls do nothing. The reads must follow the file's order
	 * exactly: the shape count and shapes, the base table, then the counted front, rear, mid and
	 * top tables.
	 */
	public static void loadData() throws IOException {
		if (shapeData == null) {
			DataInputStream stream;
			int readUnsignedShort;
			shapeData = new byte[readUnsignedShort = (stream = new DataInputStream(openResource("tconst.bin"))).
					readUnsignedShort()][][];
			for (int i = 0; i < readUnsignedShort; i++) {
				shapeData[i] = (byte[][]) (byte[][]) readTable(1, 0, stream);
			}
			baseShapeData = (byte[][]) (byte[][]) readTable(1, 0, stream);
			int readUnsignedShort1;
			frontData = new byte[readUnsignedShort1 = stream.readUnsignedShort()][][];
			for (int i = 0; i < readUnsignedShort1; i++) {
				frontData[i] = (byte[][]) (byte[][]) readTable(1, 0, stream);
			}
			int readUnsignedShort2;
			rearData = new byte[readUnsignedShort2 = stream.readUnsignedShort()][][];
			for (int i = 0; i < readUnsignedShort2; i++) {
				rearData[i] = (byte[][]) (byte[][]) readTable(1, 0, stream);
			}
			int readUnsignedShort3;
			midData = new byte[readUnsignedShort3 = stream.readUnsignedShort()][][];
			for (int i = 0; i < readUnsignedShort3; i++) {
				midData[i] = (byte[][]) (byte[][]) readTable(1, 0, stream);
			}
			int readUnsignedShort4;
			topData = new byte[readUnsignedShort4 = stream.readUnsignedShort()][][];
			for (int i = 0; i < readUnsignedShort4; i++) {
				topData[i] = (byte[][]) (byte[][]) readTable(1, 0, stream);
			}
			stream.close();
		}
	}

	/**
	 * Drops every static scene reference. init() must be called again before any squad is used.
	 */
	public static void release() {
		scene = null;
		aim = null;
		hud = null;
		world = null;
		moveQueue = null;
		fireQueue = null;
		updateQueue = null;
		reloadQueue = null;
		pushQueue = null;
	}

	/**
	 * Rebuilds all 13 formation rows. It must run again whenever unitCount or club.formation changes,
	 * because fillWaveform depends on both.
	 */
	public final void refreshFormations() {
		int i;
		int i1;
		for (i = 0; i < 13; i++) {
			fillWaveform(unitCount, club.formation, i1 = i, formations[i1], 32768);
		}
	}

	/**
	 * Fills samples in this layout: two base values, then the front segment, then either the top
	 * segment (rows 11 and up) or the rear and mid segments. Every byte is scaled as value * scale
	 * >> 10, so scale 32768 multiplies by 32. A formation row holds 22 shorts, and the segments
	 * read here must fit in that.
	 */
	public static void fillWaveform(int i, int i1, int i2, short[] samples, int scale) {
		// shapeData is indexed by 11 - i, so i must be 0..11. Passing unitCount means a squad's
		// shapes change as units are removed.
		byte[] shape = shapeData[11 - i][i1];
		int index = 0;
		index++;
		samples[0] = (short) (baseShapeData[i2][0] * scale >> 10);
		index++;
		samples[1] = (short) (baseShapeData[i2][1] * scale >> 10);
		byte[] front = frontData[shape[0]][i2];
		for (int j = 0; j < front.length; j++) {
			samples[index++] = (short) (front[j] * scale >> 10);
		}
		if (i2 >= 11) {
			byte[] top = topData[shape[3]][i2 - 11];
			for (int j = 0; j < top.length; j++) {
				samples[index++] = (short) (top[j] * scale >> 10);
			}
			return;
		}
		byte[] rear = rearData[shape[1]][i2];
		for (int j = 0; j < rear.length; j++) {
			samples[index++] = (short) (rear[j] * scale >> 10);
		}
		byte[] mid = midData[shape[2]][i2];
		for (int j = 0; j < mid.length; j++) {
			samples[index++] = (short) (mid[j] * scale >> 10);
		}
	}

	/**
	 * unitCount starts at 11, which matches the arrays sized 11. Formation rows are built before
	 * setDirection, and they are independent of direction because z is mirrored only when a row is
	 * applied.
	 */
	public TankSquad(int side, Genome map, int direction, int team) {
		this.units = new GameUnit[11];
		this.formations = new short[13][22];
		this.breakoutIndex = new short[11];
		this.breakoutX = new short[11];
		this.breakoutY = new short[11];
		this.retargetTimer = 0;
		this.rangeLimit = 61440;
		this.side = side;
		this.club = map;
		this.team = team;
		unitCount = 11;
		refreshFormations();
		setDirection(direction);
	}

	/**
	 * Only side 0 at level 1 gets the wider 87040 cone used by findTarget. Every other combination
	 * keeps 61440.
	 */
	public final void setControlMode(int level) {
		this.level = level;
		playerFlag = side == 0 && this.level == 1;
		rangeLimit = 61440;
		if (playerFlag) {
			rangeLimit = 87040;
		}
	}

	/**
	 * Any direction other than -1 counts as facing 1. centerY and boxY take the sign of direction.
	 */
	private void setDirection(int direction) {
		this.direction = direction;
		if (this.direction == -1) {
			facing = 0;
		} else {
			facing = 1;
		}
		centerY = 4152320 * this.direction;
		boxY = 3230720 * this.direction;
	}

	public final void swapSides() {
		setDirection(-direction);
	}

	/**
	 * Each unit's index is kept equal to its array slot. Distances are refreshed because
	 * selectedIndex refers to slots.
	 */
	public final void swapPlayers(int i, int i1) {
		GameUnit tmp = units[i];
		units[i] = units[i1];
		units[i1] = tmp;
		units[i].index = i;
		units[i1].index = i1;
		updateDistances();
	}

	/**
	 * The new unit's slot number is base + 11 plus the substitutions made so far, read before the
	 * counter is incremented. Team 0 therefore gets 11, 12 and so on, and team 1 gets 25, 26 and
	 * so on.
	 */
	public final void launchUnit(int slot, boolean z) {
		launchUnit = units[slot];
		savedX = launchUnit.goalX;
		savedY = launchUnit.goalZ;
		launchSlot = slot;
		// The incoming unit starts at a fixed touchline point and inherits the outgoing unit's
		// formation goal. It only replaces the outgoing unit in units[] later, in updateLaunch.
		int unitType = world.playerOrder[slot];
		StatRecord def = club.getPlayer(unitType);
		int i2 = slotBase() + 11 + this.stats.substitutions;
		Standing stats = this.stats;
		GameUnit launched = launchUnit;
		Standing lu = stats;
		stats.substitutions++;
		lu.subsLog.addElement(new Integer(launched.homeY));
		if (def.position == 0) {
			pendingUnit = new AiTank(def, launchSlot, unitType, this, rival, i2);
		} else {
			pendingUnit = new Enemy(def, launchSlot, unitType, this, rival, i2);
		}
		pendingUnit.applyAnimationFrame();
		scene.add(pendingUnit);
		updateQueue.add(pendingUnit);
		pendingUnit.posX = -2849280;
		pendingUnit.posZ = 532480 * direction;
		pendingUnit.setHeading(0);
		pendingUnit.commitPosition();
		pendingUnit.goalX = savedX;
		pendingUnit.goalZ = savedY;
		if (world.kickVector == launchUnit) {
			world.kickVector = pendingUnit;
		}
		world.camera.follow(launchUnit);
		if (z) {
			world.refreshView();
		}
		clearQueues();
		stopLeader();
		hud.setFirstLabel(launchUnit);
		hud.setMode(4);
		launchPhase = 0;
		// The swap happens after 125 ticks at the latest, or earlier if confirm is pressed.
		step = tick + 125;
	}

	/**
	 * Phase 0 walks the outgoing unit off. The swap happens when confirm is pressed, the deadline
	 * passes, or the unit is in state and within 1250 of its exit point. Phase 1 walks the new
	 * unit to the saved goal and snaps it there if the step was forced.
	 */
	private void updateLaunch() {
		boolean z;
		int a1;
		z = GameCore.consumeAction() || tick >= step;
		switch (launchPhase) {
			case 0:
				{
					a1 = moveAndFollow(launchUnit, 3);
					if (!z && (!GameUnit.allowedActions[launchUnit.stance][1] || a1 > 1250)) {
						break;
					}
					world.replaceUnit(launchUnit, pendingUnit);
					units[launchSlot] = pendingUnit;
					world.camera.follow(pendingUnit);
					if (z) {
						world.refreshView();
					}
					hud.setSecondLabel(pendingUnit);
					hud.setMode(5);
					// pendingUnit is cleared here so that updateAi stops updating it as a separate
					// unit.
					pendingUnit = null;
					scene.remove(launchUnit);
					updateQueue.remove(launchUnit);
					launchUnit = null;
					step = tick + 125;
					launchPhase++;
					return;
				}
			case 1:
				{
					GameUnit unit = units[launchSlot];
					moveAndFollow(unit, -1);
					int a2 = unit.approach(1024, savedX, savedY, false, false, 0);
					if (!z && a2 > 1250) {
						break;
					}
					if (z) {
						unit.posX = savedX;
						unit.posZ = savedY;
					}
					unit.halt();
					world.finishTurn(z);
					break;
				}
			default:
				break;
		}
	}

	public final void runPhase() {
		switch (mode) {
			case 1:
				world.refreshView();
				selectUnit();
				return;

			case 2:
				hud.showMessage(buildSound(72, currentUnit().stats.name), 1, 18);
				return;

			case 3:
			case 4:
				hud.showMessage(buildSound(72, activeTarget.stats.name), 1, 18);
				return;

			case 5:
			case 13:
			case 14:
				hud.showMessage(buildSound(74, world.passer.stats.name), 1, 18);
				return;

			case 8:
				world.refreshView();
				setFormationFrame(12);
				snapToFormation();
				return;

			case 9:
				if (activeTarget != null) {
					activeTarget.setSelected(true);
				}
				hud.showMessage(buildSound(72, rival.currentUnit().stats.name), 1, 18);
				return;

			case 10:
			case 11:
				hud.showMessage(buildSound(72, rival.activeTarget.stats.name), 1, 18);
				return;

			case 15:
			case 16:
				hud.showMessage(buildSound(73, world.receiver.stats.name), 1, 18);
				break;

			default:
				break;
		}
	}

	/**
	 * Gives 5 * 33 / 66 = 2 ticks, or 10 ticks while the user's substitutions wait.
	 */
	private static int computeDeadline() {
		int i;
		i = 5;
		if (world.swapCount > 0) {
			i = 20;
		}
		return tick + (i * 33) / 66;
	}

	/**
	 * Only side 0 owns the input queues, so the other squad never clears them.
	 */
	private void clearQueues() {
		if (side == 0) {
			fireQueue.items.removeAllElements();
			moveQueue.items.removeAllElements();
		}
	}

	private void setGuard(boolean guard) {
		for (int i = 0; i < unitCount; i++) {
			units[i].guard = guard;
		}
	}

	/**
	 * Unit 0 is always a PlayerTank, and the rest are EnemyTank. Slot numbers run consecutively
	 * from slotBase(): 0..10 for team 0 and 14..24 for team 1.
	 */
	public final void setOpponent(TankSquad rival) {
		this.rival = rival;
		int slot = slotBase();
		units[0] = new AiTank(club.getPlayer(0), 0, 0, this, this.rival, slot++);
		scene.add(units[0]);
		updateQueue.add(units[0]);
		for (int i = 1; i < unitCount; i++) {
			units[i] = new Enemy(club.getPlayer(i), i, i, this, this.rival, slot++);
			scene.add(units[i]);
			updateQueue.add(units[i]);
		}
	}

	public final void applyAnimationFrames() {
		for (int i = 0; i < unitCount; i++) {
			units[i].applyAnimationFrame();
		}
	}

	private int slotBase() {
		if (team != 0) {
			return 14;
		}
		return 0;
	}

	/**
	 * Rows hold x,z pairs in >>10 units. z is multiplied by direction, so one row serves both ends
	 * of the pitch.
	 */
	protected final void setFormationFrame(int frame) {
		this.formationRow = frame;
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit;
			(unit = units[i]).goalX = formations[this.formationRow][i + i] << 10;
			unit.goalZ = formations[this.formationRow][i + i + 1] * direction << 10;
		}
	}

	private void snapToFormation() {
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit = units[i];
			GameUnit unit1 = unit;
			unit.posX = unit.goalX;
			unit1.posZ = unit1.goalZ;
			unit1.posY = 0;
			unit1.commitPosition();
		}
		resetTargets();
	}

	/**
	 * Each unit's speed is set from its rangeLimit. updateDistances runs first, so that value is
	 * the fresh ball angle.
	 */
	private void resetTargets() {
		leader = null;
		stallCount = 0;
		lastTarget = null;
		forcedRange = -1;
		updateDistances();
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit = units[i];
			unit.setHeading(unit.desiredHeading);
		}
	}

	/**
	 * The waypoint tails are staggered by roughly 98..101 per position from the end of the list,
	 * so units never stack on one spot.
	 */
	public final void presentPlayers() {
		short s = (short) (100 * direction);
		short s1 = (short) (200 * direction);
		for (int i = 0; i < unitCount; i++) {
			units[i].setWaypoints(new short[] {
				-2300, s, -2100, s1, -2000, (short) ((300 + (unitCount - i) * (98 + randomBelow(4))) * direction)
			}, false);
		}
		minRange = 184320;
		fireTable = (new int[] {
			0, 0, 0, 2
		});
	}

	public final void setTargets(short[] samples) {
		for (int i = 0; i < unitCount; i++) {
			units[i].setWaypoints(samples, false);
		}
		minRange = 0x7fffffff;
		fireTable = (new int[] {
			0
		});
	}

	/**
	 * Returns 90 only when entering mode 6, and 0 otherwise.
	 */
	public final int playAnimation(int phase) {
		mode = phase;
		switch (mode) {
			case 1:
				selectUnit();
				break;
			case 2:
				hud.showMessages(new byte[][] {
					getText(82), buildSound(72, currentUnit().stats.name)
				}, new short[] {
					1, 1
				}, 18);
				clearQueues();
				speedLimit = 7;
				phaseEnd = tick + 25;
				break;
			case 3:
				{
					clearQueues();
					subState = 0;
					activeTarget = lastTarget = units[0];
					int i = 351;
					if (world.targetX < 0) {
						i = -351;
					}
					activeTarget.setWaypoints(new short[] {
						(short) i, (short) ((int) (centerY * 983L >> 10) >> 10), (short) (world.targetX >> 10),
						(short) (centerY >> 10)
					}, true);
					hud.showMessage(buildSound(72, activeTarget.stats.name), 1, 18);
					break;
				}
			case 4:
				clearQueues();
				subState = 0;
				phaseEnd = tick + 20;
				if (world.targetX > 0) {
					flankSide = 1;
					// The aim point lies 256000 beyond the target on the ball's side, and the
					// kicker is chosen near a point 81920 inward.
					targetX = world.targetX + 256000;
					targetSide = world.targetX - 81920;
				} else {
					flankSide = 0;
					targetX = world.targetX - 256000;
					targetSide = world.targetX + 81920;
				}
				if (this.facing == 0) {
					targetY = world.targetZ + 81920;
				} else {
					targetY = world.targetZ - 81920;
				}
				activeTarget = lastTarget = unitAt(targetSide, world.targetZ);
				setFormationFrame(7);
				hud.showMessage(buildSound(72, activeTarget.stats.name), 1, 18);
				this.stats.corners++;
				break;
			case 5:
				clearQueues();
				stopLeader();
				subState = 0;
				if (world.receiver.isPastLineAt(world.targetZ)) {
					presetRange = 3114240;
					rival.presetRange = 3114240;
					speedLimit = 20;
				} else {
					presetRange = -1;
					rival.presetRange = -1;
					speedLimit = 10;
				}
				hud.showMessage(buildSound(74, world.passer.stats.name), 1, 18);
				break;
			case 6:
				{
					GameUnit playerUnit;
					// The flag is true when the scorer belongs to the other squad. goalsLog grows
					// in triples of scorer id, game time and this flag.
					boolean z = (playerUnit = world.ballTarget).squad != this;
					Standing stats = this.stats;
					int e5 = world.gameTime;
					boolean z1 = z;
					int i = e5;
					GameUnit unit = playerUnit;
					Standing lu = stats;
					stats.goalsLog.addElement(new Integer(unit.homeY));
					lu.goalsLog.addElement(new Integer(i));
					lu.goalsLog.addElement(new Boolean(z1));
					hud.recordFrame(playerUnit, z);
					if (z) {
						hud.showMessage(buildSound(81, playerUnit.stats.name), 3, 15);
					} else {
						hud.showMessage(buildSound(80, playerUnit.stats.name), 5, 15);
					}
					clearQueues();
					// The sign of offsetX is either -1 or +1, taken from bit 1 of a random int.
					offsetX = (2498560 - (512000 + randomBelow(1024) * 500)) * ((random.nextInt() & 2) - 1);
					offsetY = (4152320 - (409600 + randomBelow(1024) * 300)) * rival.direction;
					phaseEnd = tick + 10;
					return 90;
				}
			case 7:
				clearQueues();
				break;

			case 8:
				clearQueues();
				setFormationFrame(12);
				snapToFormation();
				break;

			case 9:
				clearQueues();
				phaseEnd = tick + 20;
				break;

			case 10:
				clearQueues();
				break;

			case 11:
				{
					clearQueues();
					setFormationFrame(8);
					short[] ss = formations[this.formationRow];
					for (int i = 0; i < unitCount; i++) {
						int i1 = i + i;
						// A unit guards only when its row-8 spot is exactly (±352, 4000).
						units[i].guard = (ss[i1] == -352 || ss[i1] == 352) && ss[i1 + 1] == 4000;
					}

					break;
				}
			case 12:
				clearQueues();
				if (world.busy != 0) {
					subState = 0;
					phaseEnd = tick + 25;
				}
				break;
			case 13:
				clearQueues();
				stopLeader();
				Camera.follower.reset();
				targetY = world.targetZ + 256000 * direction;
				if (world.targetX >= 0) {
					targetX = world.targetX + 204800;
				} else {
					targetX = world.targetX - 204800;
				}
				activeTarget = lastTarget = world.receiver;
				presetRange = 8304640;
				rival.presetRange = 827220;
				subState = -1;
				hud.showMessage(buildSound(74, world.passer.stats.name), 1, 18);
				break;
			case 14:
				clearQueues();
				if (world.busy != 0) {
					subState = 0;
					phaseEnd = tick + 25;
				}
				break;

			case 15:
				clearQueues();
				stopLeader();
				Camera.follower.reset();
				if (this.facing == 0) {
					targetX = world.targetX + 61440;
					targetY = world.targetZ - 256000;
				} else {
					targetX = world.targetX - 61440;
					targetY = world.targetZ + 256000;
				}
				activeTarget = lastTarget = world.receiver;
				setGuard(true);
				setFormationFrame(9);
				subState = -1;
				hud.showMessages(new byte[][] {
					buildSound(76, world.passer.stats.name), buildSound(73, world.receiver.stats.name)
				}, new short[] {
					0, 1
				}, 18);
				break;

			case 16:
				{
					clearQueues();
					stopLeader();
					AiTank lq;
					(lq = (AiTank) units[0]).mode = 0;
					lq.halt();
					world.attachBall(lq);
					setFormationFrame(10);
					setGuard(true);
					if (world.busy != 0) {
						subState = 0;
						phaseEnd = tick + 25;
					}
					break;
				}
			case 17:
				{
					clearQueues();
					// Units are spread backward in x, by 300..570 per unit, starting at -3942400.
					int i = -3942400;
					for (int i1 = 0; i1 < unitCount; i1++) {
						GameUnit unit;
						(unit = units[i1]).posX = i;
						unit.posZ = (87040 + randomBelow(1024) * 30) * direction;
						unit.posY = 0;
						i -= 307200 + randomBelow(1024) * 270;
						unit.commitPosition();
					}
					resetTargets();
					break;
				}
			case 18:
				{
					clearQueues();
					stopLeader();
					for (int i = 0; i < unitCount; i++) {
						units[i].setWaypoints(new short[] {
							-2540, (short) ((randomBelow(1024) * 300 - 153600) >> 10), -3850,
							(short) ((randomBelow(1024) * 100 - 51200) >> 10)
						}, true);
					}
					// This share of ticks, as a percentage, divides by elapsedTicks, which must be
					// non-zero. Stage 24 averages it with the stage-13 value.
					int i = (breakoutCount * 100) / (world.clockTicks >> 10);
					switch (world.phase) {
						case 13:
							stats.possession = i;
							break;

						case 24:
							stats.possession = stats.possession + i >> 1;
							break;

						default:
							break;
					}

					breakoutCount = 0;
					break;
				}
			case 19:
				world.enableAi();
				world.advance();
				break;
			default:
				break;
		}
		return 0;
	}

	private void controlBasic() {
		if (activeTarget != null) {
			activeTarget.updateControl();
			activeTarget.updateAttack();
		}
		GameUnit target;
		if ((target = GameUnit.targetUnit) != null && target != activeTarget && target.squad == this) {
			target.updateRetreat();
		}
		updateOthers(target);
	}

	private void controlAdvanced() {
		if (activeTarget != null) {
			activeTarget.updateControl();
		}
		GameUnit target = GameUnit.targetUnit;
		if (activeTarget != null && target != activeTarget) {
			activeTarget.updateChase();
		}
		if (target != null && target.squad == this) {
			target.updateDefend();
		}
		updateOthers(target);
	}

	/**
	 * Support duty depends on whether this squad holds the ball, set through formationMode in
	 * updateAi. The active unit and the given unit are always skipped.
	 */
	private void updateOthers(GameUnit skip) {
		if (formationMode == 1) {
			for (int i = unitCount - 1; i >= 0; i--) {
				GameUnit other;
				if ((other = units[i]) != activeTarget && other != skip) {
					other.updatePatrol();
				}
			}

			return;
		}
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other;
			if ((other = units[i]) != activeTarget && other != skip) {
				other.updateIdle();
			}
		}

	}

	/**
	 * Order each tick is: steering, unit update, possession counters, goals, distances, animation.
	 * Goals use the positions after update, and animation sees fresh distances.
	 */
	public final void update() {
		if (world.autoPlay && lane >= 3 && this.leader != null && this.leader.stance == 1) {
			checkEventTimer();
		}
		GameUnit holder;
		if ((holder = aim.getTarget()) != null && holder.squad == this) {
			formationMode = 1;
		} else {
			formationMode = 0;
		}
		busy = true;
		if (world.substitutionPending) {
			if (this == world.activePlayer) {
				updateLaunch();
			} else {
				followAll();
			}
		} else {
			switch (mode) {
				case 0:
				case 19:
					{
						activeTarget = this.leader;
						// After switching, retargeting is blocked for 5 ticks so control does not
						// flicker between units.
						if (activeTarget == null && retargetTimer < tick && selectedIndex >= 0) {
							if (units[selectedIndex].stats.position != 0) {
								activeTarget = units[selectedIndex];
							} else if (mode == 19) {
								activeTarget = findNearest(units[selectedIndex], aim.posX, aim.posZ);
							}
						}
						if (activeTarget == null) {
							activeTarget = lastTarget;
						}
						if (side == 0) {
							if (activeTarget != lastTarget) {
								retargetTimer = tick + 5;
								if (lastTarget != null) {
									lastTarget.setSelected(false);
								}
								if (activeTarget != null) {
									if (activeTarget.stats.position != 0) {
										activeTarget.setHeading(activeTarget.desiredHeading);
									}
									moveQueue.add(activeTarget);
								}
								lastTarget = activeTarget;
							}
							switch (level) {
								case 0:
									controlBasic();
									break;
								case 1:
									controlAdvanced();
									break;
								default:
									break;
							}
							break;
						}
						if (activeTarget != lastTarget) {
							retargetTimer = tick + 5;
							if (lastTarget != null) {
								lastTarget.setSelected(false);
							}
							lastTarget = activeTarget;
						}
						controlAdvanced();
						break;
					}
				case 1:
					{
						pollInput();
						if (side == 0) {
							if (activeTarget.smokeShown) {
								world.cued = true;
								if (GameCore.consumeAction()) {
									world.ballHandler.setMusic(false);
									activeTarget.startPlan(0);
									world.stageEndTick = tick + 1;
									world.advance();
								}
							}
							break;
						}
						boolean z = false;
						if (world.swapCount > 0) {
							if (tick == nextCheck - 1) {
								world.cued = true;
							} else if (tick >= nextCheck) {
								z = true;
							}
						} else {
							z = shouldAct();
						}
						if (z) {
							world.ballHandler.setMusic(false);
							activeTarget.startPlan(0);
							world.stageEndTick = tick + 1;
							world.advance();
						}
						break;
					}
				case 2:
					if (tick < phaseEnd) {
						moveAndFollow(currentUnit(), 0);
						if (tick == phaseEnd - 1) {
							world.cued = true;
							aim.placeAt(world.targetX, 0, world.targetZ);
						}
						break;
					}
					if (tick == phaseEnd) {
						currentUnit().startKick(1);
						if (side == 1) {
							nextCheck = tick + 30;
							break;
						}
						nextCheck = tick + 100;
						break;
					}
					pollInput();
					// The receiving point is 614400 ±204800 on each axis.
					updateAttack(1, 614400 + (randomBelow(1024) - 512) * 400, 614400 + (randomBelow(1024) - 512) * 400);
					break;
				case 3:
					{
						CameraFollower follower = Camera.follower;
						forcedRange = 4152320;
						rival.forcedRange = 2076160;
						moveAndFollow(activeTarget, -1);
						switch (subState) {
							case 0:
								stopLeader();
								if (GameUnit.allowedActions[activeTarget.stance][1] && activeTarget.chance(1024)) {
									activeTarget.halt();
									aim.placeAt(world.targetX, 0, world.targetZ);
									follower.follow(aim);
									phaseEnd = computeDeadline();
									subState = 11;
								}
								break;

							case 1:
								pollInput();
								if (tick == phaseEnd) {
									if (side == 0) {
										activeTarget.setSelected(true);
										// The aim window scales inversely with kickPower, and the
										// 66/33 factor doubles it. kickPower must be non-zero.
										int i = (int) (3354624L / activeTarget.speedScaled) * 66 / 33;
										int i1 = (int) (47185920L / i) + 512 >> 10;
										hud.startAim(0, 20480, (-i * i1 >> 1) + rival.facing * 184320);
										hud.aimer.setLimits(i, i1);
										hud.aimer.setStep(10240);
										hud.setMode(1);
										subState = 2;
									} else {
										subState = 3;
										world.advance();
									}
								}
								break;

							case 2:
								{
									pollInput();
									hud.aimer.animate();
									int i = 0;
									if (GameCore.keyFire) {
										GameCore.keyFire = false;
										i = 327680;
									}
									if (GameCore.keyStar || GameCore.keyPound) {
										GameCore.keyPound = false;
										GameCore.keyStar = false;
										i = 409600;
									}
									if (GameCore.key0) {
										GameCore.key0 = false;
										i = 491520;
									}
									if (i > 0) {
										activeTarget.shotPower = i;
										activeTarget.shotHeight = hud.aimer.angleY;
										activeTarget.shotSide = hud.aimer.spanY + 92160;
										hud.hideAim();
										subState = 3;
										world.advance();
									}
									break;
								}

							case 3:
								activeTarget.moveToBall(1024);
								if (activeTarget.distance < 153600 && activeTarget.tryShellPattern(GameUnit.burstCodes, 71680, 0)) {
									activeTarget.kicking = true;
									subState = 4;
								}
								break;

							case 4:
								if (aim.active) {
									aim.landed = true;
									world.endPhase(-1);
									world.stageEndTick = tick + 1;
								}
								break;

							case 11:
								if (tick == phaseEnd - 1) {
									world.cued = true;
									break;
								}
								if (tick >= phaseEnd && GameUnit.allowedActions[activeTarget.stance][1] &&
										activeTarget.approach(1024, world.targetX, centerY, true, true, 0) <= 1250) {
									world.cued = false;
									((AiTank) activeTarget).mode = 0;
									activeTarget.halt();
									activeTarget.updateHeading();
									aim.touchDelay = 2;
									aim.holder = activeTarget;
									// phaseDelays gives side 0 a wait of 4 ticks and side 1 a wait
									// of 27 ticks.
									phaseEnd = tick + phaseDelays[side];
									if (side == 1) {
										hud.setMode(1);
									}
									subState = 1;
								}
								break;

							default:
								break;
						}
						break;
					}
				case 4:
					{
						CameraFollower follower = Camera.follower;
						moveAndFollow(activeTarget, -1);
						switch (subState) {
							case 0:
								if (tick < phaseEnd) {
									activeTarget.approach(1228, targetX, targetY, true, true, 0);
									if (tick == phaseEnd - 1) {
										world.cued = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									world.cued = false;
									aim.placeAt(targetSide, 0, world.targetZ);
									aim.touchDelay = 2;
									aim.holder = activeTarget;
									follower.follow(aim);
									nextCheck = tick + phaseDelays[side];
									break;
								}
								if (tick > phaseEnd) {
									pollInput();
									if (GameUnit.allowedActions[activeTarget.stance][1] &&
											activeTarget.approach(1228, targetX, targetY, true, true, 0) <= 1250) {
										activeTarget.halt();
										activeTarget.updateHeading();
										if (side == 1) {
											hud.setMode(1);
										}
										subState = 1;
									}
								}
								break;

							case 1:
								pollInput();
								if (tick >= nextCheck) {
									if (side == 0) {
										activeTarget.setSelected(true);
										int i = (int) (2097152L / activeTarget.speedScaled) * 66 / 33;
										int i1 = (int) (31457280L / i) + 512 >> 10;
										hud.startAim(1, 17920, (new int[][] {
											{
												281600, 56320
											}, {
												240640, 97280
											}
										})[facing][flankSide]);
										hud.aimer.setLimits(i, i1);
										hud.aimer.setStep(5120);
										hud.setMode(2);
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										subState = 5;
										world.advance();
									}
								}
								break;

							case 2:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lock();
									hud.aimer.startPower();
									int i = (int) (7340032L / activeTarget.speedScaled) * 66 / 33;
									hud.aimer.setPowerRate((int) (((long) i << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lockPower();
									hud.startPowerBar(100 * activeTarget.scaleFactor, (int) (7340032L / activeTarget.speedScaled) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									activeTarget.shotHeight = hud.aimer.angleY;
									activeTarget.shotSide = hud.aimer.spanY + 92160;
									activeTarget.shotPower = 153600 + hud.progress * 3;
									activeTarget.shotSpin = hud.aimer.angleX;
									hud.reset();
									hud.hideAim();
									hud.setMode(1);
									subState = 5;
									world.advance();
								}
								break;

							case 5:
								activeTarget.moveToBall(716);
								if (activeTarget.distance < 153600 && activeTarget.tryShellPattern(GameUnit.fireCodes, 0, 0)) {
									activeTarget.kicking = true;
									subState = 6;
								}
								break;

							case 6:
								if (aim.active) {
									aim.landed = true;
									rival.setGuard(false);
									world.endPhase(-1);
									world.stageEndTick = tick + 1;
								}
								break;

							default:
								break;
						}
						break;
					}
				case 5:
					forcedRange = presetRange;
					switch (subState) {
						case 0:
							{
								stopLeader();
								GameUnit target = world.receiver;
								if (!GameUnit.allowedActions[target.stance][1]) {
									moveAndFollow(target, -1);
									break;
								}
								// Play resumes only when the shooter is close, every unit of both
								// squads is on the pitch, and world.busy is 0.
								if (moveAndFollow(target, 1) < 1250 && allOnPitch() && rival.allOnPitch() && world.busy == 0) {
									phaseEnd = computeDeadline();
									subState++;
								}
								break;
							}
						case 1:
							{
								GameUnit target = world.receiver;
								int a1 = moveAndFollow(target, 1);
								if (tick == phaseEnd - 1) {
									world.cued = true;
									aim.placeAt(world.targetX, 0, world.targetZ);
									break;
								}
								if (a1 < 1250 && tick >= phaseEnd) {
									hud.showMessage(buildSound(72, target.stats.name), 1, 18);
									target.updateHeading();
									target.startKick(0);
									if (side == 1) {
										nextCheck = tick + 30;
									} else {
										nextCheck = tick + 100;
									}
									subState++;
								}
								break;
							}
						case 2:
							updateAttack(0, 409600, 409600);
							break;
						default:
							break;
					}

					break;
				case 6:
					stopLeader();
					if (GameCore.consumeAction()) {
						world.stageEndTick = tick + 1;
					}
					if (tick == phaseEnd) {
						Camera.follower.follow(world.ballTarget);
					}
					for (int i = unitCount - 1; i >= 0; i--) {
						units[i].tryLockOn();
					}

					break;
				case 7:
					stopLeader();
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						(other = units[i]).halt();
						if (GameUnit.allowedActions[other.stance][1] && chance(40, 500)) {
							other.setMode(1);
						}
					}

					break;
				case 9:
					{
						stopLeader();
						GameUnit unit = null;
						if (side == 0 && tick >= phaseEnd) {
							if (tick == phaseEnd && activeTarget != null) {
								activeTarget.setSelected(true);
							}
							if (activeTarget != null) {
								(unit = activeTarget).updateInputState();
								unit.updateBehaviour();
							}
						} else {
							GameUnit rivalLeader = rival.leader;
							GameUnit a42;
							if (rivalLeader != null && (a42 = GameUnit.previousTarget) != null) {
								int x = a42.posX;
								int z = a42.posZ;
								unit = unitAt(x, z);
								int i;
								if (x > 0) {
									i = x - 122880;
								} else {
									i = x + 122880;
								}
								int i1;
								if (z > 0) {
									i1 = z + 122880;
								} else {
									i1 = z - 122880;
								}
								unit.approach(819, i, i1, false, false, 0);
							}
						}
						moveAndFollow(unit, -1);
						break;
					}
				case 10:
				case 11:
					stopLeader();
					followAll();
					break;
				case 12:
					stopLeader();
					forcedRange = presetRange;
					if (world.busy != 0) {
						updateSetPiece();
					} else {
						followAll();
					}
					break;
				case 13:
					{
						CameraFollower follower = Camera.follower;
						forcedRange = presetRange;
						moveAndFollow(activeTarget, -1);
						switch (subState) {
							case -1:
								{
									stopLeader();
									activeTarget.halt();
									if (allOnPitch() && rival.allOnPitch() && world.busy == 0) {
										rival.planBreakout();
										phaseEnd = tick + 20;
										subState++;
									}
									break;
								}
							case 0:
								pollInput();
								if (tick < phaseEnd) {
									stopLeader();
									activeTarget.halt();
									if (tick == phaseEnd - 1) {
										world.cued = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									world.cued = false;
									hud.showMessage(buildSound(72, activeTarget.stats.name), 1, 18);
									aim.placeAt(world.targetX, 0, world.targetZ);
									aim.touchDelay = 2;
									aim.holder = activeTarget;
									follower.follow(aim);
									nextCheck = tick + phaseDelays[side];
									panCamera(512);
									break;
								}
								if (tick > phaseEnd && GameUnit.allowedActions[activeTarget.stance][1] &&
										activeTarget.approach(614, targetX, targetY, false, true, 0) <= 1250) {
									activeTarget.halt();
									activeTarget.updateHeading();
									if (rival.breakoutReady()) {
										subState = 1;
									}
								}
								break;

							case 1:
								pollInput();
								if (tick >= nextCheck) {
									AiTank lq;
									(lq = (AiTank) rival.units[0]).mode = 1;
									lq.halt();
									if (side == 0) {
										activeTarget.setSelected(true);
										int i = (int) (3354624L / activeTarget.speedScaled) * 66 / 33;
										int i1 = (int) (73400320L / i) + 512 >> 10;
										hud.startAim(2, 17920, this.aimLateral - 92160 + (-i * i1 >> 1));
										hud.aimer.setLimits(i, i1);
										hud.aimer.setStep(5120);
										hud.setMode(2);
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										activeTarget.shotHeight = 17920 + (randomBelow(1024) - 512) * 20;
										activeTarget.shotSide = this.aimLateral + (randomBelow(1024) - 512) * 40;
										activeTarget.shotPower = 256000 + randomBelow(1024) * 150;
										activeTarget.shotSpin = (randomBelow(1024) - 512) * 12;
										subState = 5;
										world.advance();
									}
								}
								break;

							case 2:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lock();
									hud.aimer.startPower();
									int i = (int) (7340032L / activeTarget.speedScaled) * 66 / 33;
									hud.aimer.setPowerRate((int) (((long) i << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lockPower();
									hud.startPowerBar(100 * activeTarget.scaleFactor, (int) (7340032L / activeTarget.speedScaled) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									activeTarget.shotHeight = hud.aimer.angleY;
									activeTarget.shotSide = hud.aimer.spanY + 92160;
									activeTarget.shotPower = 153600 + hud.progress * 3;
									activeTarget.shotSpin = hud.aimer.angleX;
									hud.reset();
									hud.hideAim();
									hud.setMode(1);
									panCamera(409);
									subState = 5;
									world.advance();
								}
								break;

							case 5:
								activeTarget.moveToBall(665);
								if (activeTarget.distance < 153600 && activeTarget.tryShellPattern(GameUnit.fireCodes, 0, 0)) {
									activeTarget.kicking = true;
									subState = 6;
								}
								break;

							case 6:
								if (aim.active) {
									aim.landed = true;
									setGuard(false);
									rival.setGuard(false);
									rival.endBreakout();
									world.endPhase(-1);
									world.stageEndTick = tick + 1;
								}
								break;

							default:
								break;
						}
						break;
					}
				case 14:
					{
						stopLeader();
						forcedRange = presetRange;
						if (world.busy != 0) {
							updateSetPiece();
						} else {
							AiTank lq = (AiTank) units[0];
							if (GameUnit.allowedActions[lq.stance][1]) {
								lq.mode = 0;
								lq.halt();
								world.attachBall(lq);
							}
							followAll();
						}
						break;
					}
				case 15:
					{
						CameraFollower follower = Camera.follower;
						moveAndFollow(activeTarget, -1);
						switch (subState) {
							case -1:
								{
									stopLeader();
									activeTarget.halt();
									if (allOnPitch() && rival.allOnPitch() && world.busy == 0) {
										phaseEnd = tick + 20;
										subState++;
									}
									break;
								}
							case 0:
								if (tick < phaseEnd) {
									stopLeader();
									activeTarget.halt();
									if (tick == phaseEnd - 1) {
										world.cued = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									world.cued = false;
									aim.placeAt(world.targetX, 0, world.targetZ);
									aim.touchDelay = 2;
									follower.follow(aim);
									follower.setOffset(this.direction * 163840, -512000 * this.direction);
									nextCheck = tick + phaseDelays[side];
									break;
								}
								if (tick > phaseEnd) {
									pollInput();
									if (GameUnit.allowedActions[activeTarget.stance][1] &&
											activeTarget.approach(614, targetX, targetY, false, true, 0) <= 1250 &&
											rival.units[0].distanceSq() <= 1250) {
										activeTarget.halt();
										activeTarget.updateHeading();
										subState = 1;
									}
								}
								break;

							case 1:
								pollInput();
								if (tick >= nextCheck) {
									AiTank lq;
									(lq = (AiTank) rival.units[0]).mode = 1;
									lq.halt();
									if (side == 0) {
										activeTarget.setSelected(true);
										int i = (int) (3354624L / activeTarget.speedScaled) * 66 / 33;
										int i1 = (int) (73400320L / i) + 512 >> 10;
										hud.startAim(2, 17920, (-i * i1 >> 1) + rival.facing * 184320);
										hud.aimer.setLimits(i, i1);
										hud.aimer.setStep(5120);
										hud.setMode(2);
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										pushQueue.add(lq);
										subState = 7;
									}
								}
								break;

							case 2:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lock();
									hud.aimer.startPower();
									int i = (int) (7340032L / activeTarget.speedScaled) * 66 / 33;
									hud.aimer.setPowerRate((int) (((long) i << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.lockPower();
									hud.startPowerBar(100 * activeTarget.scaleFactor, (int) (7340032L / activeTarget.speedScaled) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								pollInput();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									activeTarget.shotHeight = hud.aimer.angleY;
									activeTarget.shotSide = hud.aimer.spanY + 92160;
									activeTarget.shotPower = 153600 + hud.progress * 3;
									activeTarget.shotSpin = hud.aimer.angleX;
									hud.reset();
									hud.hideAim();
									hud.setMode(1);
									follower.setOffset(0, -512000 * this.direction);
									subState = 5;
									world.advance();
								}
								break;

							case 5:
								activeTarget.moveToBall(665);
								if (activeTarget.distance < 153600 && activeTarget.tryShellPattern(GameUnit.fireCodes, 0, 0)) {
									activeTarget.kicking = true;
									subState = 6;
								}
								break;

							case 6:
								if (aim.active) {
									aim.landed = true;
									setGuard(false);
									rival.setGuard(false);
									world.endPhase(-1);
									world.stageEndTick = tick + 1;
								}
								break;

							case 7:
								{
									pollInput();
									AiTank lq = (AiTank) rival.units[0];
									if (GameCore.keyLeft) {
										GameCore.keyLeft = false;
										lq.aimMode = facing << 1;
									} else if (GameCore.keyRight) {
										GameCore.keyRight = false;
										lq.aimMode = rival.facing << 1;
									} else if (GameCore.keyUp) {
										GameCore.keyUp = false;
										lq.aimMode = 3;
									} else if (GameCore.keyDown) {
										GameCore.keyDown = false;
										lq.aimMode = 1;
									}
									if (lq.aimMode != -1) {
										// When the keeper has guessed a side, the shot zone is
										// random (0..3), and the shot's height and side follow
										// that zone. The guess itself does not change them.
										lq.lastAimMode = randomBelow(4);
										activeTarget.shotSide = 92160 * this.direction;
										switch (lq.lastAimMode) {
											case 0:
												activeTarget.shotHeight = 5120 + randomBelow(1024) * 17;
												activeTarget.shotSide -= 14336 + (randomBelow(1024) << 3);
												break;

											case 1:
												activeTarget.shotHeight = 5120;
												break;

											case 2:
												activeTarget.shotHeight = 5120 + randomBelow(1024) * 17;
												activeTarget.shotSide += 14336 + (randomBelow(1024) << 3);
												break;

											case 3:
												activeTarget.shotHeight = 23552;
												break;

											default:
												break;
										}
										activeTarget.shotPower = 225280 + randomBelow(1024) * 60;
										pushQueue.remove(lq);
										subState = 5;
										world.advance();
									}
									break;
								}
							default:
								break;
						}
						break;
					}
				case 16:
					stopLeader();
					if (world.busy != 0) {
						updateSetPiece();
					} else {
						followAll();
					}
					break;
				case 17:
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						if ((other = units[i]).chance(1024)) {
							other.setMode(fireTable[randomBelow(fireTable.length)]);
							if (minRange != 0x7fffffff) {
								other.setHeading(minRange);
							} else {
								other.setHeading(other.desiredHeading);
							}
						} else if (other.stance == 0 && world.phase > 3 && world.phase < 10 && chance(50, 500)) {
							other.setMode(fireTable[randomBelow(fireTable.length)]);
						}
					}

					break;
				case 18:
					stopLeader();
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						if ((other = units[i]).chance(20)) {
							other.halt();
						}
					}

					break;
				default:
					break;
			}
		}
		busy = false;
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].onExit();
		}

		if (pendingUnit != null) {
			pendingUnit.onExit();
		}
		if (world.autoPlay) {
			if (formationMode == 0) {
				stallCount = 0;
			} else {
				breakoutCount++;
				stallCount++;
			}
		}
		updateGoals();
		updateDistances();
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].refreshDisplay();
		}

		if (pendingUnit != null) {
			pendingUnit.refreshDisplay();
		}
		if (aim.touchDelay > 0) {
			aim.touchDelay--;
		}
	}

	/**
	 * Applies each unit's stamina, which drifts while play runs, to its speed and kick values.
	 * MatchScreen calls this every 32 ticks of play.
	 */
	public final void think() {
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].updateRange();
		}
	}

	public final void halt() {
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].commitPosition();
		}

	}

	/**
	 * Subject 0 waits for phaseEnd, then runs 35 ticks in subject 1. Subject 2 exists only when
	 * busy is 131072, and it walks the unit off. After that the squad shrinks while more than 7
	 * units remain; otherwise the match ends with the rival at least one goal ahead.
	 */
	private void updateSetPiece() {
		GameUnit passer = world.passer;
		switch (subState) {
			case 0:
				{
					moveAndFollow(passer, -1);
					passer.halt();
					if (tick == phaseEnd) {
						playEffect(10);
						reloadQueue.add(passer);
						passer.setMode(1);
						int i;
						if (world.busy == 65536) {
							passer.explosionFrame = 0;
							i = 29;
						} else {
							passer.explosionFrame = 1;
							i = 30;
						}
						hud.showBanner(i, 3, 0);
						phaseEnd = tick + 35;
						subState = 1;
						return;
					}
					break;
				}
			case 1:
				{
					moveAndFollow(passer, -1);
					if (tick == phaseEnd) {
						reloadQueue.remove(passer);
						if (world.busy == 131072) {
							subState = 2;
							return;
						}
						world.busy = 0;
						world.advance();
						return;
					}
					break;
				}
			case 2:
				{
					int a1 = moveAndFollow(passer, 2);
					if (!GameCore.consumeAction() && (!GameUnit.allowedActions[passer.stance][1] || a1 > 1250)) {
						break;
					}
					world.busy = 0;
					world.advance();
					if (unitCount > 7) {
						GameUnit unit = passer;
						TankSquad squad = this;
						scene.remove(unit);
						updateQueue.remove(unit);
						squad.unitCount--;
						int i;
						// Later units shift down one slot and their indices drop, so index still
						// equals slot.
						for (int i1 = i = unit.index; i1 < squad.unitCount; i1++) {
							squad.units[i1] = squad.units[i1 + 1];
							squad.units[i1].index--;
						}

						// Rows are rebuilt for the new unitCount. Cached targets and the static
						// pointers in GameUnit are cleared because they may refer to the removed
						// unit.
						squad.refreshFormations();
						squad.lastTarget = null;
						squad.activeTarget = null;
						GameUnit.refreshBoard();
						if (world.activePlayer == squad) {
							world.removeFromOrder(i);
						}
						aim.placeAt(world.targetX, 0, world.targetZ);
						world.camera.follow(aim);
						world.refreshView();
						return;
					}
					world.beginHalf();
					rival.stats.goals = Math.max(rival.stats.goals, stats.goals + 1);
					hud.clearMessage();
					hud.showMessage(getText(94), 3, 0);
					break;
				}
			default:
				break;
		}
	}

	private void selectUnit() {
		setFormationFrame(11);
		snapToFormation();
		activeTarget = lastTarget = units[selectedIndex];
		activeTarget.tryFire(1);
		activeTarget.busy = false;
		GameUnit target = findTarget(activeTarget, 0);
		GameUnit.targetUnit = target;
		GameUnit.lockedTarget = target;
		GameUnit.previousTarget = target;
		if (side == 0) {
			clearQueues();
			moveQueue.add(activeTarget);
			fireQueue.add(GameUnit.previousTarget);
			if (playerFlag) {
				// The result is either 1 or 2, chosen by the parity of the tick.
				fireDelay = 1 + (tick & 1);
			}
		} else {
			speedLimit = 7;
			nextCheck = tick + 30;
			fireDelay = 1 + (tick & 1);
		}
		hud.showMessage(buildSound(72, activeTarget.stats.name), 1, 15);
	}

	public final void startDemo() {
		clearQueues();
		setFormationFrame(3);
		snapToFormation();
		lastTarget = null;
		activeTarget = null;
	}

	private boolean allOnPitch() {
		for (int i = unitCount - 1; i >= 0; i--) {
			if (MatchScreen.isOffPitch(units[i])) {
				return false;
			}
		}

		return true;
	}

	private void stopLeader() {
		if (leader != null) {
			leader.tryAttack(0);
		}
	}

	/**
	 * Moves one unit by mode and has every other unit follow formation at the same random speed.
	 * Mode -1 moves nobody directly and returns Integer.MAX_VALUE.
	 */
	private int moveAndFollow(GameUnit unit, int mode) {
		int result = 0x7fffffff;
		int speed = randomSpeed();
		switch (mode) {
			case 0:
				unit.moveToBall(speed);
				result = unit.distance;
				break;

			case 1:
				result = unit.approach(speed, world.targetX, world.targetZ, false, true, 0);
				break;

			case 2:
				result = unit.approach(speed, -2849280, 0, true, true, 0);
				break;

			case 3:
				result = unit.approach(speed, -2849280, 409600 * direction, true, true, 0);
				break;

			default:
				break;
		}
		for (int i2 = unitCount - 1; i2 >= 0; i2--) {
			GameUnit other;
			if ((other = units[i2]) != unit) {
				other.moveFacing(speed, 0);
			}
		}

		return result;
	}

	private void followAll() {
		int speed = randomSpeed();
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].moveFacing(speed, 0);
		}

	}

	/**
	 * Returns a speed in 512..1024. At trend 0 it is always 768, and it rises as trend rises.
	 */
	private int randomSpeed() {
		return 768 + randomRange(-256, 256);
	}

	private void updateAttack(int i, int i1, int i2) {
		leader.updateControl();
		GameUnit target = GameUnit.previousTarget;
		int speed = randomSpeed();
		for (int i3 = unitCount - 1; i3 >= 0; i3--) {
			GameUnit other;
			if ((other = units[i3]) != leader && other != target) {
				other.moveFacing(speed, 0);
			}
		}

		if (target != null) {
			if (target.stats.position == 0) {
				target.moveFacing(speed, 0);
			} else {
				if (aimTimer <= tick) {
					aimX = leader.offsetXByVelocity(i1);
					aimY = leader.offsetYByVelocity(i2);
					// The aim point is refreshed every (15..24) * 33 / 66, which is 7..12 ticks.
					aimTimer = tick + (15 + randomBelow(10)) * 33 / 66;
				}
				target.approach(1536, aimX, aimY, false, false, 0);
			}
		}
		if (side == 0) {
			if (!leader.handleInput(i)) {
				if (tick == nextCheck) {
					if (i == 0) {
						world.kickBall(leader, leader.rivalSquad.currentUnit(), leader.posX, leader.posZ, 3, 0);
						return;
					}
					world.startAction(5, team);
					return;
				}
				return;
			}
		} else {
			if (rival.activeTarget != null) {
				world.trackDefender(rival.activeTarget);
			}
			int i3 = -1;
			if (shouldAct()) {
				i3 = 0;
			}
			if (!leader.chooseAndAttack(i, i3)) {
				return;
			}
			if (i == 0 && rival.activeTarget != null) {
				rival.activeTarget.setSelected(true);
			}
		}
		world.stageEndTick = tick + 1;
	}

	/**
	 * Acts once nextCheck has passed. Before that it acts only when the leader has held past
	 * speedLimit, is ready, and wins a chance of about 50/500 that varies with trend.
	 */
	private boolean shouldAct() {
		if (tick < nextCheck &&
				(leader.actionTimer <= speedLimit || !leader.smokeShown ||
				!chance(50 + (randomRange(-51200, 51200) >> 10), 500))) {
			return false;
		}
		return true;
	}

	/**
	 * Also overwrites each unit's rangeLimit with its angle to the ball. selectedIndex becomes the
	 * nearest unit, and on ties the higher index wins because the scan runs downward with a strict
	 * comparison.
	 */
	private void updateDistances() {
		int x = aim.posX;
		int z = aim.posZ;
		int minDist = 0x7fffffff;
		for (int i1 = unitCount - 1; i1 >= 0; i1--) {
			GameUnit unit = units[i1];
			int i2 = x - unit.posX;
			int i3 = z - unit.posZ;
			int dist = FootballGame.hypot2((long) i2, (long) i3);
			unit.bestDistance = unit.distance;
			unit.distance = dist;
			unit.desiredHeading = atan2Fixed(i2, i3);
			if (dist < minDist) {
				minDist = dist;
				selectedIndex = i1;
			}
		}

	}

	private void updateGoals() {
		switch (mode) {
			case 0:
			case 3:
			case 10:
				steerUnits(0, 0, 0, 0);
				break;
			case 4:
			case 11:
			case 15:
			case 16:
				{
					short[] ss = formations[formationRow];
					int i = 0;
					for (int i1 = 0; i1 < unitCount; i1++) {
						GameUnit unit;
						if ((unit = units[i1]).waitTicks > 0) {
							unit.waitTicks--;
						} else if (sortedCount > 0 && i1 == breakoutIndex[i]) {
							unit.goalX = breakoutX[i] << 10;
							unit.goalZ = breakoutY[i++] << 10;
						} else {
							unit.goalX = ss[i1 + i1] << 10;
							unit.goalZ = ss[i1 + i1 + 1] * direction << 10;
						}
					}

					applyAvoidance();
					break;
				}
			case 5:
				steerUnits(world.targetX, world.targetZ, 62500, 250);
				break;
			case 12:
				steerUnits(world.targetX, world.targetZ, 640000, 800);
				break;
			case 13:
			case 14:
				steerUnits(world.targetX, world.targetZ, 837225, 915);
				break;
			default:
				break;
		}
	}

	/**
	 * When forcedRange is set it overrides the ball-derived depth for exactly one call, because it
	 * is reset to -1 here. Callers that want it every tick must set it again every tick.
	 */
	private void steerUnits(int i, int i1, int i2, int i3) {
		int i4;
		if (forcedRange >= 0) {
			i4 = forcedRange >> 10;
			forcedRange = -1;
		} else {
			// Depth is measured from the end at centerY, with 811 subtracted. Negative values
			// clamp to 0 below.
			i4 = (4152320 - aim.posZ * direction >> 10) - 811;
		}
		int i5 = i4 < 0 ? 0 : i4;
		// Depth is split into bands of 1622, and the lane is capped at 4. For example, i5 = 2000
		// gives lane 1, remainder 378, and blend i7 = 378 * 1024 / 1622 = 236. That places goals
		// about 23% of the way from row laneSlots[mode][1] toward row laneSlots[mode][2].
		lane = i5 / 1622;
		int i6 = i5 % 1622;
		lane = lane > 4 ? 4 : lane;
		// laneSlots holds 5 formation row numbers per formationMode, so formationMode must be 0 or
		// 1 and lane must be 0..4. Lane 4 has no next row and blends with itself.
		short[] ss = formations[laneSlots[formationMode][lane]];
		short[] ss1;
		if (lane < 4) {
			ss1 = formations[laneSlots[formationMode][lane + 1]];
		} else {
			ss1 = ss;
		}
		int i7 = (i6 << 10) / 1622;
		int i8 = 0;
		for (int i9 = 0; i9 < unitCount; i9++) {
			GameUnit unit;
			if ((unit = units[i9]).waitTicks > 0) {
				unit.waitTicks--;
			} else if (sortedCount > 0 && i9 == breakoutIndex[i8]) {
				unit.goalX = breakoutX[i8] << 10;
				unit.goalZ = breakoutY[i8++] << 10;
			} else {
				int i10 = i9 + i9;
				int i11 = ss[i10] << 10;
				int i12 = ss[i10 + 1] * direction << 10;
				int i13 = ss1[i10] << 10;
				int i14 = ss1[i10 + 1] * direction << 10;
				int i15 = i11 - (int) ((long) (i11 - i13) * (long) i7 >> 10);
				int i16 = i12 - (int) ((long) (i12 - i14) * (long) i7 >> 10);
				int i17;
				// Unit 0 is pulled toward the ball's x by 1024/7987 of the gap, which is about
				// 13%. Every other unit is pulled by 1024/5120, which is 20%.
				if (i9 == 0) {
					i17 = i15 - (int) (((long) (i15 - aim.posX) << 10) / 7987L);
				} else {
					i17 = i15 - (int) (((long) (i15 - aim.posX) << 10) / 5120L);
				}
				// When i2 > 0, any goal closer than sqrt(i2) (in >>10 units) to the point (i, i1)
				// is pushed out to radius i3 along the bisector computed by angleMid. The callers
				// pass matched pairs: 62500/250, 640000/800 and 837225/915. The pushed goal is
				// then clamped to ±2088960 in x and ±4131840 in z.
				if (i2 > 0) {
					int i18 = i17 - i;
					int i19 = i16 - i1;
					int i20 = i18 >> 10;
					int i21 = i19 >> 10;
					if (i20 * i20 + i21 * i21 < i2) {
						int e1 = angleMid(atan2Fixed(i18, i19), atan2Fixed(-i, centerY - i1));
						i17 = Math.min(Math.max(i + FootballGame.cosLookup(e1) * i3, -2088960), 2088960);
						i16 = Math.min(Math.max(i1 - FootballGame.sinLookup(e1) * i3, -4131840), 4131840);
					}
				}
				unit.goalX = i17;
				unit.goalZ = i16;
			}
		}

		applyAvoidance();
	}

	/**
	 * Adjustment depends on formationMode and lane. With formationMode 0 in lanes 0..1, a
	 * non-guard unit whose kind is not 0 and whose goal lies within 420 (180633600 >> 10 = 420²)
	 * of a rival is moved 40960 beside that rival. With formationMode 1 in lanes 2..4, such a goal
	 * is pushed to 153600 from the rival within 150 (23040000 >> 10 = 150²), and the unit is then
	 * left alone for 4 calls through cooldown.
	 */
	private void applyAvoidance() {
		if (formationMode == 0) {
			if (lane < 2) {
				for (int i = 0; i < unitCount; i++) {
					GameUnit unit;
					GameUnit other;
					if (!(unit = units[i]).guard && unit.stats.position != 0 &&
							(other = rival.unitWithin(unit.goalX, unit.goalZ, 180633600)) != null) {
						if (other.posX > 0) {
							unit.goalX = other.posX - 40960;
						} else {
							unit.goalX = other.posX + 40960;
						}
						if (other.posZ > 0) {
							unit.goalZ = other.posZ + 40960;
						} else {
							unit.goalZ = other.posZ - 40960;
						}
					}
				}

				return;
			}
		} else if (lane >= 2) {
			for (int i = 0; i < unitCount; i++) {
				GameUnit unit;
				GameUnit other;
				if (!(unit = units[i]).guard && unit.waitTicks == 0 && unit.stats.position != 0 &&
						(other = rival.unitWithin(unit.goalX, unit.goalZ, 23040000)) != null) {
					int b1 = atan2Fixed(unit.goalX - other.posX, unit.goalZ - other.posZ);
					unit.goalX = Math.min(
							Math.max(other.posX + (int) ((FootballGame.cosLookup(b1) * 153600L) >> 10), -2088960),
							2088960);
					unit.goalZ = Math.min(
							Math.max(other.posZ - (int) ((FootballGame.sinLookup(b1) * 153600L) >> 10), -4131840),
							4131840);
					unit.waitTicks = 4;
				}
			}

		}
	}

	/**
	 * This lines the last wallCount units up as a wall, about 915 out from the ball, and marks
	 * them guard. Slot 0 of the breakout arrays always belongs to unit 0, on the line at centerY.
	 * Because slot indices run 0 followed by unitCount - k1 upward, the ascending-order rule that
	 * steerUnits and updateGoals rely on holds.
	 */
	private void planBreakout() {
		int k1;
		int i = (k1 = world.shotPower) * 61440;
		int ballX = world.targetX;
		int ballZ = world.targetZ;
		int i1;
		int i2;
		if (world.targetX >= 0) {
			i1 = -359424;
			i2 = -92160 * direction;
		} else {
			i1 = 359424;
			i2 = 92160 * direction;
		}
		int i3 = -i1 - ballX;
		int i4 = centerY - ballZ;
		int b1;
		int i5 = b1 = atan2Fixed(i3, i4);
		int i6 = ballX + FootballGame.cosLookup(i5) * 915;
		int i7 = ballZ - FootballGame.sinLookup(i5) * 915;
		int i8 = b1 + i2;
		int i9 = i >> 1;
		int i10;
		int i11 = FootballGame.cosLookup(
				i10 = atan2Fixed(i6 + (int) ((long) FootballGame.cosLookup(i8) * (long) i9 >> 10) - ballX,
				i7 - (int) ((long) FootballGame.sinLookup(i8) * (long) i9 >> 10) - ballZ) + i2) * 60;
		int i12 = -FootballGame.sinLookup(i10) * 60;
		int i13 = 1;
		for (int i14 = unitCount - k1; i14 < unitCount; i14++) {
			units[i14].guard = true;
			breakoutIndex[i13] = (short) i14;
			breakoutX[i13] = (short) (i6 >> 10);
			breakoutY[i13] = (short) (i7 >> 10);
			i6 += i11;
			i7 += i12;
			i13++;
		}

		int i15 = i6 - ballX;
		int i16 = i7 - ballZ;
		breakoutIndex[0] = 0;
		int i17 = ballX + ((i4 >> 10) * (i15 >> 10) / (i16 >> 10) << 10);
		int i18 = 251316;
		breakoutX[0] = (short) (Math.min(Math.max(((i17 << 1) + i1) / 3, -i18), i18) >> 10);
		breakoutY[0] = (short) (centerY >> 10);
		// sortedCount covers unit 0 plus every wall unit. A value of 0, set by endBreakout, turns
		// off the breakout overrides in goal setting.
		sortedCount = k1 + 1;
	}

	private void endBreakout() {
		MatchScreen w;
		sortedCount = 0;
		(w = world).shotPower = 0;
	}

	/**
	 * The breakout is ready only when every wall unit is within 1250 (squared, >>10 units) of its
	 * goal. Units that have already arrived may meanwhile switch to mode 2 at random.
	 */
	private boolean breakoutReady() {
		boolean result;
		result = true;
		for (int i = 1; i < sortedCount; i++) {
			GameUnit unit;
			// Slot 0 is skipped, so unit 0's arrival never holds the breakout back.
			int i1 = (unit = units[breakoutIndex[i]]).goalX - unit.posX >> 10;
			int i2 = unit.goalZ - unit.posZ >> 10;
			if (i1 * i1 + i2 * i2 > 1250) {
				result = false;
				continue;
			}
			if (chance(100, 500)) {
				unit.setMode(2);
			}
		}

		return result;
	}

	private void panCamera(int i) {
		int i1 = i * 915;
		int b1 = atan2Fixed(-world.targetX, -centerY - world.targetZ);
		Camera.follower.setOffset((int) ((long) FootballGame.cosLookup(b1) * (long) i1 >> 10),
				-((int) ((long) FootballGame.sinLookup(b1) * (long) i1 >> 10)));
	}

	/**
	 * With z true this returns the nearest unit within 92160 of heading i; with z false, the
	 * nearest outside it. nearDist and nearAngle are set to -1 when no unit qualifies.
	 */
	public final GameUnit findNearest(GameUnit unit, int i, boolean z) {
		int x = unit.posX;
		int zPos = unit.posZ;
		int i1 = 0;
		int bestDist = 0x7fffffff;
		int bestIndex = -1;
		for (int i4 = unitCount - 1; i4 >= 0; i4--) {
			GameUnit other = units[i4];
			if (unit != other) {
				int i5 = other.posX - x;
				int i6 = other.posZ - zPos;
				int b1 = atan2Fixed(i5, i6);
				if (angleDiff(i, b1) <= 92160 == z) {
					int i7 = i5 >> 10;
					int i8 = i6 >> 10;
					int i9;
					if ((i9 = i7 * i7 + i8 * i8) < bestDist) {
						bestDist = i9;
						i1 = b1;
						bestIndex = i4;
					}
				}
			}
		}

		if (bestIndex >= 0) {
			unit.targetDistance = bestDist;
			unit.fallbackHeading = i1;
			return units[bestIndex];
		}
		unit.targetDistance = -1;
		unit.fallbackHeading = -1;
		return null;
	}

	public final GameUnit findNearest(GameUnit unit, int i, int i1) {
		return findNearestWithin(unit, i, i1, 0x7fffffff);
	}

	/**
	 * The limit is a squared distance that is reduced by >>10, except for Integer.MAX_VALUE, which
	 * means no limit. The caller itself is excluded.
	 */
	public final GameUnit findNearestWithin(GameUnit unit, int i, int i1, int i2) {
		if (i2 != 0x7fffffff) {
			i2 >>= 10;
		}
		int bestIndex = -1;
		for (int i4 = unitCount - 1; i4 >= 0; i4--) {
			GameUnit other;
			if ((other = units[i4]) != unit) {
				int i5 = other.posX - i >> 10;
				int i6 = other.posZ - i1 >> 10;
				int i7;
				if ((i7 = i5 * i5 + i6 * i6) < i2) {
					i2 = i7;
					bestIndex = i4;
				}
			}
		}

		if (bestIndex >= 0) {
			units[bestIndex].targetDistance = i2;
			return units[bestIndex];
		}
		return null;
	}

	public final GameUnit unitAt(int i, int i1) {
		return unitWithin(i, i1, 0x7fffffff);
	}

	/**
	 * This is the same search as findNearestWithin, but no unit is excluded.
	 */
	public final GameUnit unitWithin(int i, int i1, int i2) {
		if (i2 != 0x7fffffff) {
			i2 >>= 10;
		}
		int bestIndex = -1;
		for (int i4 = unitCount - 1; i4 >= 0; i4--) {
			GameUnit unit;
			int i5 = (unit = units[i4]).posX - i >> 10;
			int i6 = unit.posZ - i1 >> 10;
			int i7;
			if ((i7 = i5 * i5 + i6 * i6) < i2) {
				i2 = i7;
				bestIndex = i4;
			}
		}

		if (bestIndex >= 0) {
			units[bestIndex].targetDistance = i2;
			return units[bestIndex];
		}
		return null;
	}

	/**
	 * The score is ball distance, minus |posX| weighted by i/1024, plus 15 per unit of angle off
	 * the heading. Only units within this squad's rangeLimit cone count.
	 */
	public final GameUnit findTarget(GameUnit unit, int i) {
		int bestScore = 0x7fffffff;
		int heading = normalizeAngle(unit.heading + 184320);
		int self = unit.index;
		int bestIndex = -1;
		for (int i4 = unitCount - 1; i4 >= 0; i4--) {
			if (i4 != self) {
				GameUnit other = units[i4];
				int c21;
				int i5;
				if ((c21 = angleDiff(heading, other.desiredHeading)) < rangeLimit
						&& (i5 = other.distance - (int) ((long) Math.abs(other.posX) * (long) i >> 10) + c21 * 15) < bestScore) {
					bestScore = i5;
					bestIndex = i4;
				}
			}
		}

		if (bestIndex == -1) {
			return null;
		} else {
			return units[bestIndex];
		}
	}

	/**
	 * Index 0 is never considered, so at least one other unit must exist, or bestIndex stays -1
	 * and indexing fails.
	 */
	public final GameUnit unitAt(int i) {
		int bestScore = 0x7fffffff;
		int bestIndex = -1;
		int i3 = 4152320;
		int i4;
		if (direction == i) {
			for (i4 = unitCount - 1; i4 >= 1; i4--) {
				int i5;
				if ((i5 = units[i4].posZ + i3) < bestScore) {
					bestIndex = i4;
					bestScore = i5;
				}
			}

		} else {
			for (i4 = unitCount - 1; i4 >= 1; i4--) {
				int i5;
				if ((i5 = i3 - units[i4].posZ) < bestScore) {
					bestIndex = i4;
					bestScore = i5;
				}
			}

		}
		GameUnit unit;
		(unit = units[bestIndex]).targetDistance = bestScore >> 10;
		return unit;
	}

	public final GameUnit currentUnit() {
		if (selectedIndex >= 0) {
			return units[selectedIndex];
		}
		return null;
	}

	/**
	 * trend grows linearly with i toward ±100000 and is signed by the score. It is positive when
	 * the rival leads and negative when this squad leads. For example, i = 45 with the rival ahead
	 * gives 45 * 100000 / 90 = 50000. Anything past i = 90 is clamped.
	 */
	public final void setClock(int i) {
		if (rival.stats.goals > stats.goals) {
			trend = (i * 100000) / 90;
		} else if (rival.stats.goals < stats.goals) {
			trend = (i * -100000) / 90;
		} else {
			trend = 0;
		}
		trend = trend > 100000 ? 100000 : trend;
		trend = trend < -100000 ? -100000 : trend;
	}

	public final int randomRange(int i, int i1) {
		// Maps trend from [-100000, 100000] to a 0..1024 fraction, then scales it into [i, i1]. At
		// trend 0 the fraction is (100000 << 20) / 204800000 = 512, so randomRange(-256, 256)
		// returns 512 * 512 >> 10 - 256 = 0. At trend 100000 the fraction is 1024 and the result
		// is i1. The (trend + 100000) << 10 step peaks at 204800000, so it fits in an int before
		// the widening to long.
		return (int) ((long) (int) (((long) ((trend - -100000) << 10) << 10) / 204800000L) *
				(long) (i1 - i) >> 10) + i;
	}
}
