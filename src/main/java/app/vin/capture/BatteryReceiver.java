/*
 * Reacts only to battery-changed broadcasts and tells the PowerAndInactivityMonitor whether the
 * device runs on battery.
 */
package app.vin.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Battery receiver: on battery the inactivity countdown runs again, on power it stops. */
public final class BatteryReceiver extends BroadcastReceiver {
    public final int kind;
    public final PowerAndInactivityMonitor monitor;

    public BatteryReceiver(int kind, PowerAndInactivityMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // EXTRA_PLUGGED is 0 on battery and positive for a power source; a missing extra
            // defaults to -1 and also counts as battery.
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) <= 0) {
                monitor.restartInactivityTimer();
            } else {
                monitor.cancelInactivityTimer();
            }
        }
    }
}
