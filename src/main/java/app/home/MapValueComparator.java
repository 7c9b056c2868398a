/*
 * Orders String keys by their Integer values in scores.
 */
package app.home;

import java.util.Comparator;
import java.util.LinkedHashMap;

public final class MapValueComparator implements Comparator {

     public final int order;
     public final LinkedHashMap scores;

     public MapValueComparator( LinkedHashMap scores, int order) {
        this.order=order;
        this.scores = scores;
    }

    @Override
    public final int compare(Object left, Object right) {

        // both orders sort by descending value
        switch(order) {
            case 0:
                // Subtracting left's value from right's puts larger values first. With a=5 and
                // b=2, compare(a, b) is -3, so a sorts ahead. Every compared key needs an entry,
                // since a missing value fails when unboxed.
                return ((Integer) this.scores.get((String) right)) - (Integer) this.scores.get((String) left);
            default:
                return ((Integer) this.scores.get((String) right)) - (Integer) this.scores.get((String) left);
        }
    }
}
