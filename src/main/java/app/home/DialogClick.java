/*
 * Click listener for a QrCodeDialog: kind 0 dismisses the dialog, and any other kind runs the
 * dialog's callback without dismissing it.
 */
package app.home;

import android.view.View;

public final class DialogClick implements View.OnClickListener {
    public final int kind;
    public final QrCodeDialog dialog;

    public DialogClick(QrCodeDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                this.dialog.dismiss();
                break;
            }
            default:
                this.dialog.callback.run();
                break;
        }
    }
}
