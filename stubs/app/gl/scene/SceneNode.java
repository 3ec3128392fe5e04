package app.gl.scene;

import android.content.Context;

import app.chess.FrameListener;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: a node of the
 * scene graph with the lifecycle hooks the scene calls (update each frame, attach on a new GL
 * context, tick on release). The id is not used by this stand-in.
 */
public abstract class SceneNode {
   protected RenderScene scene;
   protected FrameListener resources;
   protected boolean visible = true;

   public SceneNode(RenderScene scene, FrameListener resources, long id) {
      this.scene = scene;
      this.resources = resources;
   }

   protected void onUpdate(float seconds) {
   }

   protected void onTick() {
   }

   protected void onAttach(Context context) {
   }

   void update(float seconds) {
      onUpdate(seconds);
   }

   void tick() {
      onTick();
   }
}
