package com.serenegiant.usb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** Stand-in for the USB camera library's preview view: a TextureView that keeps its callback. */
public class UVCCameraTextureView extends TextureView implements CameraViewInterface {
    private Callback callback;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(Callback callback) {
        // Stored only; the library's view calls it as its surface changes.
        this.callback = callback;
    }
}
