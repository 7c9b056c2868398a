/*
 * A dialog click handler whose kind chooses the action. Kind 0 passes an empty string to a
 * Consumer. Any other kind stores the clicked item index in element 0 of an int array, so the
 * caller can read the selection after the dialog closes.
 */
package app.home;

import android.content.DialogInterface;

import java.util.function.Consumer;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Consumer consumer = (Consumer) this.target;
                consumer.accept("");
                return;
            default:
                int[] selection = (int[]) this.target;
                selection[0] = which;
                return;
        }
    }
}
