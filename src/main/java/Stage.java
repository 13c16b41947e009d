/**
 * Static state shared by every stage: camera, viewport, clip edges, origin and spawn point.
 */
public abstract class Stage extends Vec3 {

   static Camera camera;
   static CameraFollower viewport;
   static int clipLeft;
   static int clipTop;
   static int clipRight2;
   static int originX;
   static int originY;
   static int spawnX;
   static int spawnY;
   static int spawnZ;


   public abstract void onEnter();

   public abstract void onExit();
}
