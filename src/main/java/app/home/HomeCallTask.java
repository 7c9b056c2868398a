/*
 * Both branches first check that the dialog in args[0] is still current for the activity. If it is
 * not, they return null with no side effects. Kind 0 moves a finished file into the target
 * directory as wallpaper.jpg and reports the outcome to the activity. Any other kind compares the
 * requested section visibility with the current map, writes only the differences to preferences,
 * and posts a follow-up with the changed sections. The result is always a one-line list, or null.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

// Saves a wallpaper or the home-section settings and returns the message to show.
public final class HomeCallTask implements Callable {
    public final int kind;
    public final ArtworkSource owner;
    public final QrCodeDialog[] args;
    public final Object fileOrData;
    public final Object targetDir;

    public HomeCallTask(ArtworkSource owner, QrCodeDialog[] args, Object fileOrData, Object targetDir, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.args = args;
        this.fileOrData = fileOrData;
        this.targetDir = targetDir;
    }

    @Override
    public final Object call() {
        final List<String> lines;
        switch (kind) {
            case 0: {
                File out = (File) fileOrData;
                File dest = (File) targetDir;
                final HomeActivity a = (HomeActivity) owner.first;
                final QrCodeDialog attached = args[0];
                if (!HomeActivity.isDialogCurrent(a, attached)) { lines = null; break; }
                boolean saved = out.renameTo(new File(dest, "wallpaper.jpg"));
                // On failure the source file is deleted so it is not left behind. updateWallpaper
                // receives the same success flag that chooses the message.
                if (!saved) out.delete();
                a.updateWallpaper(null, saved);
                lines = Collections.singletonList(saved ? "Wallpaper saved to your TV." : "Couldn't save that picture.");
                break;
            }
            default: {
                final TitleDataHelper current = (TitleDataHelper) fileOrData;
                final java.util.Map<HomeSection, Boolean> values = (java.util.Map<HomeSection, Boolean>) targetDir;
                final ArtworkSource ref = owner;
                final HomeActivity a = (HomeActivity) ref.first;
                if (!HomeActivity.isDialogCurrent(a, args[0])) { lines = null; break; }
                android.content.SharedPreferences prefs = a.prefs;
                android.content.SharedPreferences.Editor ed = prefs.edit();
                // Copied because a set returned by SharedPreferences must not be modified in
                // place.
                Set<String> hidden = new HashSet<>(prefs.getStringSet("hidden_sections", Collections.emptySet()));
                EnumSet<HomeSection> changed = EnumSet.noneOf(HomeSection.class);
                for (java.util.Map.Entry<HomeSection, Boolean> e : values.entrySet()) {
                    HomeSection section = e.getKey();
                    boolean visible = e.getValue();
                    // A section whose requested value matches its current value in the EnumMap is
                    // skipped. Only real changes are written and collected.
                    if (visible == ((Boolean) ((EnumMap) current.value).get(section)).booleanValue()) continue;
                    ed.putBoolean(section.key, visible);
                    // Changing the time-based background also clears the fixed-theme and randomise
                    // keys, so neither overrides the new setting.
                    if (section == HomeSection.TIME_BACKGROUND) ed.remove("fixed_home_theme").remove("randomise_themes_since");
                    // Sections with a flag are also mirrored in hidden_sections. Showing a section
                    // removes its flag and hiding one adds it.
                    if (section.flag != null) {
                        if (visible) hidden.remove(section.flag);
                        else hidden.add(section.flag);
                    }
                    changed.add(section);
                }
                // Preferences are written only when something changed, using asynchronous apply,
                // so an unchanged dialog leaves storage untouched.
                if (!changed.isEmpty()) ed.putStringSet("hidden_sections", hidden).apply();
                if (changed.isEmpty()) { lines = Collections.singletonList("No settings changed."); break; }
                // Posts the follow-up to the root view's thread with only the changed sections, so
                // the home screen is updated after the save.
                a.rootView.post(new ContinueAction(a, changed, 16));
                lines = Collections.singletonList("Home settings saved to your TV.");
                break;
            }
        }
        return lines;
    }
}
