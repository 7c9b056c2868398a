/*
 * Predicate whose test depends on the kind number given at construction, with target supplying the
 * fixed side. The kinds cover pre-draw listener pruning, intent resolution, section id matching,
 * insight preferences, quote source kinds, date cut-offs, pending card matching, hidden sections
 * and media type filtering. Each kind casts target and the tested object to the types it expects,
 * so a mismatched pairing throws ClassCastException.
 */
package app.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belbevik.launcher.HomeActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class FilterPredicate2 implements Predicate {
    public final int kind;
    public final Object target;

    public FilterPredicate2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean test(Object obj) {
        boolean result = false;
        switch(kind) {
            case 0: {
                ImageLoader loader = (ImageLoader)target;
                Map.Entry<Object, ViewTreeObserver.OnPreDrawListener> entry = (Map.Entry)obj;
                Collection<ImageAttachListener> requests = loader.requests.values();

                // Kind 0 tests an entry mapping a root view to a pre-draw listener. It returns
                // false while any request's view is attached under that root. Otherwise it removes
                // the listener from the root's observer, if that observer is still alive, and
                // returns true.
                for(ImageAttachListener request : requests) {
                    if(request.view.isAttachedToWindow() && request.view.getRootView() == entry.getKey()) {
                        // this root still has an attached request: keep its listener
                        return result;
                    }
                }

                ViewTreeObserver viewTreeObserver = ((View)entry.getKey()).getViewTreeObserver();
                if(viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnPreDrawListener(entry.getValue());
                }
                return true;
            }
            case 1: {
                HomeActivity homeActivity = (HomeActivity)target;
                Intent intent = (Intent)obj;
                return homeActivity.canResolve(intent);
            }
            case 2: {
                Section targetSection = (Section)target;
                Section section = (Section)obj;
                return targetSection.id.equals(section.id);
            }
            case 3: {
                SharedPreferences sharedPreferences = (SharedPreferences)target;
                InsightType insightType = (InsightType)obj;
                // Insight types count as enabled unless their preference is stored as false.
                return sharedPreferences.getBoolean(insightType.prefKey, true);
            }
            case 4: {
                MarketQuotes marketQuotes = (MarketQuotes)target;
                MarketQuoteSource quotesSource = (MarketQuoteSource)obj;
                int sourceKind = marketQuotes.sourceKind(quotesSource);
                // True when the source's own kind differs from the kind MarketQuotes reports for
                // it.
                return sourceKind != quotesSource.currency;
            }
            case 5: {
                LocalDate localDate = (LocalDate)target;
                LocalDate listLocalDate = (LocalDate)obj;
                // Null dates fail. Dates on or after the target pass, so the target day itself
                // passes.
                if(listLocalDate == null) return false;
                return !listLocalDate.isBefore(localDate);
            }
            case 6: {
                ArrayList candidates = (ArrayList)target;
                CardState card = (CardState)obj;
                // Matches cards that are not ready and have an empty label, provided some element
                // of target matches them through SameProgramMatcher kind 0.
                return !card.ready && card.label.isEmpty() && candidates.stream().anyMatch(new SameProgramMatcher(card, 0));
            }
            case 7: {
                Context context = (Context)target;
                Section section = (Section)obj;
                return ArtworkHelper.isSectionHidden(context, section.id);
            }
            default: {
                String targetContent = (String)target;
                JSONObject jsonObject = (JSONObject)obj;
                // Keeps objects whose media_type differs from target. optString gives an empty
                // string when the field is missing.
                return !targetContent.equals(jsonObject.optString("media_type"));
            }
        }
    }
}
