/*
 * Routes focus changes from views in a dialog to one of three behaviours chosen by mode, casting
 * owner to the dialog type that behaviour needs.
 */
package app.home;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public final class FocusChangeHandler implements View.OnFocusChangeListener {
    public final int mode;
    public final Dialog owner;

    public FocusChangeHandler(Dialog dialog, int mode) {
        this.mode = mode;
        this.owner = dialog;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Mode 0 sets a row background built with the dialog's density while focused and clears it
        // on blur; mode 1 hands off to TitleDialog; every other mode goes to QrCodeDialog.
        switch (this.mode) {
            case 0:
                TitleDialog dialog = (TitleDialog) this.owner;
                GradientDrawable bg = null;
                if (hasFocus) {
                    bg = QrSettingsView.createRowBackground(-13219996, -2628097, 8.0f, dialog.density);
                }
                view.setBackground(bg);
                return;
            case 1:
                ((TitleDialog) this.owner).applyFocusStyle(hasFocus);
                return;
            default:
                ((QrCodeDialog) this.owner).updateCloseButton(hasFocus);
                return;
        }
    }
}
