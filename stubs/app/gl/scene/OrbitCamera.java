package app.gl.scene;

import geometry.Vector2;
import geometry.Vector3;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: a point on a
 * sphere around the origin. angles.x is the height above the board plane, angles.y the angle
 * around the y axis from +x (π/2 is on +z, White's side); each change is sent to the listener.
 */
public class OrbitCamera {
   private final PositionListener listener;
   private final Vector2 angles;
   private float radius;
   private float minRadius = 0.0f;
   private float maxRadius = Float.MAX_VALUE;
   private float minAzimuth = (float) (-Math.PI / 2);
   private float maxAzimuth = (float) (Math.PI / 2);

   public OrbitCamera(PositionListener listener, float radius, Vector2 angles) {
      this.listener = listener;
      this.radius = radius;
      this.angles = new Vector2(angles.x, angles.y);
   }

   public void setRadiusLimits(float min, float max) {
      this.minRadius = min;
      this.maxRadius = max;
   }

   public void setAzimuthLimits(float min, float max) {
      this.minAzimuth = min;
      this.maxAzimuth = max;
   }

   public void rotate(Vector2 delta) {
      this.angles.x = Math.max(this.minAzimuth, Math.min(this.maxAzimuth, this.angles.x + delta.x));
      this.angles.y += delta.y;
      update();
   }

   public void zoom(float delta) {
      this.radius = Math.max(this.minRadius, Math.min(this.maxRadius, this.radius + delta));
      update();
   }

   public Vector2 getAngles() {
      return this.angles;
   }

   private void update() {
      float flat = this.radius * (float) Math.cos(this.angles.x);
      this.listener.onPosition(new Vector3(flat * (float) Math.cos(this.angles.y), this.radius * (float) Math.sin(this.angles.x), flat * (float) Math.sin(this.angles.y)));
   }
}
