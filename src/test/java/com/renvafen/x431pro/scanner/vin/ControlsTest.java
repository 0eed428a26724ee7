/*
 * Robolectric tests of the capture screen's controls: the More menu, stored preferences, the torch
 * button and volume keys, light-sensor auto torch, the orientation lock, pinch zoom, and the
 * battery-driven inactivity timer with pause and resume. Helpers drive shadows of the camera,
 * sensors, display and popup menu, then read CaptureActivity's fields directly.
 */
package com.renvafen.x431pro.scanner.vin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.renvafen.x431pro.scanner.vin.activity.PreferencesActivity;
import com.renvafen.x431pro.scanner.vin.history.HistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.EnumSet;

import app.vin.decode.FrontLightMode;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Returns the drawable resource the button's current image was created from, so icon swaps can
     * be checked by id.
     */
    static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static void pickMoreItem(CaptureActivity activity, int itemId) {
        // Opens the popup for real, then fires its item listener directly with the chosen menu
        // item, with no on-screen tap.
        activity.findViewById(R.id.more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void moreMenuOpensHistoryAndSettings() {
        CaptureActivity activity = VinHost.launch(true).activity;
        pickMoreItem(activity, R.id.menu_history);
        // History must start for a result, since the picked row comes back as a result; settings
        // starts plainly.
        Intent history = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        pickMoreItem(activity, R.id.menu_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsHoldEveryPreferenceAndChangesTakeEffect() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Each key must resolve to a Preference in the settings screen; the key is the assertion
        // message on failure.
        for (String key : new String[]{"preferences_front_light_mode", "preferences_play_beep", "preferences_vibrate",
                "preferences_decode_1D_product", "preferences_decode_1D_industrial", "preferences_decode_QR",
                "preferences_decode_Data_Matrix", "preferences_decode_Aztec", "preferences_decode_PDF417",
                "preferences_orientation", "preferences_bulk_mode", "preferences_enable_debug", "preferences_copy_to_clipboard"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Written and committed before launch, so the capture screen reads these values while it
        // starts.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("preferences_decode_QR", false)
                .putBoolean("preferences_play_beep", false).putBoolean("preferences_enable_debug", true)
                .putString("preferences_front_light_mode", "AUTO").commit();
        SensorManager sensors = (SensorManager) VinHost.app().getSystemService(Context.SENSOR_SERVICE);
        // A light sensor is registered so that AUTO front light has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        CaptureActivity activity = VinHost.launch(true).activity;
        Collection<?> formats = (Collection<?>) activity.captureHandler.decodeThread.hints.get(DecodeHintType.POSSIBLE_FORMATS);
        // Turning off QR removes only QR_CODE from the decode hints; 1D formats such as CODE_128
        // stay enabled.
        assertFalse(formats.contains(BarcodeFormat.QR_CODE));
        assertTrue(formats.contains(BarcodeFormat.CODE_128));
        assertFalse(activity.beepManager.playBeep);
        assertTrue(app.vin.decode.DebugLog.enabled);
        assertTrue(shadowOf(sensors).hasListener(activity.ambientLightListener));
        // DebugLog.enabled is static and outlives the test, so it is reset here to leave other
        // tests unaffected.
        app.vin.decode.DebugLog.enabled = false;
    }

    static boolean torch(CaptureActivity activity) {
        return Camera.Parameters.FLASH_MODE_TORCH.equals(activity.cameraManager.camera.getParameters().getFlashMode());
    }

    static VinHost launchWithTorch() {
        VinHost host = VinHost.launch(true);
        Camera camera = host.activity.cameraManager.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Declares off and torch as supported and writes the parameters back, so the capture code
        // can turn the torch on.
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        camera.setParameters(parameters);
        return host;
    }

    @Test
    public void torchFollowsButtonAndVolumeKeys() {
        CaptureActivity activity = launchWithTorch().activity;
        activity.flashlightButton.performClick();
        assertTrue(torch(activity));
        // Each toggle also swaps the button icon between the lit selector and the plain one.
        assertEquals(R.drawable.selector_operation_flashlight_light, icon(activity.flashlightButton));
        activity.flashlightButton.performClick();
        assertFalse(torch(activity));
        assertEquals(R.drawable.selector_operation_flashlight, icon(activity.flashlightButton));
        // Volume up forces the torch on and reports the key as handled; volume down turns it off.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(torch(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(torch(activity));
    }

    @Test
    public void automaticFrontLightSwitchesAtTheThresholds() {
        assertEquals(1, FrontLightMode.number("ON"));
        assertEquals(2, FrontLightMode.number("AUTO"));
        assertEquals(3, FrontLightMode.number("OFF"));
        PreferenceManager.getDefaultSharedPreferences(VinHost.app()).edit().putString("preferences_front_light_mode", "AUTO").commit();
        SensorManager sensors = (SensorManager) VinHost.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        CaptureActivity activity = launchWithTorch().activity;
        // Pairs of lux and expected torch state: at 45 or below it turns on, at 450 or above it
        // turns off, and values in between (449, 46) keep the current state.
        float[][] steps = {{46, 0}, {45, 1}, {449, 1}, {450, 0}, {46, 0}};
        for (float[] step : steps) {
            // Reflection builds an event whose values array holds one entry for the lux reading.
            SensorEvent event = ReflectionHelpers.callConstructor(SensorEvent.class, ReflectionHelpers.ClassParameter.from(int.class, 1));
            event.values[0] = step[0];
            shadowOf(sensors).sendSensorEventToListeners(event);
            // The lux value is in the message so that a failing step can be identified.
            assertEquals("lux " + step[0], step[1] == 1, torch(activity));
        }
    }

    @Test
    public void orientationButtonFlipsTheLockAndRotationRebuildsOrWaits() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.orientationButton.performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_orientation", true));
        // Unlocking stores false and lets the sensor choose the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertEquals(R.drawable.selector_operation_orientation, icon(activity.orientationButton));

        Object viewfinder = activity.viewfinderView;
        // While scanning, a rotation rebuilds the viewfinder at once, so the field holds a new
        // instance and nothing is left pending.
        rotate(host, Surface.ROTATION_90);
        assertTrue(viewfinder != activity.viewfinderView);
        assertFalse(activity.pendingOrientationChange);

        // After switching to hand input, a rotation is only recorded as pending and the old
        // viewfinder stays.
        activity.findViewById(R.id.hand_input_button).performClick();
        VinHost.idle();
        viewfinder = activity.viewfinderView;
        rotate(host, Surface.ROTATION_0);
        assertTrue(activity.pendingOrientationChange);
        assertTrue(viewfinder == activity.viewfinderView);
        // Repeat returns to scanning and applies the pending rotation by rebuilding the
        // viewfinder.
        activity.findViewById(R.id.btn_result_repeat).performClick();
        assertFalse(activity.pendingOrientationChange);
        assertTrue(viewfinder != activity.viewfinderView);

        activity.orientationButton.performClick();
        // Locking again stores true and shows the disabled-orientation icon.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preferences_orientation", false));
        assertEquals(R.drawable.selector_operation_orientation_disabled, icon(activity.orientationButton));
    }

    static void rotate(VinHost host, int rotation) {
        // Sets the display rotation first so that the activity reads the new value, then delivers
        // a copy of the current configuration as a change and drains the main looper.
        shadowOf(host.activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        host.controller.configurationChange(new Configuration(host.activity.getResources().getConfiguration()));
        VinHost.idle();
    }

    static MotionEvent pinch(int action, float secondX) {
        // Builds a two-pointer event with pointer 0 fixed at x 100 and pointer 1 at secondX, both
        // at y 100, so the span between them is secondX minus 100.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 100 : secondX;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsToTheNearestRatioAndSnapsAtTheEnds() {
        CaptureActivity activity = VinHost.launch(true).activity;
        Camera camera = activity.cameraManager.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Raw parameter keys make the camera report zoom support with four ratios, indexes 0 to 3
        // at 1.0, 1.5, 2.0 and 3.0, starting at index 0.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        long now = SystemClock.uptimeMillis();
        // A single-finger down starts the gesture before the second pointer joins with a 100 px
        // span.
        activity.viewfinderView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Pointer index 1 is shifted into the action bits, which marks the second finger as the
        // one going down.
        activity.viewfinderView.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // The span (second x - 100) is measured from the 100 px baseline: each move adds (span - 100) / 400.
        float[][] steps = {{200, 0, 1.0f}, {400, 1, 1.5f}, {600, 2, 2.5f}, {1000, 3, 3.0f}};
        for (float[] step : steps) {
            activity.viewfinderView.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, step[0]));
            assertEquals("span " + step[0], (int) step[1], camera.getParameters().getZoom());
            // zoomLevel is the exact float ratio, while getZoom is the index into zoom-ratios.
            assertEquals(step[2], activity.viewfinderView.zoomLevel, 1e-9);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryRestartsTheInactivityCountdownPowerStopsItAndPauseReleases() {
        VinHost host = VinHost.launch(true);
        CaptureActivity activity = host.activity;
        // The power monitor registers its receiver during launch.
        assertTrue(activity.powerMonitor.receiverRegistered);
        // AC power cancels the inactivity countdown and leaves inactivityTask null; unplugged (0)
        // schedules it again.
        VinHost.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        VinHost.idle();
        assertNull(activity.powerMonitor.inactivityTask);
        VinHost.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        VinHost.idle();
        assertNotNull(activity.powerMonitor.inactivityTask);

        Camera camera = activity.cameraManager.camera;
        // Pausing unregisters the battery receiver and releases the camera.
        host.controller.pause();
        assertFalse(activity.powerMonitor.receiverRegistered);
        assertTrue(shadowOf(camera).isReleased());
        // Settings changed while away apply on return, and the beep plays again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preferences_vibrate", true).commit();
        host.controller.resume();
        VinHost.idle();
        assertTrue(activity.powerMonitor.receiverRegistered);
        assertTrue(activity.cameraManager.isPreviewing());
        // A VIN text image is drawn at the shown preview size and fed in, then the test waits
        // until the result appears.
        int[] size = host.shownSize();
        host.show(VinHost.textImage(ScanTest.VIN, size[0], size[1]));
        VinHost.waitFor(() -> ScanTest.resultShown(activity));
        // Either player state passes, since the short beep may already have finished when checked.
        assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
                .contains(shadowOf(activity.beepManager.mediaPlayer).getState()));
        // The 200 ms vibration confirms that the preferences_vibrate change made during the pause
        // took effect.
        assertEquals(200L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
