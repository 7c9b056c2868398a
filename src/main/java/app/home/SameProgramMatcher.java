/*
 * Predicate over cards: true when the tested card is the same programme as the card given at
 * construction, by RecommendationHelper.isDuplicate. Kind 0 is the only kind.
 */
package app.home;

import java.util.function.Predicate;

public final class SameProgramMatcher implements Predicate {
    public final CardState card;
    public final int kind;

    public SameProgramMatcher(CardState card, int kind) {
        this.card = card;
        this.kind = kind;
    }

    @Override
    public boolean test(Object other) {
        return RecommendationHelper.isDuplicate((CardState) other, card);
    }
}
