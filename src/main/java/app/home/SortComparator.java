/*
 * A comparator whose ordering is chosen by the kind code at construction. Each case casts both
 * arguments to the type that kind expects, so using the wrong kind for the elements throws
 * ClassCastException. Cases that pass the second argument first sort newest or latest first, and
 * the others sort ascending. Long.compare and Integer.compare are used instead of subtraction, so
 * large time values cannot overflow the result.
 */
package app.home;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

public final class SortComparator implements Comparator {
    /**
     * Codes 0 to 3 order files, 4 sections, 5 cricket matches, 6 and 7 JSON records, 8 card states,
     * 9 to 11 card titles, 12 long arrays and 13 string arrays; any other code orders
     * RecordInfo.
     */
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o, Object o1) {
        switch (kind) {
            case 0:
                {
                    File file = (File) o;
                    // The arguments are swapped so newer files come first: a file modified at 2000
                    // sorts before one modified at 1000.
                    return Long.compare(((File) o1).lastModified(), file.lastModified());
                }
            case 1:
                {
                    File file = (File) o;
                    return Long.compare(((File) o1).lastModified(), file.lastModified());
                }
            case 2:
                {
                    File file = (File) o;
                    return Long.compare(((File) o1).lastModified(), file.lastModified());
                }
            case 3:
                {
                    File file = (File) o;
                    return Long.compare(((File) o1).lastModified(), file.lastModified());
                }
            case 4:
                {
                    Section first = (Section) o;
                    Section second = (Section) o1;
                    // The comparison ignores case, so "Movies" and "movies" compare equal.
                    return first.summary.compareToIgnoreCase(second.summary);
                }
            case 5:
                {
                    CricketMatch first = (CricketMatch) o;
                    CricketMatch second = (CricketMatch) o1;
                    // Lower rank comes first.
                    return Integer.compare(first.stateRank(), second.stateRank());
                }
            case 6:
                {
                    JSONObject json = (JSONObject) o;
                    // Parses date_end of both records on every comparison and puts the latest end
                    // first.
                    return Long.compare(F1DataStore.parseIsoMillis(((JSONObject) o1).optString("date_end")), F1DataStore.parseIsoMillis(json.optString("date_end")));
                }
            case 7:
                {
                    JSONObject json = (JSONObject) o;
                    return Long.compare(F1DataStore.parseIsoMillis(((JSONObject) o1).optString("date_end")), F1DataStore.parseIsoMillis(json.optString("date_end")));
                }
            case 8:
                {
                    CardState first = (CardState) o;
                    CardState second = (CardState) o1;
                    // The most recently updated card comes first.
                    return Long.compare(second.updatedAt, first.updatedAt);
                }
            case 9:
                {
                    CardState first = (CardState) o;
                    CardState second = (CardState) o1;
                    return first.title.compareToIgnoreCase(second.title);
                }
            case 10:
                {
                    CardState first = (CardState) o;
                    CardState second = (CardState) o1;
                    return first.title.compareToIgnoreCase(second.title);
                }
            case 11:
                {
                    CardState first = (CardState) o;
                    CardState second = (CardState) o1;
                    return first.title.compareToIgnoreCase(second.title);
                }
            case 12:
                {
                    long[] leftTimes = (long[]) o;
                    long[] rightTimes = (long[]) o1;
                    // Only element 0 is compared, in descending order; any other elements are
                    // ignored.
                    return Long.compare(rightTimes[0], leftTimes[0]);
                }
            case 13:
                {
                    String[] left = (String[]) o;
                    String[] right = (String[]) o1;
                    // Orders by element 1 ignoring case, so each array needs at least two
                    // elements.
                    return left[1].compareToIgnoreCase(right[1]);
                }
            default:
                {
                    RecordInfo info = (RecordInfo) o;
                    // The latest published story comes first.
                    return Long.compare(((RecordInfo) o1).publishedAt, info.publishedAt);
                }
        }
    }
}
