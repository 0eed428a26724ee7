/*
 * Fits the result view into the space between its top edge and the keyboard, using the owner's
 * view, popup, keyboard layout and shared layout params.
 */
package plate;

/** Posted once the keyboard shows: shrinks the result view so it stays above the keyboard. */
public final class ResultViewResizer implements Runnable {
    public final PlateKeyboardUtil owner;
    public final int screenHeight;

    public ResultViewResizer(PlateKeyboardUtil owner, int screenHeight) {
        this.owner = owner;
        this.screenHeight = screenHeight;
    }

    @Override
    public void run() {
        // Skips when the view is gone or the popup was dismissed before this ran.
        if (owner.resultView == null || !owner.popup.isShowing()) {
            return;
        }
        int[] location = new int[2];
        owner.resultView.getLocationOnScreen(location);
        // Example: screen 1920, keyboard 600 and view top at 300 give 1020; a zero or negative
        // result leaves the old height.
        int height = screenHeight - owner.keyboardLayout.getHeight() - location[1];
        if (height > 0) {
            owner.resultLayoutParams.height = height;
            owner.resultView.setLayoutParams(owner.resultLayoutParams);
        }
    }
}
