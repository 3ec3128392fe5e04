package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree. The app only
 * constructs it (BoardScene.createCamera), so it only keeps what it is given.
 */
public class DampedMotion {
   private final PositionListener listener;
   private final float damping;
   private final float stiffness;

   public DampedMotion(PositionListener listener, float damping, float stiffness) {
      this.listener = listener;
      this.damping = damping;
      this.stiffness = stiffness;
   }
}
