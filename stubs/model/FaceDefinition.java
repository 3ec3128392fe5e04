package model;

/*
 * Stands in for the 3D renderer's model loader, which is not part of this source tree: one face
 * (an "f" line); indices are 0-based into the model's shared lists.
 */
public class FaceDefinition {
   public MaterialDefinition material;
   public int vertexCount;
   public int[] vertexIndices;
   public boolean hasTexCoords;
   public Integer[] texCoordIndices;
   public boolean hasNormals;
   public Integer[] normalIndices;
}
