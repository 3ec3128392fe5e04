package app.gl.scene;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: one GL texture,
 * created on the first upload. Uploads must run on the GL thread.
 */
public class Texture {
   private int id;

   public int getId() {
      return this.id;
   }

   public void loadBitmap(Bitmap bitmap, boolean recycle) {
      if (this.id == 0) {
         int[] ids = new int[1];
         GLES20.glGenTextures(1, ids, 0);
         this.id = ids[0];
      }
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.id);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
      if (recycle) {
         bitmap.recycle();
      }
   }
}
