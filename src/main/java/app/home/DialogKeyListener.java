/*
 * Turns a released mappable key into a choice on HomeAppChoiceDialog, always passing an empty
 * string with it.
 */
package app.home;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Forwards mappable keys to the owning dialog on release. A key without a key code is
 * identified by its negated scan code.
 */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final HomeAppChoiceDialog owner;

    public DialogKeyListener(HomeAppChoiceDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface unused, int keyCode, KeyEvent event) {
        // Key code 0 with scan code 466 gives -466, which keeps such keys apart from real key
        // codes; if both codes are 0, the key is 0.
        int key = (event.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN || event.getScanCode() <= 0)
                ? event.getKeyCode() : -event.getScanCode();
        // Claim only mappable keys; all others are left to the dialog's default handling.
        if (!LauncherUtils.isMappableKey(key)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            owner.onAppChosen(key, "");
        }
        // Both press and release are consumed, so a cancelled release is swallowed without making
        // a choice.
        return true;
    }
}
