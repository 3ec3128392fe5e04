package app.gl.scene;

/*
 * Stands in for the 3D renderer's core, which is not part of this source tree: one part of a
 * Mesh (the triangles of one material) with its index buffer and GL buffer id.
 */
public class RenderItem implements Renderable {
   private final Mesh owner;
   private final IndexBuffer buffer;
   private final Material material;
   private int index;

   public RenderItem(Mesh owner, int triangleCapacity, Material material) {
      this.owner = owner;
      this.buffer = new IndexBuffer(triangleCapacity);
      this.material = material;
   }

   public IndexBuffer getBuffer() {
      return this.buffer;
   }

   public Material getMaterial() {
      return this.material;
   }

   public Mesh getOwner() {
      return this.owner;
   }

   /**
    * The GL id of the owner's vertex buffer.
    */
   public int getOwnerLevel() {
      return this.owner.vertexBufferId;
   }

   /**
    * The GL id of this part's index buffer.
    */
   public int getIndex() {
      return this.index;
   }

   public void setIndex(int index) {
      this.index = index;
   }
}
