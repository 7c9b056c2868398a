/*
 * Forwards clicks to a stored runnable. Kind 0 first casts it to BackgroundTask2, so that kind
 * must be given one, while every other kind runs it directly.
 */
package app.home;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public ActionClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((BackgroundTask2) action).run();
                break;
            default:
                action.run();
                break;
        }
    }
}
