/*
 * Draws one indexed triangle mesh with the "default-high" shader, using per-vertex attributes,
 * material colours, one light, up to two optional textures and a shadow-map texture from an
 * OffscreenTarget. Each draw runs a fixed sequence: make the program current, bind the buffers,
 * point the attributes, build the matrices in reusable scratch arrays, upload the uniforms, bind
 * the textures, draw, then disable the attribute arrays. The light's view and projection are
 * combined with the model matrix so each vertex can also be placed in the light's clip space.
 */
package app.shader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.scene.Material;
import app.gl.scene.OffscreenTarget;
import app.gl.scene.ShaderProgram;
import app.gl.scene.Texture;
import app.gl.scene.VertexBuffer;

import app.res.ShaderResources;

import java.io.IOException;

public class DefaultHighProgram extends ShaderProgram {
    /**
     * These scratch 4x4 matrices are allocated once and overwritten on every draw, so they carry
     * no state from one call to the next.
     */
    private float[] mvpMatrix;
    private float[] modelViewMatrix;
    private float[] invModelViewMatrix;
    private float[] normalMatrix;
    private float[] lightViewMatrix;
    private float[] lightMvpMatrix;

    public DefaultHighProgram(Context context) throws IOException {
        super(context, "default-high", ShaderResources.DEFAULT_HIGH_VERTEX, ShaderResources.DEFAULT_HIGH_FRAGMENT);

        mvpMatrix = new float[16];
        modelViewMatrix = new float[16];
        invModelViewMatrix = new float[16];
        normalMatrix = new float[16];
        lightViewMatrix = new float[16];
        lightMvpMatrix = new float[16];
    }

    /**
     * vbo and ibo are buffer object names, and vb gives the vertex layout in floats. ic is the
     * number of 16-bit indices, read from offset 0 of ibo. txt0 and txt1 may be null, but mat and
     * light are used without checks.
     */
    @SuppressLint("NewApi")
    public void draw(int vbo, int ibo, VertexBuffer vb, int ic, Material mat, OffscreenTarget light, Texture txt0, Texture txt1, float[] proj, float[] view, float[] model) {
        // This must come first, because glUniform* calls apply to whichever program is current.
        GLES20.glUseProgram(programHandle);

        // The array buffer must be bound before glVertexAttribPointer, so that its last argument
        // is read as a byte offset into vbo.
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
        int uLightPositionLoc = getUniformLocation("u_light_position");
        int uLightDirectionLoc = getUniformLocation("u_light_direction");
        int uLightMvpLoc = getUniformLocation("u_light_modelviewprojection_matrix");
        int uLightOffsetLoc = getUniformLocation("u_shadow_depth_offset");
        int uLightFactorLoc = getUniformLocation("u_shadow_depth_factor");
        int uLightBiasLoc = getUniformLocation("u_shadow_depth_bias");
        int uLightAmbientLoc = getUniformLocation("u_light_ambient");
        int uLightDiffuseLoc = getUniformLocation("u_light_diffuse");
        int uLightSpecularLoc = getUniformLocation("u_light_specular");
        int uSampler0Loc = getUniformLocation("s_texture0");
        int uSampler1Loc = getUniformLocation("s_texture1");
        int uShadowSamplerLoc = getUniformLocation("s_shadow_texture");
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

        // VertexBuffer reports stride and offsets in floats, and multiplying by 4 bytes per float
        // converts them to GL's units. For example, a stride of 12 floats with normals at float 9
        // becomes a stride of 48 and an offset of 36.
        int stride = vb.getStride() * 4;
        GLES20.glVertexAttribPointer(aPositionLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getPositionOffset() * 4);
        if (vb.hasTexCoords()) GLES20.glVertexAttribPointer(aTexture0Loc, 2, GLES20.GL_FLOAT, false, stride, vb.getTexCoordOffset() * 4);
        if (vb.hasColors()) GLES20.glVertexAttribPointer(aColorLoc, 4, GLES20.GL_FLOAT, false, stride, vb.getColorOffset() * 4);
        if (vb.hasNormals()) GLES20.glVertexAttribPointer(aNormalLoc, 3, GLES20.GL_FLOAT, false, stride, vb.getNormalOffset() * 4);

        // multiplyMM(out, a, b) stores a*b, so modelView = view*model and mvp = proj*view*model.
        // Swapping the operands gives a different matrix.
        Matrix.multiplyMM(modelViewMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(mvpMatrix, 0, proj, 0, modelViewMatrix, 0);
        // The transpose of the inverse model-view is what gets uploaded under
        // u_inv_modelview_matrix, not invModelViewMatrix itself.
        Matrix.invertM(invModelViewMatrix, 0, modelViewMatrix, 0);
        Matrix.transposeM(normalMatrix, 0, invModelViewMatrix, 0);

        // This builds the same chain with the light's matrices: lightMvp =
        // lightProj*lightView*model.
        Matrix.multiplyMM(lightViewMatrix, 0, light.getViewMatrix(), 0, model, 0);
        Matrix.multiplyMM(lightMvpMatrix, 0, light.getProjectionMatrix(), 0, lightViewMatrix, 0);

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

        GLES20.glUniform3fv(uLightPositionLoc, 1, light.getPosition().toArray(), 0);
        GLES20.glUniform3fv(uLightDirectionLoc, 1, light.getWorldPosition().toArray(), 0);
        GLES20.glUniformMatrix4fv(uLightMvpLoc, 1, false, lightMvpMatrix, 0);
        // With offset = -near and factor = 1/(far-near), (d + offset) * factor is 0 at near and 1
        // at far. For near 1 and far 51 the values are -1 and 0.02, so d = 26 maps to 0.5. If near
        // equals far, the float division gives infinity.
        GLES20.glUniform1f(uLightOffsetLoc, - light.getNear());
        GLES20.glUniform1f(uLightFactorLoc, 1.0f / (light.getFar() - light.getNear()));
        GLES20.glUniform1f(uLightBiasLoc, 0.97f);
        GLES20.glUniform4fv(uLightAmbientLoc, 1, light.getAmbient().toArray(), 0);
        GLES20.glUniform4fv(uLightDiffuseLoc, 1, light.getDiffuse().toArray(), 0);
        GLES20.glUniform4fv(uLightSpecularLoc, 1, light.getSpecular().toArray(), 0);

        // The flag is written even when the texture is null. In that case the sampler uniform and
        // texture unit keep whatever earlier draws left there.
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
        // The shadow map always uses unit 2, away from the two material units, and the sampler
        // uniform holds the unit index.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, light.getTextureId());
        GLES20.glUniform1i(uShadowSamplerLoc, 2);

        // ic counts indices, not triangles, so 36 indices draw 12 triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ic, GLES20.GL_UNSIGNED_SHORT, 0);

        // Disabling the arrays leaves none enabled for a later draw with another program.
        GLES20.glDisableVertexAttribArray(aPositionLoc);
        GLES20.glDisableVertexAttribArray(aTexture0Loc);
        GLES20.glDisableVertexAttribArray(aColorLoc);
        GLES20.glDisableVertexAttribArray(aNormalLoc);
    }
}
