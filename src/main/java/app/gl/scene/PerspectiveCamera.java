/*
 * Perspective camera that caches its view and projection matrices in arrays. onPosition moves the
 * eye and rebuilds the view with setLookAtM toward a target at the origin with +y up, while
 * setViewport stores an integer size and rebuilds the projection with frustumM. The matrices
 * change only in those two calls, so the projection stays all zeros until setViewport runs and the
 * view until the first onPosition. The getters return the live arrays.
 */
package app.gl.scene;

import android.opengl.Matrix;
import geometry.Rgba;
import geometry.Vector3;

public class PerspectiveCamera implements Camera, PositionListener {
   protected int height;
   private float fieldOfView;
   protected float far;
   private final float near;
   protected float[] projectionMatrix;
   protected RenderScene scene;
   protected Vector3 target;
   protected float[] viewMatrix;
   protected Vector3 up;
   protected int width;
   protected Vector3 position;
   private static final Rgba DEFAULT_BACKGROUND = new Rgba(0.0f, 0.0f, 0.0f, 1.0f);
   
   public PerspectiveCamera(RenderScene scene, float fieldOfView, float near, float far) {
      this.position = new Vector3(0.0f, 0.0f, 0.0f);
      this.target = new Vector3(0.0f, 0.0f, 0.0f);
      this.up = new Vector3(0.0f, 1.0f, 0.0f);
      this.projectionMatrix = new float[16];
      this.viewMatrix = new float[16];
      this.scene = scene;
      this.fieldOfView = fieldOfView;
      this.near = near;
      this.far = far;
   }
   
   private void updateProjection() {
      // Half extent at the near plane is near times tan(fov / 2); a 90 degree field of view with
      // near 1 gives 1.
      float height = this.near * (float) Math.tan(Math.toRadians(this.fieldOfView) / 2.0);
      // The field of view spans the horizontal bounds and the vertical bounds divide by the aspect
      // ratio, so an 800 by 400 viewport gives left and right at plus or minus 1 and bottom and
      // top at plus or minus 0.5; a zero height makes the aspect infinite and both vertical bounds
      // collapse to zero.
      Matrix.frustumM(this.projectionMatrix, 0, -height, height, (-height / (((float) this.width) / ((float) this.height))), (height / (((float) this.width) / ((float) this.height))), this.near, this.far);
   }
   
   private void updateView() {
      float[] array = this.viewMatrix;
      Vector3 position = this.position;
      float x = position.x;
      float y = position.y;
      float z = position.z;
      Vector3 target = this.target;
      float x2 = target.x;
      float y2 = target.y;
      float z2 = target.z;
      Vector3 up = this.up;
      // Target and up are never changed in this class, so only the eye position moves the view.
      Matrix.setLookAtM(array, 0, x, y, z, x2, y2, z2, up.x, up.y, up.z);
   }
   
   @Override
   public Rgba getBackgroundColor() {
      return PerspectiveCamera.DEFAULT_BACKGROUND;
   }
   
   @Override
   public int getHeight() {
      return this.height;
   }
   
   @Override
   public float[] getProjectionMatrix() {
      return this.projectionMatrix;
   }
   
   @Override
   public int getViewportId() {
      return 0;
   }
   
   @Override
   public float[] getViewMatrix() {
      return this.viewMatrix;
   }
   
   @Override
   public int getWidth() {
      return this.width;
   }
   
   @Override
   public void onPosition(Vector3 vector3) {
      this.position.copyFrom(vector3);
      this.updateView();
   }
   
   public void setViewport(float width, float height) {
      // The casts truncate, so a width of 799.7 becomes 799.
      this.width = (int)width;
      this.height = (int)height;
      this.updateProjection();
   }
}
