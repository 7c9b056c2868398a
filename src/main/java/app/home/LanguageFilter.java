/*
 * Language selection for trending items: the saved choice comes from the "trending" preferences,
 * JSON arrays are parsed into two-letter codes, and items are kept when their title is in the set
 * or their genres share a code with it. An empty set keeps every item.
 */
package app.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public abstract class LanguageFilter {
    public static final List SUPPORTED_LANGUAGES = Arrays.asList(
            "en", "hi", "ta", "te", "pa", "bn", "mr", "ml", "kn", "gu",
            "ur", "es", "fr", "de", "it", "pt", "ja", "ko", "zh", "cn",
            "ar", "tr", "th", "id", "ru");

    /**
     * Keeps the input order; with an empty languages set the result is a copy of every item.
     */
    public static ArrayList filterByLanguage(List items,
                                             LinkedHashSet languages) {
        ArrayList result = new ArrayList();
        for (CardState item : (List<CardState>) items) {
            if (matchesLanguage(languages, item)) result.add(item);
        }
        return result;
    }

    public static boolean matchesLanguage(
            Set languages, CardState item) {
        // An item matches through its title value or through any entry its genres share with
        // languages.
        return matchesAny(languages, item.title)
                || !Collections.disjoint(languages, item.genres);
    }

    public static boolean matchesAny(Set wanted,
                                     String value) {
        // An empty wanted set means no filtering, and a null value is compared as "".
        return wanted.isEmpty()
                || wanted.contains(value == null ? "" : value);
    }

    /**
     * Reads at most the first 16 entries and keeps only two lowercase letters other than "xx";
     * e.g. ["en","EN","eng","xx","hi"] gives [en, hi] in that order. Callers get a read-only view.
     */
    public static Set parseLanguages(JSONArray array) {
        Set result = new LinkedHashSet();
        if (array != null) for (int i = 0;
                                i < Math.min(16, array.length()); i++) {
            String value = array.optString(i, "");
            if (value.matches("[a-z]{2}") && !value.equals("xx")) {
                result.add(value);
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public static LinkedHashSet savedLanguages(Context context) {
        LinkedHashSet values = new LinkedHashSet();
        SharedPreferences prefs = context.getSharedPreferences(
                "trending", Context.MODE_PRIVATE);
        // An unset preference splits into a single empty piece, which the isEmpty check skips, so
        // the result is empty.
        for (String value : prefs.getString("languages", "").split(","))
            if (!value.isEmpty()) values.add(value);
        return values;
    }
}
