/*
 * Receives the OCR service binder, stores it on the capture activity and initializes recognition.
 * A zero from the SDK init call is treated as success: the template files are added and the named
 * VIN template is made current. Any other value shows an error dialog instead. Disconnection
 * clears the activity's reference to this connection.
 */
package app.vin.capture;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.vin.decode.FinishOnDismissListener;
import com.renvafen.x431pro.scanner.vin.R;
import com.renvafen.x431pro.scanner.vin.activity.CaptureActivity;
import com.kernal.smartvisionocr.RecogService;

/**
 * ServiceConnection for the OCR SDK service. Loads the VIN template on
 * success, otherwise shows an error dialog that finishes the activity.
 */
public final class OcrServiceConnection implements ServiceConnection {
  public final CaptureActivity activity;

  public OcrServiceConnection(CaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The cast assumes the bound service returns the SDK's own binder type; any other binder
      // throws ClassCastException here.
      activity.ocrBinder = (RecogService.MyBinder) iBinder;
      activity.initialState = activity.ocrBinder.getInitSmartVisionOcrSDK();
      if (activity.initialState == 0) {
          activity.ocrBinder.AddTemplateFile();
          activity.ocrBinder.SetCurrentTemplate("SV_ID_VIN_CARWINDOW");
      } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(activity);
          builder.setTitle(activity.getString(R.string.vin_app_name));
          builder.setMessage(activity.getString(R.string.vin_wentong_failed_noInit_function));
          // The same listener type handles both the OK button and a cancel of the dialog, so both
          // ways out of the dialog behave alike.
          builder.setPositiveButton(R.string.vin_button_ok, new FinishOnDismissListener(activity));
          builder.setOnCancelListener(new FinishOnDismissListener(activity));
          builder.show();
      }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
      activity.ocrServiceConnection = null;
  }
}
