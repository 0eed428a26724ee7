/*
 * Empty CameraManager implementation that adds no members of its own.
 */
package manager;

public final class DefaultCameraManager implements CameraManager {
}
