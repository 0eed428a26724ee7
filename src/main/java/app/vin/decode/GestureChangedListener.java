package app.vin.decode;

/** Marks the owner of a ViewfinderView, which reads the camera from it while zooming. */
public interface GestureChangedListener {
}
