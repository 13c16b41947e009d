/**
 * Builds a tree from nested arrays: a byte[] is a leaf, and an Object[] holds the node's bytes at
 * position 0 followed by its children. Construction numbers the nodes in visiting order, adds them
 * to the shared TileMap's node list and records the deepest level; the root itself gets index -1
 * and is not listed. layout places a node's tile and its siblings along one axis chosen by depth
 * parity. It then recurses up to the parent and down to the first child with dimmer depth values,
 * and aims the trail effect that spans the sibling row.
 */
public final class SkeletonNode extends FootballGame {

    /**
     * Starting tileCount at -1 gives the root index -1 and its descendants 0, 1, 2 and so on.
     * maxDepth also starts at -1 and is raised once at the end, so a root with only leaf children
     * ends with maxDepth 2.
     */
    public SkeletonNode(TileMap tileMap, Object[] children) {
        this.map = tileMap;
        this.map.tileCount = -1;
        this.map.maxDepth = -1;
        setup(null, children);
        this.map.maxDepth++;
    }

    private SkeletonNode(TileMap tileMap, SkeletonNode parent, Object child) {
        this.map = tileMap;
        setup(parent, child);
    }

    private void setup(SkeletonNode parent, Object child) {
        // The post-increment hands out the current count, so after construction tileCount equals
        // the number of listed nodes.
        this.index = this.map.tileCount++;
        if (this.index >= 0) {
            this.map.nodes.addElement(this);
        }
        this.parent = parent;
        if (this.parent != null) {
            this.depth = this.parent.depth + 1;
            this.map.maxDepth = this.depth > this.map.maxDepth ? this.depth : this.map.maxDepth;
        } else {
            this.depth = 0;
        }
        if (child instanceof byte[]) {
            this.data = (byte[]) child;
            this.children = null;
        } else if (child instanceof Object[]) {
            Object[] arr = (Object[]) child;
            this.data = (byte[]) arr[0];
            int childCount = arr.length - 1;
            this.children = new SkeletonNode[childCount];
            for (int i = 1; i <= childCount; i++) {
                this.children[i - 1] = new SkeletonNode(this.map, this, arr[i]);
            }
        }
    }

    /**
     * Acts only on non-root nodes and treats this node as the parent's selected child. Its tile
     * goes at baseX, baseY, and the other siblings are spaced out on both sides of it at the map's
     * otherScale.
     */
    protected final void layout(int baseX, int baseY, int scale, int depth, boolean withParent, boolean withChildren) {
        if (parent != null) {
            short frame = this.map.tileSet.framePart[this.map.tileTypes[this.index]];
            int halfWidth = this.map.tileSet.frameWidths[frame] * scale >> 1;
            int halfHeight = this.map.tileSet.frameHeights[frame] * scale >> 1;
            SkeletonNode[] siblings;
            int siblingsLen = (siblings = this.parent.children).length;
            int selected = this.parent.childIndex;
            // Relatives get half the depth but never less than 8192: 65536 becomes 32768, and
            // 10000 becomes 8192.
            int dimDepth = Math.max(depth >> 1, 8192);
            boolean hasCursorInSubtree = false;
            // Walks up from the cursor. The node is highlighted when it is the cursor or one of
            // the cursor's ancestors.
            for (SkeletonNode cursor = this.map.cursor; !hasCursorInSubtree && cursor != null; cursor = cursor.parent) {
                if (cursor == this) {
                    hasCursorInSubtree = true;
                }
            }
            int nodeDepth = depth;
            if (hasCursorInSubtree) {
                // A highlighted node's depth is doubled, capped at 261120, so 65536 becomes
                // 131072.
                nodeDepth = Math.min(depth + depth, 261120);
            }
            placeTile(this, baseX, baseY, scale, nodeDepth);
            // Set when the cursor sits on the parent; the trail then gets an end mark
            int siblingVerticalDrawX = 0;
            boolean parentVertical = this.parent.isVertical();
            // Extents of the sibling row, handed to the trail below
            int right;
            int left;
            int bottom;
            int top;
            // A vertical parent stacks siblings along y, with later ones below and earlier ones
            // above. The horizontal branch does the same along x.
            if (parentVertical) {
                right = baseX;
                left = baseX;
                int siblingStartIdx = selected + 1;
                if (siblingStartIdx < siblingsLen) {
                    bottom = baseY + halfHeight + 26068;
                    if (this.map.cursor == this.parent) {
                        bottom = bottom + 14336;
                        siblingVerticalDrawX = 1;
                    }
                    for (int siblingIdx = siblingStartIdx; siblingIdx < siblingsLen; siblingIdx++) {
                        placeTile(siblings[siblingIdx], baseX, bottom, this.map.otherScale, depth);
                        bottom += 38912;
                    }
                    // The last step is undone so bottom ends at the last sibling placed rather
                    // than one step past it.
                    bottom -= 38912;
                } else {
                    bottom = baseY;
                }
                top = baseY - halfHeight - 26068;
                for (int siblingIdx = selected - 1; siblingIdx >= 0; siblingIdx--) {
                    placeTile(siblings[siblingIdx], baseX, top, this.map.otherScale, depth);
                    top -= 38912;
                }
                // Recursing into the parent passes withChildren false, so the climb never comes
                // back down. Only the starting call reaches a child, and that child call passes
                // false for both flags.
                if (this.parent.parent != null) {
                    if (withParent) {
                        if (!withChildren && this.children != null && this.parent.childIndex == 0) {
                            top -= halfHeight;
                        }
                        this.parent.layout(baseX, top, this.map.otherScale, dimDepth, true, false);
                    }
                } else {
                    top += 38912;
                }
                if (withChildren && this.children != null) {
                    this.children[0].layout(baseX + halfWidth + 26068, baseY, this.map.otherScale, dimDepth, false, false);
                }
            } else {
                bottom = baseY;
                top = baseY;
                int siblingStartIdx = selected + 1;
                if (siblingStartIdx < siblingsLen) {
                    right = baseX + halfWidth + 26068;
                    for (int siblingIdx = siblingStartIdx; siblingIdx < siblingsLen; siblingIdx++) {
                        placeTile(siblings[siblingIdx], right, baseY, this.map.otherScale, depth);
                        right += 38912;
                    }
                    right -= 38912;
                } else {
                    right = baseX;
                }
                left = baseX - halfWidth - 26068;
                for (int siblingIdx = selected - 1; siblingIdx >= 0; siblingIdx--) {
                    placeTile(siblings[siblingIdx], left, baseY, this.map.otherScale, depth);
                    left -= 38912;
                }
                if (this.parent.parent != null) {
                    if (withParent) {
                        if (!withChildren && this.children != null && this.parent.childIndex == 0) {
                            left -= halfWidth;
                        }
                        this.parent.layout(left, baseY, this.map.otherScale, dimDepth, true, false);
                    }
                } else {
                    left += 38912;
                }
                if (withChildren && this.children != null) {
                    int childY = baseY + halfHeight + 26068;
                    if (this.map.cursor == this.parent) {
                        childY = childY + 14336;
                    }
                    this.children[0].layout(baseX, childY, this.map.otherScale, dimDepth, false, false);
                }
            }
            // In extended mode, the trail at parent.index + 1 spans the sibling row. The offset
            // lets the root, index -1, use trail 0.
            if (this.map.extended) {
                int parentIndex = this.parent.index;
                int trailIndex = parentIndex + 1;
                TrailEffect trail = this.map.trails[trailIndex];
                int startPos = 1;
                // A finished trail restarts from the parent's current tile position, or from the
                // map origin shifted left by 10 when the parent is the root, and then gets
                // startPos 0.
                if (trail.finished) {
                    startPos = 0;
                    if (this.parent.index >= 0) {
                        TimedMover parentTile = this.map.tiles[this.parent.index];
                        trail.setStart(parentTile.curX, parentTile.curY, parentTile.curX, parentTile.curY);
                    } else {
                        trail.setStart(this.map.originX << 10, this.map.originY << 10,
                                this.map.originX << 10, this.map.originY << 10);
                    }
                }
                trail.setTarget(startPos, left, top, right, bottom, depth);
                trail.vertical = parentVertical;
                this.map.extraIndices[this.map.extraCount++] = trailIndex;
                // The end mark appears only when the cursor sits on the parent of a vertical row.
                // It starts about 1.1 half-heights below the node's centre, so a halfHeight of
                // 10240 gives an offset of 11260.
                if (siblingVerticalDrawX != 0) {
                    int markTop = baseY + (int) (halfHeight * 1126L >> 10);
                    trail.setMark(markTop, 14336 + markTop);
                } else {
                    trail.clearMark();
                }
            }
        }
    }

    /**
     * A tile that has finished moving restarts from its parent's current position, or from the
     * origin under the root, with path flag 0. A tile still moving keeps flag 1 and is retargeted
     * from where it is. Disabled nodes get the dimmed depth, and activeCount grows by one per
     * call.
     */
    private void placeTile(SkeletonNode node, int baseX, int baseY, int scale, int depth) {
        int tileIndex = node.index;
        TimedMover tile = this.map.tiles[tileIndex];
        int pathFlag = 1;
        if (tile.finished) {
            pathFlag = 0;
            if (node.parent != null && node.parent.index >= 0) {
                TimedMover p = this.map.tiles[node.parent.index];
                tile.initPosition(p.curX, p.curY);
            } else {
                tile.initPosition(this.map.originX << 10, this.map.originY << 10);
            }
        }
        if (!node.enabled) {
            depth = Math.max(depth >> 1, 8192);
        }
        tile.moveTo(pathFlag, baseX, baseY, scale, depth);
        this.map.activeIndices[this.map.activeCount++] = tileIndex;
    }

    /**
     * Moves into the current child when it has children and resets its selection to its first
     * child. Returns null for a leaf, which is left unchanged.
     */
    public final SkeletonNode firstChild() {
        if (this.children[childIndex].children != null) {
            this.children[childIndex].childIndex = 0;
            return this.children[childIndex];
        }
        return null;
    }

    public final SkeletonNode getParent() {
        if (this.parent != null) {
            return this.parent;
        }
        return null;
    }

    public final SkeletonNode currentChild() {
        return this.children[childIndex];
    }

    /**
     * Orientation alternates level by level: nodes whose depth parity matches the map's
     * verticalParity are vertical.
     */
    public final boolean isVertical() {
        return (this.depth & 1) == this.map.verticalParity;
    }

    SkeletonNode parent;
    SkeletonNode[] children;
    /**
     * Position of the selected child within children.
     */
    int childIndex;
    /**
     * Position in the map's tile arrays; -1 for the root.
     */
    int index;
    byte[] data;
    private int depth;
    boolean enabled = true;
    private TileMap map;

}
