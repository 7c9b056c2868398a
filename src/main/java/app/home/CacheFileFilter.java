/*
 * Each instance applies one name rule, and accept ignores the directory.
 */
package app.home;

import java.io.File;
import java.io.FilenameFilter;

/** Matches cache file names of one kind, chosen by filterKind. */
public final class CacheFileFilter implements FilenameFilter {
    public final int filterKind;

    public CacheFileFilter(int filterKind) {
        this.filterKind = filterKind;
    }

    @Override
    public boolean accept(File directory, String name) {
        switch (filterKind) {
            case 0:
                return name.startsWith("asset_") && name.endsWith(".img");
            case 1:
                return name.endsWith(".json");
            case 2:
                // One or more lowercase hex digits followed by .jpg; capital letters do not match.
                return name.matches("[a-f0-9]+\\.jpg");
            default:
                // Every kind other than 0, 1 and 2 lands here and needs exactly 64 lowercase hex
                // digits followed by .img.
                return name.matches("[a-f0-9]{64}\\.img");
        }
    }
}
