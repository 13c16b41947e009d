/*
 * Controls one side of a football match: up to eleven units, their formation spots, and the
 * per-tick behaviour for open play and each kind of restart. loadData reads static formation
 * tables once, fillFormationRow turns them into 13 rows of x,z pairs per squad, and
 * setFormationRow or steerUnits copies or blends those rows into unit spots. startMode prepares a
 * mode's fields (taker point, deadlines, subState, formation row), and update advances that mode
 * one tick, then ticks every unit, counts possession, refreshes spots and ball distances, and
 * animates. Static fields hold the renderer, ball, HUD, match screen and draw layers, shared by
 * both squads, and each squad reaches the other through rival. loadData must run before a squad is
 * built, bindLayers before setOpponent, and setOpponent before update.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Helpers used unqualified here, such as tick, random, randomBelow, chance, atan2Fixed, angleDiff
 * and formatText, are inherited from FootballGame or its supertypes, since this class declares
 * none of them.
 */
public final class TankSquad extends FootballGame {
	/**
	 * Indexed as shapeData[11 - unitCount][formation]. Each entry is a byte row whose bytes 0 to 3
	 * select the table used in frontData, rearData, midData and topData. Loaded once and shared by
	 * both squads.
	 */
	private static byte[][][] shapeData;
	/**
	 * One entry per formation row; its first two bytes become values[0] and values[1] of that row.
	 */
	private static byte[][] baseShapeData;
	/**
	 * frontData, rearData and midData are indexed [segment id][row]; fillFormationRow copies the
	 * selected byte row after the base pair.
	 */
	private static byte[][][] frontData;
	private static byte[][][] rearData;
	private static byte[][][] midData;
	/**
	 * Indexed [segment id][row - 11], so it only serves rows 11 and 12, which take it in place of
	 * the rear and mid segments.
	 */
	private static byte[][][] topData;
	/**
	 * Formation rows to blend between, indexed [formationMode][lane]: steerUnits blends row
	 * laneSlots[m][lane] toward laneSlots[m][lane + 1], so lane 4 uses row 6 alone in either mode.
	 */
	private static int[][] laneSlots = {
		{0, 2, 3, 4, 6},
		{0, 1, 3, 5, 6}
	};
	/**
	 * Indexed by side: the ticks from the ball being placed to actDeadline in modes 4, 13 and 15,
	 * and the lead time after unit 0 settles in mode 3. Side 0 waits 4 ticks, side 1 waits 27.
	 */
	private static final int[] phaseDelays = {
		4,
		27
	};
	/**
	 * Scene objects set from outside and shared by both squads; release() nulls them.
	 */
	static Camera renderer;
	static Resources ball;
	static Panel hud;
	static MatchScreen match;
	/**
	 * Layer 2 holds the side-0 squad's selected unit; clearMarkers empties it together with the
	 * pass-target layer.
	 */
	private static RenderLayer markerLayer;
	private static RenderLayer passTargetLayer;
	/**
	 * Layer 0: each unit is added when created and removed when it is substituted or sent off.
	 */
	private static RenderLayer shadowLayer;
	/**
	 * Layer 3 holds the booked unit while updateBooking shows its card.
	 */
	private static RenderLayer cardLayer;
	/**
	 * Layer 4 holds the rival keeper while this squad, on a side other than 0, waits in mode 15
	 * for a dive key.
	 */
	private static RenderLayer diveArrowLayer;
	/**
	 * Current mode, set by startMode; update and updateSpots both switch on it.
	 */
	private int mode;
	/**
	 * End tick of the current timed step. Several steps raise match.restartReady at phaseEnd - 1,
	 * one tick before acting at phaseEnd.
	 */
	private int phaseEnd;
	/**
	 * Tick from which a set-piece taker must act; shouldAct returns true without any other check
	 * once tick reaches it.
	 */
	private int actDeadline;
	/**
	 * Tick at which updateRestartTaker next picks a new run point for the receiver.
	 */
	private int aimTimer;
	/**
	 * Step within modes 3, 4, 5, 13 and 15 and within updateBooking. Modes 13 and 15 start at -1,
	 * a wait until every unit is on the pitch and no booking is pending.
	 */
	private int subState;
	/**
	 * 0 while the outgoing unit walks off, 1 while the incoming one walks to the saved spot.
	 */
	private int substitutionPhase;
	private int substitutionDeadline;
	Genome club;
	TankSquad rival;
	/**
	 * Units in play, from 11 down to a floor of 7. Loops stop here rather than at units.length,
	 * and removed units are shifted out of the array.
	 */
	int unitCount;
	GameUnit[] units;
	/**
	 * Side 0 reads keys, shows markers and runs the aiming HUD; any other side picks actions
	 * through shouldAct and random draws.
	 */
	int side;
	private int level;
	/**
	 * True only for side 0 at level 1; it widens targetCone and lets startKickOff set
	 * openingPlays.
	 */
	boolean advancedControl;
	/**
	 * Zero or non-zero; selects slot number base 0 or 14 in slotBase.
	 */
	int team;
	/**
	 * Set to +1 or -1; multiplies every formation z and the goal-line values.
	 */
	int direction;
	/**
	 * 0 for direction -1, else 1; used as an array index and to pick signs.
	 */
	int facing;
	int altKit;
	/**
	 * 1 while ball.getTarget() is a unit of this squad, else 0; selects the laneSlots row, the
	 * support duty and the avoidance rule.
	 */
	private int formationMode;
	/**
	 * Consecutive autoPlay ticks with formationMode 1; a tick without it resets the count, as does
	 * resetTargets.
	 */
	int possessionStreak;
	/**
	 * Depth band 0..4 from the last steerUnits call; also read by applyAvoidance and by the crowd
	 * sound check in update.
	 */
	int lane;
	/**
	 * Row chosen by setFormationRow; updateSpots reads it directly in modes 4, 11, 15 and 16.
	 */
	private int formationRow;
	/**
	 * 13 rows of 22 shorts: x,z pairs for slots 0 to 10 in world units >> 10. z is stored for
	 * direction 1 and multiplied by direction each time a spot is set.
	 */
	private short[][] formations;
	/**
	 * Number of valid entries in the wall arrays, unit 0 included; 0 disables wall spots.
	 */
	private int wallSize;
	/**
	 * Slot numbers in ascending order; updateSpots and steerUnits walk them with a single cursor
	 * and depend on that order.
	 */
	private short[] wallUnits;
	private short[] wallX;
	private short[] wallZ;
	/**
	 * Point the taker walks to before a restart in modes 4, 13 and 15.
	 */
	private int takerX;
	private int takerZ;
	/**
	 * x at which the ball is placed in mode 4.
	 */
	private int cornerBallX;
	/**
	 * Base heading for the aim window and for the AI shot heading in mode 13.
	 */
	int freeKickBearing;
	/**
	 * 1 when match.targetX > 0 in mode 4; indexes the aim start table.
	 */
	private int flankSide;
	/**
	 * 1 or 2, taken from the parity of tick at kick-off.
	 */
	int openingPlays;
	/**
	 * Slot of the unit nearest the ball, from updateDistances.
	 */
	int nearestIndex;
	/**
	 * Unit holding the ball; resetTargets clears it, and releaseBall and updateRestartTaker act on
	 * it.
	 */
	GameUnit ballHolder;
	/**
	 * Unit under control this tick; lastActiveUnit is the previous choice and lets update detect a
	 * switch.
	 */
	GameUnit activeUnit;
	GameUnit lastActiveUnit;
	/**
	 * update may move the selection to the unit nearest the ball only after this tick; each switch
	 * pushes it 5 ticks ahead.
	 */
	private int retargetTimer;
	/**
	 * True while update runs the mode logic, false while units tick and animate.
	 */
	boolean updating;
	/**
	 * autoPlay ticks with formationMode 1 since the last mode 18 start, which turns them into a
	 * percentage and resets them.
	 */
	private int possessionTicks;
	Standing stats;
	/**
	 * Point the celebration heads toward, chosen in mode 6.
	 */
	int celebrationX;
	int celebrationZ;
	/**
	 * Receiver run point in updateRestartTaker, kept until aimTimer passes.
	 */
	private int aimX;
	private int aimZ;
	/**
	 * Ticks the holder must control the ball before shouldAct may return true early.
	 */
	private int minHoldTicks;
	/**
	 * 4152320 * direction; penaltySpotZ is 3230720 * direction.
	 */
	int goalLineZ;
	int penaltySpotZ;
	/**
	 * Set only during a substitution; the incoming unit is ticked and animated on its own until it
	 * enters units[].
	 */
	private GameUnit incomingUnit;
	private GameUnit outgoingUnit;
	private int substitutionSlot;
	/**
	 * The outgoing unit's spot, given to the incoming unit as its target and snap point.
	 */
	private int savedSpotX;
	private int savedSpotZ;
	/**
	 * Heading set on arrival in mode 17; Integer.MAX_VALUE means face the ball instead.
	 */
	private int arrivalHeading;
	/**
	 * Poses drawn at random on arrival in mode 17.
	 */
	private int[] arrivalAnims;
	/**
	 * One-shot depth for steerUnits in world units; -1 leaves depth to follow the ball.
	 */
	int forcedDepth;
	/**
	 * Depth a set piece copies into forcedDepth every tick; -1 means none.
	 */
	private int presetDepth;
	/**
	 * Widest angle off heading at which findTarget accepts a teammate: 61440, or 87040 with
	 * advancedControl.
	 */
	private int targetCone;
	/**
	 * Score-and-time bias in [-100000, 100000] from updateTrend; positive while the rival leads.
	 */
	private int trend;

	/**
	 * Binds the five draw layers of renderer to the static fields. renderer must be set before
	 * this call and before any squad is built.
	 */
	public static void bindLayers() {
		markerLayer = renderer.layer(2);
		passTargetLayer = renderer.layer(1);
		shadowLayer = renderer.layer(0);
		cardLayer = renderer.layer(3);
		diveArrowLayer = renderer.layer(4);
	}

	/**
	 * Reads the static tables from the tconst.bin resource. The null check turns repeat calls into
	 * no-ops, so both squads share one copy. The stream holds, in order, a counted list of shape
	 * tables, the base table with no count, then counted lists for front, rear, mid and top. Must
	 * run before any squad is built, because the constructor fills formations from these tables.
	 */
	public static void loadData() throws IOException {
		if (shapeData == null) {
			DataInputStream stream = new DataInputStream(openResource("tconst.bin"));
			// Each count is an unsigned 16-bit value, read big-endian as DataInputStream does.
			shapeData = new byte[stream.readUnsignedShort()][][];
			for (int i = 0; i < shapeData.length; i++) {
				shapeData[i] = (byte[][]) readTable(1, 0, stream);
			}
			baseShapeData = (byte[][]) readTable(1, 0, stream);
			frontData = new byte[stream.readUnsignedShort()][][];
			for (int i = 0; i < frontData.length; i++) {
				frontData[i] = (byte[][]) readTable(1, 0, stream);
			}
			rearData = new byte[stream.readUnsignedShort()][][];
			for (int i = 0; i < rearData.length; i++) {
				rearData[i] = (byte[][]) readTable(1, 0, stream);
			}
			midData = new byte[stream.readUnsignedShort()][][];
			for (int i = 0; i < midData.length; i++) {
				midData[i] = (byte[][]) readTable(1, 0, stream);
			}
			topData = new byte[stream.readUnsignedShort()][][];
			for (int i = 0; i < topData.length; i++) {
				topData[i] = (byte[][]) readTable(1, 0, stream);
			}
			stream.close();
		}
	}

	/**
	 * Drops every static scene reference. bindLayers() must be called again before any squad is used.
	 */
	public static void release() {
		renderer = null;
		ball = null;
		hud = null;
		match = null;
		markerLayer = null;
		passTargetLayer = null;
		shadowLayer = null;
		cardLayer = null;
		diveArrowLayer = null;
	}

	/**
	 * Rebuilds all 13 formation rows. It must run again whenever unitCount or club.formation changes,
	 * because fillFormationRow depends on both.
	 */
	public final void refreshFormations() {
		for (int i = 0; i < 13; i++) {
			// Scale 32768 multiplies every byte by 32: a stored 11 becomes 11 * 32768 >> 10 = 352,
			// and 125 becomes 4000.
			fillFormationRow(unitCount, club.formation, i, formations[i], 32768);
		}
	}

	/**
	 * Fills values in this layout: two base values, then the front segment, then either the top
	 * segment (rows 11 and up) or the rear and mid segments. Every byte is scaled as value * scale
	 * >> 10, so scale 32768 multiplies by 32. A formation row holds 22 shorts, and the segments
	 * read here must fit in that.
	 */
	public static void fillFormationRow(int count, int formation, int row, short[] values, int scale) {
		// shapeData is indexed by 11 - count, so count must be 0..11. Passing unitCount means a squad's
		// shapes change as units are removed.
		byte[] shape = shapeData[11 - count][formation];
		// index is stepped past the two base values, so the front segment starts at values[2].
		int index = 0;
		index++;
		// Bytes are signed and >> keeps the sign, so -11 gives -352.
		values[0] = (short) (baseShapeData[row][0] * scale >> 10);
		index++;
		values[1] = (short) (baseShapeData[row][1] * scale >> 10);
		// Byte 0 of the shape picks which front table this formation uses; the row then picks the
		// byte row within it.
		byte[] front = frontData[shape[0]][row];
		for (int j = 0; j < front.length; j++) {
			values[index++] = (short) (front[j] * scale >> 10);
		}
		// Rows 11 and 12 end here with the top segment; rows 0 to 10 continue with rear then mid,
		// packed straight after front.
		if (row >= 11) {
			byte[] top = topData[shape[3]][row - 11];
			for (int j = 0; j < top.length; j++) {
				values[index++] = (short) (top[j] * scale >> 10);
			}
			return;
		}
		byte[] rear = rearData[shape[1]][row];
		for (int j = 0; j < rear.length; j++) {
			values[index++] = (short) (rear[j] * scale >> 10);
		}
		byte[] mid = midData[shape[2]][row];
		for (int j = 0; j < mid.length; j++) {
			values[index++] = (short) (mid[j] * scale >> 10);
		}
	}

	/**
	 * Allocates the 11-slot arrays even though units may later be removed, since removal only
	 * shifts within them. Units are not created here: setOpponent creates them once the rival
	 * exists. refreshFormations reads shapeData, so loadData must already have run.
	 */
	public TankSquad(int side, Genome club, int direction, int team) {
		this.units = new GameUnit[11];
		this.formations = new short[13][22];
		this.wallUnits = new short[11];
		this.wallX = new short[11];
		this.wallZ = new short[11];
		this.retargetTimer = 0;
		this.targetCone = 61440;
		this.side = side;
		this.club = club;
		this.team = team;
		// Set before refreshFormations, which indexes shapeData by 11 - unitCount.
		unitCount = 11;
		refreshFormations();
		setDirection(direction);
	}

	/**
	 * In modes 0 and 19, level 0 makes update run controlBasic and level 1 controlAdvanced for
	 * side 0; other sides run controlAdvanced whatever the level.
	 */
	public final void setControlMode(int level) {
		this.level = level;
		advancedControl = side == 0 && this.level == 1;
		// Reset first so a later call with a lower level narrows the cone again.
		targetCone = 61440;
		if (advancedControl) {
			targetCone = 87040;
		}
	}

	/**
	 * Any direction other than -1 counts as facing 1. goalLineZ and penaltySpotZ take the sign of direction.
	 */
	private void setDirection(int direction) {
		this.direction = direction;
		if (this.direction == -1) {
			facing = 0;
		} else {
			facing = 1;
		}
		goalLineZ = 4152320 * this.direction;
		penaltySpotZ = 3230720 * this.direction;
	}

	/**
	 * Formation rows are stored for direction 1, so spots flip as soon as they are next set and no
	 * row needs rebuilding.
	 */
	public final void swapSides() {
		setDirection(-direction);
	}

	/**
	 * Each unit's index is kept equal to its array slot. Distances are refreshed because
	 * nearestIndex refers to slots.
	 */
	public final void swapPlayers(int a, int b) {
		// Swapping a slot with itself leaves units unchanged but still refreshes distances.
		GameUnit tmp = units[a];
		units[a] = units[b];
		units[b] = tmp;
		units[a].index = a;
		units[b].index = b;
		updateDistances();
	}

	/**
	 * Starts the two-phase substitution that update drives through updateSubstitution. The
	 * incoming player's roster index comes from match.playerOrder[slot]. The new unit stays
	 * outside units[] until the outgoing one reaches the exit.
	 */
	public final void startSubstitution(int slot, boolean skipped) {
		outgoingUnit = units[slot];
		savedSpotX = outgoingUnit.spotX;
		savedSpotZ = outgoingUnit.spotZ;
		substitutionSlot = slot;
		// The incoming unit starts at a fixed touchline point and inherits the outgoing unit's
		// formation spot. It only replaces the outgoing unit in units[] later, in updateSubstitution.
		int rosterIndex = match.playerOrder[slot];
		StatRecord def = club.getPlayer(rosterIndex);
		// Substitutes are numbered after the starters: team 0's first gets 0 + 11 + 0 = 11 and its
		// second 12; team 1's start at 25.
		int slotNumber = slotBase() + 11 + this.stats.substitutions;
		stats.substitutions++;
		// subsLog records the outgoing unit's roster index.
		stats.subsLog.addElement(new Integer(outgoingUnit.rosterIndex));
		// A position-0 player becomes an AiTank, as unit 0 does in setOpponent; any other becomes
		// an Enemy.
		if (def.position == 0) {
			incomingUnit = new AiTank(def, substitutionSlot, rosterIndex, this, rival, slotNumber);
		} else {
			incomingUnit = new Enemy(def, substitutionSlot, rosterIndex, this, rival, slotNumber);
		}
		// The palette is built before the unit is added to the scene.
		incomingUnit.buildPalette();
		renderer.add(incomingUnit);
		shadowLayer.add(incomingUnit);
		// Starts at x -2849280, the exit x used by moveAndFollow destinations 2 and 3, with z
		// 532480 signed by direction.
		incomingUnit.posX = -2849280;
		incomingUnit.posZ = 532480 * direction;
		incomingUnit.setHeading(0);
		incomingUnit.commitPosition();
		incomingUnit.spotX = savedSpotX;
		incomingUnit.spotZ = savedSpotZ;
		// Keeps match.savedTarget pointing at a unit that stays in play.
		if (match.savedTarget == outgoingUnit) {
			match.savedTarget = incomingUnit;
		}
		// The camera watches the outgoing unit first; a skipped substitution snaps it there at
		// once.
		match.camera.follow(outgoingUnit);
		if (skipped) {
			match.snapCamera();
		}
		clearMarkers();
		releaseBall();
		hud.setPlayerOut(outgoingUnit);
		hud.setLayout(4);
		substitutionPhase = 0;
		// Each phase is forced after 125 ticks.
		substitutionDeadline = tick + 125;
	}

	/**
	 * Phase 0 walks the outgoing unit off. The swap happens when confirm is pressed, the deadline
	 * passes, or the unit is in state and within 1250 of its exit point. Phase 1 walks the new
	 * unit to the saved spot and snaps it there if the step was forced.
	 */
	private void updateSubstitution() {
		boolean skip;
		int exitDistance;
		// consumeAction is called every tick of either phase, so a single press forces whichever
		// phase is running.
		skip = GameCore.consumeAction() || tick >= substitutionDeadline;
		switch (substitutionPhase) {
			case 0:
				{
					// Destination 3 walks the outgoing unit to (-2849280, 409600 * direction)
					// while the rest follow their spots.
					exitDistance = moveAndFollow(outgoingUnit, 3);
					if (!skip && (!GameUnit.allowedActions[outgoingUnit.stance][1] || exitDistance > 1250)) {
						break;
					}
					// match.replaceUnit is told of the swap before the slot in units[] changes.
					match.replaceUnit(outgoingUnit, incomingUnit);
					units[substitutionSlot] = incomingUnit;
					match.camera.follow(incomingUnit);
					if (skip) {
						match.snapCamera();
					}
					hud.setPlayerIn(incomingUnit);
					hud.setLayout(5);
					// incomingUnit is cleared here so that update stops updating it as a separate
					// unit.
					incomingUnit = null;
					// The outgoing unit leaves the renderer and shadow layer only here, after the
					// swap.
					renderer.remove(outgoingUnit);
					shadowLayer.remove(outgoingUnit);
					outgoingUnit = null;
					// Phase 1 gets a fresh 125-tick limit.
					substitutionDeadline = tick + 125;
					substitutionPhase++;
					return;
				}
			case 1:
				{
					GameUnit unit = units[substitutionSlot];
					// -1 moves only the other units; approach then moves this one at speed 1024
					// toward the saved spot.
					moveAndFollow(unit, -1);
					int goalDistance = unit.approach(1024, savedSpotX, savedSpotZ, false, false, 0);
					if (!skip && goalDistance > 1250) {
						break;
					}
					if (skip) {
						// A forced finish places the unit on its spot directly.
						unit.posX = savedSpotX;
						unit.posZ = savedSpotZ;
					}
					unit.halt();
					match.finishSubstitution(skip);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Repeats the current mode's on-screen prompt without touching subState or deadlines. Mode 1
	 * instead reruns startKickOff and mode 8 snaps back to row 12, so for those two the layout is
	 * rebuilt as in startMode.
	 */
	public final void resumeMode() {
		switch (mode) {
			case 1:
				match.snapCamera();
				startKickOff();
				return;

			case 2:
				hud.showMessage(formatText(72, nearestUnit().stats.name), 1, 18);
				return;

			case 3:
			case 4:
				hud.showMessage(formatText(72, activeUnit.stats.name), 1, 18);
				return;

			case 5:
			case 13:
			case 14:
				hud.showMessage(formatText(74, match.offender.stats.name), 1, 18);
				return;

			case 8:
				match.snapCamera();
				setFormationRow(12);
				snapToFormation();
				return;

			case 9:
				if (activeUnit != null) {
					activeUnit.setSelected(true);
				}
				// Mode 9 names the rival's nearest unit, and modes 10 and 11 the rival's active
				// unit.
				hud.showMessage(formatText(72, rival.nearestUnit().stats.name), 1, 18);
				return;

			case 10:
			case 11:
				hud.showMessage(formatText(72, rival.activeUnit.stats.name), 1, 18);
				return;

			case 15:
			case 16:
				hud.showMessage(formatText(73, match.taker.stats.name), 1, 18);
				break;

			default:
				break;
		}
	}

	/**
	 * Gives 5 * 33 / 66 = 2 ticks, or 10 ticks while the user's substitutions wait.
	 */
	private static int computeDeadline() {
		int delay;
		delay = 5;
		if (match.pendingSubs > 0) {
			delay = 20;
		}
		return tick + (delay * 33) / 66;
	}

	/**
	 * The layers are static and shared, so a side-0 call empties them of every squad's items;
	 * other sides leave them alone.
	 */
	private void clearMarkers() {
		if (side == 0) {
			passTargetLayer.items.removeAllElements();
			markerLayer.items.removeAllElements();
		}
	}

	/**
	 * applyAvoidance skips guard units; set-piece modes and planWall turn it on, and the end of a
	 * kick in modes 4, 13 and 15 turns it off.
	 */
	private void setGuard(boolean guard) {
		for (int i = 0; i < unitCount; i++) {
			units[i].guard = guard;
		}
	}

	/**
	 * Unit 0 is always an AiTank (the keeper), and the rest are Enemy. Slot numbers run consecutively
	 * from slotBase(): 0..10 for team 0 and 14..24 for team 1.
	 */
	public final void setOpponent(TankSquad rival) {
		// Needs renderer and shadowLayer bound, so bindLayers must run first. Unit i takes roster
		// entry i and slot index i.
		this.rival = rival;
		int slot = slotBase();
		units[0] = new AiTank(club.getPlayer(0), 0, 0, this, this.rival, slot++);
		renderer.add(units[0]);
		shadowLayer.add(units[0]);
		for (int i = 1; i < unitCount; i++) {
			units[i] = new Enemy(club.getPlayer(i), i, i, this, this.rival, slot++);
			renderer.add(units[i]);
			shadowLayer.add(units[i]);
		}
	}

	public final void buildPalettes() {
		for (int i = 0; i < unitCount; i++) {
			units[i].buildPalette();
		}
	}

	/**
	 * Team 0 starters use 0 to 10 and its substitutes 11 upward, so three substitutions fit below
	 * team 1's base of 14.
	 */
	private int slotBase() {
		if (team != 0) {
			return 14;
		}
		return 0;
	}

	/**
	 * Copies x,z pair i of the row into unit i's spot in world units: a stored x of 352 becomes
	 * 360448, and a stored z of 4000 with direction -1 becomes -4096000.
	 */
	protected final void setFormationRow(int row) {
		this.formationRow = row;
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit;
			(unit = units[i]).spotX = formations[this.formationRow][i + i] << 10;
			unit.spotZ = formations[this.formationRow][i + i + 1] * direction << 10;
		}
	}

	/**
	 * Teleports each unit to its current spot at ground level, then resetTargets recomputes
	 * distances and headings from there. Call it after setFormationRow so the spots match the
	 * chosen row.
	 */
	private void snapToFormation() {
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit = units[i];
			unit.posX = unit.spotX;
			unit.posZ = unit.spotZ;
			unit.posY = 0;
			unit.commitPosition();
		}
		resetTargets();
	}

	/**
	 * Each unit's heading is set from its ballBearing. updateDistances runs first, so that value is
	 * the fresh ball angle.
	 */
	private void resetTargets() {
		ballHolder = null;
		possessionStreak = 0;
		lastActiveUnit = null;
		// -1 stops a pending depth override from reaching steerUnits.
		forcedDepth = -1;
		updateDistances();
		for (int i = 0; i < unitCount; i++) {
			GameUnit unit = units[i];
			unit.setHeading(unit.ballBearing);
		}
	}

	/**
	 * Gives every unit a three-waypoint walk-on script in world units >> 10. The last z is
	 * staggered by slot so lower slots end further out: with 11 units, slot 0 and randomBelow(4)
	 * returning 0 give 300 + 11 * 98 = 1378, times direction. Mode 17 plays these scripts.
	 */
	public final void presentPlayers() {
		short firstZ = (short) (100 * direction);
		short secondZ = (short) (200 * direction);
		for (int i = 0; i < unitCount; i++) {
			units[i].setScript(new short[] {
				-2300, firstZ, -2100, secondZ, -2000, (short) ((300 + (unitCount - i) * (98 + randomBelow(4))) * direction)
			}, false);
		}
		// On arrival each unit turns to heading 184320 and takes pose 0, or pose 2 when the draw
		// picks the last of the four entries.
		arrivalHeading = 184320;
		arrivalAnims = (new int[] {
			0, 0, 0, 2
		});
	}

	/**
	 * All units share the one waypoint array. The Integer.MAX_VALUE heading makes mode 17 turn
	 * arriving units toward the ball, and the single pose entry gives pose 0.
	 */
	public final void setAllWaypoints(short[] waypoints) {
		for (int i = 0; i < unitCount; i++) {
			units[i].setScript(waypoints, false);
		}
		arrivalHeading = Integer.MAX_VALUE;
		arrivalAnims = (new int[] {
			0
		});
	}

	/**
	 * Enters a mode: stores it, clears markers in most cases, and sets the fields that update
	 * reads for that mode, such as subState, phaseEnd, the taker point and the formation row.
	 * Returns 90 for mode 6 and 0 otherwise.
	 */
	public final int startMode(int newMode) {
		mode = newMode;
		switch (mode) {
			case 1:
				startKickOff();
				break;
			case 2:
				hud.showMessages(new byte[][] {
					getText(82), formatText(72, nearestUnit().stats.name)
				}, new short[] {
					1, 1
				}, 18);
				clearMarkers();
				// The AI taker must hold the ball more than 7 ticks before shouldAct can fire
				// early; update places the ball and hands it over 25 ticks on.
				minHoldTicks = 7;
				phaseEnd = tick + 25;
				break;
			case 3:
				{
					clearMarkers();
					subState = 0;
					activeUnit = lastActiveUnit = units[0];
					int postX = 351;
					if (match.targetX < 0) {
						postX = -351;
					}
					activeUnit.setScript(new short[] {
						(short) postX, (short) ((int) (goalLineZ * 983L >> 10) >> 10), (short) (match.targetX >> 10),
						(short) (goalLineZ >> 10)
					}, true);
					hud.showMessage(formatText(72, activeUnit.stats.name), 1, 18);
					break;
				}
			case 4:
				clearMarkers();
				subState = 0;
				phaseEnd = tick + 20;
				if (match.targetX > 0) {
					flankSide = 1;
					// The taker stands 256000 beyond the target on the ball's side. The ball is
					// placed 81920 inward, and the unit nearest it becomes the taker.
					takerX = match.targetX + 256000;
					// For targetX 1000000 this puts the taker at 1256000 and the ball at 918080.
					cornerBallX = match.targetX - 81920;
				} else {
					flankSide = 0;
					takerX = match.targetX - 256000;
					cornerBallX = match.targetX + 81920;
				}
				// takerZ is 81920 off targetZ: added when facing is 0, subtracted otherwise.
				if (this.facing == 0) {
					takerZ = match.targetZ + 81920;
				} else {
					takerZ = match.targetZ - 81920;
				}
				// unitAt searches only this squad, so the taker is this squad's unit nearest the
				// ball spot.
				activeUnit = lastActiveUnit = unitAt(cornerBallX, match.targetZ);
				setFormationRow(7);
				hud.showMessage(formatText(72, activeUnit.stats.name), 1, 18);
				// stats.corners counts each entry into mode 4.
				this.stats.corners++;
				break;
			case 5:
				clearMarkers();
				releaseBall();
				subState = 0;
				// A taker in its own third sets presetDepth of both squads to 3114240, a depth of
				// 3041 after >> 10, which steerUnits puts in lane 1 with remainder 1419. Otherwise
				// depth follows the ball. The AI also needs 20 held ticks rather than 10.
				if (match.taker.isInOwnThirdAt(match.targetZ)) {
					presetDepth = 3114240;
					rival.presetDepth = 3114240;
					minHoldTicks = 20;
				} else {
					presetDepth = -1;
					rival.presetDepth = -1;
					minHoldTicks = 10;
				}
				hud.showMessage(formatText(74, match.offender.stats.name), 1, 18);
				break;
			case 6:
				{
					GameUnit scorer;
					// The goal is logged on this squad; a scorer from the other squad makes it an
					// own goal. goalsLog gets three entries per goal: roster index, match time and
					// own-goal flag.
					boolean ownGoal = (scorer = match.scorer).squad != this;
					stats.goalsLog.addElement(new Integer(scorer.rosterIndex));
					stats.goalsLog.addElement(new Integer(match.gameTime));
					stats.goalsLog.addElement(new Boolean(ownGoal));
					hud.recordGoal(scorer, ownGoal);
					if (ownGoal) {
						hud.showMessage(formatText(81, scorer.stats.name), 3, 15);
					} else {
						hud.showMessage(formatText(80, scorer.stats.name), 5, 15);
					}
					clearMarkers();
					// The sign of celebrationX is either -1 or +1, taken from bit 1 of a random int.
					celebrationX = (2498560 - (512000 + randomBelow(1024) * 500)) * ((random.nextInt() & 2) - 1);
					// With randomBelow returning 0, x is ±1986560 and z is 3742720 *
					// rival.direction; larger draws move the point toward the centre.
					celebrationZ = (4152320 - (409600 + randomBelow(1024) * 300)) * rival.direction;
					phaseEnd = tick + 10;
					// Mode 6 returns early with 90 instead of the shared 0.
					return 90;
				}
			case 7:
				clearMarkers();
				break;

			case 8:
				clearMarkers();
				setFormationRow(12);
				snapToFormation();
				break;

			case 9:
				clearMarkers();
				phaseEnd = tick + 20;
				break;

			case 10:
				clearMarkers();
				break;

			case 11:
				{
					clearMarkers();
					setFormationRow(8);
					short[] row = formations[this.formationRow];
					for (int i = 0; i < unitCount; i++) {
						int pair = i + i;
						// Formation bytes ±11 and 125 scale to ±352 and 4000, so this marks as
						// guard the units whose row-8 spot is x ±352, z 4000.
						units[i].guard = (row[pair] == -352 || row[pair] == 352) && row[pair + 1] == 4000;
					}

					break;
				}
			case 12:
				clearMarkers();
				// A booking is run by updateBooking from subState 0, with the card shown 25 ticks
				// on; without one the squad just follows its spots.
				if (match.booking != 0) {
					subState = 0;
					phaseEnd = tick + 25;
				}
				break;
			case 13:
				clearMarkers();
				releaseBall();
				Camera.follower.reset();
				// The taker stands 256000 behind the ball along direction and 204800 further out
				// in x; targetX 0 counts as the + side.
				takerZ = match.targetZ + 256000 * direction;
				if (match.targetX >= 0) {
					takerX = match.targetX + 204800;
				} else {
					takerX = match.targetX - 204800;
				}
				activeUnit = lastActiveUnit = match.taker;
				// 8304640 is 8110 after >> 10, which clamps to lane 4; the rival's 827220 gives
				// 807, lane 0 with remainder 807.
				presetDepth = 8304640;
				rival.presetDepth = 827220;
				// -1 makes update wait for both squads to be on the pitch before the wall is
				// planned.
				subState = -1;
				hud.showMessage(formatText(74, match.offender.stats.name), 1, 18);
				break;
			case 14:
				clearMarkers();
				if (match.booking != 0) {
					subState = 0;
					phaseEnd = tick + 25;
				}
				break;

			case 15:
				clearMarkers();
				releaseBall();
				Camera.follower.reset();
				// The taker stands 61440 aside in x and 256000 off in z, with facing choosing both
				// signs.
				if (this.facing == 0) {
					takerX = match.targetX + 61440;
					takerZ = match.targetZ - 256000;
				} else {
					takerX = match.targetX - 61440;
					takerZ = match.targetZ + 256000;
				}
				activeUnit = lastActiveUnit = match.taker;
				setGuard(true);
				setFormationRow(9);
				subState = -1;
				hud.showMessages(new byte[][] {
					formatText(76, match.offender.stats.name), formatText(73, match.taker.stats.name)
				}, new short[] {
					0, 1
				}, 18);
				break;

			case 16:
				{
					clearMarkers();
					releaseBall();
					// The keeper is stopped and handed to match.holdKeeper before the squad takes
					// row 10.
					AiTank keeper;
					(keeper = (AiTank) units[0]).mode = 0;
					keeper.halt();
					match.holdKeeper(keeper);
					setFormationRow(10);
					setGuard(true);
					if (match.booking != 0) {
						subState = 0;
						phaseEnd = tick + 25;
					}
					break;
				}
			case 17:
				{
					clearMarkers();
					// With randomBelow returning 0 every time, units sit at x -3942400, -4249600
					// and so on, 307200 apart, with z 87040 * direction; resetTargets then faces
					// them toward the ball.
					int x = -3942400;
					for (int i = 0; i < unitCount; i++) {
						GameUnit unit;
						(unit = units[i]).posX = x;
						unit.posZ = (87040 + randomBelow(1024) * 30) * direction;
						unit.posY = 0;
						x -= 307200 + randomBelow(1024) * 270;
						unit.commitPosition();
					}
					resetTargets();
					break;
				}
			case 18:
				{
					clearMarkers();
					releaseBall();
					for (int i = 0; i < unitCount; i++) {
						// Each unit walks to x -2540, then -3850 (world units >> 10), with z
						// spread by random draws; a draw of 512 gives z 0 at both points.
						units[i].setScript(new short[] {
							-2540, (short) ((randomBelow(1024) * 300 - 153600) >> 10), -3850,
							(short) ((randomBelow(1024) * 100 - 51200) >> 10)
						}, true);
					}
					// This share of ticks, as a percentage, divides by match.clockTicks >> 10, which must be
					// non-zero. Stage 24 averages it with the stage-13 value.
					int share = (possessionTicks * 100) / (match.clockTicks >> 10);
					switch (match.phase) {
						case 13:
							// For example, 300 possession ticks with clockTicks >> 10 equal to
							// 1000 store 30.
							stats.possession = share;
							break;

						case 24:
							// + binds before >>, so the stored and new shares are averaged: 40 and
							// 30 give 35.
							stats.possession = stats.possession + share >> 1;
							break;

						default:
							break;
					}

					possessionTicks = 0;
					break;
				}
			case 19:
				// Mode 19 starts play at once; update shares mode 0's selection and control code
				// for it, except that a position-0 nearest unit hands control to its nearest
				// teammate.
				match.startPlay();
				match.resumePlay();
				break;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Side 0 at level 0: the selected unit follows keys and picks a pass target, this squad's pass
	 * target halts to receive, and every other unit supports.
	 */
	private void controlBasic() {
		if (activeUnit != null) {
			activeUnit.updatePassTarget();
			activeUnit.updateKeyControlled();
		}
		GameUnit target;
		// GameUnit.targetUnit is static and shared by both squads, so the squad check keeps a
		// rival target out.
		if ((target = GameUnit.targetUnit) != null && target != activeUnit && target.squad == this) {
			target.updateHaltedReceiver();
		}
		updateOthers(target);
	}

	/**
	 * Used by side 0 at level 1 and by every other side. The selected unit runs automatically
	 * unless it is itself the pass target, in which case only updateReceiver drives it.
	 */
	private void controlAdvanced() {
		if (activeUnit != null) {
			activeUnit.updatePassTarget();
		}
		GameUnit target = GameUnit.targetUnit;
		if (activeUnit != null && target != activeUnit) {
			activeUnit.updateAutoControlled();
		}
		if (target != null && target.squad == this) {
			target.updateReceiver();
		}
		updateOthers(target);
	}

	/**
	 * Support duty depends on whether this squad holds the ball, set through formationMode in
	 * update. The active unit and the given unit are always skipped.
	 */
	private void updateOthers(GameUnit skip) {
		if (formationMode == 1) {
			for (int i = unitCount - 1; i >= 0; i--) {
				GameUnit other;
				if ((other = units[i]) != activeUnit && other != skip) {
					other.updateSupportAttack();
				}
			}

			return;
		}
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other;
			if ((other = units[i]) != activeUnit && other != skip) {
				other.updateSupportDefence();
			}
		}

	}

	/**
	 * Order each tick is: steering, unit update, possession counters, spots, distances, animation.
	 * Spots use the positions after update, and animation sees fresh distances.
	 */
	public final void update() {
		// lane comes from the previous tick's steerUnits, since spots are refreshed later in this
		// method.
		if (match.autoPlay && lane >= 3 && this.ballHolder != null && this.ballHolder.stance == 1) {
			playCrowdSoundThrottled();
		}
		GameUnit holder;
		// For spots and support, possession means being the ball's target, not holding it.
		if ((holder = ball.getTarget()) != null && holder.squad == this) {
			formationMode = 1;
		} else {
			formationMode = 0;
		}
		updating = true;
		// While a substitution is pending only the user's squad runs it; the other squad follows
		// its spots, and the normal mode logic waits.
		if (match.substitutionPending) {
			if (this == match.userTeam) {
				updateSubstitution();
			} else {
				followAll();
			}
		} else {
			switch (mode) {
				// Open play. The holder is selected if there is one; otherwise, once retargetTimer
				// has passed, the nearest unit unless its position is 0. A position-0 nearest unit
				// gives way to its nearest teammate to the ball only in mode 19; failing all that,
				// the previous choice stays.
				case 0:
				case 19:
					{
						activeUnit = this.ballHolder;
						if (activeUnit == null && retargetTimer < tick && nearestIndex >= 0) {
							if (units[nearestIndex].stats.position != 0) {
								activeUnit = units[nearestIndex];
							} else if (mode == 19) {
								activeUnit = findNearest(units[nearestIndex], ball.posX, ball.posZ);
							}
						}
						if (activeUnit == null) {
							activeUnit = lastActiveUnit;
						}
						if (side == 0) {
							if (activeUnit != lastActiveUnit) {
								// Blocks another automatic switch for 5 ticks.
								retargetTimer = tick + 5;
								if (lastActiveUnit != null) {
									lastActiveUnit.setSelected(false);
								}
								if (activeUnit != null) {
									if (activeUnit.stats.position != 0) {
										activeUnit.setHeading(activeUnit.ballBearing);
									}
									markerLayer.add(activeUnit);
								}
								lastActiveUnit = activeUnit;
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
						// Other sides do the same bookkeeping without markers and run
						// controlAdvanced.
						if (activeUnit != lastActiveUnit) {
							retargetTimer = tick + 5;
							if (lastActiveUnit != null) {
								lastActiveUnit.setSelected(false);
							}
							lastActiveUnit = activeUnit;
						}
						controlAdvanced();
						break;
					}
				// Kick-off. Side 0 kicks on an action press once the indicator shows. Other sides
				// wait for actDeadline while the user's substitutions are pending, else ask
				// shouldAct. Either way stageEndTick = tick + 1 ends the stage on the next tick.
				case 1:
					{
						playAmbientSoundByChance();
						if (side == 0) {
							if (activeUnit.indicatorShown) {
								match.restartReady = true;
								if (GameCore.consumeAction()) {
									match.stadium.setPlayStopped(false);
									activeUnit.tryKick(0);
									match.stageEndTick = tick + 1;
									match.resumePlay();
								}
							}
							break;
						}
						boolean act = false;
						if (match.pendingSubs > 0) {
							if (tick == actDeadline - 1) {
								match.restartReady = true;
							} else if (tick >= actDeadline) {
								act = true;
							}
						} else {
							act = shouldAct();
						}
						if (act) {
							match.stadium.setPlayStopped(false);
							activeUnit.tryKick(0);
							match.stageEndTick = tick + 1;
							match.resumePlay();
						}
						break;
					}
				case 2:
					// Until phaseEnd the nearest unit runs to the ball; the ball is placed one
					// tick before, as restartReady goes up.
					if (tick < phaseEnd) {
						moveAndFollow(nearestUnit(), 0);
						if (tick == phaseEnd - 1) {
							match.restartReady = true;
							ball.placeAt(match.targetX, 0, match.targetZ);
						}
						break;
					}
					// At phaseEnd the nearest unit is set up to take it; side 1 gets 30 ticks
					// before actDeadline forces a choice, any other side 100.
					if (tick == phaseEnd) {
						nearestUnit().placeForSetPiece(1);
						if (side == 1) {
							actDeadline = tick + 30;
							break;
						}
						actDeadline = tick + 100;
						break;
					}
					playAmbientSoundByChance();
					updateRestartTaker(1, 614400 + (randomBelow(1024) - 512) * 400, 614400 + (randomBelow(1024) - 512) * 400);
					break;
				case 3:
					{
						CameraFollower follower = Camera.follower;
						// forcedDepth is consumed by each steerUnits call, so it is set again
						// every tick; the rival steers at half this depth.
						forcedDepth = 4152320;
						rival.forcedDepth = 2076160;
						moveAndFollow(activeUnit, -1);
						// Sub-states run 0, 11, 1, then 2 for side 0 or straight to 3, then 3 and
						// 4.
						switch (subState) {
							case 0:
								releaseBall();
								// Once unit 0 can act and its script is done it stops, the ball is
								// placed and watched, and computeDeadline sets the wait.
								if (GameUnit.allowedActions[activeUnit.stance][1] && activeUnit.followScript(1024)) {
									activeUnit.halt();
									ball.placeAt(match.targetX, 0, match.targetZ);
									follower.follow(ball);
									phaseEnd = computeDeadline();
									subState = 11;
								}
								break;

							case 1:
								playAmbientSoundByChance();
								if (tick == phaseEnd) {
									if (side == 0) {
										activeUnit.setSelected(true);
										// The aim window scales inversely with skill, and the
										// 66/33 factor doubles it. skill must be non-zero.
										int swingStep = (int) (3354624L / activeUnit.skill) * 66 / 33;
										// Adding 512 before >> 10 rounds to the nearest whole
										// count. With skill 2048, swingStep is 1638 * 2 = 3276 and
										// swingPeriod is (14403 + 512) >> 10 = 14, so the start
										// angle sits 22932, half of 3276 * 14, before rival.facing
										// * 184320.
										int swingPeriod = (int) (47185920L / swingStep) + 512 >> 10;
										hud.startAim(0, 20480, (-swingStep * swingPeriod >> 1) + rival.facing * 184320);
										hud.aimer.startSwing(swingStep, swingPeriod);
										hud.aimer.startHeightAim(10240);
										hud.setLayout(1);
										subState = 2;
									} else {
										subState = 3;
										match.resumePlay();
									}
								}
								break;

							case 2:
								{
									playAmbientSoundByChance();
									hud.aimer.animate();
									int power = 0;
									// Each key sets a fixed power and is cleared; with several
									// down in one tick, key0's 491520 wins because it is checked
									// last.
									if (GameCore.keyFire) {
										GameCore.keyFire = false;
										power = 327680;
									}
									if (GameCore.keyStar || GameCore.keyPound) {
										GameCore.keyPound = false;
										GameCore.keyStar = false;
										power = 409600;
									}
									if (GameCore.key0) {
										GameCore.key0 = false;
										power = 491520;
									}
									if (power > 0) {
										activeUnit.overridePower = power;
										activeUnit.overrideLift = hud.aimer.heightAngle;
										activeUnit.overrideHeading = hud.aimer.sideAngle + 92160;
										hud.hideAim();
										subState = 3;
										match.resumePlay();
									}
									break;
								}

							case 3:
								// Unit 0 runs to the ball at 1024, tries a volley with headerCodes
								// once distance is under 153600, and sets forceContact when
								// tryVolley accepts.
								activeUnit.moveToBall(1024);
								if (activeUnit.distance < 153600 && activeUnit.tryVolley(GameUnit.headerCodes, 71680, 0)) {
									activeUnit.forceContact = true;
									subState = 4;
								}
								break;

							case 4:
								// Once the ball is active it is marked landed, match is told of
								// the restart kick, and the stage ends next tick.
								if (ball.active) {
									ball.landed = true;
									match.onRestartKick(-1);
									match.stageEndTick = tick + 1;
								}
								break;

							case 11:
								if (tick == phaseEnd - 1) {
									match.restartReady = true;
									break;
								}
								// Unit 0 must reach targetX on the goal line within 1250 before it
								// turns to face goal; restartReady drops, and the ball records the
								// unit as last toucher with touchDelay 2.
								if (tick >= phaseEnd && GameUnit.allowedActions[activeUnit.stance][1] &&
										activeUnit.approach(1024, match.targetX, goalLineZ, true, true, 0) <= 1250) {
									match.restartReady = false;
									((AiTank) activeUnit).mode = 0;
									activeUnit.halt();
									activeUnit.faceGoal();
									ball.touchDelay = 2;
									ball.lastToucher = activeUnit;
									phaseEnd = tick + phaseDelays[side];
									if (side == 1) {
										hud.setLayout(1);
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
						moveAndFollow(activeUnit, -1);
						// Sub-states: 0 walk to the taker point and place the ball, 1 wait for
						// actDeadline, 2 to 4 side-0 aiming with three presses, 5 run and kick, 6
						// hand back to match.
						switch (subState) {
							case 0:
								if (tick < phaseEnd) {
									// Before phaseEnd the taker only heads to its point; arrival
									// is checked after the ball is placed.
									activeUnit.approach(1228, takerX, takerZ, true, true, 0);
									if (tick == phaseEnd - 1) {
										match.restartReady = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									match.restartReady = false;
									ball.placeAt(cornerBallX, 0, match.targetZ);
									ball.touchDelay = 2;
									ball.lastToucher = activeUnit;
									follower.follow(ball);
									actDeadline = tick + phaseDelays[side];
									break;
								}
								if (tick > phaseEnd) {
									playAmbientSoundByChance();
									if (GameUnit.allowedActions[activeUnit.stance][1] &&
											activeUnit.approach(1228, takerX, takerZ, true, true, 0) <= 1250) {
										activeUnit.halt();
										activeUnit.faceGoal();
										if (side == 1) {
											hud.setLayout(1);
										}
										subState = 1;
									}
								}
								break;

							case 1:
								playAmbientSoundByChance();
								if (tick >= actDeadline) {
									if (side == 0) {
										activeUnit.setSelected(true);
										// With skill 2048, swingStep is 1024 * 2 = 2048 and
										// swingPeriod is (15360 + 512) >> 10 = 15.
										int swingStep = (int) (2097152L / activeUnit.skill) * 66 / 33;
										int swingPeriod = (int) (31457280L / swingStep) + 512 >> 10;
										hud.startAim(1, 17920, (new int[][] {
											{
												281600, 56320
											}, {
												240640, 97280
											}
										})[facing][flankSide]);
										hud.aimer.startSwing(swingStep, swingPeriod);
										hud.aimer.startHeightAim(5120);
										hud.setLayout(2);
										// Resets the power bar before it is shown.
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										subState = 5;
										match.resumePlay();
									}
								}
								break;

							case 2:
								playAmbientSoundByChance();
								hud.aimer.animate();
								// The first press fixes side and height aim and starts the spin
								// gauge at (spinStep << 10) / 6400; with skill 2048 that is (7168
								// << 10) / 6400 = 1146.
								if (GameCore.consumeAction()) {
									hud.aimer.stopSwing();
									hud.aimer.stopHeightAim();
									int spinStep = (int) (7340032L / activeUnit.skill) * 66 / 33;
									hud.aimer.startSpinGauge((int) (((long) spinStep << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								playAmbientSoundByChance();
								hud.aimer.animate();
								// The second press fixes spin and starts the power bar from 100 *
								// kickStrength with the same skill-based step as the spin gauge.
								if (GameCore.consumeAction()) {
									hud.aimer.stopSpinGauge();
									hud.startPowerBar(100 * activeUnit.kickStrength, (int) (7340032L / activeUnit.skill) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								playAmbientSoundByChance();
								hud.aimer.animate();
								// The third press copies every gauge into the kick overrides, with
								// power 153600 plus three times progress.
								if (GameCore.consumeAction()) {
									activeUnit.overrideLift = hud.aimer.heightAngle;
									activeUnit.overrideHeading = hud.aimer.sideAngle + 92160;
									activeUnit.overridePower = 153600 + hud.progress * 3;
									activeUnit.overrideSpin = hud.aimer.spin;
									hud.stopPowerBar();
									hud.hideAim();
									hud.setLayout(1);
									subState = 5;
									match.resumePlay();
								}
								break;

							case 5:
								// The taker approaches at the slower 716 and volleys with
								// volleyCodes.
								activeUnit.moveToBall(716);
								if (activeUnit.distance < 153600 && activeUnit.tryVolley(GameUnit.volleyCodes, 0, 0)) {
									activeUnit.forceContact = true;
									subState = 6;
								}
								break;

							case 6:
								if (ball.active) {
									ball.landed = true;
									// The rival's guard flags are cleared once the kick is away.
									rival.setGuard(false);
									match.onRestartKick(-1);
									match.stageEndTick = tick + 1;
								}
								break;

							default:
								break;
						}
						break;
					}
				case 5:
					// presetDepth from startMode is reapplied every tick because steerUnits clears
					// forcedDepth.
					forcedDepth = presetDepth;
					switch (subState) {
						case 0:
							{
								releaseBall();
								GameUnit taker = match.taker;
								if (!GameUnit.allowedActions[taker.stance][1]) {
									// Until the taker can act it moves only with the others and is
									// not sent to the spot.
									moveAndFollow(taker, -1);
									break;
								}
								// Play resumes only when the shooter is close, every unit of both
								// squads is on the pitch, and match.booking is 0.
								if (moveAndFollow(taker, 1) < 1250 && allOnPitch() && rival.allOnPitch() && match.booking == 0) {
									phaseEnd = computeDeadline();
									subState++;
								}
								break;
							}
						case 1:
							{
								GameUnit taker = match.taker;
								int distance = moveAndFollow(taker, 1);
								// The ball is placed one tick before phaseEnd; the taker sets up
								// only once it is also within 1250 of the spot.
								if (tick == phaseEnd - 1) {
									match.restartReady = true;
									ball.placeAt(match.targetX, 0, match.targetZ);
									break;
								}
								if (distance < 1250 && tick >= phaseEnd) {
									hud.showMessage(formatText(72, taker.stats.name), 1, 18);
									taker.faceGoal();
									taker.placeForSetPiece(0);
									if (side == 1) {
										actDeadline = tick + 30;
									} else {
										actDeadline = tick + 100;
									}
									subState++;
								}
								break;
							}
						case 2:
							// Sub-state 2 hands the rest to updateRestartTaker with kind 0 and aim
							// offsets of 409600.
							updateRestartTaker(0, 409600, 409600);
							break;
						default:
							break;
					}

					break;
				case 6:
					releaseBall();
					// An action press cuts the celebration short by ending the stage on the next
					// tick.
					if (GameCore.consumeAction()) {
						match.stageEndTick = tick + 1;
					}
					if (tick == phaseEnd) {
						Camera.follower.follow(match.scorer);
					}
					for (int i = unitCount - 1; i >= 0; i--) {
						units[i].tryCelebrate();
					}

					break;
				case 7:
					releaseBall();
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						(other = units[i]).halt();
						// Each unit able to act takes pose 1 with chance 40/500 per tick.
						if (GameUnit.allowedActions[other.stance][1] && chance(40, 500)) {
							other.setPose(1);
						}
					}

					break;
				case 9:
					{
						releaseBall();
						GameUnit unit = null;
						// Side 0 steers the selected unit with keys once phaseEnd is reached.
						// Before then, and on other sides, the unit nearest the rival's last pass
						// target runs to a point 122880 nearer the centre in x and further from it
						// in z; a target at (500000, 1000000) gives (377120, 1122880).
						if (side == 0 && tick >= phaseEnd) {
							if (tick == phaseEnd && activeUnit != null) {
								activeUnit.setSelected(true);
							}
							if (activeUnit != null) {
								(unit = activeUnit).readDirectionKeys();
								unit.runWithKeys();
							}
						} else {
							GameUnit rivalHolder = rival.ballHolder;
							GameUnit passTarget;
							if (rivalHolder != null && (passTarget = GameUnit.previousTarget) != null) {
								int x = passTarget.posX;
								int z = passTarget.posZ;
								unit = unitAt(x, z);
								int runX;
								if (x > 0) {
									runX = x - 122880;
								} else {
									runX = x + 122880;
								}
								int runZ;
								if (z > 0) {
									runZ = z + 122880;
								} else {
									runZ = z - 122880;
								}
								unit.approach(819, runX, runZ, false, false, 0);
							}
						}
						// unit may be null here; -1 then moves only the others.
						moveAndFollow(unit, -1);
						break;
					}
				case 10:
				case 11:
					releaseBall();
					followAll();
					break;
				case 12:
					releaseBall();
					forcedDepth = presetDepth;
					// A pending booking takes over; otherwise the squad holds its spots.
					if (match.booking != 0) {
						updateBooking();
					} else {
						followAll();
					}
					break;
				case 13:
					{
						CameraFollower follower = Camera.follower;
						forcedDepth = presetDepth;
						moveAndFollow(activeUnit, -1);
						// Sub-states: -1 wait and plan the rival's wall, 0 place the ball and walk
						// the taker up, 1 wait for actDeadline, 2 to 4 side-0 aiming, 5 run and
						// kick, 6 clear guards and the wall.
						switch (subState) {
							case -1:
								{
									releaseBall();
									activeUnit.halt();
									if (allOnPitch() && rival.allOnPitch() && match.booking == 0) {
										rival.planWall();
										phaseEnd = tick + 20;
										subState++;
									}
									break;
								}
							case 0:
								playAmbientSoundByChance();
								if (tick < phaseEnd) {
									releaseBall();
									activeUnit.halt();
									if (tick == phaseEnd - 1) {
										match.restartReady = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									match.restartReady = false;
									hud.showMessage(formatText(72, activeUnit.stats.name), 1, 18);
									ball.placeAt(match.targetX, 0, match.targetZ);
									ball.touchDelay = 2;
									ball.lastToucher = activeUnit;
									follower.follow(ball);
									actDeadline = tick + phaseDelays[side];
									// Shifts the camera 512 * 915 = 468480 from the ball toward x
									// 0 at z -goalLineZ.
									panCamera(512);
									break;
								}
								if (tick > phaseEnd && GameUnit.allowedActions[activeUnit.stance][1] &&
										activeUnit.approach(614, takerX, takerZ, false, true, 0) <= 1250) {
									activeUnit.halt();
									activeUnit.faceGoal();
									// The taker waits on its point until every rival wall unit is
									// near its spot.
									if (rival.wallReady()) {
										subState = 1;
									}
								}
								break;

							case 1:
								playAmbientSoundByChance();
								if (tick >= actDeadline) {
									// The rival keeper switches to mode 1 and stops before the
									// shot is set.
									AiTank keeper;
									(keeper = (AiTank) rival.units[0]).mode = 1;
									keeper.halt();
									if (side == 0) {
										activeUnit.setSelected(true);
										int swingStep = (int) (3354624L / activeUnit.skill) * 66 / 33;
										int swingPeriod = (int) (73400320L / swingStep) + 512 >> 10;
										// The extra -92160 cancels the 92160 added when
										// overrideHeading is read back from sideAngle, so the
										// read-back heading starts half a sweep before
										// freeKickBearing.
										hud.startAim(2, 17920, this.freeKickBearing - 92160 + (-swingStep * swingPeriod >> 1));
										hud.aimer.startSwing(swingStep, swingPeriod);
										hud.aimer.startHeightAim(5120);
										hud.setLayout(2);
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										// A draw of 512 gives lift 17920, heading freeKickBearing
										// and spin 0; power starts at 256000 and rises 150 per
										// step of its draw.
										activeUnit.overrideLift = 17920 + (randomBelow(1024) - 512) * 20;
										activeUnit.overrideHeading = this.freeKickBearing + (randomBelow(1024) - 512) * 40;
										activeUnit.overridePower = 256000 + randomBelow(1024) * 150;
										activeUnit.overrideSpin = (randomBelow(1024) - 512) * 12;
										subState = 5;
										match.resumePlay();
									}
								}
								break;

							case 2:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.stopSwing();
									hud.aimer.stopHeightAim();
									int spinStep = (int) (7340032L / activeUnit.skill) * 66 / 33;
									hud.aimer.startSpinGauge((int) (((long) spinStep << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.stopSpinGauge();
									hud.startPowerBar(100 * activeUnit.kickStrength, (int) (7340032L / activeUnit.skill) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									activeUnit.overrideLift = hud.aimer.heightAngle;
									activeUnit.overrideHeading = hud.aimer.sideAngle + 92160;
									activeUnit.overridePower = 153600 + hud.progress * 3;
									activeUnit.overrideSpin = hud.aimer.spin;
									hud.stopPowerBar();
									hud.hideAim();
									hud.setLayout(1);
									// The camera offset narrows to 409 * 915 = 374235 for the
									// kick.
									panCamera(409);
									subState = 5;
									match.resumePlay();
								}
								break;

							case 5:
								activeUnit.moveToBall(665);
								if (activeUnit.distance < 153600 && activeUnit.tryVolley(GameUnit.volleyCodes, 0, 0)) {
									activeUnit.forceContact = true;
									subState = 6;
								}
								break;

							case 6:
								if (ball.active) {
									ball.landed = true;
									setGuard(false);
									rival.setGuard(false);
									// endWall turns off wall spots on the rival and in match.
									rival.endWall();
									match.onRestartKick(-1);
									match.stageEndTick = tick + 1;
								}
								break;

							default:
								break;
						}
						break;
					}
				case 14:
					{
						releaseBall();
						forcedDepth = presetDepth;
						if (match.booking != 0) {
							updateBooking();
						} else {
							AiTank keeper = (AiTank) units[0];
							// The keeper is stopped and handed to match.holdKeeper only when it
							// can act.
							if (GameUnit.allowedActions[keeper.stance][1]) {
								keeper.mode = 0;
								keeper.halt();
								match.holdKeeper(keeper);
							}
							followAll();
						}
						break;
					}
				case 15:
					{
						CameraFollower follower = Camera.follower;
						moveAndFollow(activeUnit, -1);
						// Sub-states: -1 wait, 0 place the ball and walk the taker up, 1 wait for
						// actDeadline, then 2 to 4 side-0 aiming or 7 for a dive key, 5 run and
						// kick, 6 clear guards.
						switch (subState) {
							case -1:
								{
									releaseBall();
									activeUnit.halt();
									if (allOnPitch() && rival.allOnPitch() && match.booking == 0) {
										phaseEnd = tick + 20;
										subState++;
									}
									break;
								}
							case 0:
								if (tick < phaseEnd) {
									releaseBall();
									activeUnit.halt();
									if (tick == phaseEnd - 1) {
										match.restartReady = true;
									}
									break;
								}
								if (tick == phaseEnd) {
									match.restartReady = false;
									ball.placeAt(match.targetX, 0, match.targetZ);
									ball.touchDelay = 2;
									follower.follow(ball);
									// The follower is offset 163840 in x and 512000 back in z,
									// both signed by direction.
									follower.setOffset(this.direction * 163840, -512000 * this.direction);
									actDeadline = tick + phaseDelays[side];
									break;
								}
								if (tick > phaseEnd) {
									playAmbientSoundByChance();
									// The shot also waits until the rival keeper is back within
									// 1250 of its spot.
									if (GameUnit.allowedActions[activeUnit.stance][1] &&
											activeUnit.approach(614, takerX, takerZ, false, true, 0) <= 1250 &&
											rival.units[0].spotDistanceSq() <= 1250) {
										activeUnit.halt();
										activeUnit.faceGoal();
										subState = 1;
									}
								}
								break;

							case 1:
								playAmbientSoundByChance();
								if (tick >= actDeadline) {
									AiTank keeper;
									(keeper = (AiTank) rival.units[0]).mode = 1;
									keeper.halt();
									if (side == 0) {
										activeUnit.setSelected(true);
										int swingStep = (int) (3354624L / activeUnit.skill) * 66 / 33;
										int swingPeriod = (int) (73400320L / swingStep) + 512 >> 10;
										hud.startAim(2, 17920, (-swingStep * swingPeriod >> 1) + rival.facing * 184320);
										hud.aimer.startSwing(swingStep, swingPeriod);
										hud.aimer.startHeightAim(5120);
										hud.setLayout(2);
										hud.progressPercent = 51200;
										hud.progress = 0;
										subState = 2;
									} else {
										// On other sides the rival keeper is added to the
										// dive-arrow layer and sub-state 7 waits for a direction
										// key.
										diveArrowLayer.add(keeper);
										subState = 7;
									}
								}
								break;

							case 2:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.stopSwing();
									hud.aimer.stopHeightAim();
									int spinStep = (int) (7340032L / activeUnit.skill) * 66 / 33;
									hud.aimer.startSpinGauge((int) (((long) spinStep << 10) / 6400L));
									subState = 3;
								}
								break;

							case 3:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									hud.aimer.stopSpinGauge();
									hud.startPowerBar(100 * activeUnit.kickStrength, (int) (7340032L / activeUnit.skill) * 66 / 33);
									subState = 4;
								}
								break;

							case 4:
								playAmbientSoundByChance();
								hud.aimer.animate();
								if (GameCore.consumeAction()) {
									activeUnit.overrideLift = hud.aimer.heightAngle;
									activeUnit.overrideHeading = hud.aimer.sideAngle + 92160;
									activeUnit.overridePower = 153600 + hud.progress * 3;
									activeUnit.overrideSpin = hud.aimer.spin;
									hud.stopPowerBar();
									hud.hideAim();
									hud.setLayout(1);
									follower.setOffset(0, -512000 * this.direction);
									subState = 5;
									match.resumePlay();
								}
								break;

							case 5:
								activeUnit.moveToBall(665);
								if (activeUnit.distance < 153600 && activeUnit.tryVolley(GameUnit.volleyCodes, 0, 0)) {
									activeUnit.forceContact = true;
									subState = 6;
								}
								break;

							case 6:
								if (ball.active) {
									ball.landed = true;
									setGuard(false);
									rival.setGuard(false);
									match.onRestartKick(-1);
									match.stageEndTick = tick + 1;
								}
								break;

							case 7:
								{
									playAmbientSoundByChance();
									AiTank keeper = (AiTank) rival.units[0];
									if (GameCore.keyLeft) {
										GameCore.keyLeft = false;
										// Left and right map to facing << 1 and rival.facing << 1,
										// so 0 or 2; up gives 3 and down 1.
										keeper.aimMode = facing << 1;
									} else if (GameCore.keyRight) {
										GameCore.keyRight = false;
										keeper.aimMode = rival.facing << 1;
									} else if (GameCore.keyUp) {
										GameCore.keyUp = false;
										keeper.aimMode = 3;
									} else if (GameCore.keyDown) {
										GameCore.keyDown = false;
										keeper.aimMode = 1;
									}
									if (keeper.aimMode != -1) {
										// The shot direction is drawn apart from the keeper's
										// choice: 0 and 2 move the heading off 92160 * direction
										// by 14336 plus a draw << 3 to either side with a random
										// lift, 1 keeps lift 5120, and 3 uses lift 23552.
										keeper.lastAimMode = randomBelow(4);
										activeUnit.overrideHeading = 92160 * this.direction;
										switch (keeper.lastAimMode) {
											case 0:
												activeUnit.overrideLift = 5120 + randomBelow(1024) * 17;
												activeUnit.overrideHeading -= 14336 + (randomBelow(1024) << 3);
												break;

											case 1:
												activeUnit.overrideLift = 5120;
												break;

											case 2:
												activeUnit.overrideLift = 5120 + randomBelow(1024) * 17;
												activeUnit.overrideHeading += 14336 + (randomBelow(1024) << 3);
												break;

											case 3:
												activeUnit.overrideLift = 23552;
												break;

											default:
												break;
										}
										// Power is 225280 plus 60 per step of the draw.
										activeUnit.overridePower = 225280 + randomBelow(1024) * 60;
										diveArrowLayer.remove(keeper);
										subState = 5;
										match.resumePlay();
									}
									break;
								}
							default:
								break;
						}
						break;
					}
				case 16:
					releaseBall();
					if (match.booking != 0) {
						updateBooking();
					} else {
						followAll();
					}
					break;
				case 17:
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						// A unit finishing its script takes a random arrival pose and heading; one
						// not yet done with stance 0 may take a pose in match phases 4 to 9, with
						// chance 50/500.
						if ((other = units[i]).followScript(1024)) {
							other.setPose(arrivalAnims[randomBelow(arrivalAnims.length)]);
							if (arrivalHeading != Integer.MAX_VALUE) {
								other.setHeading(arrivalHeading);
							} else {
								other.setHeading(other.ballBearing);
							}
						} else if (other.stance == 0 && match.phase > 3 && match.phase < 10 && chance(50, 500)) {
							other.setPose(arrivalAnims[randomBelow(arrivalAnims.length)]);
						}
					}

					break;
				case 18:
					releaseBall();
					for (int i = unitCount - 1; i >= 0; i--) {
						GameUnit other;
						// Each unit stops as soon as its exit script reports done.
						if ((other = units[i]).followScript(20)) {
							other.halt();
						}
					}

					break;
				default:
					break;
			}
		}
		// Unit ticks run after the mode logic so they act on this tick's orders.
		updating = false;
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].onTick();
		}

		// The incoming substitute is outside units[] until the swap, so it is ticked here
		// separately.
		if (incomingUnit != null) {
			incomingUnit.onTick();
		}
		// Possession counts only under autoPlay; a tick in which this squad is not the ball's
		// target resets the streak.
		if (match.autoPlay) {
			if (formationMode == 0) {
				possessionStreak = 0;
			} else {
				possessionTicks++;
				possessionStreak++;
			}
		}
		// Spots are set from positions after the unit ticks, then distances are refreshed for
		// animation and for the next tick.
		updateSpots();
		updateDistances();
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].animate();
		}

		if (incomingUnit != null) {
			incomingUnit.animate();
		}
		// Counts down once per update call, so a restart's value of 2 lasts two calls.
		if (ball.touchDelay > 0) {
			ball.touchDelay--;
		}
	}

	/**
	 * Applies each unit's stamina, which drifts while play runs, to its speed and kick values.
	 * MatchScreen calls this every 32 ticks of play.
	 */
	public final void applyStamina() {
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].applyStamina();
		}
	}

	public final void commitPositions() {
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].commitPosition();
		}

	}

	/**
	 * Sub-state 0 waits for phaseEnd, then runs 35 ticks in sub-state 1. Sub-state 2 exists only when
	 * match.booking is 131072 (a red card), and it walks the unit off. After that the squad shrinks while more than 7
	 * units remain; otherwise the match ends with the rival at least one goal ahead.
	 */
	private void updateBooking() {
		GameUnit offender = match.offender;
		switch (subState) {
			case 0:
				{
					// The offender stands still while the rest move to their spots.
					moveAndFollow(offender, -1);
					offender.halt();
					if (tick == phaseEnd) {
						playEffect(10);
						cardLayer.add(offender);
						offender.setPose(1);
						int cardImage;
						// booking 65536 sets card 0 and banner 29; any other value sets card 1 and
						// banner 30.
						if (match.booking == 65536) {
							offender.card = 0;
							cardImage = 29;
						} else {
							offender.card = 1;
							cardImage = 30;
						}
						hud.showBanner(cardImage, 3, 0);
						phaseEnd = tick + 35;
						subState = 1;
						return;
					}
					break;
				}
			case 1:
				{
					moveAndFollow(offender, -1);
					if (tick == phaseEnd) {
						cardLayer.remove(offender);
						// Only 131072 goes on to the walk-off; other bookings resume play here.
						if (match.booking == 131072) {
							subState = 2;
							return;
						}
						match.booking = 0;
						match.resumePlay();
						return;
					}
					break;
				}
			case 2:
				{
					// Destination 2 walks the offender to (-2849280, 0); an action press ends the
					// walk at once.
					int exitDistance = moveAndFollow(offender, 2);
					if (!GameCore.consumeAction() && (!GameUnit.allowedActions[offender.stance][1] || exitDistance > 1250)) {
						break;
					}
					match.booking = 0;
					match.resumePlay();
					// More than 7 units means at least 7 remain after removal.
					if (unitCount > 7) {
						GameUnit unit = offender;
						TankSquad squad = this;
						renderer.remove(unit);
						shadowLayer.remove(unit);
						squad.unitCount--;
						int removedSlot;
						// Later units shift down one slot and their index follows: removing slot 4
						// of 11 moves slots 5 to 10 into 4 to 9 and leaves unitCount at 10.
						for (int slot = removedSlot = unit.index; slot < squad.unitCount; slot++) {
							squad.units[slot] = squad.units[slot + 1];
							squad.units[slot].index--;
						}

						// Shapes depend on unitCount, so the rows are rebuilt for the smaller
						// squad.
						squad.refreshFormations();
						squad.lastActiveUnit = null;
						squad.activeUnit = null;
						// Selection and the shared GameUnit targets are reset after the removal.
						GameUnit.clearTargets();
						if (match.userTeam == squad) {
							match.removeFromOrder(removedSlot);
						}
						ball.placeAt(match.targetX, 0, match.targetZ);
						match.camera.follow(ball);
						match.snapCamera();
						return;
					}
					match.endMatch();
					// For example 1-1 becomes 2-1 to the rival, while a rival already at 3 against
					// 1 keeps 3.
					rival.stats.goals = Math.max(rival.stats.goals, stats.goals + 1);
					hud.hideBanner();
					hud.showMessage(getText(94), 3, 0);
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Puts the squad on row 11, gives the ball to the unit nearest it, and stores findTarget's
	 * opening pass target in all three shared target fields. Side 0 shows markers and, with
	 * advancedControl, sets openingPlays; other sides get a 30-tick actDeadline and a 7-tick
	 * minimum hold.
	 */
	private void startKickOff() {
		setFormationRow(11);
		snapToFormation();
		// nearestIndex is fresh because snapToFormation ends in resetTargets, which calls
		// updateDistances.
		activeUnit = lastActiveUnit = units[nearestIndex];
		activeUnit.takeBall(1);
		activeUnit.busy = false;
		GameUnit target = findTarget(activeUnit, 0);
		GameUnit.targetUnit = target;
		GameUnit.lockedTarget = target;
		GameUnit.previousTarget = target;
		if (side == 0) {
			clearMarkers();
			markerLayer.add(activeUnit);
			passTargetLayer.add(GameUnit.previousTarget);
			if (advancedControl) {
				openingPlays = 1 + (tick & 1);
			}
		} else {
			minHoldTicks = 7;
			actDeadline = tick + 30;
			openingPlays = 1 + (tick & 1);
		}
		hud.showMessage(formatText(72, activeUnit.stats.name), 1, 15);
	}

	/**
	 * Lays the squad out on row 3 with nothing selected.
	 */
	public final void startDemo() {
		clearMarkers();
		setFormationRow(3);
		snapToFormation();
		lastActiveUnit = null;
		activeUnit = null;
	}

	/**
	 * Returns false as soon as MatchScreen.isOffPitch reports any unit in play.
	 */
	private boolean allOnPitch() {
		for (int i = unitCount - 1; i >= 0; i--) {
			if (MatchScreen.isOffPitch(units[i])) {
				return false;
			}
		}

		return true;
	}

	private void releaseBall() {
		if (ballHolder != null) {
			ballHolder.releaseBall(0);
		}
	}

	/**
	 * Moves one unit toward destination and has every other unit follow formation at the trend speed.
	 * Destination -1 moves nobody directly and returns Integer.MAX_VALUE.
	 */
	private int moveAndFollow(GameUnit unit, int destination) {
		int result = Integer.MAX_VALUE;
		int speed = trendSpeed();
		switch (destination) {
			case 0:
				unit.moveToBall(speed);
				// Destination 0 returns unit.distance after moveToBall.
				result = unit.distance;
				break;

			case 1:
				// Destinations 1 to 3 return approach's result, which callers compare with 1250 to
				// decide arrival.
				result = unit.approach(speed, match.targetX, match.targetZ, false, true, 0);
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
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other;
			if ((other = units[i]) != unit) {
				other.moveToSpot(speed, 0);
			}
		}

		return result;
	}

	private void followAll() {
		int speed = trendSpeed();
		for (int i = unitCount - 1; i >= 0; i--) {
			units[i].moveToSpot(speed, 0);
		}

	}

	/**
	 * 768 at trend 0, rising to 1024 at trend 100000 and falling to 512 at -100000.
	 */
	private int trendSpeed() {
		return 768 + trendRange(-256, 256);
	}

	/**
	 * Drives a restart once its taker holds the ball: kind 1 from mode 2, kind 0 from mode 5. The
	 * holder picks a pass target and the others go to their spots. The target, unless its position
	 * is 0, runs to a point ahead of the holder. Side 0 then reads keys while other sides choose
	 * through shouldAct.
	 */
	private void updateRestartTaker(int kind, int aheadX, int aheadZ) {
		ballHolder.updatePassTarget();
		GameUnit target = GameUnit.previousTarget;
		int speed = trendSpeed();
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other;
			if ((other = units[i]) != ballHolder && other != target) {
				other.moveToSpot(speed, 0);
			}
		}

		if (target != null) {
			if (target.stats.position == 0) {
				target.moveToSpot(speed, 0);
			} else {
				if (aimTimer <= tick) {
					aimX = ballHolder.aheadX(aheadX);
					aimZ = ballHolder.aheadZ(aheadZ);
					// The run point is refreshed every (15 + randomBelow(10)) * 33 / 66 ticks,
					// which is 7 when the draw is 0.
					aimTimer = tick + (15 + randomBelow(10)) * 33 / 66;
				}
				target.approach(1536, aimX, aimZ, false, false, 0);
			}
		}
		if (side == 0) {
			if (!ballHolder.readSetPieceKeys(kind)) {
				// Exactly at actDeadline with no key choice, kind 0 calls match.awardFoul with the
				// holder and the rival's nearest unit, and kind 1 starts action 5 for this team.
				if (tick == actDeadline) {
					if (kind == 0) {
						match.awardFoul(ballHolder, ballHolder.rivalSquad.nearestUnit(), ballHolder.posX, ballHolder.posZ, 3, 0);
						return;
					}
					match.startAction(5, team);
					return;
				}
				return;
			}
		} else {
			if (rival.activeUnit != null) {
				match.trackDefender(rival.activeUnit);
			}
			int option = -1;
			// option is 0 when shouldAct fires and -1 otherwise.
			if (shouldAct()) {
				option = 0;
			}
			if (!ballHolder.chooseSetPiece(kind, option)) {
				return;
			}
			if (kind == 0 && rival.activeUnit != null) {
				rival.activeUnit.setSelected(true);
			}
		}
		// Reached only once the set piece was taken; the stage ends next tick.
		match.stageEndTick = tick + 1;
	}

	/**
	 * Acts once actDeadline has passed. Before that it acts only when the ball holder has held past
	 * minHoldTicks, is ready, and wins a chance of about 50/500 that varies with trend.
	 */
	private boolean shouldAct() {
		// At trend 0 the chance is 50/500; it rises to 100/500 at trend 100000 and falls to 0 at
		// -100000.
		if (tick < actDeadline &&
				(ballHolder.controlTicks <= minHoldTicks || !ballHolder.indicatorShown ||
				!chance(50 + (trendRange(-51200, 51200) >> 10), 500))) {
			return false;
		}
		return true;
	}

	/**
	 * Also overwrites each unit's ballBearing with its angle to the ball. nearestIndex becomes the
	 * nearest unit, and on ties the higher index wins because the scan runs downward with a strict
	 * comparison.
	 */
	private void updateDistances() {
		int x = ball.posX;
		int z = ball.posZ;
		int minDist = Integer.MAX_VALUE;
		for (int i1 = unitCount - 1; i1 >= 0; i1--) {
			GameUnit unit = units[i1];
			int dx = x - unit.posX;
			int dz = z - unit.posZ;
			int dist = FootballGame.hypot2((long) dx, (long) dz);
			// bestDistance receives the previous call's distance before it is overwritten.
			unit.bestDistance = unit.distance;
			unit.distance = dist;
			unit.ballBearing = atan2Fixed(dx, dz);
			if (dist < minDist) {
				minDist = dist;
				nearestIndex = i1;
			}
		}

	}

	/**
	 * Chooses how spots are set for the current mode: ball-driven blending for 0, 3 and 10; the
	 * fixed formationRow plus wall spots for 4, 11, 15 and 16; blending with a keep-out circle
	 * around the restart point for 5, 12, 13 and 14. Other modes leave spots as they are.
	 */
	private void updateSpots() {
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
					short[] row = formations[formationRow];
					int wallSlot = 0;
					for (int slot = 0; slot < unitCount; slot++) {
						GameUnit unit;
						// A unit recently pushed by applyAvoidance keeps its spot until waitTicks
						// runs out.
						if ((unit = units[slot]).waitTicks > 0) {
							unit.waitTicks--;
						} else if (wallSize > 0 && slot == wallUnits[wallSlot]) {
							unit.spotX = wallX[wallSlot] << 10;
							unit.spotZ = wallZ[wallSlot++] << 10;
						} else {
							unit.spotX = row[slot + slot] << 10;
							unit.spotZ = row[slot + slot + 1] * direction << 10;
						}
					}

					applyAvoidance();
					break;
				}
			case 5:
				steerUnits(match.targetX, match.targetZ, 62500, 250);
				break;
			case 12:
				steerUnits(match.targetX, match.targetZ, 640000, 800);
				break;
			case 13:
			case 14:
				steerUnits(match.targetX, match.targetZ, 837225, 915);
				break;
			default:
				break;
		}
	}

	/**
	 * When forcedDepth is set it overrides the ball-derived depth for exactly one call, because it
	 * is reset to -1 here. Callers that want it every tick must set it again every tick.
	 */
	private void steerUnits(int centerX, int centerZ, int keepOutSq, int keepOutRadius) {
		int depth;
		if (forcedDepth >= 0) {
			depth = forcedDepth >> 10;
			forcedDepth = -1;
		} else {
			// Depth is measured from the end at goalLineZ, with 811 subtracted. Negative values
			// clamp to 0 below.
			depth = (4152320 - ball.posZ * direction >> 10) - 811;
		}
		// For example, the ball at z 0 gives 4055 - 811 = 3244, which is lane 2 with remainder 0.
		int clampedDepth = depth < 0 ? 0 : depth;
		// Depth is split into bands of 1622, and the lane is capped at 4. For example, clampedDepth = 2000
		// gives lane 1, remainder 378, and blend = 378 * 1024 / 1622 = 236. That places spots
		// about 23% of the way from row laneSlots[mode][1] toward row laneSlots[mode][2].
		lane = clampedDepth / 1622;
		int remainder = clampedDepth % 1622;
		lane = lane > 4 ? 4 : lane;
		short[] row = formations[laneSlots[formationMode][lane]];
		short[] nextRow;
		if (lane < 4) {
			nextRow = formations[laneSlots[formationMode][lane + 1]];
		} else {
			nextRow = row;
		}
		int blend = (remainder << 10) / 1622;
		int wallSlot = 0;
		for (int slot = 0; slot < unitCount; slot++) {
			GameUnit unit;
			if ((unit = units[slot]).waitTicks > 0) {
				unit.waitTicks--;
			} else if (wallSize > 0 && slot == wallUnits[wallSlot]) {
				unit.spotX = wallX[wallSlot] << 10;
				unit.spotZ = wallZ[wallSlot++] << 10;
			} else {
				int pair = slot + slot;
				int rowX = row[pair] << 10;
				int rowZ = row[pair + 1] * direction << 10;
				int nextX = nextRow[pair] << 10;
				int nextZ = nextRow[pair + 1] * direction << 10;
				int blendX = rowX - (int) ((long) (rowX - nextX) * (long) blend >> 10);
				int newZ = rowZ - (int) ((long) (rowZ - nextZ) * (long) blend >> 10);
				int newX;
				if (slot == 0) {
					// x is pulled toward the ball, by 1024/5120 (a fifth) for outfield slots and
					// by 1024/7987 for slot 0; blendX 0 with the ball at x 512000 gives 102400 for
					// an outfield slot.
					newX = blendX - (int) (((long) (blendX - ball.posX) << 10) / 7987L);
				} else {
					newX = blendX - (int) (((long) (blendX - ball.posX) << 10) / 5120L);
				}
				// When keepOutSq > 0, any spot closer than sqrt(keepOutSq) (in >>10 units) to the point
				// (centerX, centerZ) is pushed out to radius keepOutRadius along the angleMid bisector. The callers
				// pass matched pairs: 62500/250, 640000/800 and 837225/915. The pushed spot is
				// then clamped to ±2088960 in x and ±4131840 in z.
				if (keepOutSq > 0) {
					int dx = newX - centerX;
					int dz = newZ - centerZ;
					int dxScaled = dx >> 10;
					int dzScaled = dz >> 10;
					if (dxScaled * dxScaled + dzScaled * dzScaled < keepOutSq) {
						// The push direction bisects the bearing from the centre to the spot and
						// the bearing from the centre to (0, goalLineZ).
						int pushAngle = angleMid(atan2Fixed(dx, dz), atan2Fixed(-centerX, goalLineZ - centerZ));
						newX = Math.min(Math.max(centerX + FootballGame.cosLookup(pushAngle) * keepOutRadius, -2088960), 2088960);
						newZ = Math.min(Math.max(centerZ - FootballGame.sinLookup(pushAngle) * keepOutRadius, -4131840), 4131840);
					}
				}
				unit.spotX = newX;
				unit.spotZ = newZ;
			}
		}

		// applyAvoidance then adjusts the blended spots against rival positions.
		applyAvoidance();
	}

	/**
	 * Adjustment depends on formationMode and lane. With formationMode 0 in lanes 0..1, a
	 * non-guard unit whose position is not 0 and whose spot lies within 420 (180633600 >> 10 = 420²)
	 * of a rival is moved 40960 beside that rival. With formationMode 1 in lanes 2..4, such a spot
	 * is pushed to 153600 from the rival within 150 (23040000 >> 10 = 150²), and the unit is then
	 * left alone for 4 calls through waitTicks.
	 */
	private void applyAvoidance() {
		if (formationMode == 0) {
			if (lane < 2) {
				for (int i = 0; i < unitCount; i++) {
					GameUnit unit;
					GameUnit other;
					if (!(unit = units[i]).guard && unit.stats.position != 0 &&
							(other = rival.unitWithin(unit.spotX, unit.spotZ, 180633600)) != null) {
						// x moves 40960 from the rival toward the centre line and z 40960 further
						// from it.
						if (other.posX > 0) {
							unit.spotX = other.posX - 40960;
						} else {
							unit.spotX = other.posX + 40960;
						}
						if (other.posZ > 0) {
							unit.spotZ = other.posZ + 40960;
						} else {
							unit.spotZ = other.posZ - 40960;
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
						(other = rival.unitWithin(unit.spotX, unit.spotZ, 23040000)) != null) {
					// The push runs from the rival through the old spot, so the unit is placed
					// 153600 beyond the rival on the spot's side, then clamped to ±2088960 in x
					// and ±4131840 in z.
					int angle = atan2Fixed(unit.spotX - other.posX, unit.spotZ - other.posZ);
					unit.spotX = Math.min(
							Math.max(other.posX + (int) ((FootballGame.cosLookup(angle) * 153600L) >> 10), -2088960),
							2088960);
					unit.spotZ = Math.min(
							Math.max(other.posZ - (int) ((FootballGame.sinLookup(angle) * 153600L) >> 10), -4131840),
							4131840);
					unit.waitTicks = 4;
				}
			}

		}
	}

	/**
	 * This lines the last wallCount units up as a wall, about 915 out from the ball, and marks
	 * them guard. Slot 0 of the wall arrays always belongs to unit 0, on the line at goalLineZ.
	 * Because slot indices run 0 followed by unitCount - wallCount upward, the ascending-order rule that
	 * steerUnits and updateSpots rely on holds.
	 */
	private void planWall() {
		int wallCount;
		// Each wall unit takes 61440; 4 units make 245760, a half-length of 122880.
		int wallLength = (wallCount = match.wallSize) * 61440;
		int ballX = match.targetX;
		int ballZ = match.targetZ;
		int farPostX;
		int quarterTurn;
		// farPostX lies on the side away from the ball, and toPostX aims at -farPostX, x 359424 on
		// the ball's side of 0.
		if (match.targetX >= 0) {
			farPostX = -359424;
			quarterTurn = -92160 * direction;
		} else {
			farPostX = 359424;
			quarterTurn = 92160 * direction;
		}
		int toPostX = -farPostX - ballX;
		int toPostZ = goalLineZ - ballZ;
		int angle = atan2Fixed(toPostX, toPostZ);
		// The first wall spot lies 915 along that bearing from the ball.
		int nextX = ballX + FootballGame.cosLookup(angle) * 915;
		int nextZ = ballZ - FootballGame.sinLookup(angle) * 915;
		int sideAngle = angle + quarterTurn;
		int halfLength = wallLength >> 1;
		int wallAngle;
		// wallAngle is the bearing from the ball to a point half a wall length sideways from the
		// first spot; the quarterTurn added to it gives the step direction, and stepX and stepZ
		// are 60 times the lookup values of that angle.
		int stepX = FootballGame.cosLookup(
				wallAngle = atan2Fixed(nextX + (int) ((long) FootballGame.cosLookup(sideAngle) * (long) halfLength >> 10) - ballX,
				nextZ - (int) ((long) FootballGame.sinLookup(sideAngle) * (long) halfLength >> 10) - ballZ) + quarterTurn) * 60;
		int stepZ = -FootballGame.sinLookup(wallAngle) * 60;
		int wallSlot = 1;
		// The wall takes the last wallCount slots: 4 units out of 11 use slots 7 to 10 and fill
		// wall slots 1 to 4.
		for (int slot = unitCount - wallCount; slot < unitCount; slot++) {
			units[slot].guard = true;
			wallUnits[wallSlot] = (short) slot;
			wallX[wallSlot] = (short) (nextX >> 10);
			wallZ[wallSlot] = (short) (nextZ >> 10);
			nextX += stepX;
			nextZ += stepZ;
			wallSlot++;
		}

		int endDx = nextX - ballX;
		int endDz = nextZ - ballZ;
		wallUnits[0] = 0;
		// lineX is where the line from the ball through the wall's end reaches the goal line's z,
		// found by similar triangles in >> 10 units.
		int lineX = ballX + ((toPostZ >> 10) * (endDx >> 10) / (endDz >> 10) << 10);
		int keeperLimit = 251316;
		// Unit 0 stands two thirds of the way from farPostX toward lineX, clamped to ±251316;
		// lineX 200000 with farPostX -359424 gives 13525, stored as 13.
		wallX[0] = (short) (Math.min(Math.max(((lineX << 1) + farPostX) / 3, -keeperLimit), keeperLimit) >> 10);
		wallZ[0] = (short) (goalLineZ >> 10);
		// wallSize covers unit 0 plus every wall unit. A value of 0, set by endWall, turns
		// off the wall overrides in spot setting.
		wallSize = wallCount + 1;
	}

	/**
	 * Clears the wall spots here and the wall count in match.
	 */
	private void endWall() {
		wallSize = 0;
		match.wallSize = 0;
	}

	/**
	 * The wall is ready only when every wall unit is within 1250 (squared, >>10 units) of its
	 * spot. Units that have already arrived may meanwhile switch to mode 2 at random.
	 */
	private boolean wallReady() {
		boolean result;
		result = true;
		for (int i = 1; i < wallSize; i++) {
			GameUnit unit;
			// Slot 0 is skipped, so unit 0's arrival never holds the wall back.
			int dx = (unit = units[wallUnits[i]]).spotX - unit.posX >> 10;
			int dz = unit.spotZ - unit.posZ >> 10;
			if (dx * dx + dz * dz > 1250) {
				result = false;
				continue;
			}
			if (chance(100, 500)) {
				// Each arrived wall unit takes pose 2 with chance 100/500 per call.
				unit.setPose(2);
			}
		}

		return result;
	}

	/**
	 * Offsets the camera follower by fraction * 915, scaled through the lookups, from the ball
	 * toward x 0 at z -goalLineZ; 512 gives a distance of 468480.
	 */
	private void panCamera(int fraction) {
		int distance = fraction * 915;
		int angle = atan2Fixed(-match.targetX, -goalLineZ - match.targetZ);
		Camera.follower.setOffset((int) ((long) FootballGame.cosLookup(angle) * (long) distance >> 10),
				-((int) ((long) FootballGame.sinLookup(angle) * (long) distance >> 10)));
	}

	/**
	 * With inside true this returns the nearest unit within 92160 of heading; with inside false, the
	 * nearest outside it. targetDistance and nearestBearing are set to -1 when no unit qualifies.
	 */
	public final GameUnit findNearest(GameUnit unit, int heading, boolean inside) {
		int x = unit.posX;
		int z = unit.posZ;
		int bestAngle = 0;
		int bestDist = Integer.MAX_VALUE;
		int bestIndex = -1;
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other = units[i];
			if (unit != other) {
				int dx = other.posX - x;
				int dz = other.posZ - z;
				int angle = atan2Fixed(dx, dz);
				// Comparing the cone test with inside selects either the cone or everything
				// outside it.
				if (angleDiff(heading, angle) <= 92160 == inside) {
					int dxScaled = dx >> 10;
					int dzScaled = dz >> 10;
					int distSq;
					if ((distSq = dxScaled * dxScaled + dzScaled * dzScaled) < bestDist) {
						bestDist = distSq;
						bestAngle = angle;
						bestIndex = i;
					}
				}
			}
		}

		if (bestIndex >= 0) {
			// Results go on the asking unit; the distance is squared in >> 10 units.
			unit.targetDistance = bestDist;
			unit.nearestBearing = bestAngle;
			return units[bestIndex];
		}
		unit.targetDistance = -1;
		unit.nearestBearing = -1;
		return null;
	}

	public final GameUnit findNearest(GameUnit unit, int x, int z) {
		return findNearestWithin(unit, x, z, Integer.MAX_VALUE);
	}

	/**
	 * Like unitWithin but skips unit. limit is a squared world distance, shifted down to compare
	 * with squares of >> 10 offsets, and Integer.MAX_VALUE is kept as no limit. Each better match
	 * replaces limit, and the found unit's targetDistance gets its squared distance.
	 */
	public final GameUnit findNearestWithin(GameUnit unit, int x, int z, int limit) {
		if (limit != Integer.MAX_VALUE) {
			limit >>= 10;
		}
		int bestIndex = -1;
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit other;
			if ((other = units[i]) != unit) {
				int dx = other.posX - x >> 10;
				int dz = other.posZ - z >> 10;
				int distSq;
				if ((distSq = dx * dx + dz * dz) < limit) {
					limit = distSq;
					bestIndex = i;
				}
			}
		}

		if (bestIndex >= 0) {
			units[bestIndex].targetDistance = limit;
			return units[bestIndex];
		}
		return null;
	}

	public final GameUnit unitAt(int x, int z) {
		return unitWithin(x, z, Integer.MAX_VALUE);
	}

	/**
	 * Nearest unit of this squad strictly inside limit; a limit of 180633600 shifts to 176400,
	 * which is 420 squared.
	 */
	public final GameUnit unitWithin(int x, int z, int limit) {
		if (limit != Integer.MAX_VALUE) {
			limit >>= 10;
		}
		int bestIndex = -1;
		for (int i = unitCount - 1; i >= 0; i--) {
			GameUnit unit;
			int dx = (unit = units[i]).posX - x >> 10;
			int dz = unit.posZ - z >> 10;
			int distSq;
			if ((distSq = dx * dx + dz * dz) < limit) {
				limit = distSq;
				bestIndex = i;
			}
		}

		if (bestIndex >= 0) {
			units[bestIndex].targetDistance = limit;
			return units[bestIndex];
		}
		return null;
	}

	/**
	 * The score is ball distance, minus |posX| weighted by xWeight/1024, plus 15 per unit of angle off
	 * the heading. Only units within this squad's targetCone count.
	 */
	public final GameUnit findTarget(GameUnit unit, int xWeight) {
		int bestScore = Integer.MAX_VALUE;
		// The passer's heading turned by 184320 is compared with each teammate's bearing to the
		// ball.
		int heading = normalizeAngle(unit.heading + 184320);
		int self = unit.index;
		int bestIndex = -1;
		for (int i = unitCount - 1; i >= 0; i--) {
			if (i != self) {
				GameUnit other = units[i];
				int angleOff;
				int i5;
				// For example, distance 400000, xWeight 0 and angleOff 1000 score 400000 + 15000 =
				// 415000; the lowest score wins.
				if ((angleOff = angleDiff(heading, other.ballBearing)) < targetCone
						&& (i5 = other.distance - (int) ((long) Math.abs(other.posX) * (long) xWeight >> 10) + angleOff * 15) < bestScore) {
					bestScore = i5;
					bestIndex = i;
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
	 * Finds the unit from slot 1 upward with the smallest z distance to one end, measured from
	 * -4152320 when end equals direction and from +4152320 otherwise. Slot 0 is never considered,
	 * and targetDistance gets that distance >> 10.
	 */
	public final GameUnit nearestToGoalLine(int end) {
		int bestScore = Integer.MAX_VALUE;
		int bestIndex = -1;
		int goalLine = 4152320;
		int i4;
		if (direction == end) {
			for (i4 = unitCount - 1; i4 >= 1; i4--) {
				int i5;
				if ((i5 = units[i4].posZ + goalLine) < bestScore) {
					bestIndex = i4;
					bestScore = i5;
				}
			}

		} else {
			for (i4 = unitCount - 1; i4 >= 1; i4--) {
				int i5;
				if ((i5 = goalLine - units[i4].posZ) < bestScore) {
					bestIndex = i4;
					bestScore = i5;
				}
			}

		}
		GameUnit unit;
		(unit = units[bestIndex]).targetDistance = bestScore >> 10;
		return unit;
	}

	public final GameUnit nearestUnit() {
		if (nearestIndex >= 0) {
			return units[nearestIndex];
		}
		return null;
	}

	/**
	 * trend grows linearly with minute toward ±100000 and is signed by the score. It is positive when
	 * the rival leads and negative when this squad leads. For example, minute = 45 with the rival ahead
	 * gives 45 * 100000 / 90 = 50000. Anything past minute 90 is clamped.
	 */
	public final void updateTrend(int minute) {
		if (rival.stats.goals > stats.goals) {
			trend = (minute * 100000) / 90;
		} else if (rival.stats.goals < stats.goals) {
			trend = (minute * -100000) / 90;
		} else {
			trend = 0;
		}
		// For example, minute 120 with the rival ahead gives 133333, which is clamped to 100000.
		trend = trend > 100000 ? 100000 : trend;
		trend = trend < -100000 ? -100000 : trend;
	}

	public final int trendRange(int low, int high) {
		// Maps trend from [-100000, 100000] to a 0..1024 fraction, then scales it into [low, high]. At
		// trend 0 the fraction is (100000 << 20) / 204800000 = 512, so trendRange(-256, 256)
		// returns 512 * 512 >> 10 - 256 = 0. At trend 100000 the fraction is 1024 and the result
		// is high. The (trend + 100000) << 10 step peaks at 204800000, so it fits in an int before
		// the widening to long.
		return (int) ((long) (int) (((long) ((trend - -100000) << 10) << 10) / 204800000L) *
				(long) (high - low) >> 10) + low;
	}
}
