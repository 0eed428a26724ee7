/*
 * Keyboard loaded from the vin_plate_keyboard XML layout, with the real screen width and height
 * passed to the platform Keyboard constructor along with mode 0.
 */
package plate;

import android.app.Activity;
import android.inputmethodservice.Keyboard;

import com.renvafen.x431pro.scanner.vin.R;

public final class PlateKeyboard
        extends Keyboard {
    public PlateKeyboard(Activity activity, int screenWidth, int screenHeight) {
        super(activity, R.xml.vin_plate_keyboard, 0, screenWidth, screenHeight);
    }
}
