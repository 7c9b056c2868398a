/*
 * Shows a dim, non-interactive, full-screen black screensaver with a centered clock that shifts
 * among nine offsets on a 3 by 3 grid. onAttachedToWindow builds the view, onDreamingStarted picks
 * the first slot from the current minute and starts the move loop, and each move schedules the
 * next one a minute later through moveTask. Detaching and stopping remove that task.
 */
package com.belbevik.launcher;

import app.home.BackgroundTask;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextClock;

/** A black screensaver with a clock that moves to another of nine spots once a minute. */
public final class SweepDream extends DreamService {

    public static final int INITIAL_POSITION;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BackgroundTask moveTask = new BackgroundTask(this, 8);
    public TextClock clockView;
    /**
     * Slot 0 to 8 on the grid: column is index % 3 and row is index / 3, each shifted by -1, so
     * slot 4 is the center.
     */
    public int tickIndex;

    /** Sets the clock in its current slot and schedules the next move in a minute. */
    public final void updateClockPosition() {
        if (clockView == null) return;
        float d = getResources().getDisplayMetrics().density;
        // Offsets are 32 dp per column and 24 dp per row; for example, slot 2 (column 2, row 0)
        // gives +32 dp x and -24 dp y.
        clockView.setTranslationX((tickIndex % 3 - 1) * 32 * d);
        clockView.setTranslationY((tickIndex / 3 - 1) * 24 * d);
        // Stepping by 4 mod 9 visits all nine slots before repeating, because 4 and 9 share no
        // factor: 0, 4, 8, 3, 7, 2, 6, 1, 5.
        tickIndex = (tickIndex + 4) % 9;
        handler.postDelayed(moveTask, 60_000);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(false);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        clockView = new TextClock(this);
        clockView.setFormat12Hour("h:mm a");
        clockView.setFormat24Hour("HH:mm");
        clockView.setTextSize(52);
        clockView.setTextColor(0xffc1c8ce);
        root.addView(clockView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        setContentView(root);
    }

    @Override
    public final void onDetachedFromWindow() {
        handler.removeCallbacks(moveTask);
        // With the view cleared, a move that still runs returns at once.
        clockView = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDreamingStarted() {
        super.onDreamingStarted();
        // Start in a slot picked from the current minute.
        tickIndex = (int) ((System.currentTimeMillis() / 60_000) % 9);
        updateClockPosition();
    }

    @Override
    public final void onDreamingStopped() {
        handler.removeCallbacks(moveTask);
        super.onDreamingStopped();
    }

    static {
        INITIAL_POSITION = 0;
    }
}
