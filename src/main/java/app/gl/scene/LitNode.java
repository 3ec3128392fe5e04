/*
 * Base scene node carrying lighting colours and a position, by default a black ambient, 0.8 grey
 * diffuse and white specular at the origin, with lighting on. The setters pass the colour to
 * copyFrom on the existing object instead of replacing the field, so each getter keeps returning
 * the same instance across set calls.
 */
package app.gl.scene;

import app.chess.FrameListener;
import geometry.Rgba;
import geometry.Vector3;

public abstract class LitNode extends SceneNode {
   protected Rgba ambient;
   protected Rgba diffuse;
   protected boolean lighting;
   protected Vector3 position;
   protected Rgba specular;
   
   public LitNode(RenderScene scene, FrameListener frameListener, int nodeId) {
      super(scene, frameListener, nodeId);
      this.lighting = true;
      this.ambient = new Rgba(0.0f, 0.0f, 0.0f, 1.0f);
      this.diffuse = new Rgba(0.8f, 0.8f, 0.8f, 1.0f);
      this.specular = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
      this.position = new Vector3(0.0f, 0.0f, 0.0f);
   }
   
   public Rgba getAmbient() {
      return this.ambient;
   }
   
   public Rgba getDiffuse() {
      return this.diffuse;
   }
   
   public Vector3 getPosition() {
      return this.position;
   }
   
   public Rgba getSpecular() {
      return this.specular;
   }
   
   public void setAmbient(Rgba color) {
      this.ambient.copyFrom(color);
   }
   
   public void setDiffuse(Rgba color) {
      this.diffuse.copyFrom(color);
   }
   
   public void setSpecular(Rgba color) {
      this.specular.copyFrom(color);
   }
}
