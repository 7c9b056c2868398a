/*
 * Holds a fixed persistent flag plus a mutable changed flag and message.
 */
package app.home;

public final class FlagState {
    public final boolean persistent;

    public boolean changed;
    public String message;

    public FlagState(boolean persistent) {
        this.persistent = persistent;
    }
}
