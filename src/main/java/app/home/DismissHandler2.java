/*
 * Dismiss listener that uses kind to choose how to clean up after one of three dialogs. It casts
 * payload to the type matching kind and releases the state that HomeActivity or SleepService keeps
 * for it. Payload and kind must agree, or the cast fails.
 */
package app.home;

import android.content.DialogInterface;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

// Dismiss listener shared by several dialogs of the activity, dispatched on kind.
public final class DismissHandler2 implements DialogInterface.OnDismissListener {
    // 0 = title dialog, 1 = key capture timeout, any other value = phone page dialog.
    public final int kind;
    public final HomeActivity host;
    // TitleDialog / Runnable / PhonePage
    public final Object payload;

    public DismissHandler2(HomeActivity host, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: {
                TitleDialog dialog = (TitleDialog) payload;
                host.imageLoader.clearImages(dialog.poster);
                // Cleared only when the banner still refers to this dialog, so a newer banner
                // shown in the meantime is kept.
                if (host.titleDialog == dialog) {
                    host.titleDialog = null;
                }
                break;
            }
            case 1: {
                Runnable remoteSession = (Runnable) payload;
                // Removes this task's pending posts from the root view before the static capture
                // is cleared and the overlay is redrawn.
                host.rootView.removeCallbacks(remoteSession);
                SleepService.remoteCapture = null;
                SleepService.refreshOverlay();
                break;
            }
            default: {
                PhonePage page = (PhonePage) payload;
                if (host.currentDialog == dialogInterface) {
                    host.currentDialog = null;
                }
                page.stop();
                break;
            }
        }
    }
}
