package com.serenegiant.usb.widget;

/** Stand-in for the USB camera library's preview view type. */
public interface CameraViewInterface {

    interface Callback {
        /**
         * Empty defaults; the library declares them abstract.
         */
        default void onSurfaceCreated(CameraViewInterface view) {
        }

        default void onSurfaceDestroy(CameraViewInterface view) {
        }
    }

    void setCallback(Callback callback);
}
