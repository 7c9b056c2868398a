/*
 * Immutable pair of two strings; either may be null.
 */
package app.home;

public final class KeyValuePair {
    public final String key, value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
