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

    public DialogClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                Consumer consumer = (Consumer) this.target;
                consumer.accept("");
                return;
            default:
                int[] iArr = (int[]) this.target;
                iArr[0] = i;
                return;
        }
    }
}
