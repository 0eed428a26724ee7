/*
 * Receives device orientation changes and only logs each angle when debug logging is on, without
 * acting on it. Callbacks arrive only after enable() has been called on the listener.
 */
package app.vin.capture;

import android.content.Context;
import android.view.OrientationEventListener;

import app.vin.decode.DebugLog;

/*
 * OrientationEventListener 
 */
public final class OrientationListener extends OrientationEventListener {
    public OrientationListener(Context context) {
    	super(context);
    }
    @Override
    public void onOrientationChanged(int orientation) {
       if (DebugLog.enabled) {
    	   DebugLog.debug("CaptureActivity", "OrientationEventListener orientation=" +orientation);
       }
    }
};
