/*
 * Value key made of a card item, its position, optional JSON extras and a selected flag, with
 * equality, hashing and a labelled string form built from all four.
 */
package app.home;

import java.util.Objects;

import org.json.JSONObject;

public final class ItemKey {
    public final CardState item;
    public final int position;
    public final JSONObject extras;
    public final boolean selected;

    public ItemKey(CardState item, int position, JSONObject extras, boolean selected) {
        this.item = item;
        this.position = position;
        this.extras = extras;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemKey)) {
            return false;
        }
        ItemKey other = (ItemKey) obj;
        if (selected != other.selected) {
            return false;
        }
        if (position != other.position) {
            return false;
        }
        // item is dereferenced here and in hashCode, so it must not be null. extras may be null
        // and is compared through Objects.
        if (!item.equals(other.item)) {
            return false;
        }
        if (!Objects.equals(extras, other.extras)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash combines the same four fields as equals with multiplier 31, so equal keys
        // always hash alike.
        return (((Boolean.hashCode(selected) * 31 + position) * 31 + item.hashCode()) * 31) + Objects.hashCode(extras);
    }

    @Override
    public String toString() {
        Object[] values = new Object[]{item, position, extras, selected};
        // Field labels a to d are paired with values in order, giving output such as
        // ItemKey[a=..., b=2, c=null, d=false].
        String[] names = {"a", "b", "c", "d"};
        StringBuilder builder = new StringBuilder();
        builder.append(ItemKey.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
