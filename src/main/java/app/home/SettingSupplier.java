/*
 * Exposes one on/off setting per kind as a BooleanSupplier bound to the activity. Each call reads
 * its source again rather than keeping an earlier answer. Depending on kind, it reads feature
 * flags, named sports, preference booleans with their own defaults, the remote-keys state, or
 * whether source apps or dock slots exist. Unset preference booleans default to true, except the
 * all-apps dock button, which defaults to false. Any kind of 16 or above reads the
 * picture-of-the-day wallpaper setting.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.util.function.BooleanSupplier;

public final class SettingSupplier implements BooleanSupplier {
    public final HomeActivity activity;
    public final int kind;

    public SettingSupplier(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                return this.activity.isFeatureEnabled("sweep_insights");
            case 1:
                return this.activity.prefs.getBoolean("header_greeting", true);
            case 2:
                return this.activity.isFeatureEnabled("sweep_rt_popular");
            case 3:
                return this.activity.isFeatureEnabled("sweep_recommendations");
            case 4:
                return this.activity.isFeatureEnabled("sweep_new_releases");
            case 5:
                return this.activity.isFeatureEnabled("sweep_imdb_top_250");
            case 6:
                return this.activity.isFeatureEnabled("sweep_imdb_top_tv");
            case 7:
                return this.activity.prefs.getBoolean("dock_all_apps_button", false);
            case 8:
                return this.activity.hasSourceApps();
            case 9:
                return this.activity.prefs.getBoolean("drawer_show_other_apps", true);
            case 10:
                return this.activity.prefs.getBoolean("double_home_drawer", true);
            case 11:
                return SleepService.isRemoteKeysEnabled(this.activity);
            case 12:
                // Reads through HomeUtils.homePrefs rather than the activity's prefs field
                // that the other preference cases use.
                return HomeUtils.homePrefs(this.activity).getBoolean("show_continue_tab", true);
            case 13:
                return this.activity.isSportEnabled("formula_one");
            case 14:
                return this.activity.isSportEnabled("cricket");
            case 15:
                return this.activity.hasDockSlots();
            default:
                return this.activity.prefs.getBoolean("wallpaper_picture_of_day", true);
        }
    }
}
