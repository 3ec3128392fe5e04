package app.gl.scene;

import geometry.Color2;

/**
 * Provides viewport size, view and projection matrices and a background color.
 */
public interface Camera {
   Color2 getBackgroundColor();
   
   int getHeight();
   
   float[] getProjectionMatrix();
   
   int getViewportId();
   
   float[] getViewMatrix();
   
   int getWidth();
}
