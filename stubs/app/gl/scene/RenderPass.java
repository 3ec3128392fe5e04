package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: one draw of one
 * part, with the projection, view and model matrices in that order.
 */
public interface RenderPass {
   void render(Visitable entity, Renderable renderable, float[] projection, float[] view, float[] model);
}
