/*
 * A Robolectric shadow for Camera whose takePicture ignores the shutter and raw callbacks and
 * hands the static jpeg bytes straight to the picture callback, with the real camera passed as the
 * source.
 */
package com.renvafen.x431pro.scanner.vin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The camera device: a taken picture is the JPEG the test put in front of it. */
@Implements(Camera.class)
public class PictureCamera extends ShadowCamera {
    /**
     * Set by a test before taking a picture, and shared by every shadowed camera.
     */
    public static byte[] jpeg;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
        picture.onPictureTaken(jpeg, camera);
    }
}
