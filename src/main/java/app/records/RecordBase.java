/*
 * Base of the small value classes (ItemKey, AppEntry, ItemDateKey): each one defines equality,
 * hashing and a labelled string form from all of its fields, as a record does.
 */
package app.records;

public abstract class RecordBase {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();
}
