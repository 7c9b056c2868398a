/*
 * Maps an item to an int sort key, with kind choosing the rule: a JSON position (999 when absent),
 * an ItemKey position, a NavDir gridWidth, or one of two launcher-item rankings.
 */
package app.home;

import java.util.Locale;
import java.util.function.ToIntFunction;

import org.json.JSONObject;

public final class SortKeyExtractor implements ToIntFunction {
    public final int kind;

    public SortKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object input) {
        switch (this.kind) {
            case 0:
                JSONObject o = (JSONObject) input;
                return o.optInt("position", 999);
            case 1:
                return ((ItemKey) input).position;
            case 2:
                return ((NavDir) input).gridWidth;
            case 3:
                LauncherItem i = (LauncherItem) input;
                // Locale.ROOT keeps the lowercasing independent of the device locale. Example: a
                // pinned item that is not live, titled "World Cup Final", contains "world cup" and
                // gets key 0. An unpinned upcoming item with no match gets 3.
                String t = TextUtil.trimOrEmpty(i.title).toLowerCase(Locale.ROOT);
                boolean w = i.live || t.contains(" tour of ") || t.contains("world cup");
                if (i.pinned) {
                    return w ? 0 : 2;
                }
                if (i.upcoming) {
                    return w ? 1 : 3;
                }
                return w ? 4 : 5;
            default:
                LauncherItem r = (LauncherItem) input;
                // Pinned is checked before featured. Featured items get 2, after ordinary items at
                // 1.
                return r.pinned ? 0 : r.featured ? 2 : 1;
        }
    }
}
