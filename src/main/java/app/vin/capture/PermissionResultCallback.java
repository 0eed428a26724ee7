/*
 * Receives permission outcomes from PermissionActivity and turns them into actions on the capture
 * activity. A full grant runs initActivity, and any denial, total or partial, shows the settings
 * dialog with the denied names. finishActivity closes the activity. The class also serves as a
 * popup menu listener that hands the clicked item to the activity's options handling.
 */
package app.vin.capture;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.vin.decode.DebugLog;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import plate.PermissionResultListener;

import java.util.ArrayList;

// Forwards permission request outcomes to CaptureActivity.
public final class PermissionResultCallback implements PermissionResultListener, PopupMenu.OnMenuItemClickListener {
  public final int mode;
  public final CaptureActivity activity;

  public PermissionResultCallback(CaptureActivity activity, int mode) {
    this.activity = activity;
    this.mode = mode;
  }

  @Override
  public void onAllPermissionsGranted() {
    if (mode == 0) {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity", "onAllSuccessful ");
      }
      // Reached only after every requested permission is granted or none needed asking, so
      // initialization can rely on them.
      activity.initActivity();
    } else {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity", "onAllSuccessful ");
      }
      activity.initActivity();
    }
  }

  @Override
  public void onAllDialogsNotShown(ArrayList permissions) {
    if (mode == 0) {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity",
            "allPermissionDialogsNotShow permissions.size() = " + permissions.size());
      }
      // Here the list holds every requested name, because all of them were denied.
      activity.showPermissionSettingsDialog(permissions);
    } else {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity",
            "allPermissionDialogsNotShow permissions.size() = " + permissions.size());
      }
      activity.showPermissionSettingsDialog(permissions);
    }
  }

  @Override
  public void finishActivity() {
    if (mode == 0) {
      // Reached from the Cancel button of the permission settings dialog.
      activity.finish();
    } else {
      activity.finish();
    }
  }

  @Override
  public void onOtherPermissionsNotGranted(ArrayList permissions) {
    if (mode == 0) {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity",
            "otherPermissionNotGet permissions.size() = " + permissions.size());
      }
      // Only the denied names are listed, not the ones granted in the same request.
      activity.showPermissionSettingsDialog(permissions);
    } else {
      if (DebugLog.enabled) {
        DebugLog.debug("CaptureActivity",
            "otherPermissionNotGet permissions.size() = " + permissions.size());
      }
      activity.showPermissionSettingsDialog(permissions);
    }
  }

  /**
   * Mode 2 is the more menu's item listener: the item goes to the activity's options handling.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    // Returns the activity's result, so true marks the menu item as handled.
    return activity.onOptionsItemSelected(item);
  }
}
