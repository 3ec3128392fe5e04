/*
 * Builds a drawable mesh from a ModelDefinition. Faces are grouped by material, every face's
 * vertices are appended to one shared VertexBuffer, and each material gets a RenderItem part whose
 * IndexBuffer holds triangles pointing into that shared buffer. create then uploads the vertex
 * data and each part's indices to GL buffers, so it must run on a thread with a current GL
 * context. visitParts later hands every part to a RenderPass, and getPart looks parts up by
 * material name.
 */
package app.gl.scene;

import android.opengl.GLES20;
import geometry.Rgba;
import geometry.PointF;
import geometry.ShortTriple;
import geometry.Vector3;
import model.FaceDefinition;
import model.MaterialDefinition;
import model.ModelDefinition;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mesh {
   protected String name;
   protected RenderScene owner;
   protected RenderItem[] parts;
   protected Map<String, RenderItem> partsByName;
   protected VertexBuffer vertices;
   protected int vertexBufferId;
   
   public Mesh(RenderScene scene, String name) {
      this.owner = scene;
      this.name = name;
      this.partsByName = new HashMap<String, RenderItem>();
   }
   
   public Mesh(RenderScene scene, String str, VertexBuffer vertexBuffer) {
      this(scene, str);
      this.vertices = vertexBuffer;
   }
   
   /**
    * The three booleans are passed straight through as VertexBuffer's texture-coordinate, normal
    * and colour flags, in that order.
    */
   public Mesh(RenderScene scene, String str, int vertexBufferSize, boolean vertexBufferBorder, boolean vertexBufferIdNodeId, boolean vertexBufferLevel) {
      this(scene, str, new VertexBuffer(vertexBufferSize, vertexBufferBorder, vertexBufferIdNodeId, vertexBufferLevel));
   }
   
   public Mesh(RenderScene scene, String str, int vertexBufferSize) {
      // All three attributes are enabled, giving 12 floats per vertex.
      this(scene, str, vertexBufferSize, true, true, true);
   }
   
   public static Mesh create(RenderScene scene, ModelDefinition modelDefinition) {
      // Faces with a null material form their own group, since HashMap accepts a null key.
      Map<MaterialDefinition, List<FaceDefinition>> faceListsByMaterial = new HashMap<MaterialDefinition, List<FaceDefinition>>();
      for (FaceDefinition faceDef : modelDefinition.getFaces()) {
         if (!faceListsByMaterial.containsKey(faceDef.material)) {
            faceListsByMaterial.put(faceDef.material, new ArrayList<FaceDefinition>());
         }
         faceListsByMaterial.get(faceDef.material).add(faceDef);
      }
      
      // Vertex capacity is face count * 4, room for quads.
      Mesh mesh = new Mesh(scene, modelDefinition.getName(), modelDefinition.getFaceCount() * 4);
      // Running index into the shared vertex buffer; it is not reset per part, so each part's
      // indices are absolute positions in that one buffer.
      int i = 0;
      
      // HashMap key order decides both the order of vertices in the buffer and the order of parts.
      for (MaterialDefinition matDef : faceListsByMaterial.keySet()) {
         Material mat;
         List<FaceDefinition> faceList = faceListsByMaterial.get(matDef);
         if (matDef != null) {
            mat = Material.fromDefinition(scene, matDef);
         } else {
            mat = null;
         }
         // The part's index buffer has room for two triangles (a quad) per face of this material.
         RenderItem renderItem = new RenderItem(mesh, faceList.size() * 2, mat);
         
         for (FaceDefinition faceDef : faceList) {
            int j = 0;
            while (j < faceDef.vertexCount) {
               Vector3 position = modelDefinition.getVertex(faceDef.vertexIndices[j]);
               PointF texCoord;
               if (faceDef.hasTexCoords) {
                  texCoord = modelDefinition.getTexCoord(faceDef.texCoordIndices[j].intValue()).clone();
               } else {
                  texCoord = new PointF();
               }
               Vector3 normal;
               if (faceDef.hasNormals) {
                  normal = modelDefinition.getNormal(faceDef.normalIndices[j].intValue());
               } else {
                  // Missing texture coordinates or normals still get a placeholder so every vertex
                  // is written with the same stride.
                  normal = new Vector3();
               }
               Rgba color = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
               mesh.getVertices().addVertex(position, texCoord, normal, color);
               j = j + 1;
            }
            // Faces with a vertex count other than 3 or 4 add vertices but no triangles.
            if (faceDef.vertexCount == 3) {
               renderItem.getBuffer().addTriangle(new ShortTriple(i, i + 1, i + 2));
            } else if (faceDef.vertexCount == 4) {
               // a quad is split into two triangles
               renderItem.getBuffer().addTriangle(new ShortTriple(i, i + 1, i + 3));
               renderItem.getBuffer().addTriangle(new ShortTriple(i + 1, i + 2, i + 3));
            }
            // A quad at i = 4 produces (4, 5, 7) and (5, 6, 7), then i moves on to 8.
            i = i + faceDef.vertexCount;
         }
         // Parts are keyed by material name, with "" for no material; if two materials share a
         // name, the later part replaces the earlier in the map and is the only one uploaded.
         mesh.partsByName.put(mat != null ? mat.getName() : "", renderItem);
      }
      
      // one GL buffer for the vertices, one index buffer per part
      int[] newIds = new int[mesh.partsByName.size() + 1];
      GLES20.glGenBuffers(newIds.length, newIds, 0);
      mesh.vertexBufferId = newIds[0];
      ((Buffer) mesh.getVertices().getBuffer()).position(0);
      GLES20.glBindBuffer(34962, mesh.vertexBufferId);
      // Size in bytes is stride floats times vertex count times 4 bytes, so 8 vertices at stride
      // 12 give 384 bytes; the position was reset so that GL reads from the start.
      GLES20.glBufferData(34962, mesh.getVertices().getStride() * mesh.getVertices().getVertexCount() * 4, mesh.getVertices().getBuffer(), 35044);
      // Starts at 1 because newIds[0] already belongs to the vertex buffer.
      int partCount = 1;
      for (RenderItem part : mesh.partsByName.values()) {
         part.setIndex(newIds[partCount]);
         ((Buffer) part.getBuffer().getBuffer()).position(0);
         GLES20.glBindBuffer(34963, part.getIndex());
         // Triangle count times 3 indices times 2 bytes, so 4 triangles upload 24 bytes.
         GLES20.glBufferData(34963, part.getBuffer().getCount() * 3 * 2, part.getBuffer().getBuffer(), 35044);
         partCount++;
      }
      
      // Filled from the same values() iteration as the id loop, so the array order matches the ids
      // assigned above while the map is unchanged.
      mesh.parts = new RenderItem[mesh.partsByName.size()];
      int partIndex = 0;
      for (RenderItem part : mesh.partsByName.values()) {
         mesh.parts[partIndex] = part;
         partIndex++;
      }
      
      return mesh;
   }
   
   public RenderItem getPart(String name) {
      return this.partsByName.get(name);
   }
   
   public VertexBuffer getVertices() {
      return this.vertices;
   }
   
   public void visitParts(SceneGroup group, float[] mat1, float[] mat2, float[] mat3, RenderPass renderPass) {
      // parts stays null when a Mesh is built with a constructor instead of create, and then
      // nothing is rendered.
      if (parts != null) {
         for (int i = 0; i < parts.length; i++) {
            renderPass.render(group, parts[i], mat1, mat2, mat3);
         }
      }
   }
}
