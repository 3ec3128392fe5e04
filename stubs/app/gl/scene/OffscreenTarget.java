package app.gl.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import app.chess.FrameListener;
import geometry.Rgba;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: the shadow light.
 * A light at position looking at the point kept in scale (see MovableLitNode.getWorldPosition),
 * which renders into its own framebuffer (a colour texture plus a depth buffer). Must be created
 * on the GL thread.
 */
public class OffscreenTarget extends MovableLitNode implements Camera {
   private static final Rgba BACKGROUND = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
   private final int width;
   private final int height;
   private final float near;
   private final float far;
   private final float[] viewMatrix = new float[16];
   private final float[] projectionMatrix = new float[16];
   private final int framebufferId;
   private final int textureId;

   public OffscreenTarget(RenderScene scene, FrameListener resources, int id, int width, int height, float fieldOfView, float near, float far) {
      super(scene, resources, id);
      this.width = width;
      this.height = height;
      this.near = near;
      this.far = far;
      Matrix.perspectiveM(this.projectionMatrix, 0, fieldOfView, ((float) width) / ((float) height), near, far);

      int[] ids = new int[1];
      GLES20.glGenTextures(1, ids, 0);
      this.textureId = ids[0];
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
      GLES20.glGenRenderbuffers(1, ids, 0);
      int depthBuffer = ids[0];
      GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer);
      GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
      GLES20.glGenFramebuffers(1, ids, 0);
      this.framebufferId = ids[0];
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferId);
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
      GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
   }

   @Override
   public float[] getViewMatrix() {
      Matrix.setLookAtM(this.viewMatrix, 0, this.position.x, this.position.y, this.position.z, this.scale.x, this.scale.y, this.scale.z, 0.0f, 1.0f, 0.0f);
      return this.viewMatrix;
   }

   @Override
   public float[] getProjectionMatrix() {
      return this.projectionMatrix;
   }

   @Override
   public Rgba getBackgroundColor() {
      return BACKGROUND;
   }

   @Override
   public int getViewportId() {
      return this.framebufferId;
   }

   @Override
   public int getWidth() {
      return this.width;
   }

   @Override
   public int getHeight() {
      return this.height;
   }

   public int getTextureId() {
      return this.textureId;
   }

   public float getNear() {
      return this.near;
   }

   public float getFar() {
      return this.far;
   }
}
