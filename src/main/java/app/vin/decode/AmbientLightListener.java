/*
 * Switches the camera torch from ambient-light readings: start stores the camera controller,
 * checks the saved front-light preference and, when it qualifies, registers this listener for the
 * device light sensor. Each reading then turns the torch on in dim light and off in bright light.
 */
package app.vin.decode;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import app.scan.camera.CameraController;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

/** 按环境光亮度自动开关补光灯 */
public final class AmbientLightListener implements SensorEventListener {
    public final Context context;
    public CameraController cameraController;
    public Sensor lightSensor;

    public AmbientLightListener(CaptureActivity activity) { this.context = activity; }

    /**
     * Registers for light updates only when the stored front-light mode maps to 2 through
     * FrontLightMode.number. A missing "preferences_front_light_mode" reads as "OFF".
     */
    public final void start(CameraController cameraController) {
        this.cameraController = cameraController;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String flashMode = prefs.getString("preferences_front_light_mode", "OFF");
        if (flashMode == null || FrontLightMode.number(flashMode) != 2) return;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A device without a light sensor gets no registration, so the torch is never switched
        // automatically.
        if (lightSensor != null) sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        float ambientLightLux = event.values[0];
        if (cameraController != null) {
            // Two thresholds leave a dead band: 45 lux or less turns the torch on, and 450 or more
            // turns it off. A reading in between, such as 200, keeps the current torch state, so
            // small changes in light do not toggle it.
            if (ambientLightLux <= 45.0f) cameraController.setTorch(true);
            else if (ambientLightLux >= 450.0f) cameraController.setTorch(false);
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
