/*
 * Shows a vertical list of Selector rows over a skin image, with visibleCount rows on screen at a
 * time. The window starts at firstVisible and wraps past the last row back to row 0. Construction
 * runs init() and then initItems(). setAnchor() places the list and lays out the visible rows, and
 * layout() adds up/down arrow buttons when not all rows fit. poll() reads the shared GameCore key
 * flags each frame, moves the selection through moveSelection() and changes a row's option with
 * left/right. Changes are reported through owner.onEvent, with code 0 for selection and 1 for an
 * option. release(), update() and markDirty() walk only the visible window.
 */
import javax.microedition.lcdui.Image;

public final class ImageCarousel extends Node {

    Image skin;
    int itemHeight;
    int itemWidth;
    int visibleHeight;
    private int spacing;
    private int itemCount;
    int selected;
    private boolean focused = true;
    Selector[] items;
    private int anchorX;
    private int anchorY;
    private int visibleCount;
    int firstVisible;
    private int stride;

    private IconButton[] arrows = new IconButton[2];
    private int arrowOffset;

    /**
     * The height of every row is requested, so initItems ends with all rows visible, and the down
     * arrow sits right at the list's bottom.
     */
    public ImageCarousel(GameScreen gameScreen, int id, int gap, byte[][] labels, Image skin) {
        super(gameScreen, id);
        init(gap, skin, 0);
        this.initItems(labels, null, heightFor(labels.length));
    }

    public ImageCarousel(GameScreen gameScreen, int id, int gap, byte[][] labels, byte[][][] options, Image skin) {
        super(gameScreen, id);
        init(gap, skin, 0);
        this.initItems(labels, options, heightFor(labels.length));
    }

    /**
     * The caller's visibleHeight may be less than the full list, which enables scrolling.
     * arrowOffset -4 places the down arrow 4 above the list's bottom edge.
     */
    public ImageCarousel(GameScreen gameScreen, byte[][] labels, Image skin, int visibleHeight) {
        super(gameScreen, -1);
        init(0, skin, -4);
        this.initItems(labels, null, visibleHeight);
    }

    public ImageCarousel(GameScreen gameScreen, byte[][] labels, byte[][][] options, Image skin, int visibleHeight) {
        super(gameScreen, -1);
        init(0, skin, -4);
        this.initItems(labels, options, visibleHeight);
    }

    private void init(int gap, Image skin, int arrowOffset) {
        this.skin = skin;
        itemHeight = this.skin.getHeight();
        spacing = gap;
        // stride is the pitch from one row's top to the next; heightFor and the visible-row count
        // both depend on init() having set it first.
        stride = itemHeight + spacing;
        this.arrowOffset = arrowOffset;
    }

    private void initItems(byte[][] labels, byte[][][] options, int visibleHeight) {
        itemCount = labels.length;
        // Whole strides are counted, plus one more row if the leftover holds a row without its
        // trailing gap. For example, itemHeight 20 and spacing 4 give stride 24, and visibleHeight
        // 70 gives 2 rows with 22 left over, so 3.
        visibleCount = visibleHeight / stride;
        if ((visibleHeight - visibleCount * stride) >= itemHeight) {
            visibleCount++;
        }
        // The count is kept between 1 and itemCount.
        visibleCount = Math.min(Math.max(visibleCount, 1), itemCount);
        firstVisible = 0;

        items = new Selector[itemCount];
        itemWidth = 0;

        for (int i = 0; i < itemCount; i++) {
            byte[][] rowOptions = null;
            if (options != null) {
                rowOptions = options[i];
            }
            items[i] = new Selector(owner, -1, this, labels[i], rowOptions);
            itemWidth = itemWidth > items[i].width ? itemWidth : items[i].width;
        }
        // All rows share one width: the widest Selector plus 17.
        itemWidth += 17;
        // visibleHeight is reset to the exact height of the counted rows: 24 * 2 + 20 = 68 in the
        // example above.
        this.visibleHeight = heightFor(visibleCount);
        owner.items.addElement(this);
    }

    private int heightFor(int rows) {
        return (stride * (rows - 1)) + itemHeight;
    }

    public final void setAnchor(int x, int y, int corner) {
        // The bits match the javax.microedition.lcdui.Graphics anchors BOTTOM (32), VCENTER (2),
        // RIGHT (8) and HCENTER (1); the given point is turned into the list's top-left corner.
        if ((corner & 32) != 0) {
            y -= visibleHeight;
        } else if ((corner & 2) != 0) {
            y -= (visibleHeight >> 1);
        }
        if ((corner & 8) != 0) {
            x -= itemWidth;
        } else if ((corner & 1) != 0) {
            x -= (itemWidth >> 1);
        }
        anchorX = x;
        anchorY = y;

        layoutItems();
    }

    private void layoutItems() {
        int index = firstVisible;
        // end is one past the last visible row, wrapped. When every row is visible it equals
        // firstVisible, which is why the loop is a do-while. With itemCount 5, visibleCount 3 and
        // firstVisible 4, rows 4, 0 and 1 are laid out.
        int end = (firstVisible + visibleCount) % itemCount;
        int y = anchorY;
        do {
            Selector item = items[index];
            int x = anchorX;
            int itemY = y;
            int width = itemWidth;
            int height = itemHeight;
            item.width = width;
            item.bounds.set(x, itemY, x + width, itemY + height);
            if (item.options != null) {
                // Rows with options get fresh arrow buttons at the Selector's own arrow offsets,
                // inset 7 across and 2 down.
                x += 7;
                itemY += 2;
                item.leftArrow = new IconButton(item.owner, x + item.leftArrowX, itemY, 0);
                item.rightArrow = new IconButton(item.owner, x + item.rightArrowX, itemY, 1);
            }
            index = (index + 1) % itemCount;
            y += stride;
        } while (index != end);
    }

    public final void layout() {
        if (itemCount > visibleCount) {
            // This equals anchorX + (itemWidth - 9) / 2. The up button sits 9 above the list, and
            // the down button sits arrowOffset past its bottom.
            int x = anchorX + anchorX + itemWidth - 9 >> 1;
            arrows[0] = new IconButton(owner, x, anchorY - 9, 2);
            arrows[1] = new IconButton(owner, x, anchorY + visibleHeight + arrowOffset, 3);
            owner.items.addElement(arrows[0]);
            owner.items.addElement(arrows[1]);
        }
        updateArrows();
    }

    /**
     * Returns the selected index when fire was pressed, otherwise -1. Up/down move the
     * selection, and the key flag is cleared only when the selection actually changed.
     */
    public final int poll() {
        int chosen = -1;
        Selector selectorItem = items[selected];
        // One key is handled per call, checked in the order fire, up, down, then left/right on a
        // row with options.
        if (GameCore.keyFire) {
            GameCore.keyFire = false;
            chosen = selected;
        } else if (GameCore.keyUp) {
            GameCore.keyUp = !moveSelection(-1);
        } else if (GameCore.keyDown) {
            GameCore.keyDown = !moveSelection(1);
        } else if (selectorItem.options != null) {
            if (GameCore.keyLeft) {
                GameCore.keyLeft = false;
                selectorItem.move(-1);
                dirty = true;
                owner.onEvent(this, 1);
            } else if (GameCore.keyRight) {
                GameCore.keyRight = false;
                selectorItem.move(1);
                dirty = true;
                owner.onEvent(this, 1);
            }
            // A change in blinkSlow redraws the selected option row; the check below does the same
            // for both scroll arrows.
            if (blinkSlow != prevBlinkSlow) {
                dirty = true;
                selectorItem.dirty = true;
            }
        }
        if (itemCount > visibleCount && blinkSlow != prevBlinkSlow) {
            arrows[1].dirty = true;
            arrows[0].dirty = true;
        }
        return chosen;
    }

    private boolean moveSelection(int dir) {
        int prev = selected;
        Selector prevSelector = items[selected];
        do {
            // This steps in direction dir with wraparound, skipping rows whose enabled is false.
            // If it comes back to the starting row, nothing changed and false is returned.
            selected = (selected + dir + itemCount) % itemCount;
        } while (!items[selected].enabled);

        if (prev == selected) {
            return false;
        }

        boolean visible = true;
        if (itemCount > visibleCount) {
            // lastVisible is one past the window. Unwrapped, the window is [firstVisible,
            // lastVisible); wrapped, the hidden rows are those in [lastVisible, firstVisible).
            // With 5 rows, 3 visible and firstVisible 4, row 2 is hidden.
            int lastVisible = (firstVisible + visibleCount) % itemCount;
            if (firstVisible < lastVisible) {
                if ((selected < firstVisible) || (selected >= lastVisible)) {
                    visible = false;
                }
            } else if ((selected < firstVisible) && (selected >= lastVisible)) {
                visible = false;
            }
        }
        if (!visible) {
            // Moving up puts the new row at the top of the window, and moving down puts it at the
            // bottom. Selecting row 2 with 3 of 5 visible sets firstVisible to (2 + 5 - 3 + 1) % 5
            // = 0.
            if (dir < 0) {
                firstVisible = selected;
            } else {
                firstVisible = (selected + itemCount - visibleCount + 1) % itemCount;
            }
            // A scroll relays out and redraws the whole window; otherwise only the old and new
            // rows are marked.
            layoutItems();
            markDirty();
        } else {
            prevSelector.dirty = true;
            Selector newSelector = items[selected];
            dirty = true;
            newSelector.dirty = true;
        }
        updateArrows();
        owner.onEvent(this, 0);
        return true;
    }

    /**
     * Only the selected visible row shows its left/right arrows.
     */
    private void updateArrows() {
        boolean visible;
        int index = firstVisible;
        int end = (firstVisible + visibleCount) % itemCount;
        do {
            // Only rows inside the window are visited, so a row scrolled out keeps whatever active
            // state its arrows last had. leftArrow is created alongside rightArrow in layoutItems.
            Selector item = items[index];
            visible = (index == selected);
            if (item.rightArrow != null) {
                IconButton rightArrow = item.rightArrow;
                item.leftArrow.active = visible;
                rightArrow.active = visible;
            }
        } while ((index = (index + 1) % itemCount) != end);
    }

    public final void release() {
        int index = firstVisible;
        int end = (firstVisible + visibleCount) % itemCount;
        do {
            Node item = items[index];
            // Only dirty visible rows are released, and their bounds go to gameCore.markDirtyRect.
            if (item.dirty) {
                item.release();
                gameCore.markDirtyRect(item.bounds);
            }
        } while ((index = (index + 1) % itemCount) != end);
    }

    public final void update() {
        boolean focused = this.focused;
        int index = firstVisible;
        int end = (firstVisible + visibleCount) % itemCount;
        Selector item;
        do {
            item = items[index];
            if (item.dirty) {
                // The highlight shows only on the selected row while the list is focused, and each
                // row's dirty flag is cleared once it is drawn.
                item.drawItem(index == selected && focused);
                item.dirty = false;
            }
        } while ((index = (index + 1) % itemCount) != end);
    }

    public final void markDirty() {
        super.markDirty();
        int index = firstVisible;
        int end = (firstVisible + visibleCount) % itemCount;
        do {
            items[index].markDirty();
        } while ((index = (index + 1) % itemCount) != end);
    }

    public final void detach() {
        // layout() added the scroll buttons to owner.items, so they are removed here before the
        // base detach. Null slots mean layout() never created them.
        for (int i = 0; i < arrows.length; i++) {
            IconButton ib;
            if ((ib = arrows[i]) != null) {
                owner.items.removeElement(ib);
            }
        }
        super.detach();
    }

    public final void setFocused(boolean b) {
        focused = b;
        markDirty();
    }

    /**
     * Reads the row's selected option.
     */
    public final int getOption(int idx) {
        return items[idx].selectedIndex;
    }

    /**
     * The row is not marked dirty here, so the new value appears when the row is next redrawn.
     */
    public final void setOption(int idx, int val) {
        items[idx].selectedIndex = val;
    }

    public final void setLabel(int idx, byte[] b) {
        Selector item = items[idx];
        item.label = b;
        item.dirty = true;
        dirty = true;
    }
}
