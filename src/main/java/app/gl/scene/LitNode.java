package app.gl.scene;

import app.chess.FrameListener;
import geometry.Color2;
import geometry.Vector3;

/**
 * Scene node with lighting colors and a position. The setters copy into the held objects, so
 * getters return live references.
 */
public abstract class LitNode extends SceneNode {
   protected Color2 ambient;
   protected Color2 diffuse;
   protected boolean lighting;
   protected Vector3 position;
   protected Color2 specular;
   
   public LitNode(RenderScene scene, FrameListener frameListener, int nodeId) {
      super(scene, frameListener, nodeId);
      this.lighting = true;
      this.ambient = new Color2(0.0f, 0.0f, 0.0f, 1.0f);
      this.diffuse = new Color2(0.8f, 0.8f, 0.8f, 1.0f);
      this.specular = new Color2(1.0f, 1.0f, 1.0f, 1.0f);
      this.position = new Vector3(0.0f, 0.0f, 0.0f);
   }
   
   public Color2 getAmbient() {
      return this.ambient;
   }
   
   public Color2 getDiffuse() {
      return this.diffuse;
   }
   
   public Vector3 getPosition() {
      return this.position;
   }
   
   public Color2 getSpecular() {
      return this.specular;
   }
   
   public void setAmbient(Color2 color) {
      this.ambient.copyFrom(color);
   }
   
   public void setDiffuse(Color2 color) {
      this.diffuse.copyFrom(color);
   }
   
   public void setSpecular(Color2 color) {
      this.specular.copyFrom(color);
   }
}
