import java.util.Vector;

/**
 * The match scene: its root nodes, drawn each frame sorted by depth between the underlay and
 * overlay render layers, and the active CameraFollower that sets the view.
 */
public final class Camera extends FootballGame
{
  int nodeCount;
  private int capacity;
  SceneNode[] nodes;
  Vector visible;
  int followerCount;
  CameraFollower[] followers;
  public static CameraFollower follower;
  SceneNode background;
  Vector underlays;
  Vector overlays;
  SceneNode[] sortBuffer;

  public static void release()
  {
    camera = null;
    Camera.follower = null;
    renderer = null;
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
    this.nodeCount = 0;
    this.nodes = new SceneNode[this.capacity];
    this.followerCount = 0;
    this.followers = new CameraFollower[1];
    renderer = this;
    this.underlays = new Vector();
    this.overlays = new Vector();
  }

  public final boolean add(SceneNode node)
  {
    // Capacity is fixed at 80. When full, the node is not stored and false is returned.
    if (this.nodeCount < this.capacity) { this.nodes[this.nodeCount++] = node; return true; }
    return false;
  }

  public final boolean remove(SceneNode node)
  {
    int i = 0;
    while (i < this.nodeCount) {
      if (this.nodes[i] == node) {
        this.nodeCount -= 1;
        int tail = this.nodeCount - i;
        // Shifts the tail left so live nodes stay packed in [0, nodeCount). Only the first match is
        // removed and detached.
        if (tail > 0) System.arraycopy(this.nodes, i + 1, this.nodes, i, tail);
        node.detach();
        return true;
      }
      i++;
    }
    return false;
  }

  public final void addLayer(RenderLayer layer)
  {
    this.underlays.addElement(layer);
  }

  public final void addOverlay(RenderLayer layer)
  {
    this.overlays.addElement(layer);
  }

  /**
   * Indices run through underlays first and then continue into overlays. With 3 underlays, index
   * 4 is overlay 1. An index past both lists throws.
   */
  public final RenderLayer layer(int index)
  {
    if (index >= this.underlays.size()) {
      return (RenderLayer)this.overlays.elementAt(index - this.underlays.size());
    }
    return (RenderLayer)this.underlays.elementAt(index);
  }

  public final void update()
  {
    // background and follower must both be set before the first update.
    this.background.tick();
    follower.tick();
    gameCore.markDirty(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
  }

  final void sortNodes(int left, int right)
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
        if (left < ri) sortNodes(left, ri);
        if (li < right) sortNodes(li, right);
        return;
      }
    }
  }
}
