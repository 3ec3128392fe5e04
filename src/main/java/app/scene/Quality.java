/*
 * Render levels; BoardScene picks its passes and a 2048 or 1024 target size from them.
 */
package app.scene;

public enum Quality {

    ULTRA,
    HIGH,
    MEDIUM,
    LOW,
}
