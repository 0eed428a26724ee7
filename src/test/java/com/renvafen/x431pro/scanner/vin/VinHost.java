package com.renvafen.x431pro.scanner.vin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;

import com.kernal.smartvisionocr.RecogService;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;

/** Plays the Android host's part for CaptureActivity: camera, service binding, permissions, surface. */
public final class VinHost {
    public final ActivityController<CaptureActivity> controller;
    public final CaptureActivity activity;

    private VinHost(ActivityController<CaptureActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches as the system would and answers the permission request; granted opens the camera. */
    public static VinHost launch(boolean grant) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        Application app = app();
        Intent serviceIntent = new Intent(app, RecogService.class);
        IBinder binder = Robolectric.buildService(RecogService.class, serviceIntent).create().get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, RecogService.class), binder);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, CaptureActivity.class.getName());
        VinHost host = new VinHost(Robolectric.buildActivity(CaptureActivity.class, launcher).setup());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The permission dialog covers the activity while it asks.
        host.controller.pause();
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        host.controller.resume();
        idle();
        if (grant) {
            host.createSurface();
        }
        return host;
    }

    /** The preview surface comes up. */
    public void createSurface() {
        SurfaceView surfaceView = activity.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
