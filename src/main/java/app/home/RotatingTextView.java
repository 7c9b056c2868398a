/*
 * A text view that shows one of several texts at a time. While it is attached to a window,
 * rotateTask (BackgroundTask kind 9) moves it to the next text every 1.6 seconds, wrapping after
 * the last one; with a single text it never changes.
 */
package app.home;

import android.content.Context;
import android.widget.TextView;

public final class RotatingTextView extends TextView {
    public final CharSequence[] texts;
    public final int count;
    public int index;
    public final BackgroundTask rotateTask = new BackgroundTask(this, 9);

    public RotatingTextView(Context context, CharSequence... texts) {
        super(context);
        this.texts = texts;
        this.count = texts.length;
        advance();
    }

    /** Shows the text at index. */
    public final void advance() {
        setText(texts[index]);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps the rotation from being queued twice.
        removeCallbacks(rotateTask);
        if (count > 1) {
            postDelayed(rotateTask, 1600L);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(rotateTask);
        super.onDetachedFromWindow();
    }
}
