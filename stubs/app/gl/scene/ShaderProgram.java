package app.gl.scene;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: compiles and links
 * a GLSL pair read from two raw resources. Must run on the GL thread.
 */
public class ShaderProgram {
   protected int programHandle;
   private final String name;

   public ShaderProgram(Context context, String name, int vertexResource, int fragmentResource) throws IOException {
      this.name = name;
      int vertexShader = compile(GLES20.GL_VERTEX_SHADER, read(context, vertexResource));
      int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, read(context, fragmentResource));
      this.programHandle = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.programHandle, vertexShader);
      GLES20.glAttachShader(this.programHandle, fragmentShader);
      GLES20.glLinkProgram(this.programHandle);
      int[] status = new int[1];
      GLES20.glGetProgramiv(this.programHandle, GLES20.GL_LINK_STATUS, status, 0);
      if (status[0] == 0) {
         throw new IOException(name + ": " + GLES20.glGetProgramInfoLog(this.programHandle));
      }
   }

   public int getUniformLocation(String uniform) {
      return GLES20.glGetUniformLocation(this.programHandle, uniform);
   }

   public int getAttribLocation(String attribute) {
      return GLES20.glGetAttribLocation(this.programHandle, attribute);
   }

   private int compile(int type, String source) throws IOException {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0) {
         throw new IOException(this.name + ": " + GLES20.glGetShaderInfoLog(shader));
      }
      return shader;
   }

   private static String read(Context context, int resource) throws IOException {
      try (InputStream in = context.getResources().openRawResource(resource)) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
         return out.toString("UTF-8");
      }
   }
}
