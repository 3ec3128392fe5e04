package model;

import geometry.Rgba;

/*
 * Stands in for the 3D renderer's model loader, which is not part of this source tree: one
 * material of a material file (newmtl, Ka, Kd, Ks, Ns, map_Ka, map_Kd, map_Ks).
 */
public class MaterialDefinition {
   public String name;
   public Rgba ambient = new Rgba(0.2f, 0.2f, 0.2f, 1.0f);
   public Rgba diffuse = new Rgba(0.8f, 0.8f, 0.8f, 1.0f);
   public Rgba specular = new Rgba(1.0f, 1.0f, 1.0f, 1.0f);
   public float shininess = 0.0f;
   public String ambientTextureName;
   public String diffuseTextureName;
   public String specularTextureName;
}
