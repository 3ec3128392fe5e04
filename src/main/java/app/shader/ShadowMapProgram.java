/*
 * Renders mesh depth from a light's point of view into whatever target is current, using only
 * vertex positions. The caller supplies the projection and view, while the OffscreenTarget
 * supplies only near and far for depth scaling. Each draw binds the buffers, sets the position
 * attribute, computes model-view and model-view-projection, uploads four uniforms, draws the
 * indexed triangles and disables the attribute.
 */
package app.shader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.scene.OffscreenTarget;
import app.gl.scene.ShaderProgram;
import app.gl.scene.VertexBuffer;

import app.res.ShaderResources;

import java.io.IOException;

public class ShadowMapProgram extends ShaderProgram {
    /**
     * These scratch matrices are filled on each draw.
     */
    private float[] mvpMatrix;
    private float[] modelViewMatrix;

    public ShadowMapProgram(Context context) throws IOException {
        super(context, "shadow_map", ShaderResources.SHADOW_MAP_VERTEX, ShaderResources.SHADOW_MAP_FRAGMENT);

        mvpMatrix = new float[16];
        modelViewMatrix = new float[16];
    }

    /**
     * Only position data is read from vb, and ic is the 16-bit index count in ibo.
     */
    @SuppressLint("NewApi")
    public void draw(int vbo, int ibo, VertexBuffer vb, int ic, OffscreenTarget light, float[] proj, float[] view, float[] model) {
        GLES20.glUseProgram(programHandle);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);

        int uMvpLoc = getUniformLocation("u_modelviewprojection_matrix");
        int uModelViewLoc = getUniformLocation("u_modelview_matrix");
        int uLightOffsetLoc = getUniformLocation("u_shadow_depth_offset");
        int uLightFactorLoc = getUniformLocation("u_shadow_depth_factor");
        int aPositionLoc = getAttribLocation("a_position");

        GLES20.glEnableVertexAttribArray(aPositionLoc);

        // Stride and offset are converted from floats to bytes by multiplying by 4.
        int stride = vb.getStride() * 4;
        GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getPositionOffset() * 4);

        Matrix.multiplyMM(modelViewMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvpMatrix, 0, proj, 0, modelViewMatrix, 0);

        GLES20.glUniformMatrix4fv(uMvpLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uModelViewLoc, 1, false, modelViewMatrix, 0);
        // This offset and factor are computed the same way DefaultHighProgram computes them, so
        // both shaders receive one near/far mapping when given the same OffscreenTarget. For near
        // 1 and far 51 the values are -1 and 0.02.
        GLES20.glUniform1f(uLightOffsetLoc, - light.getNear());
        GLES20.glUniform1f(uLightFactorLoc, 1.0f / (light.getFar() - light.getNear()));

        // Indices are read as 16-bit values from offset 0 of ibo.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ic, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glDisableVertexAttribArray(aPositionLoc);
    }
}
