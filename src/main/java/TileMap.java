/*
 * Animated tree menu: a SkeletonNode cursor walks a tree whose node indices pick a TimedMover tile
 * and, when trails are on, a TrailEffect. poll reads the keys to move the cursor, and each change
 * calls rebuildActive. That lays out the selected subtree, sorts tiles into entering, staying and
 * leaving, and starts a timed scroll. poll then advances the movers each frame while update draws
 * them, and four IconButtons show the directions open, driven by masks from flagTable. When Fire
 * confirms a node with no first child, the tiles collapse to the origin and poll returns that
 * node's index once the scroll ends.
 */
import java.util.Vector;

public final class TileMap extends Node {

	/**
	 * Row 0 is for a vertical cursor, row 1 for a horizontal one. Each row gives the button bits
	 * for: has children, can go back, can go forward; bits 1, 2, 4 and 8 are buttons 0 to 3.
	 */
	private static int[][] flagTable = {{2, 4, 8}, {8, 1, 2}};

	SkeletonNode cursor;
	/**
	 * rebuildActive looks up the node for slot i here, the same slot used in every per-tile array.
	 */
	Vector nodes = new Vector();

	byte[] tileTypes;
	ScaledSprite tileSet;

	int tileCount;

	int maxDepth;
	int verticalParity;

	/**
	 * Positions and scales given to the movers are fixed point with 10 fraction bits.
	 */
	TimedMover[] tiles;

	private int[] previousOrder;
	/**
	 * activeIndices and activeCount are filled by layout. previousIndices lists every tile to
	 * advance and draw, leaving ones included.
	 */
	int[] activeIndices;
	int activeCount;
	private int[] previousIndices;
	private int previousCount;
	private int[] tileStates;

	boolean extended;

	TrailEffect[] trails;
	private int[] extraPrevious;
	int[] extraIndices;
	int extraCount;
	private int[] extraCurrent;
	private int extraActiveCount;
	private int[] trailStates;

	int originX;
	int originY;

	private int selectedScale;

	int otherScale;

	private int buttonFlags;
	private boolean confirming;

	private IconButton[] buttons;

	boolean scrolling;
	private int scrollPos;
	private int scrollTarget;
	private int scrollStep;
	int progress;

	private Panel2 caption;
	private int captionPart;

	public TileMap(GameScreen parent, int tileSetIndex, Object[] root, byte[] types, boolean withTrails, int parity, int startY, int top, int bottom, Panel2 captionPanel) {
		super(parent, -1);
		buttons = new IconButton[4];
		originX = 88;
		originY = startY;
		// 1024 is scale 1.0 in the 10-bit fixed point, and 512 is half.
		selectedScale = 1024;
		otherScale = 512;
		caption = captionPanel;
		captionPart = 1;
		bounds.set(8, top, 167, bottom);
		setClipRectFromRect(bounds);
		tileSet = (ScaledSprite)Level.assets[tileSetIndex];
		// TimedMover keeps the sprite and its half size in static fields, so every mover uses this
		// map's tile set until detach clears it.
		TimedMover.spriteHalfWidth = (TimedMover.sharedSprite = tileSet).width >> 1;
		TimedMover.spriteHalfHeight = TimedMover.sharedSprite.height >> 1;
		cursor = new SkeletonNode(this, root);
		extended = withTrails;
		verticalParity = parity;
		tileTypes = types;
		// The SkeletonNode tree built above has counted its nodes, the root excluded, into tileCount.
		tiles = new TimedMover[tileCount];
		int i;
		for (i = 0; i < tileCount; i++) {
			tiles[i] = new TimedMover(this);
		}
		previousOrder = new int[tileCount];
		activeIndices = new int[tileCount];
		previousIndices = new int[tileCount];
		tileStates = new int[tileCount];
		// Counts start at zero, so nothing is drawn until restart or a cursor change runs
		// rebuildActive.
		activeCount = 0;
		previousCount = 0;
		if (withTrails) {
			trails = new TrailEffect[tileCount];
			for (i = 0; i < tileCount; i++) {
				trails[i] = new TrailEffect(this);
			}
			extraPrevious = new int[tileCount];
			extraIndices = new int[tileCount];
			extraCurrent = new int[tileCount];
			trailStates = new int[tileCount];
			extraCount = 0;
			extraActiveCount = 0;
		}
		// Buttons sit left, right, above and below the area; button i shows when bit i of
		// buttonFlags is set.
		int sideButtonY = originY - 4;
		buttons[0] = new IconButton(owner, -1, sideButtonY, 0);
		owner.items.addElement(buttons[0]);
		buttons[1] = new IconButton(owner, 167, sideButtonY, 1);
		owner.items.addElement(buttons[1]);
		buttons[2] = new IconButton(owner, 84, top - 9, 2);
		owner.items.addElement(buttons[2]);
		buttons[3] = new IconButton(owner, 84, bottom, 3);
		owner.items.addElement(buttons[3]);
		// All buttons start hidden and clean; updateButtons shows them later.
		for (i = 0; i < 4; i++) {
			IconButton btn = buttons[i];
			buttons[i].dirty = false;
			btn.active = false;
		}
		confirming = false;
		// The map is added after its buttons, so it comes later in owner.items.
		owner.items.addElement(this);
	}

	private void resetScroll(int steps) {
		progress = 0;
		scrollPos = 0;
		scrollTarget = 92160;
		// Example: 6 steps give a scrollStep of 15360. Six polls reach scrollTarget and the
		// seventh ends the scroll.
		scrollStep = scrollTarget / steps;
		scrolling = true;
	}

	public final int poll() {
		int selected = -1;
		boolean changed = false;
		SkeletonNode next;
		// Keys are ignored during a scroll, and each handled key is cleared so it acts once.
		if (!scrolling) {
			if (GameCore.keyFire) {
				GameCore.keyFire = false;
				if ((next = cursor.firstChild()) != null) {
					cursor = next;
					updateCaption();
					changed = true;
				} else if (cursor.currentChild().enabled) {
					TileMap tileMap = this;
					tileMap.confirming = true;
					tileMap.resetScroll(6);
					int ox = tileMap.originX << 10;
					int oy = tileMap.originY << 10;
					tileMap.previousCount = 0;
					for (int i = 0; i < tileMap.activeCount; i++) {
						int idx = tileMap.activeIndices[i];
						// Confirming sends every shown tile to the origin at half scale and
						// collapses each trail onto the origin.
						tileMap.tiles[idx].moveTo(2, ox, oy, 512, 0);
						tileMap.previousIndices[tileMap.previousCount++] = idx;
					}
					if (tileMap.extended) {
						tileMap.extraActiveCount = 0;
						for (int i = 0; i < tileMap.extraCount; i++) {
							int idx = tileMap.extraIndices[i];
							tileMap.trails[idx].setTarget(2, ox, oy, ox, oy, 0);
							tileMap.extraCurrent[tileMap.extraActiveCount++] = idx;
						}
					}
					// scrolling is already set, so updateFlags clears every flag and updateButtons
					// hides all buttons.
					updateFlags();
					updateButtons();
				}
			} else if (cursor.isVertical()) {
				if (GameCore.keyRight) {
					if ((next = cursor.firstChild()) != null) {
						GameCore.keyRight = false;
						cursor = next;
						updateCaption();
						changed = true;
					}
				} else if (GameCore.keyUp) {
					GameCore.keyUp = false;
					if (cursor.childIndex > 0) {
						cursor.childIndex--;
						changed = true;
					} else if (cursor.parent != null) {
						cursor = cursor.getParent();
						updateCaption();
						changed = true;
					}
				} else if (GameCore.keyDown) {
					GameCore.keyDown = false;
					if (cursor.childIndex < cursor.children.length - 1) {
						cursor.childIndex++;
						changed = true;
					}
				}
			} else if (GameCore.keyLeft) {
				GameCore.keyLeft = false;
				if (cursor.childIndex > 0) {
					cursor.childIndex--;
					changed = true;
				} else if (cursor.parent != null) {
					cursor = cursor.getParent();
					updateCaption();
					changed = true;
				}
			} else if (GameCore.keyRight) {
				GameCore.keyRight = false;
				if (cursor.childIndex < cursor.children.length - 1) {
					cursor.childIndex++;
					changed = true;
				}
			} else if (GameCore.keyDown && (next = cursor.firstChild()) != null) {
				changed = true;
				GameCore.keyDown = false;
				cursor = next;
				updateCaption();
			}
		} else {
			dirty = true;
		}
		if (changed) {
			// Browsing uses 4 scroll steps, against 6 for restart and confirm.
			rebuildActive(4);
			updateButtons();
			dirty = true;
		}
		boolean was = scrolling;
		TileMap tm = this;
		if (scrolling) {
			// Whole units are compared, so the clamped last step still ends the scroll. Movers
			// advance on every poll of it, including the one that stops it.
			if (tm.scrollPos >> 10 != tm.scrollTarget >> 10) {
				tm.scrollPos += tm.scrollStep;
				tm.scrollPos = tm.scrollPos > tm.scrollTarget ? tm.scrollTarget : tm.scrollPos;
				tm.progress = sinLookup(tm.scrollPos);
			} else {
				tm.scrolling = false;
			}
			for (int i = tm.previousCount - 1; i >= 0; i--) {
				tm.tiles[tm.previousIndices[i]].advance();
			}
			for (int i = tm.extraActiveCount - 1; i >= 0; i--) {
				tm.trails[tm.extraCurrent[i]].advance();
			}
		}
		// True only on the poll where the scroll has just finished.
		if (was != scrolling) {
			if (confirming) {
				active = false;
				dirty = false;
				buttonFlags = 0;
				// The chosen node's index is returned once, and the map stays inactive until
				// restart.
				selected = cursor.currentChild().index;
			} else {
				updateFlags();
				// Tells the owner which child is now highlighted.
				owner.onEvent(this, cursor.childIndex);
			}
			updateButtons();
		} else if (blinkSlow != prevBlinkSlow) {
			updateButtons();
		}
		return selected;
	}

	public final void update() {
		bounds.clipTo(screenGraphics);
		if (extended) {
			// Trails are drawn first so tiles paint over them.
			for (int i = extraActiveCount - 1; i >= 0; i--) {
				int slot = extraCurrent[i];
				TrailEffect line = trails[slot];
				line.draw();
			}
		}
		for (int i = previousCount - 1; i >= 0; i--) {
			int slot = previousIndices[i];
			TimedMover tile = tiles[slot];
			byte type = tileTypes[slot];
			// Offsets are scaled by position so a scaled tile stays centred on (x, y).
			TimedMover.sharedSprite.draw(tile.curX - TimedMover.spriteHalfWidth * tile.scale, tile.curY - TimedMover.spriteHalfHeight * tile.scale, tile.scale, type, TimedMover.sharedSprite.palettes[type], tile.curDepth >> 10, screenGraphics);
		}
		// While still, the highlighted child's label is drawn under the origin, lowered by
		// 563/1024 of its tile's frame height.
		if (!scrolling) {
			SkeletonNode child = cursor.children[cursor.childIndex];
			mainFont.drawTextWithImage(child.data, originX, originY + (tileSet.frameHeights[tileSet.framePart[tileTypes[child.index]]] * 563 >> 10), 17, false, screenGraphics, 0);
		}
	}

	private void rebuildActive(int steps) {
		resetScroll(steps);
		// The arrays are swapped rather than allocated: the old active list becomes previousOrder,
		// and the other array is refilled by layout.
		int[] swapped = previousOrder;
		previousOrder = activeIndices;
		int swapPos = 0;
		activeIndices = swapped;
		activeCount = swapPos;
		if (extended) {
			int[] tmp2 = extraPrevious;
			extraPrevious = extraIndices;
			extraIndices = tmp2;
			swapPos = 0;
			extraCount = swapPos;
		}
		int ox = originX << 10;
		int oy = originY << 10;
		// This layout call is expected to refill activeIndices and activeCount from the selected
		// subtree.
		cursor.children[cursor.childIndex].layout(ox, oy, selectedScale, 261120, true, true);
		// bit 1: shown before, bit 0: shown now; state 2 means the tile is leaving
		int i = 0;
		while (i < tileCount) {
			// The shift moves "shown now" into "shown before": 3 and 1 become 2, and 2 becomes 0.
			// The next loop sets bit 0 again for tiles still shown.
			tileStates[i] = tileStates[i] << 1 & 3;
			i++;
		}
		for (int i2 = 0; i2 < activeCount; i2++) {
			swapPos = activeIndices[i2];
			tileStates[swapPos] = tileStates[swapPos] | 1;
		}
		previousCount = 0;
		for (int slot = 0; slot < tileCount; slot++) {
			switch (tileStates[slot]) {
				case 1: 
				// Entering and staying tiles just join the advance and draw list.
				case 3: {
					previousIndices[previousCount++] = slot;
					break;
				}
				case 2: {
					SkeletonNode child = (SkeletonNode)nodes.elementAt(slot);
					TimedMover tile = tiles[slot];
					// A leaving tile whose parent has a tile shrinks toward that parent's target
					// position.
					if (child.parent != null && child.parent.index >= 0) {
						TimedMover parentTile = tiles[child.parent.index];
						ox = parentTile.targetX;
						oy = parentTile.targetY;
					}
					tile.moveTo(2, ox, oy, 512, 0);
					// Leaving tiles stay listed so they animate out; they drop out at a later
					// rebuild once their state falls to 0.
					previousIndices[previousCount++] = slot;
					break;
				}
			}
		}
		if (extended) {
			// Trails use the same two-bit history, marked from the extraIndices filled by layout.
			for (i = 0; i < tileCount; i++) {
				trailStates[i] = trailStates[i] << 1 & 3;
			}
			for (int trailPos = 0; trailPos < extraCount; trailPos++) {
				int idx = extraIndices[trailPos];
				trailStates[idx] = trailStates[idx] | 1;
			}
			extraActiveCount = 0;
			for (int slot = 0; slot < tileCount; slot++) {
				switch (trailStates[slot]) {
					case 1: 
					case 3: {
						extraCurrent[extraActiveCount++] = slot;
						break;
					}
					case 2: {
						trails[slot].setTarget(2, ox, oy, ox, oy, 0);
						extraCurrent[extraActiveCount++] = slot;
						break;
					}
				}
			}
		}
		updateFlags();
	}

	private void updateFlags() {
		buttonFlags = 0;
		int mask;
		if (!scrolling) {
			mask = 0;
			int[] btnRow = flagTable[0];
			if (!cursor.isVertical()) {
				btnRow = flagTable[1];
			}
			if (cursor.children[cursor.childIndex].children != null) {
				mask = 0 | btnRow[0];
			}
			// Back is possible from the first child when the cursor has a parent.
			if (cursor.childIndex > 0 || cursor.parent != null) {
				mask |= btnRow[1];
			}
			if (cursor.childIndex < cursor.children.length - 1) {
				mask |= btnRow[2];
			}
			buttonFlags = mask;
		}
	}

	private void updateButtons() {
		for (int i = 0; i < 4; i++) {
			IconButton btn = buttons[i];
			// A button that was shown is marked dirty so hiding it repaints; one shown now is
			// marked as well.
			if (btn.active) {
				btn.dirty = true;
			}
			btn.active = (buttonFlags & 1 << i) != 0;
			if (!btn.active) continue;
			btn.dirty = true;
		}
	}

	public final void restart() {
		confirming = false;
		// Clearing the history makes every laid-out tile count as entering.
		for (int i = 0; i < tileCount; i++) {
			tileStates[i] = 0;
			if (extended) {
				trailStates[i] = 0;
			}
		}
		rebuildActive(6);
		active = true;
		updateCaption();
	}

	private void updateCaption() {
		if (null != caption) {
			caption.setPart(captionPart, cursor.data);
		}
	}

	public final void detach() {
		IconButton btn;
		for (int i = 0; i < 4; i++) {
			btn = buttons[i];
			if (null == btn) continue;
			owner.items.removeElement(btn);
		}
		super.detach();
		// Releases the static sprite that all TimedMovers share.
		TimedMover.sharedSprite = null;
	}

	public final void setCursorIndex(int idx) {
		cursor.childIndex = idx;
	}

	public final void markUnselected(int idx) {
		// poll confirms on Fire only when cursor.currentChild() is enabled.
		cursor.children[idx].enabled = false;
	}
}
