/*
 * Describes what a renderer reads from a viewpoint: background colour, viewport size and id, view
 * and projection matrices.
 */
package app.gl.scene;

import geometry.Rgba;

public interface Camera {
   Rgba getBackgroundColor();
   
   int getHeight();
   
   float[] getProjectionMatrix();
   
   int getViewportId();
   
   float[] getViewMatrix();
   
   int getWidth();
}
