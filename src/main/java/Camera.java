import java.util.Vector;

public final class Camera extends FootballGame
{
  int count;
  private int capacity;
  SceneNode[] sprites;
  Vector visible;
  int cursor;
  CameraFollower[] effects;
  public static CameraFollower follower;
  SceneNode focusSprite;
  Vector drawList;
  Vector overlayList;
  SceneNode[] sortBuffer;

  public static void release()
  {
    viewport = null;
    Camera.follower = null;
    camera = null;
    PolygonMesh.releaseBuffers();
    SceneNode.visibleList = null;
  }

  public Camera() {
    this.visible = SceneNode.visibleList;
    // Sized from the vector's capacity at construction only. Later growth of that vector is not
    // reflected here.
    this.sortBuffer = new SceneNode[this.visible.capacity()];

    originX = clipXFixed + (clipWidthFixed >> 1);
    originY = clipYFixed + (clipHeightFixed >> 1);
    this.capacity = 80;
    this.count = 0;
    this.sprites = new SceneNode[80];
    this.cursor = 0;
    this.effects = new CameraFollower[1];
    camera = this;
    this.drawList = new Vector();
    this.overlayList = new Vector();
  }

  public final boolean add(SceneNode sprite)
  {
    // Capacity is fixed at 80. When full, the sprite is not stored and false is returned.
    if (this.count < this.capacity) { this.sprites[this.count++] = sprite; return true; }
    return false;
  }

  public final boolean remove(SceneNode sprite)
  {
    int i = 0;
    while (i < this.count) {
      if (this.sprites[i] == sprite) {
        this.count -= 1;
        int r1 = this.count - i;
        // Shifts the tail left so live sprites stay packed in [0, count). Only the first match is
        // removed and detached.
        if (r1 > 0) System.arraycopy(this.sprites, i + 1, this.sprites, i, r1);
        sprite.detach();
        return true;
      }
      i++;
    }
    return false;
  }

  public final void addLayer(RenderLayer drawable)
  {
    this.drawList.addElement(drawable);
  }

  public final void addOverlay(RenderLayer drawable)
  {
    this.overlayList.addElement(drawable);
  }

  /**
   * Indices run through drawList first and then continue into overlayList. With 3 drawables, index
   * 4 is overlay 1. An index past both lists throws.
   */
  public final RenderLayer layer(int index)
  {
    if (index >= this.drawList.size()) {
      return (RenderLayer)this.overlayList.elementAt(index - this.drawList.size());
    }
    return (RenderLayer)this.drawList.elementAt(index);
  }

  public final void update()
  {
    // focusSprite and follower must both be set before the first update.
    this.focusSprite.tick();
    follower.tick();
    gameHolder.markDirty(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
  }

  final void sortSprites(int left, int right)
  {
    int li = left; int ri = right;
    // Quicksort of sortBuffer[left..right], both bounds inclusive, ascending by screenDepth. The
    // pivot index is (li + ri) / 2, because + binds tighter than >>.
    int pivot = this.sortBuffer[li + ri >> 1].screenDepth;
    while (true) {
      while (this.sortBuffer[li].screenDepth < pivot) li++;
      while (this.sortBuffer[ri].screenDepth > pivot) ri--;
      if (li <= ri) {
        SceneNode tmp = this.sortBuffer[li];
        this.sortBuffer[li] = this.sortBuffer[ri];
        this.sortBuffer[ri] = tmp;
        li++; ri--;
      }
      if (li > ri) {
        if (left < ri) sortSprites(left, ri);
        if (li < right) sortSprites(li, right);
        return;
      }
    }
  }
}
