/*
 * A two-argument callback whose behaviour is chosen by kind. Kind 0 binds the activity's value for
 * a string key onto a view. Any other kind submits a BackgroundTask3, built from the string and file, to
 * a completion service. The target must match the kind, because each branch casts it without
 * checking.
 */
package app.home;

import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.concurrent.ExecutorCompletionService;
import java.util.function.BiConsumer;

public final class LauncherConsumer implements BiConsumer {
    public final int kind;
    public final Object target;

    public LauncherConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                HomeActivity homeActivity = (HomeActivity) this.target;
                String key = (String) obj;
                View view = (View) obj2;
                HomeActivity.bindValue(view, homeActivity.valueFor(key));
                return;
            default:
                ExecutorCompletionService executorCompletionService = (ExecutorCompletionService) this.target;
                File file = (File) obj;
                String path = (String) obj2;
                executorCompletionService.submit(new BackgroundTask3(path, file, 0));
                return;
        }
    }
}
