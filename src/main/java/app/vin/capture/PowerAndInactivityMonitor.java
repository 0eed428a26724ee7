/*
 * Keeps a single inactivity timer for the capture activity and registers a battery receiver.
 * Construction starts the timer. restartInactivityTimer cancels any running task and launches a
 * new five-minute DelayedTask that finishes the activity unless it is cancelled first. The timer
 * methods are synchronized, so two threads cannot swap the task field at once.
 */
package app.vin.capture;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import app.vin.decode.DebugLog;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;

/**
 * Finishes the activity after a period of inactivity and registers a
 * battery status receiver.
 */
public final class PowerAndInactivityMonitor {

    /**
     * Kind passed to DelayedTask to select the finish-on-inactivity job.
     */
    public static final int INACTIVITY_TASK_ID = 0;

    public final Activity activity;
    public final BatteryReceiver powerReceiver;
    public DelayedTask inactivityTask;
    public boolean receiverRegistered;

    public PowerAndInactivityMonitor(CaptureActivity activity) {
      this.activity = activity;
        powerReceiver = new BatteryReceiver(1,this);
        receiverRegistered = false;
      restartInactivityTimer();
    }
  
    public final synchronized void cancelInactivityTimer() {
        if (inactivityTask != null) {
            // Interrupting the task's sleep makes it skip finishing the activity.
            inactivityTask.cancel(true);
            inactivityTask = null;
        }
    }

    public final synchronized void restartInactivityTimer() {
        cancelInactivityTimer();
        inactivityTask = new DelayedTask(INACTIVITY_TASK_ID, this);
        // The thread pool executor keeps this five-minute sleep from blocking other AsyncTasks
        // queued on the default serial executor.
        inactivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final synchronized void registerPowerReceiver() {
        // A second call only logs a warning, so the receiver is registered only once.
        if (receiverRegistered) {
          DebugLog.warn("PowerAndInactivityMonitor", "PowerStatusReceiver was already registered?");
        } else {
          this.activity.registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
          receiverRegistered = true;
        }
        // The timer is reset whether or not the receiver was newly registered.
        restartInactivityTimer();
    }
}
