/*
 * Tiebreak key for cards of one release date in a service row: the rating negated, so an
 * ascending sort puts the best-rated card first. Kind 0 is the only kind.
 */
package app.home;

import java.util.function.ToDoubleFunction;

public final class ScoreKey implements ToDoubleFunction {
    public final int kind;

    public ScoreKey(int kind) {
        this.kind = kind;
    }

    @Override
    public double applyAsDouble(Object value) {
        return -((ItemDateKey) value).item.progress;
    }
}
