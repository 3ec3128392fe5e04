package app.gl.scene;

import android.opengl.Matrix;

import app.chess.FrameListener;
import geometry.Vector3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: a node with a
 * transform (position, rotation in degrees about y then x then z, scale), an optional Mesh
 * (kept in listener) and children, which inherit its transform.
 */
public class SceneGroup extends SceneNode implements Visitable {
   protected Mesh listener;
   protected Vector3 position = new Vector3();
   protected Vector3 rotation = new Vector3();
   private final Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
   protected Material defaultMaterial = new Material();
   protected boolean useDefaultMaterial = false;
   protected final Map<SceneNode, SceneNode> childMap = new LinkedHashMap<>();
   private final float[] worldMatrix = new float[16];

   public SceneGroup(RenderScene scene, FrameListener resources, Mesh mesh) {
      super(scene, resources, 0L);
      this.listener = mesh;
   }

   public void setPosition(float x, float y, float z) {
      this.position.set(x, y, z);
   }

   public void setRotation(float x, float y, float z) {
      this.rotation.set(x, y, z);
   }

   public void setScale(float x, float y, float z) {
      this.scale.set(x, y, z);
   }

   public Vector3 getPosition() {
      return this.position;
   }

   public Material getDefaultMaterial() {
      return this.defaultMaterial;
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public void addChild(SceneNode child) {
      synchronized (this.childMap) {
         this.childMap.put(child, child);
      }
   }

   public void removeChild(SceneNode child) {
      synchronized (this.childMap) {
         this.childMap.remove(child);
      }
   }

   public void clearChildren() {
      synchronized (this.childMap) {
         this.childMap.clear();
      }
   }

   /**
    * Attaches this node to the scene's current GL context.
    */
   public void initialize() {
      onAttach(this.scene.getContext());
   }

   /**
    * Asks for another frame.
    */
   public void releaseResources() {
      this.resources.requestFrame();
   }

   public Material resolveMaterial(RenderItem item) {
      if (this.useDefaultMaterial || item.getMaterial() == null) {
         return this.defaultMaterial;
      }
      return item.getMaterial();
   }

   public Texture resolveTexture(RenderItem item) {
      return resolveMaterial(item).getDiffuseTexture();
   }

   public Texture getOverrideTexture(RenderItem item) {
      return null;
   }

   /**
    * The matrices come in the order the passes hand them to the programs: projection, view, and
    * the parent's model matrix, which this node's transform extends.
    */
   @Override
   public void accept(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix, RenderPass renderPass, RenderPass geometryRenderPass) {
      if (!this.visible) {
         return;
      }
      Matrix.translateM(this.worldMatrix, 0, modelMatrix, 0, this.position.x, this.position.y, this.position.z);
      Matrix.rotateM(this.worldMatrix, 0, this.rotation.y, 0.0f, 1.0f, 0.0f);
      Matrix.rotateM(this.worldMatrix, 0, this.rotation.x, 1.0f, 0.0f, 0.0f);
      Matrix.rotateM(this.worldMatrix, 0, this.rotation.z, 0.0f, 0.0f, 1.0f);
      Matrix.scaleM(this.worldMatrix, 0, this.scale.x, this.scale.y, this.scale.z);
      notifyListener(projectionMatrix, viewMatrix, this.worldMatrix, renderPass);
      for (SceneNode child : children()) {
         if (child instanceof Visitable) {
            ((Visitable) child).accept(projectionMatrix, viewMatrix, this.worldMatrix, renderPass, geometryRenderPass);
         }
      }
   }

   /**
    * Draws this node's own mesh, one pass call per part.
    */
   protected void notifyListener(float[] projectionMatrix, float[] viewMatrix, float[] modelMatrix, RenderPass renderPass) {
      Mesh mesh = this.listener;
      if (mesh != null) {
         mesh.visitParts(this, projectionMatrix, viewMatrix, modelMatrix, renderPass);
      }
   }

   @Override
   void update(float seconds) {
      super.update(seconds);
      for (SceneNode child : children()) {
         child.update(seconds);
      }
   }

   @Override
   void tick() {
      super.tick();
      for (SceneNode child : children()) {
         child.tick();
      }
   }

   /**
    * A copy, so the game thread may add or remove children while the GL thread walks them.
    */
   private List<SceneNode> children() {
      synchronized (this.childMap) {
         return new ArrayList<>(this.childMap.values());
      }
   }
}
