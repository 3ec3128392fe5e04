/*
 * Lets a node be visited with model, view and projection matrices and two render passes.
 */
package app.gl.scene;

public interface Visitable {
   void accept(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, RenderPass renderPass, RenderPass geometryRenderPass);
}
