package app.gl.scene;

import geometry.Color2;
import model.MaterialDefinition;

/**
 * Lighting colors, shininess and textures for one mesh part.
 */
public class Material {
   private Color2 ambient;
   private Color2 diffuse;
   private Color2 emissive;
   private String name;
   private float shininess;
   private Color2 specular;
   private Texture diffuseTexture;
   private Texture ambientTexture;
   private Texture specularTexture;
   
   /**
    * Defaults are white ambient, diffuse and specular, transparent black emissive, and shininess
    * 96.
    */
   public Material() {
      setAmbient(new Color2(1.0f, 1.0f, 1.0f, 1.0f));
      setDiffuse(new Color2(1.0f, 1.0f, 1.0f, 1.0f));
      setSpecular(new Color2(1.0f, 1.0f, 1.0f, 1.0f));
      setEmissive(new Color2(0.0f, 0.0f, 0.0f, 0.0f));
      setShininess(96.0f);
   }
   
   /**
    * Colors are taken by reference from the definition, and emissive keeps its default. Textures
    * are looked up by name through the scene.
    */
   public static Material fromDefinition(RenderScene scene, MaterialDefinition materialDef) {
      Material mat = new Material();
      mat.setName(materialDef.name);
      mat.setAmbient(materialDef.ambient);
      mat.setDiffuse(materialDef.diffuse);
      mat.setSpecular(materialDef.specular);
      mat.setShininess(materialDef.shininess);
      mat.ambientTexture = scene.loadTexture(materialDef.ambientTextureName);
      mat.diffuseTexture = scene.loadTexture(materialDef.diffuseTextureName);
      mat.specularTexture = scene.loadTexture(materialDef.specularTextureName);
      return mat;
   }
   
   public Color2 getAmbient() {
      return this.ambient;
   }
   
   public Color2 getDiffuse() {
      return this.diffuse;
   }
   
   public Color2 getEmissive() {
      return this.emissive;
   }
   
   public String getName() {
      return this.name;
   }
   
   public float getShininess() {
      return this.shininess;
   }
   
   public Color2 getSpecular() {
      return this.specular;
   }
   
   public Texture getDiffuseTexture() {
      return this.diffuseTexture;
   }
   
   /**
    * Stores the reference, so later changes to the passed color show up here.
    */
   public void setAmbient(Color2 color) {
      this.ambient = color;
   }
   
   public void setDiffuse(Color2 color) {
      this.diffuse = color;
   }
   
   public void setEmissive(Color2 color) {
      this.emissive = color;
   }
   
   public void setSpecular(Color2 color) {
      this.specular = color;
   }
   
   public void setName(String name) {
      this.name = name;
   }
   
   public void setShininess(float value) {
      this.shininess = value;
   }
}
