/*
 * Draws one indexed triangle mesh with the "default-medium" shader. It takes the same inputs and
 * performs the same steps as DefaultLowProgram: bind the buffers, set the attributes, derive the
 * matrices, upload the material, light and texture uniforms, draw the triangles, and disable the
 * arrays. Only the shader resources loaded by the constructor differ.
 */
package app.shader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.scene.Material;
import app.gl.scene.MovableLitNode;
import app.gl.scene.ShaderProgram;
import app.gl.scene.Texture;
import app.gl.scene.VertexBuffer;

import app.res.ShaderResources;

import java.io.IOException;

public class DefaultMediumProgram extends ShaderProgram {
    /**
     * These are reused output arrays for Matrix calls, rewritten on every draw.
     */
    private float[] mvpMatrix;
    private float[] modelViewMatrix;
    private float[] invModelViewMatrix;
    private float[] normalMatrix;

    public DefaultMediumProgram(Context context) throws IOException {
        super(context, "default-medium", ShaderResources.DEFAULT_MEDIUM_VERTEX, ShaderResources.DEFAULT_MEDIUM_FRAGMENT);

        mvpMatrix = new float[16];
        modelViewMatrix = new float[16];
        invModelViewMatrix = new float[16];
        normalMatrix = new float[16];
    }

    /**
     * vb describes the interleaved layout of vbo in floats, and ic is the index count in ibo. txt0
     * and txt1 are optional.
     */
    @SuppressLint("NewApi")
    public void draw(int vbo, int ibo, VertexBuffer vb, int ic, Material mat, MovableLitNode light, Texture txt0, Texture txt1, float[] proj, float[] view, float[] model) {
        // This has to precede every glUniform* call below, because those calls target the current
        // program.
        GLES20.glUseProgram(programHandle);

        // With vbo bound, the last glVertexAttribPointer argument is a byte offset into it rather
        // than a client pointer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo);

        int uMvpLoc = getUniformLocation("u_modelviewprojection_matrix");
        int uModelViewLoc = getUniformLocation("u_modelview_matrix");
        int uViewLoc = getUniformLocation("u_view_matrix");
        int uModelLoc = getUniformLocation("u_model_matrix");
        int uInvModelViewLoc = getUniformLocation("u_inv_modelview_matrix");
        int uAmbientLoc = getUniformLocation("u_mat_ambient");
        int uDiffuseLoc = getUniformLocation("u_mat_diffuse");
        int uSpecularLoc = getUniformLocation("u_mat_specular");
        int uEmissiveLoc = getUniformLocation("u_mat_emissive");
        int uShininessLoc = getUniformLocation("u_mat_specular_component");
        int uLightDirectionLoc = getUniformLocation("u_light_direction");
        int uLightAmbientLoc = getUniformLocation("u_light_ambient");
        int uLightDiffuseLoc = getUniformLocation("u_light_diffuse");
        int uLightSpecularLoc = getUniformLocation("u_light_specular");
        int uSampler0Loc = getUniformLocation("s_texture0");
        int uSampler1Loc = getUniformLocation("s_texture1");
        int uHasSampler0Loc = getUniformLocation("u_enable_tex0");
        int uHasSampler1Loc = getUniformLocation("u_enable_tex1");
        int aPositionLoc = getAttribLocation("a_position");
        int aTexture0Loc = getAttribLocation("a_texcoord0");
        int aColorLoc = getAttribLocation("a_color");
        int aNormalLoc = getAttribLocation("a_normal");

        GLES20.glEnableVertexAttribArray(aPositionLoc);
        GLES20.glEnableVertexAttribArray(aTexture0Loc);
        GLES20.glEnableVertexAttribArray(aColorLoc);
        GLES20.glEnableVertexAttribArray(aNormalLoc);

        // Float counts are converted to byte counts. For example, a 3-float position at float 0 in
        // an 8-float vertex gives offset 0 and stride 32.
        int stride = vb.getStride() * 4;
        GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getPositionOffset() * 4);
        if (vb.hasTexCoords()) GLES20.glVertexAttribPointer(aTexture0Loc, 2, GLES20.GL_FLOAT, false, stride, vb.getTexCoordOffset() * 4);
        if (vb.hasColors()) GLES20.glVertexAttribPointer(aColorLoc, 4, GLES20.GL_FLOAT, false, stride, vb.getColorOffset() * 4);
        if (vb.hasNormals()) GLES20.glVertexAttribPointer(aNormalLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getNormalOffset() * 4);

        // Android's multiplyMM stores lhs*rhs, which gives modelView = view*model and mvp =
        // proj*view*model.
        Matrix.multiplyMM(modelViewMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvpMatrix, 0, proj, 0, modelViewMatrix, 0);
        // Inverting and then transposing yields the normal matrix, and that result, not the plain
        // inverse, is uploaded as u_inv_modelview_matrix.
        Matrix.invertM(invModelViewMatrix, 0, modelViewMatrix, 0);
        Matrix.transposeM(normalMatrix, 0, invModelViewMatrix, 0);

        GLES20.glUniformMatrix4fv(uMvpLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(uModelViewLoc, 1, false, modelViewMatrix, 0);
        GLES20.glUniformMatrix4fv(uViewLoc, 1, false, view, 0);
        GLES20.glUniformMatrix4fv(uModelLoc, 1, false, model, 0);
        GLES20.glUniformMatrix4fv(uInvModelViewLoc, 1, false, normalMatrix, 0);

        GLES20.glUniform4fv(uAmbientLoc, 1, mat.getAmbient().toArray(), 0);
        GLES20.glUniform4fv(uDiffuseLoc, 1, mat.getDiffuse().toArray(), 0);
        GLES20.glUniform4fv(uSpecularLoc, 1, mat.getSpecular().toArray(), 0);
        GLES20.glUniform4fv(uEmissiveLoc, 1, mat.getEmissive().toArray(), 0);
        GLES20.glUniform1f(uShininessLoc, mat.getShininess());

        // The light's world position is what fills u_light_direction.
        GLES20.glUniform3fv(uLightDirectionLoc, 1, light.getWorldPosition().toArray(), 0);
        GLES20.glUniform4fv(uLightAmbientLoc, 1, light.getAmbient().toArray(), 0);
        GLES20.glUniform4fv(uLightDiffuseLoc, 1, light.getDiffuse().toArray(), 0);
        GLES20.glUniform4fv(uLightSpecularLoc, 1, light.getSpecular().toArray(), 0);

        // The flag is set whether or not txt0 exists, so the shader can skip an unbound sampler.
        GLES20.glUniform1i(uHasSampler0Loc, (txt0 != null) ? 1 : 0);
        if (txt0 != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, txt0.getId());
            GLES20.glUniform1i(uSampler0Loc, 0);
        }

        GLES20.glUniform1i(uHasSampler1Loc, (txt1 != null) ? 1 : 0);
        if (txt1 != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, txt1.getId());
            GLES20.glUniform1i(uSampler1Loc, 1);
        }

        // Each three indices form one triangle, so ic should be a multiple of 3 for whole
        // triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ic, GLES20.GL_UNSIGNED_SHORT, 0);

        // Turning the arrays off keeps later draws from inheriting these enabled attributes.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTexture0Loc);
        GLES20.glDisableVertexAttribArray(aColorLoc);
        GLES20.glDisableVertexAttribArray(aNormalLoc);
    }
}
