/*
 * Lit node whose position is set either directly or through PositionListener callbacks, and whose
 * getWorldPosition normalises the difference between position and scale.
 */
package app.gl.scene;

import app.chess.FrameListener;
import geometry.Vector3;

public class MovableLitNode extends LitNode implements PositionListener {
   protected Vector3 scale;
   private final Vector3 worldPosition;
   
   public MovableLitNode(RenderScene scene, FrameListener frameListener, int id) {
      super(scene, frameListener, id);
      this.scale = new Vector3(0.0f, 0.0f, 0.0f);
      this.worldPosition = new Vector3();
   }
   
   public Vector3 getWorldPosition() {
      // The difference is written into the worldPosition field, which every call overwrites; with
      // the default zero scale the result is the normalised position.
      Vector3.subtractInto(this.worldPosition, this.position, this.scale);
      return this.worldPosition.normalize();
   }
   
   @Override
   public void onPosition(Vector3 vector3) {
      this.position.copyFrom(vector3);
   }
   
   public void setLocation(Vector3 vector3) {
      this.position.copyFrom(vector3);
   }
   
   public void setScale(Vector3 vector3) {
      this.scale.copyFrom(vector3);
   }
}
