/*
 * Combines two boxed values according to op: 0 keeps the larger Long, 1 keeps the larger Float,
 * and any other op adds Integers.
 */
package app.home;

import java.util.function.BiFunction;

public final class ReduceOp implements BiFunction {

    public final int op;

    public ReduceOp( int op) {
        this.op = op;

    }

    @Override
    public final Object apply(Object left, Object right) {

        switch(op) {
            case 0:
                return Math.max((Long)left, (Long)right);
            case 1:
                // Math.max on floats returns NaN if either side is NaN.
                return Math.max((Float)left, (Float)right);
            default:
                return Integer.sum((Integer)left, (Integer)right);
        }
    }
}
