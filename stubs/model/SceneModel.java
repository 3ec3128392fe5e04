package model;

import geometry.Rgba;
import geometry.PointF;
import geometry.Vector3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stands in for the 3D renderer's model loader, which is not part of this source tree: reads a
 * Wavefront-style model (o, v, vt, vn, usemtl, f with v, v/vt, v//vn or v/vt/vn, 1-based) and its
 * material file. With flipTexCoords, v becomes 1 - v, so an image's top row is v = 1 as in the
 * file format.
 */
public class SceneModel {
   private final Map<String, ModelDefinition> objects = new LinkedHashMap<>();

   public SceneModel(InputStream model, InputStream materials, boolean flipTexCoords) throws IOException {
      Map<String, MaterialDefinition> materialsByName = readMaterials(materials);
      List<Vector3> vertices = new ArrayList<>();
      List<PointF> texCoords = new ArrayList<>();
      List<Vector3> normals = new ArrayList<>();
      ModelDefinition object = null;
      MaterialDefinition material = null;
      for (String[] words : lines(model)) {
         switch (words[0]) {
            case "o":
               object = new ModelDefinition(words[1], vertices, texCoords, normals);
               this.objects.put(words[1], object);
               break;
            case "v":
               vertices.add(new Vector3(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])));
               break;
            case "vt":
               float v = Float.parseFloat(words[2]);
               texCoords.add(new PointF(Float.parseFloat(words[1]), flipTexCoords ? 1.0f - v : v));
               break;
            case "vn":
               normals.add(new Vector3(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3])));
               break;
            case "usemtl":
               material = materialsByName.get(words[1]);
               break;
            case "f":
               object.faces.add(readFace(words, material));
               break;
            default:
               break;
         }
      }
   }

   public ModelDefinition getObject(String name) {
      return this.objects.get(name);
   }

   private static FaceDefinition readFace(String[] words, MaterialDefinition material) {
      FaceDefinition face = new FaceDefinition();
      face.material = material;
      face.vertexCount = words.length - 1;
      face.vertexIndices = new int[face.vertexCount];
      face.texCoordIndices = new Integer[face.vertexCount];
      face.normalIndices = new Integer[face.vertexCount];
      for (int i = 0; i < face.vertexCount; i++) {
         String[] parts = words[i + 1].split("/");
         face.vertexIndices[i] = Integer.parseInt(parts[0]) - 1;
         if (parts.length > 1 && !parts[1].isEmpty()) {
            face.texCoordIndices[i] = Integer.parseInt(parts[1]) - 1;
            face.hasTexCoords = true;
         }
         if (parts.length > 2) {
            face.normalIndices[i] = Integer.parseInt(parts[2]) - 1;
            face.hasNormals = true;
         }
      }
      return face;
   }

   private static Map<String, MaterialDefinition> readMaterials(InputStream in) throws IOException {
      Map<String, MaterialDefinition> materials = new HashMap<>();
      MaterialDefinition material = null;
      for (String[] words : lines(in)) {
         switch (words[0]) {
            case "newmtl":
               material = new MaterialDefinition();
               material.name = words[1];
               materials.put(material.name, material);
               break;
            case "Ka":
               material.ambient = color(words);
               break;
            case "Kd":
               material.diffuse = color(words);
               break;
            case "Ks":
               material.specular = color(words);
               break;
            case "Ns":
               material.shininess = Float.parseFloat(words[1]);
               break;
            case "map_Ka":
               material.ambientTextureName = words[1];
               break;
            case "map_Kd":
               material.diffuseTextureName = words[1];
               break;
            case "map_Ks":
               material.specularTextureName = words[1];
               break;
            default:
               break;
         }
      }
      return materials;
   }

   private static Rgba color(String[] words) {
      return new Rgba(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), 1.0f);
   }

   /**
    * The words of every line that is neither blank nor a # comment.
    */
   private static List<String[]> lines(InputStream in) throws IOException {
      List<String[]> lines = new ArrayList<>();
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      for (String line; (line = reader.readLine()) != null; ) {
         line = line.trim();
         if (!line.isEmpty() && !line.startsWith("#")) {
            lines.add(line.split("\\s+"));
         }
      }
      return lines;
   }
}
