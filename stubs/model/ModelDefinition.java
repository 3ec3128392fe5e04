package model;

import geometry.PointF;
import geometry.Vector3;

import java.util.ArrayList;
import java.util.List;

/*
 * Stands in for the 3D renderer's model loader, which is not part of this source tree: one
 * object (an "o" group) of a model file. Vertices, texture coordinates and normals are shared by
 * every object of the file.
 */
public class ModelDefinition {
   private final String name;
   private final List<Vector3> vertices;
   private final List<PointF> texCoords;
   private final List<Vector3> normals;
   final List<FaceDefinition> faces = new ArrayList<>();

   ModelDefinition(String name, List<Vector3> vertices, List<PointF> texCoords, List<Vector3> normals) {
      this.name = name;
      this.vertices = vertices;
      this.texCoords = texCoords;
      this.normals = normals;
   }

   public String getName() {
      return this.name;
   }

   public Iterable<FaceDefinition> getFaces() {
      return this.faces;
   }

   public int getFaceCount() {
      return this.faces.size();
   }

   public Vector3 getVertex(int index) {
      return this.vertices.get(index);
   }

   public PointF getTexCoord(int index) {
      return this.texCoords.get(index);
   }

   public Vector3 getNormal(int index) {
      return this.normals.get(index);
   }
}
