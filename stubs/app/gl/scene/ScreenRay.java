package app.gl.scene;

import android.opengl.GLU;
import android.opengl.Matrix;

import geometry.Vector3;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: maps a window
 * point (GL window y, runs up) at depth z (0 near plane, 1 far plane) back to world space.
 */
public final class ScreenRay {
   private ScreenRay() {
   }

   public static void castRay(float x, float y, float z, float[] view, float[] model, float[] projection, int[] viewport, Vector3 out) {
      float[] modelView = new float[16];
      float[] point = new float[4];
      Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
      GLU.gluUnProject(x, y, z, modelView, 0, projection, 0, viewport, 0, point, 0);
      // gluUnProject leaves the result homogeneous.
      out.set(point[0] / point[3], point[1] / point[3], point[2] / point[3]);
   }
}
