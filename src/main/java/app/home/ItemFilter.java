/*
 * Predicate that returns the negation of RecommendationHelper.passesRatingFilter for the item and
 * arg, so removeIf with it removes the items that pass the rating filter, and filtering with it
 * keeps the items that fail. Every kind calls the same check with arg, so kind never changes the
 * result. Objects that are not CardState fail the cast.
 */
package app.home;

import java.util.function.Predicate;

public final class ItemFilter implements Predicate {
    public final int kind;
    public final int arg;

    public ItemFilter(int arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final boolean test(Object obj) {
        CardState item = (CardState) obj;
        boolean b;
        switch (kind) {
            case 0: {
                b = RecommendationHelper.passesRatingFilter(item, arg);
                break;
            }
            case 1: {
                b = RecommendationHelper.passesRatingFilter(item, arg);
                break;
            }
            default: {
                b = RecommendationHelper.passesRatingFilter(item, arg);
                break;
            }
        }
        return !b;
    }
}
