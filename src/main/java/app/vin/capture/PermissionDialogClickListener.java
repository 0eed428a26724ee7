/*
 * PermissionActivity.showPermissionSettingsDialog builds this listener with kind 0 for Cancel and
 * 1 for Settings. The callback is read from the activity at click time, not when the listener is
 * built, so it is always the latest request's callback.
 */
package app.vin.capture;

import android.content.Intent;
import android.net.Uri;

// Permission dialog button: kind 0 (Cancel) reports back through the callback, other kinds open the app's settings page.
public final class PermissionDialogClickListener implements android.content.DialogInterface.OnClickListener {
  public final int kind;
  public final PermissionActivity activity;

  public PermissionDialogClickListener(PermissionActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(android.content.DialogInterface dialog, int which) {
    if (kind == 0) {
      PermissionResultCallback callback = activity.permissionCallback;
      if (callback != null) {
        callback.finishActivity();
      }
    } else {
      Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
      PermissionActivity localContext = activity;
      // The package: URI selects this app's own page in the system app details settings.
      Uri uri = Uri.parse("package:" + localContext.getPackageName());
      localIntent.setData(uri);
      localContext.startActivity(localIntent);
    }
  }
}
