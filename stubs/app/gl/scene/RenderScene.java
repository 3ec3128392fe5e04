package app.gl.scene;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.chess.FrameListener;
import geometry.Rgba;
import model.SceneModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: the root of the
 * scene graph, driven from the GL thread by a GLSurfaceView.Renderer: refreshContext on surface
 * creation, setupGl on a size change, advance once a frame (update the nodes, then onFrameEnd,
 * which renders), tick on release. Textures are kept by name; models are read from raw
 * resources (see model.SceneModel).
 */
public abstract class RenderScene {
   protected Context context;
   protected FrameListener resources;
   /**
    * The scene's root transform (identity), the model matrix the traversal starts from.
    */
   protected float[] projectionMatrix = new float[16];
   private final List<SceneNode> children = new ArrayList<>();
   private final Map<String, Texture> textures = new HashMap<>();

   public RenderScene(Context context, FrameListener resources) {
      this.context = context;
      this.resources = resources;
      Matrix.setIdentityM(this.projectionMatrix, 0);
   }

   public Context getContext() {
      return this.context;
   }

   public void addChild(SceneNode child) {
      synchronized (this.children) {
         this.children.add(child);
      }
   }

   public void clearChildren() {
      synchronized (this.children) {
         this.children.clear();
      }
   }

   /**
    * Asks for another frame; called before every change of state.
    */
   public void syncState() {
      this.resources.requestFrame();
   }

   /**
    * A new GL context: every GL object of the old one is gone, and onAttach builds the scene's
    * nodes again.
    */
   public void refreshContext() {
      synchronized (this.textures) {
         this.textures.clear();
      }
      clearChildren();
      onAttach(this.context);
   }

   public void setupGl(int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      applyProjection(width, height);
   }

   public void advance(float seconds) {
      onUpdate(seconds);
      for (SceneNode child : children()) {
         child.update(seconds);
      }
      onFrameEnd();
   }

   public void tick() {
      for (SceneNode child : children()) {
         child.tick();
      }
   }

   /**
    * Draws every visitable child into the target's framebuffer, seen through its matrices. The
    * matrices go down the traversal in the order the passes hand them to the programs:
    * projection, view, model.
    */
   public void renderToTarget(Camera target, RenderPass renderPass, RenderPass overlayPass) {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getViewportId());
      GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
      Rgba background = target.getBackgroundColor();
      GLES20.glClearColor(background.red, background.green, background.blue, background.alpha);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      float[] view = target.getViewMatrix();
      float[] projection = target.getProjectionMatrix();
      for (SceneNode child : children()) {
         if (child instanceof Visitable) {
            ((Visitable) child).accept(projection, view, this.projectionMatrix, renderPass, overlayPass);
         }
      }
   }

   /**
    * Reads a model and its materials from two raw resources.
    */
   public SceneModel createBuffer(int modelResource, int materialResource, boolean flipTexCoords) {
      try (InputStream model = this.context.getResources().openRawResource(modelResource);
           InputStream materials = this.context.getResources().openRawResource(materialResource)) {
         return new SceneModel(model, materials, flipTexCoords);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * The texture of that name, created empty on first use.
    */
   public Texture getTexture(String name) {
      synchronized (this.textures) {
         Texture texture = this.textures.get(name);
         if (texture == null) {
            texture = new Texture();
            this.textures.put(name, texture);
         }
         return texture;
      }
   }

   /**
    * A material's texture: the raw image resource of that name, uploaded once per context. Null
    * for no name.
    */
   public Texture loadTexture(String name) {
      if (name == null) {
         return null;
      }
      Texture texture = getTexture(name);
      if (texture.getId() == 0) {
         int id = this.context.getResources().getIdentifier(name, "raw", this.context.getPackageName());
         texture.loadBitmap(BitmapFactory.decodeResource(this.context.getResources(), id), true);
      }
      return texture;
   }

   protected void onAttach(Context context) {
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
   }

   protected void applyProjection(float width, float height) {
   }

   protected void onUpdate(float seconds) {
   }

   protected void onFrameEnd() {
   }

   private List<SceneNode> children() {
      synchronized (this.children) {
         return new ArrayList<>(this.children);
      }
   }
}
