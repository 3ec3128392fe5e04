package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree.
 */
public interface MotionListener {
   void onStart();

   void onStop();
}
