/*
 * Boolean supplier keyed by an index. Kind 0 reads the widget preference for that index and falls
 * back to DeviceCapabilities.isHdQuality(index) when the key is unset; any other kind asks the
 * activity whether the row at that index is enabled.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.util.function.BooleanSupplier;

public final class IndexFlag implements BooleanSupplier {
    public final int kind;
    public final HomeActivity activity;
    public final int index;

    public IndexFlag(HomeActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0:
                String key =
                        DeviceCapabilities.getWidgetPrefKey(index);
                return activity.prefs.getBoolean(key,
                        DeviceCapabilities.isHdQuality(index));
            default: {
                return activity.isRowEnabled(index);
            }
        }
    }
}
