/*
 * Derive non-italic typefaces from a base typeface at fixed weights (650 for semi-bold, 450 for
 * book), and mark a TextView as an accessibility heading.
 */
package app.home;

import android.graphics.Typeface;
import android.widget.TextView;

public abstract class TextStyles {
    public static Typeface semiBold(Typeface typeface) {
        return Typeface.create(typeface, 650, false);
    }

    public static Typeface book(Typeface typeface) {
        return Typeface.create(typeface, 450, false);
    }

    public static void markAsHeading(TextView view) {
        view.setAccessibilityHeading(true);
    }
}
