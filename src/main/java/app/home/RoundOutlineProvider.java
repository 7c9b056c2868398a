/*
 * Gives a view a rounded-rectangle outline covering its full current width and height, using the
 * stored corner radius. Both branches draw the same shape, so the mode value does not change the
 * outline.
 */
package app.home;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final int mode;
    public final float radius;

    public RoundOutlineProvider(float radius, int mode) {
        this.mode = mode;
        this.radius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        switch (mode) {
            default:
                int width = view.getWidth();
                int height = view.getHeight();
                outline.setRoundRect(0, 0, width, height, radius);
                return;
            case 0:
                int width2 = view.getWidth();
                int height2 = view.getHeight();
                outline.setRoundRect(0, 0, width2, height2, radius);
                return;
        }
    }
}
