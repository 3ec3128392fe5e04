/*
 * Holds a material's name, colours, shininess and textures for rendering. The constructor defaults
 * are white ambient, diffuse and specular, transparent black emissive and shininess 96.
 * fromDefinition copies a MaterialDefinition's values and loads its three textures through the
 * scene. The setters store the given reference itself, so a Material shares its Rgba objects with
 * whoever passed them in.
 */
package app.gl.scene;

import geometry.Rgba;
import model.MaterialDefinition;

public class Material {
   private Rgba ambient;
   private Rgba diffuse;
   private Rgba emissive;
   private String name;
   private float shininess;
   private Rgba specular;
   private Texture diffuseTexture;
   private Texture ambientTexture;
   private Texture specularTexture;
   
   public Material() {
      setAmbient(new Rgba(1.0f, 1.0f, 1.0f, 1.0f));
      setDiffuse(new Rgba(1.0f, 1.0f, 1.0f, 1.0f));
      setSpecular(new Rgba(1.0f, 1.0f, 1.0f, 1.0f));
      setEmissive(new Rgba(0.0f, 0.0f, 0.0f, 0.0f));
      setShininess(96.0f);
   }
   
   /**
    * Emissive is not read from the definition, so it keeps the constructor's transparent black.
    */
   public static Material fromDefinition(RenderScene scene, MaterialDefinition materialDef) {
      Material mat = new Material();
      mat.setName(materialDef.name);
      mat.setAmbient(materialDef.ambient);
      mat.setDiffuse(materialDef.diffuse);
      mat.setSpecular(materialDef.specular);
      mat.setShininess(materialDef.shininess);
      // Each texture is resolved by name through the scene, in ambient, diffuse, specular order.
      mat.ambientTexture = scene.loadTexture(materialDef.ambientTextureName);
      mat.diffuseTexture = scene.loadTexture(materialDef.diffuseTextureName);
      mat.specularTexture = scene.loadTexture(materialDef.specularTextureName);
      return mat;
   }
   
   public Rgba getAmbient() {
      return this.ambient;
   }
   
   public Rgba getDiffuse() {
      return this.diffuse;
   }
   
   public Rgba getEmissive() {
      return this.emissive;
   }
   
   public String getName() {
      return this.name;
   }
   
   public float getShininess() {
      return this.shininess;
   }
   
   public Rgba getSpecular() {
      return this.specular;
   }
   
   public Texture getDiffuseTexture() {
      return this.diffuseTexture;
   }
   
   public void setAmbient(Rgba color) {
      this.ambient = color;
   }
   
   public void setDiffuse(Rgba color) {
      this.diffuse = color;
   }
   
   public void setEmissive(Rgba color) {
      this.emissive = color;
   }
   
   public void setSpecular(Rgba color) {
      this.specular = color;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public void setShininess(float value) {
      this.shininess = value;
   }
}
