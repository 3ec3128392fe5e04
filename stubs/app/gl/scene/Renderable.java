package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: marks what a
 * RenderPass draws.
 */
public interface Renderable {
}
