package app.gl.scene;

import geometry.Vector3;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: plays one
 * MotionParams at a time and reports every position to its listener.
 */
public class MotionAnimator {
   private final PositionListener listener;
   private final Vector3 current = new Vector3();
   private MotionParams params;
   private float distance;
   private float travelled;
   private float speed;
   private boolean running;

   public MotionAnimator(PositionListener listener) {
      this.listener = listener;
   }

   public void start(MotionParams params) {
      this.params = params;
      this.distance = Vector3.subtract(params.to, params.from).length();
      this.travelled = 0.0f;
      this.speed = 0.0f;
      this.running = true;
      params.listener.onStart();
      this.listener.onPosition(params.from);
   }

   public void update(float seconds) {
      if (!this.running) {
         return;
      }
      this.speed = Math.min(this.params.speed, this.speed + this.params.acceleration * seconds);
      this.travelled += this.speed * seconds;
      if (this.travelled >= this.distance) {
         this.running = false;
         this.listener.onPosition(this.params.to);
         this.params.listener.onStop();
         return;
      }
      Vector3 step = Vector3.subtract(this.params.to, this.params.from).scaleInPlace(this.travelled / this.distance);
      this.current.copyFrom(Vector3.add(this.params.from, step));
      this.listener.onPosition(this.current);
   }

   public boolean isRunning() {
      return this.running;
   }

   public boolean isStopped() {
      return !this.running;
   }
}
