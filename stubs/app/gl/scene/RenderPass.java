package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: one draw of one
 * part, with the model, view and projection matrices in that order.
 */
public interface RenderPass {
   void render(Visitable entity, Renderable renderable, float[] model, float[] view, float[] projection);
}
