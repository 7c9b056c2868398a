/*
 * A predicate whose kind selects one of eleven tests over strings, key codes, component names,
 * cards or launch entries. The argument type must match the kind, because each case casts it
 * directly. Kinds 3 and 4 accept everything. Kind 5 keeps every non-catalog key and only those
 * catalog keys that are not excluded. Any kind of 10 or above uses the local-origin check.
 */
package app.home;

import android.content.ComponentName;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;

    public FilterPredicate(int i) {
        this.kind = i;
    }

    @Override
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((String) obj).startsWith("com.fancode.tv|");
            case 1:
                return !KeyCodes.isReserved((Integer) obj);
            case 2:
                return "com.neilturner.aerialviews".equals(((ComponentName) obj).getPackageName());
            case 3:
                return true;
            case 4:
                return true;
            case 5: {
                String key = (String) obj;
                return !TrendingCatalog.isCatalogKey(key) || !CatalogFilters.isExcluded(key);
            }
            case 6:
                return CatalogFilters.hasTag((SettingsState) obj, "trending");
            case 7: {
                SettingsState card = (SettingsState) obj;
                return CatalogFilters.isLocal(card.origin) || CatalogFilters.hasTag(card, "india");
            }
            case 8:
                return ((LaunchEntry) obj).shown;
            case 9:
                return ((LaunchEntry) obj).pinned;
            default:
                return CatalogFilters.isLocal(((SettingsState) obj).origin);
        }
    }
}
