/*
 * Scene node carrying a raw VertexBuffer and colour that a render pass draws as a whole, with no
 * mesh part.
 */
package app.gl.scene;

import geometry.Rgba;

public class VertexNode extends SceneNode implements Visitable {
   protected VertexBuffer buffer;
   protected Rgba color;
   
   protected VertexNode() {
      super(null, null, 0L);
   }
   
   /**
    * Only the fifth argument is used and the overlay pass is ignored; nothing is drawn while
    * visible is false.
    */
   @Override
   public void accept(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, RenderPass overlayPass, RenderPass renderPass) {
      if (visible) {
         acceptRenderer(modelMatrix, viewMatrix, projectionMatrix, renderPass);
      }
   }
   
   protected void acceptRenderer(float[] mat1, float[] mat2, float[] mat3, RenderPass renderPass) {
      renderPass.render(this, null, mat1, mat2, mat3);
   }
   
   public VertexBuffer getBuffer() {
      return this.buffer;
   }
   
   public Rgba getColor() {
      return this.color;
   }
}
