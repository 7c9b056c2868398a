/*
 * Maps an item to an int sort key, with kind choosing the rule: a JSON position (999 when absent),
 * an ItemKey position, a card's count (editorial rank), or one of two cricket-match rankings.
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
                return ((CardState) input).count;
            case 3:
                CricketMatch match = (CricketMatch) input;
                // Locale.ROOT keeps the lowercasing independent of the device locale. Example: a
                // paused match named "World Cup Final" contains "world cup" and gets key 0. An
                // upcoming match with no such name gets 3.
                String name = HomeUtils.trimOrEmpty(match.name).toLowerCase(Locale.ROOT);
                boolean featured = match.live || name.contains(" tour of ") || name.contains("world cup");
                if (match.started() && !match.ended) {
                    return featured ? 0 : 2;
                }
                if (!match.started()) {
                    return featured ? 1 : 3;
                }
                return featured ? 4 : 5;
            default:
                CricketMatch r = (CricketMatch) input;
                // Matches in play come first and ended ones get 2, after upcoming ones at 1.
                return r.started() && !r.ended ? 0 : r.ended ? 2 : 1;
        }
    }
}
