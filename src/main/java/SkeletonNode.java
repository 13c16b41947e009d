public final class SkeletonNode extends FootballGame {

    public SkeletonNode(TileMap tileMap, Object[] children) {
        this.context = tileMap;
        this.context.tileCount = -1;
        this.context.tileLayer = -1;
        setup(null, children);
        this.context.tileLayer++;
    }

    private SkeletonNode(TileMap tileMap, SkeletonNode parent, Object child) {
        this.context = tileMap;
        setup(parent, child);
    }

    private void setup(SkeletonNode parent, Object child) {
        this.index = this.context.tileCount++;
        if (this.index >= 0) {
            this.context.cursors.addElement(this);
        }
        this.parent = parent;
        if (this.parent != null) {
            this.depth = this.parent.depth + 1;
            this.context.tileLayer = this.depth > this.context.tileLayer ? this.depth : this.context.tileLayer;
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
                this.children[i - 1] = new SkeletonNode(this.context, this, arr[i]);
            }
        }
    }

    protected final void draw(int baseX, int baseY, int scale, int cellSize, boolean isLeftSisterDraw, boolean isBaseDraw) {
        if (parent != null) {
            short tileIndex = this.context.tileSet.framePart[this.context.tileTypes[this.index]];
            int nodeLeftToYDiff = this.context.tileSet.frameWidths[tileIndex] * scale >> 1;
            int nodeTopToYDiff = this.context.tileSet.frameHeights[tileIndex] * scale >> 1;
            SkeletonNode[] siblings;
            int siblingsLen = (siblings = this.parent.children).length;
            int siblingRoleNodeIdx = this.parent.childIndex;
            int depthCellSize = Math.max(cellSize >> 1, 8192);
            boolean hasCursorInSubtree = false;
            for (SkeletonNode cursor = this.context.cursor; !hasCursorInSubtree && cursor != null; cursor = cursor.parent) {
                if (cursor == this) {
                    hasCursorInSubtree = true;
                }
            }
            int dy = cellSize;
            if (hasCursorInSubtree) {
                dy = Math.min(cellSize + cellSize, 261120);
            }
            drawChild(this, baseX, baseY, scale, dy);
            // Set when the cursor sits on the parent; the trail then gets an end mark
            int siblingVerticalDrawX = 0;
            boolean parentVertical = this.parent.hasParity();
            // Extents of the sibling row, handed to the trail below
            int siblingLimitX;
            int siblingDownX;
            int siblingPositiveY;
            int siblingNegativeY;
            if (parentVertical) {
                siblingLimitX = baseX;
                siblingDownX = baseX;
                int siblingStartIdx = siblingRoleNodeIdx + 1;
                if (siblingStartIdx < siblingsLen) {
                    siblingPositiveY = baseY + nodeTopToYDiff + 26068;
                    if (this.context.cursor == this.parent) {
                        siblingPositiveY = siblingPositiveY + 14336;
                        siblingVerticalDrawX = 1;
                    }
                    for (int siblingIdx = siblingStartIdx; siblingIdx < siblingsLen; siblingIdx++) {
                        drawChild(siblings[siblingIdx], baseX, siblingPositiveY, this.context.animOffset, cellSize);
                        siblingPositiveY += 38912;
                    }
                    siblingPositiveY -= 38912;
                } else {
                    siblingPositiveY = baseY;
                }
                siblingNegativeY = baseY - nodeTopToYDiff - 26068;
                for (int siblingIdx = siblingRoleNodeIdx - 1; siblingIdx >= 0; siblingIdx--) {
                    drawChild(siblings[siblingIdx], baseX, siblingNegativeY, this.context.animOffset, cellSize);
                    siblingNegativeY -= 38912;
                }
                if (this.parent.parent != null) {
                    if (isLeftSisterDraw) {
                        if (!isBaseDraw && this.children != null && this.parent.childIndex == 0) {
                            siblingNegativeY -= nodeTopToYDiff;
                        }
                        this.parent.draw(baseX, siblingNegativeY, this.context.animOffset, depthCellSize, true, false);
                    }
                } else {
                    siblingNegativeY += 38912;
                }
                if (isBaseDraw && this.children != null) {
                    this.children[0].draw(baseX + nodeLeftToYDiff + 26068, baseY, this.context.animOffset, depthCellSize, false, false);
                }
            } else {
                siblingPositiveY = baseY;
                siblingNegativeY = baseY;
                int siblingStartIdx = siblingRoleNodeIdx + 1;
                if (siblingStartIdx < siblingsLen) {
                    siblingLimitX = baseX + nodeLeftToYDiff + 26068;
                    for (int siblingIdx = siblingStartIdx; siblingIdx < siblingsLen; siblingIdx++) {
                        drawChild(siblings[siblingIdx], siblingLimitX, baseY, this.context.animOffset, cellSize);
                        siblingLimitX += 38912;
                    }
                    siblingLimitX -= 38912;
                } else {
                    siblingLimitX = baseX;
                }
                siblingDownX = baseX - nodeLeftToYDiff - 26068;
                for (int siblingIdx = siblingRoleNodeIdx - 1; siblingIdx >= 0; siblingIdx--) {
                    drawChild(siblings[siblingIdx], siblingDownX, baseY, this.context.animOffset, cellSize);
                    siblingDownX -= 38912;
                }
                if (this.parent.parent != null) {
                    if (isLeftSisterDraw) {
                        if (!isBaseDraw && this.children != null && this.parent.childIndex == 0) {
                            siblingDownX -= nodeLeftToYDiff;
                        }
                        this.parent.draw(siblingDownX, baseY, this.context.animOffset, depthCellSize, true, false);
                    }
                } else {
                    siblingDownX += 38912;
                }
                if (isBaseDraw && this.children != null) {
                    int childY = baseY + nodeTopToYDiff + 26068;
                    if (this.context.cursor == this.parent) {
                        childY = childY + 14336;
                    }
                    this.children[0].draw(baseX, childY, this.context.animOffset, depthCellSize, false, false);
                }
            }
            if (this.context.extended) {
                int parentIndex = this.parent.index;
                int extraIndex = parentIndex + 1;
                TrailEffect trail = this.context.extraTiles[extraIndex];
                int startPos = 1;
                if (trail.finished) {
                    startPos = 0;
                    if (this.parent.index >= 0) {
                        TimedMover parentTile = this.context.tiles[this.parent.index];
                        trail.setStart(parentTile.curX, parentTile.curY, parentTile.curX, parentTile.curY);
                    } else {
                        trail.setStart(this.context.originX << 10, this.context.originY << 10,
                                this.context.originX << 10, this.context.originY << 10);
                    }
                }
                trail.setTarget(startPos, siblingDownX, siblingNegativeY, siblingLimitX, siblingPositiveY, cellSize);
                trail.vertical = parentVertical;
                this.context.extraIndices[this.context.extraCount++] = extraIndex;
                if (siblingVerticalDrawX != 0) {
                    int extraEndY = baseY + (int) (nodeTopToYDiff * 1126L >> 10);
                    trail.setMark(extraEndY, 14336 + extraEndY);
                } else {
                    trail.clearMark();
                }
            }
        }
    }

    private void drawChild(SkeletonNode node, int baseX, int baseY, int scale, int cellSize) {
        int tileIndex = node.index;
        TimedMover tile = this.context.tiles[tileIndex];
        int pathFlag = 1;
        if (tile.finished) {
            pathFlag = 0;
            if (node.parent != null && node.parent.index >= 0) {
                TimedMover p = this.context.tiles[node.parent.index];
                tile.initPosition(p.curX, p.curY);
            } else {
                tile.initPosition(this.context.originX << 10, this.context.originY << 10);
            }
        }
        if (!node.enabled) {
            cellSize = Math.max(cellSize >> 1, 8192);
        }
        tile.moveTo(pathFlag, baseX, baseY, scale, cellSize);
        this.context.activeIndices[this.context.activeCount++] = tileIndex;
    }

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

    public final boolean hasParity() {
        return (this.depth & 1) == this.context.speed;
    }

    SkeletonNode parent;
    SkeletonNode[] children;
    int childIndex;
    int index;
    byte[] data;
    private int depth;
    boolean enabled = true;
    private TileMap context;

}
