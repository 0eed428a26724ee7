/*
 * Supplies a new DefaultCameraManager as the CameraManager on each call.
 */
package app.factory;

import manager.CameraManager;
import manager.DefaultCameraManager;

public class ManagerFactory {

    public CameraManager create() {
        return new DefaultCameraManager();
    }
}
