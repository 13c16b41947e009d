/**
 * A scrolling viewport: bounds is the visible rectangle, the content measures contentWidth by
 * contentHeight, and scrollX/scrollY are zero or negative offsets of the content within the view.
 * A subclass sets the content size, calls fitBounds to shrink and centre the view on small
 * content, then createScrollButtons to add arrow buttons to the owner's item list. scrollBy clamps
 * the offsets and refreshes which arrows are active. The view adds itself to owner.items when
 * built, and detach removes its buttons.
 */
public abstract class ScrollView extends Node {

    /**
     * The requested rectangle; fitBounds may shrink bounds and the view size from it, and
     * resetViewport restores them.
     */
    private int originX;
    private int originY;
    int width;
    private int height;
    /**
     * Within viewWidth-contentWidth..0 when the content is wider than the view, otherwise 0.
     */
    int scrollX;
    int scrollY;
    int contentWidth;
    int contentHeight;
    int viewWidth;
    int viewHeight;
    /**
     * Default 10 pixels per scroll step on each axis.
     */
    int scrollStepX;
    int scrollStepY;
    /**
     * Slots 0 left, 1 right, 2 up, 3 down; a slot stays null when its axis needs no scrolling.
     */
    private IconButton[] scrollButtons;

    public ScrollView(GameScreen owner) {
        super(owner, -1);
        this.scrollStepX = 10;
        this.scrollStepY = 10;
        this.scrollButtons = new IconButton[4];
        this.owner.items.addElement(this);
    }

    public ScrollView(GameScreen owner, int originx, int originy, int width, int height) {
        super(owner, -1);
        this.scrollStepX = 10;
        this.scrollStepY = 10;
        this.scrollButtons = new IconButton[4];
        this.owner.items.addElement(this);
        this.setBounds(originx, originy, width, height);
    }

    public void setBounds(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        this.resetViewport();
    }

    /**
     * Restores the requested rectangle and view size and scrolls back to the origin.
     */
    private void resetViewport() {
        this.bounds.set(this.originX, this.originY, this.originX + this.width, this.originY + this.height);
        this.viewWidth = this.width;
        this.viewHeight = this.height;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    // centers the view on content smaller than the bounds
    protected final void fitBounds() {
        this.resetViewport();
        int deltaw;
        // For example, a 100-wide view over 60-wide content gives an inset of 20, so bounds become
        // 60 wide. An odd gap of 41 gives an inset of 20 and 61-wide bounds, while viewWidth
        // becomes 60.
        if ((deltaw = this.viewWidth - this.contentWidth) > 0) {
            int inset = deltaw >> 1;
            this.bounds.left += inset;
            this.bounds.right -= inset;
            this.viewWidth = this.contentWidth;
        }
        int deltah;
        if ((deltah = this.viewHeight - this.contentHeight) > 0) {
            int inset = deltah >> 1;
            this.bounds.top += inset;
            this.bounds.bottom -= inset;
            this.viewHeight = this.contentHeight;
        }
    }

    public final void setScrollStep(int stepX, int stepY) {
        this.scrollStepX = stepX;
        this.scrollStepY = stepY;
    }

    protected final void createScrollButtons() {
        // Removing first keeps repeated calls from adding more buttons to the owner's list.
        this.removeScrollButtons();
        if (this.contentHeight > this.viewHeight) {
            // + and - bind before >>, so this is the x that centres a 9-pixel span between left
            // and right; the up button sits just above the bounds and the down button just below.
            int buttonX = this.bounds.left + this.bounds.right - 9 >> 1;
            this.scrollButtons[2] = new IconButton(this.owner, buttonX, this.bounds.top - 9, 2);
            // Starts inactive; updateScrollButtons then sets it from the scroll position.
            this.scrollButtons[2].active = false;
            this.scrollButtons[3] = new IconButton(this.owner, buttonX, this.bounds.bottom, 3);
            this.scrollButtons[3].active = false;
            this.owner.items.addElement(this.scrollButtons[2]);
            this.owner.items.addElement(this.scrollButtons[3]);
            this.updateScrollButtons();
        }
        if (this.contentWidth > this.viewWidth) {
            int buttonY = this.bounds.top + this.bounds.bottom - 9 >> 1;
            this.scrollButtons[0] = new IconButton(this.owner, this.bounds.left - 9, buttonY, 0);
            this.scrollButtons[0].active = false;
            this.scrollButtons[1] = new IconButton(this.owner, this.bounds.right, buttonY, 1);
            this.scrollButtons[1].active = false;
            this.owner.items.addElement(this.scrollButtons[0]);
            this.owner.items.addElement(this.scrollButtons[1]);
            this.updateScrollButtons();
        }
    }

    protected final void scrollBy(int deltaX, int deltaY) {
        // Clamps to the range -(contentWidth-viewWidth)..0. With content 200 and view 100, the
        // result is kept within -100..0. With content 60 and view 100, min gives at most -40, max
        // raises that to 40, and the final min gives 0.
        this.scrollX = Math.min(Math.max(Math.min(this.scrollX + deltaX, this.contentWidth - this.viewWidth), this.viewWidth - this.contentWidth), 0);
        this.setScrollY(this.scrollY + deltaY);
        this.updateScrollButtons();
        // Asks for a redraw at the new offsets.
        this.dirty = true;
    }

    protected final void setScrollY(int y) {
        this.scrollY = Math.min(Math.max(Math.min(y, this.contentHeight - this.viewHeight), this.viewHeight - this.contentHeight), 0);
    }

    protected final void updateScrollButtons() {
        for (int i = 0; i < 4; ++i) {
            IconButton b;
            if ((b = this.scrollButtons[i]) == null) {
                continue;
            }
            // Marking before and after the change means a button that switches in either direction
            // is redrawn.
            if (b.active) {
                b.dirty = true;
            }
            switch (i) {
                case 0:  b.active = 0 > this.scrollX; break;
                // Active while some content still lies past the right edge; the down button uses
                // the same test on the vertical axis.
                case 1:  b.active = this.viewWidth < this.contentWidth + this.scrollX; break;
                case 2:  b.active = 0 > this.scrollY; break;
                case 3:  b.active = this.viewHeight < this.contentHeight + this.scrollY; break;
                default: break;
            }
            if (b.active) {
                b.dirty = true;
            }
        }
    }

    public final void removeScrollButtons() {
        for (int i = 0; i < this.scrollButtons.length; ++i) {
            IconButton b;
            if ((b = this.scrollButtons[i]) != null) {
                // Takes the button off the owner's item list so it is no longer handled or drawn
                // there.
                this.owner.items.removeElement(b);
                this.scrollButtons[i] = null;
            }
        }
    }

    public void detach() {
        this.removeScrollButtons();
        super.detach();
    }
}
