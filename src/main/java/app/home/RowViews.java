/*
 * Plain mutable holder with no logic; callers fill in the scroller, container, header views and
 * row data after construction, and until then every field is null.
 */
package app.home;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.launcher.PicksRow;

import java.util.ArrayList;

/** Views and state of one horizontally scrolling row in the launcher. */
public final class RowViews {
    public HorizontalScrollView scroller;
    public LinearLayout container;
    public PicksRow picksRow;
    public BezierInterpolator adapter;
    public ArrayList items;
    public int columnCount;
    public String title;
    public LinearLayout header;
    public TextView titleView;
    public TextView subtitleView;

    public RowViews() {
    }
}
