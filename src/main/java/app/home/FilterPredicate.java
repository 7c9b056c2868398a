/*
 * A predicate whose kind selects one of eleven tests over strings, key codes, component names,
 * cards or cricket matches. The argument type must match the kind, because each case casts it
 * directly. Kinds 3 and 4 accept everything. Kind 5 keeps every non-catalog key and only those
 * catalog keys that are not excluded. Any kind of 10 or above uses the local-origin check.
 */
package app.home;

import android.content.ComponentName;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;

    public FilterPredicate(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((String) obj).startsWith("com.fancode.tv|");
            case 1:
                return LauncherUtils.isMappableKey((Integer) obj);
            case 2:
                return "com.neilturner.aerialviews".equals(((ComponentName) obj).getPackageName());
            case 3:
                return true;
            case 4:
                return true;
            case 5: {
                // A catalog key is excluded when RecommendationHelper does not allow its package.
                String key = (String) obj;
                return !ProgressTracker.isKnownServicePackage(key) || RecommendationHelper.isAllowedPackage(key);
            }
            case 6:
                return RecommendationHelper.matchesRow((CardState) obj, "trending");
            case 7: {
                // Local cards are those of an installed app's own row.
                CardState card = (CardState) obj;
                return RecommendationHelper.isAppRowKey(card.pickId) || RecommendationHelper.matchesRow(card, "india");
            }
            case 8:
                return ((CricketMatch) obj).ended;
            case 9: {
                // In play: live or on a break.
                CricketMatch match = (CricketMatch) obj;
                return match.live || match.paused;
            }
            default:
                return RecommendationHelper.isAppRowKey(((CardState) obj).pickId);
        }
    }
}
