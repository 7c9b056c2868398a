/*
 * A raw comparator whose target is either a list of keys or the activity, chosen by mode. Callers
 * must pass elements of the matching type, or the casts fail.
 */
package app.home;

import android.media.tv.TvInputInfo;

import com.belbevik.launcher.HomeActivity;

import java.util.Comparator;
import java.util.List;

/** Mode 0 sorts entries by a stored custom order, entries missing from it last, ties
    by label ignoring case; any other mode sorts TV inputs by their label. */
public final class SortComparator2 implements Comparator {
    public final int mode;
    public final Object target;
    public SortComparator2(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    @Override public int compare(Object first, Object second) {
        switch (mode) {
            case 0: {
                List order = (List) target;
                AppArtwork a = (AppArtwork) first;
                AppArtwork b = (AppArtwork) second;
                int posA = order.indexOf(a.packageName);
                int posB = order.indexOf(b.packageName);
                // Keys missing from the order map to MAX_VALUE, so they sort after every listed
                // key and tie with each other, falling back to the label.
                if (posA < 0) posA = Integer.MAX_VALUE;
                if (posB < 0) posB = Integer.MAX_VALUE;
                return posA != posB ? Integer.compare(posA, posB) : a.title.compareToIgnoreCase(b.title);
            }
            default: {
                HomeActivity activity = (HomeActivity) target;
                TvInputInfo a = (TvInputInfo) first;
                TvInputInfo b = (TvInputInfo) second;
                // Labels compare case-sensitively here, unlike mode 0, and a null label becomes
                // the text null.
                return String.valueOf(a.loadLabel(activity)).compareTo(String.valueOf(b.loadLabel(activity)));
            }
        }
    }
}
