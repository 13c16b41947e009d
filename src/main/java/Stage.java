/**
 * An updatable object of the scene: recompute() rebuilds what depends on its position, tick()
 * runs its per-frame logic. The shared camera state it reads is in FootballGame.
 */
public abstract class Stage extends Vec3 {

   public abstract void recompute();

   public abstract void tick();
}
