package app.gl.scene;

import geometry.Vector3;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree.
 */
public interface PositionListener {
   void onPosition(Vector3 position);
}
