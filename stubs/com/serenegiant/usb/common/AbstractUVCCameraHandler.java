package com.serenegiant.usb.common;

/** Stand-in for the USB camera library's handler: only the callback types the project implements. */
public abstract class AbstractUVCCameraHandler {

    public interface CameraCallback {
        /**
         * Empty here; the library leaves these methods abstract.
         */
        default void onOpen() {
        }

        default void onClose() {
        }

        default void onStartPreview() {
        }

        default void onStopPreview() {
        }
    }

    public interface OnPreViewResultListener {
        default void onPreviewResult(byte[] nv21Yuv) {
        }
    }
}
