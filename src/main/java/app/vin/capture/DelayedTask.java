/*
 * Runs one of two delayed jobs on a background thread, chosen by taskKind. Kind 0 waits five
 * minutes and then finishes the inactivity monitor's activity; any other kind waits two seconds
 * and then restarts auto focus. target must be the matching monitor or focus manager, since it is
 * cast without a check.
 */
package app.vin.capture;

import android.os.AsyncTask;

import app.scan.camera.AutoFocusManager;
import app.vin.decode.DebugLog;

/** AsyncTask that sleeps, then finishes the activity or restarts auto focus. */
public final class DelayedTask extends AsyncTask {
  public final int taskKind;
  public final Object target;

  public DelayedTask(int taskKind, Object target) {
    this.taskKind = taskKind;
    this.target = target;
  }
       
  @Override
    public final Object doInBackground(Object... o)
  {
      if (taskKind == 0) {
        try {
          // cancel(true) interrupts this sleep, so a cancelled timer skips both the log and the
          // finish call.
          Thread.sleep(300000L);
          DebugLog.info("PowerAndInactivityMonitor", "Finishing activity due to inactivity");
          ((PowerAndInactivityMonitor) target).activity.finish();
        } catch (InterruptedException ie) {
          // continue
        }
      } else {
        try {
          Thread.sleep(2000L);
        } catch (InterruptedException ie) {
          // continue
        }
        ((AutoFocusManager) target).startAutoFocus();
      }
      return null;
  }       
}
