/*
 * Lays out a horizontal row of fixed-size item views, sized in dp, and scrolls it by shifting
 * every child against the float offset held in scroller. Callers pass the views to setItems, then
 * move the selection with scrollToPosition. That method sets scroller.target from getTargetOffset
 * and either snaps at once or posts frameCallback. layoutChildren places each child from
 * scroller.position. When looping, children wrap by the whole row span so the row scrolls without
 * end, with position holding the child slot and cycleCount the number of whole loops.
 */
package com.belbevik.launcher;

import app.home.BackgroundTask;
import app.home.BezierInterpolator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PicksRow extends ViewGroup {

    public static final int defaultIndex = 0;

    // Item size and spacing in dp
    public int itemWidth = 124;
    public int itemHeight = 186;
    private static final int itemSpacing = 18;
    private static final int itemPadding = 40;

    // ---- ANIMATION STATE ----
    public final BezierInterpolator scroller = new BezierInterpolator(0.32f, 0.86f, 0f, 0.1f);
    public boolean animating;
    public int position;
    public int cycleCount;

    public int pageCount;
    public boolean looping = true;
    public final float density;

    public PicksRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setClipChildren(false);
    }

    // Number of items needed to fill the extent when looping, rounded to a multiple of pageCount
    public static int computeLoopCount(int pageCount, int extentWidth, int itemWidth) {
        if (pageCount < 2) return pageCount;
        int itemStep = itemWidth + itemSpacing;
        int minCopies = (int) Math.ceil((double) extentWidth / itemStep) + 3;
        int totalCopies = minCopies + pageCount - 1;
        int copies = totalCopies / pageCount * pageCount;
        return Math.max(pageCount, copies);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public final void setItems(ArrayList views, int pageCount, int defaultIndex) {
        removeCallbacks(frameCallback);
        animating = false;
        removeAllViews();
        for (Object view : views) addView((View) view);
        this.pageCount = pageCount;
        // Clamps the start index into 0..pageCount-1, then snaps scroller there with zero velocity
        // so nothing animates.
        position = Math.max(0, Math.min(defaultIndex, pageCount - 1));
        cycleCount = 0;
        float offset = getTargetOffset();
        scroller.target = offset;
        scroller.position = offset;
        scroller.velocity = 0f;
        requestLayout();
    }

    public final BackgroundTask frameCallback = new BackgroundTask(this, 6);

    @Override public final void onDetachedFromWindow() {
        removeCallbacks(frameCallback);
        animating = false;
        super.onDetachedFromWindow();
    }

    public final int getCurrentIndex() {
        int relPos = position;
        if (pageCount == 0) return 0;
        // Child slots past pageCount fold back onto page indexes.
        return relPos % pageCount;
    }

    public final void scrollToPosition(int index, boolean animate, int delta) {
        if (pageCount == 0) return;
        index = Math.max(0, Math.min(index, pageCount - 1));
        if (looping) {
            if (delta == 0 || pageCount <= 1) {
                // Takes the shorter way round: with 10 pages, going from 9 to 1 gives -8, which
                // exceeds 5 and so becomes +2.
                delta = index - getCurrentIndex();
                if (Math.abs(delta) > pageCount / 2)
                    delta -= Integer.signum(delta) * pageCount;
            }
            position += delta;
            // Whole loops move into cycleCount, so position stays in 0..childCount-1 while the
            // target keeps growing and the scroll runs on past the end without jumping back.
            cycleCount += Math.floorDiv(position, getChildCount());
            position = Math.floorMod(position, getChildCount());
        } else {
            position = index;
        }

        float offset = getTargetOffset();
        float newTarget = offset + cycleCount * getChildCount() * (itemWidth + itemSpacing);
        scroller.target = newTarget;

        if (animate) {
            // While an animation runs, only the target changes, and startTime is reset only when a
            // new animation starts.
            if (!animating) {
                animating = true;
                startTime = 0;
                postOnAnimation(frameCallback);
            }
        } else {
            scroller.target = newTarget;
            scroller.position = newTarget;
            scroller.velocity = 0f;
            // Dropping the whole-loop term shows the same picture, because layoutChildren wraps x
            // by the loop span, and it keeps the offset small.
            scroller.position = scroller.target = getTargetOffset();
            scroller.velocity = 0f;
            cycleCount = 0;
            layoutChildren();
            requestLayout();
        }
    }

    public final void layoutChildren() {
        int itemStep = itemWidth + itemSpacing;
        int loopSpan = getChildCount() * itemStep;
        if (loopSpan <= 0) return;

        int h = Math.round(itemHeight * density);
        int w = Math.round(itemWidth * density);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float x = i * itemStep - scroller.position;
            if (looping && pageCount > 1) {
                // Wraps x into [-itemStep, loopSpan-itemStep), so one item always waits just left
                // of the start: with 10 children and a step of 142, child 0 at scroll 300 moves
                // from -300 to 1120.
                x -= loopSpan * (float) Math.floor((x + itemStep) / loopSpan);
            }
            int l = Math.round((x + itemPadding) * density);

            // Children are measured again only when their width differs or they asked for layout,
            // which avoids a measure pass on every frame.
            if (child.getMeasuredWidth() != w || child.isLayoutRequested()) {
                int exactW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                int exactH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                child.measure(exactW, exactH);
            }
            child.layout(l, 0, l + w, h);
        }
        invalidate();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width falls back to the screen width, and the height is always one item
        // tall.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getResources().getDisplayMetrics().widthPixels
                : MeasureSpec.getSize(widthMeasureSpec);
        int height = Math.round(itemHeight * density);
        int w = Math.round(itemWidth * density);
        for (int i = 0; i < getChildCount(); i++) {
            int exactW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int exactH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            getChildAt(i).measure(exactW, exactH);
        }
        setMeasuredDimension(width, height);
    }

    public final float getTargetOffset() {
        float offset = position * (itemWidth + itemSpacing);
        int extra = 62;

        // Without looping, the offset stops once the row's end, plus 62 dp, reaches the screen's
        // right edge, so a row narrower than the screen never scrolls.
        if (looping || getChildCount() == 0) {
            return offset;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / density;

        int rowWidth = getChildCount() * (itemWidth + itemSpacing) + extra;
        float min = 0f;
        float max = Math.max(min, rowWidth - screenWidthDp);
        offset = Math.min(offset, max);
        return offset;
    }

    public Runnable onFrame;
    public void setOnFrame(Runnable onFrame) {
        this.onFrame = onFrame;
    }

    public long startTime;
}
