/*
 * Draws line segments in a single colour from a VertexBuffer's client-side data, positioning them
 * with a model-view-projection matrix built from the caller's proj, view and model.
 */
package app.shader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import geometry.Rgba;
import app.gl.scene.ShaderProgram;
import app.gl.scene.VertexBuffer;

import app.res.ShaderResources;

import java.io.IOException;

public class LineProgram extends ShaderProgram {
    /**
     * These scratch matrices are overwritten on every draw.
     */
    private float[] mvpMatrix;
    private float[] modelViewMatrix;

    public LineProgram(Context context) throws IOException {
        super(context, "line", ShaderResources.LINE_VERTEX, ShaderResources.LINE_FRAGMENT);

        mvpMatrix = new float[16];
        modelViewMatrix = new float[16];
    }

    @SuppressLint("NewApi")
    public void draw(VertexBuffer vb, Rgba color, float[] proj, float[] view, float[] model) {
        GLES20.glUseProgram(programHandle);

        int uMvpLoc = getUniformLocation("u_modelviewprojection_matrix");
        int uColorLoc = getUniformLocation("u_color");
        int aPositionLoc = getAttribLocation("a_position");

        GLES20.glEnableVertexAttribArray(aPositionLoc);

        int stride = vb.getStride() * 4;
        int positionOffset = vb.getPositionOffset() * 4;
        // client-side vertex data: the buffer position selects the first position component
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        // Binding 0 makes the pointer argument a Java buffer instead of an offset into a buffer
        // object. The buffer's position is left at positionOffset after the call.
        vb.getBuffer().position(positionOffset);
        GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getBuffer());

        Matrix.multiplyMM(modelViewMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvpMatrix, 0, proj, 0, modelViewMatrix, 0);

        GLES20.glUniformMatrix4fv(uMvpLoc, 1, false, mvpMatrix, 0);

        GLES20.glUniform4fv(uColorLoc, 1, color.toArray(), 0);

        // GL_LINES pairs consecutive vertices, so 6 vertices give 3 segments and an odd final
        // vertex draws nothing.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, vb.getVertexCount());

        GLES20.glDisableVertexAttribArray(aPositionLoc);
    }
}
