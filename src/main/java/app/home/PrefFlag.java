/*
 * Boolean supplier whose kind decides what value means. Kind 0 treats value as an InsightType and
 * is true only when insights are available and that type's key in the "home" preferences is on.
 * Any other kind treats value as a preference key read from activity.prefs. Both read true when
 * the key is unset.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.function.BooleanSupplier;

public final class PrefFlag implements BooleanSupplier {
    public final int kind;
    public final HomeActivity activity;
    public final Object value;

    public PrefFlag(HomeActivity activity, Object value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: {
                InsightType type = (InsightType) value;
                return InsightsRepository.insightsEnabled(activity)
                        && activity.getSharedPreferences("home", 0)
                        .getBoolean(type.prefKey, true);
            }

            default: {
                String pref = (String) value;
                return activity.prefs.getBoolean(pref, true);
            }
        }
    }
}
