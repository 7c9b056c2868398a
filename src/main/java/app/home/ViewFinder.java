/*
 * Looks up views by id through a stored root, with the cast chosen by kind.
 */
package app.home;

import android.view.KeyEvent;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.util.function.IntFunction;

/** Resolves views through either the HomeActivity or a View root. */
public final class ViewFinder implements IntFunction {
    public final int kind;
    public final KeyEvent.Callback root;

    public ViewFinder(KeyEvent.Callback root, int kind) {
        this.kind = kind;
        this.root = root;
    }

    @Override
    public final Object apply(int id) {
        // kind 0 casts root to HomeActivity and any other value casts it to View, so a root of the
        // wrong type throws ClassCastException on the first lookup.
        return switch (kind) {
            case 0 -> ((HomeActivity) root).findViewById(id);
            default -> ((View) root).findViewById(id);
        };
    }
}
