/*
 * Comparator with two modes fixed at construction. Mode 0 compares Integer indices by the long[]
 * pairs stored at those indices in order. Any other mode ranks AppArtwork entries by the position
 * of their package in order, then by title.
 */
package app.home;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Two comparisons: mode 0 compares indexes by their long[] values in order, descending; any
 * other mode sorts apps by their package's position in order, then by title.
 */
public final class OrderComparator implements Comparator {
/* 0 = indexes by long[] value, other = by position in order and title */ public final int mode;
public final ArrayList order;

@Override
public final int compare(Object pa, Object pb) {
    switch (mode) {
        case 0 -> {
            int a = (Integer) pa, b = (Integer) pb;
            long[] va = (long[]) order.get(a), vb = (long[]) order.get(b);
            // Sorts descending by the first element and breaks ties by the second, so {5,1} sorts
            // before {3,9}.
            return va[0] != vb[0] ? Long.compare(vb[0], va[0]) : Long.compare(vb[1], va[1]);
        }
        default -> {
            AppArtwork a = (AppArtwork) pa;
            AppArtwork b = (AppArtwork) pb;
            int ra = order.indexOf(a.packageName);
            int rb = order.indexOf(b.packageName);
            // Packages missing from order sort last, among themselves by case-insensitive title.
            if (ra < 0) ra = Integer.MAX_VALUE;
            if (rb < 0) rb = Integer.MAX_VALUE;
            return ra != rb ? Integer.compare(ra, rb) : a.title.compareToIgnoreCase(b.title);
        }
    }
}

public OrderComparator(ArrayList order, int mode) {
    this.mode = mode;
    this.order = order;
}

}
