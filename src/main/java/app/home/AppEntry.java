/*
 * Value record pairing a MarketQuoteSource with its display icon and text; equality, hashing and
 * printing all go over the same four fields in the same order.
 */
package app.home;

import android.graphics.drawable.Drawable;

import java.util.Objects;

/**
 * Record of a source with its icon, title and subtitle; equals(), hashCode()
 * and toString() compare and print all four components.
 */
public final class AppEntry {
    public final MarketQuoteSource key;
    public final Drawable icon;
    public final String title;
    public final String subtitle;

    public AppEntry(MarketQuoteSource marketQuoteSource, Drawable icon, String title, String subtitle) {
        this.key = marketQuoteSource;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public final boolean equals(Object other) {
        // A null or non-AppEntry argument returns false; fields use Objects.equals, so two null
        // fields count as equal.
        if (!(other instanceof AppEntry entry)) return false;

        if (!Objects.equals(this.key, entry.key)) return false;

        // Unless the Drawable subclass overrides equals, icons compare by identity, so two
        // separately loaded copies of one picture make the entries unequal.
        if (!Objects.equals(this.icon, entry.icon)) return false;

        if (!Objects.equals(this.title, entry.title)) return false;

        return Objects.equals(this.subtitle, entry.subtitle);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combination; null fields add 0, which keeps it consistent with
        // equals.
        int hash = Objects.hashCode(key);
        hash = 31 * hash + Objects.hashCode(icon);
        hash = 31 * hash + Objects.hashCode(title);
        hash = 31 * hash + Objects.hashCode(subtitle);
        return hash;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[]{this.key, this.icon, this.title, this.subtitle};

        // Fields print under the labels a, b, c and d, for example AppEntry[a=..., b=..., c=Title,
        // d=Sub], with commas only between pairs.
        String[] names = {"a", "b", "c", "d"};

        StringBuilder builder = new StringBuilder();
        builder.append(AppEntry.class.getSimpleName()).append("[");
        int index = 0;
        while (index < names.length) {
            builder.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) {
                builder.append(", ");
            }

            index++;
        }

        builder.append("]");
        return builder.toString();
    }
}
