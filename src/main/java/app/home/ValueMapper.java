/*
 * Packs many small one-argument functions into one class, chosen by the index given at
 * construction. Some cases read one field or JSON key from their input; JSONObject.optString
 * yields an empty string for a missing key. Most cases ignore their String or Integer input and
 * return a fresh empty ArrayList, LinkedHashMap, HashSet or Object.
 */
package app.home;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.function.Function;

import org.json.JSONObject;

public final class ValueMapper implements Function<Object, Object> {

    public ValueMapper(int index) {
        super();
        this.index = index;
    }

    public final int index;

    @Override
    public final Object apply(Object object) {
        // Each case casts its input to the type it expects, so pairing an index with the wrong
        // input type throws ClassCastException in apply.
        switch (index) {
            case 0: {
                String key = (String) object;
                return new Object();
            }
            case 1: {
                JSONObject json = (JSONObject) object;
                return json.optString("date_start");
            }
            case 2: {
                JSONObject json = (JSONObject) object;
                return json.optString("date");
            }
            case 3: {
                // Cases 3 and 4 return the first and the third element of an array; an array that
                // is too short throws ArrayIndexOutOfBoundsException.
                String[] split = (String[]) object;
                return split[0];
            }
            case 4: {
                String[] split = (String[]) object;
                return split[2];
            }
            case 5: {
                TextTriple scoreTriple = (TextTriple) object;
                return scoreTriple.tertiary;
            }
            case 6: {
                String key = (String) object;
                return new ArrayList<>();
            }
            case 7: {
                Integer num = (Integer) object;
                return new ArrayList<>();
            }
            case 8: {
                ItemDateKey itemDateKey = (ItemDateKey) object;
                return itemDateKey.date;
            }
            case 9: {
                String key = (String) object;
                return new ArrayList<>();
            }
            case 10: {
                CardState currentItem = (CardState) object;
                // Returns the date that RecommendationHelper parses for the item, not the raw
                // releaseDate string.
                return RecommendationHelper.parseReleaseDate(currentItem);
            }
            case 11: {
                Section section = (Section) object;
                return section.summary;
            }
            case 12: {
                CardState currentDetailItem = (CardState) object;
                return currentDetailItem.airDate;
            }
            case 13: {
                String key = (String) object;
                return new ArrayList<>();
            }
            case 14: {
                String key = (String) object;
                return new ArrayList<>();
            }
            case 15: {
                String key = (String) object;
                return new ArrayList<>();
            }
            case 16: {
                String key = (String) object;
                return new LinkedHashMap<>();
            }
            case 17: {
                String key = (String) object;
                return new HashSet<>();
            }
            case 18: {
                String key = (String) object;
                return new ArrayList<>();
            }
            // Every index above 18 lands here and returns a new LinkedHashMap, the same as case
            // 16.
            default: {
                String key = (String) object;
                return new LinkedHashMap<>();
            }
        }
    }
}
