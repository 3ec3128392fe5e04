/*
 * Decides whether BoardScene moves its offscreen target with the orbit on each update.
 */
package app.scene;

public enum CameraMode {

    FIXED_POSITION,
    TRACK_VIEW
}
