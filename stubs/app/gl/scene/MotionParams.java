package app.gl.scene;

import geometry.Vector3;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: a straight motion
 * from one point to another that speeds up at acceleration (units/s²) up to speed (units/s).
 */
public class MotionParams {
   final Vector3 from;
   final Vector3 to;
   final float speed;
   final float acceleration;
   final MotionListener listener;

   public MotionParams(Vector3 from, Vector3 to, float speed, float acceleration, MotionListener listener) {
      this.from = new Vector3(from);
      this.to = new Vector3(to);
      this.speed = speed;
      this.acceleration = acceleration;
      this.listener = listener;
   }
}
