/*
 * Builds a hidden group of two flat bars that share one mesh. One is stretched to 8 by 0.25 along
 * x and the other along z. Both are raised 0.05 above y = 0 and given the same grey, shiny
 * material.
 */
package app.scene;

import app.chess.FrameListener;
import app.gl.scene.Material;
import app.gl.scene.Mesh;
import app.gl.scene.RenderScene;
import app.gl.scene.SceneGroup;
import geometry.Rgba;

public class AxisGizmo extends SceneGroup {

    private SceneGroup xAxis;
    private SceneGroup zAxis;

    public AxisGizmo(RenderScene scene, FrameListener listener, Mesh mesh) {
        super(scene, listener, null);
        visible = false;
        xAxis = new SceneGroup(scene, listener, mesh);
        zAxis = new SceneGroup(scene, listener, mesh);
        xAxis.setScale(8.0f, 1.0f, 0.25f);
        zAxis.setScale(0.25f, 1.0f, 8.0f);
        xAxis.getPosition().y = 0.05f;
        zAxis.getPosition().y = 0.05f;
        applyStyle(xAxis.getDefaultMaterial());
        applyStyle(zAxis.getDefaultMaterial());
        addChild(xAxis);
        addChild(zAxis);
    }

    private void applyStyle(Material style) {
        style.setAmbient(new Rgba(0.5f, 0.5f, 0.5f, 1));
        style.setDiffuse(new Rgba(0.8f, 0.8f, 0.8f, 1));
        style.setSpecular(new Rgba(1, 1, 1, 1));
        style.setShininess(77);
    }

    /**
     * Slides the z bar to x = tint1 and the x bar to z = tint2, so the bars cross at (tint1,
     * tint2) on the ground plane.
     */
    public void setTint(float tint1, float tint2) {
        zAxis.getPosition().x = tint1;
        xAxis.getPosition().z = tint2;
    }
}
