/*
 * Plain value holder with no equals or hashCode, so instances compare by identity.
 */
package app.home;

// Immutable triple of ints.
public final class IntTriple {
    public final int first;
    public final int second;
    public final int third;

    public IntTriple(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
