/*
 * Works out a two-letter region code for the device and an English language name for a language
 * code. detectRegion tries its sources in order and returns the first valid one: a region.txt
 * override in the app's external files directory, the region of the default time zone, the default
 * locale's country, and finally US.
 */
package app.home;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public abstract class RegionLocale {
    public static final List ENGLISH_SPEAKING_REGIONS = Arrays.asList(new String[]{"US", "GB", "AU", "CA", "NZ", "IE"});
    public static final List IMPERIAL_UNIT_REGIONS = Arrays.asList(new String[]{"US", "LR", "MM", "BS", "BZ", "KY", "PW", "FM", "MH"});

    public static String detectRegion(Context ctx) {
        String region = null;
        File regionFile = new File(ctx.getExternalFilesDir(null), "region.txt");
        if(regionFile.isFile()) {
            try {
                String parsed = null;
                try(FileInputStream in = new FileInputStream(regionFile)) {
                    // Only the first read of up to 16 bytes is used, then trimmed and uppercased.
                    // Anything that is not exactly two letters, such as gbr, is ignored, and so
                    // are read errors.
                    byte[] buffer = new byte[16];
                    int read = in.read(buffer);
                    String text = read <= 0 ? "" : new String(buffer, 0, read, StandardCharsets.US_ASCII).trim().toUpperCase(Locale.ROOT);
                    if(text.matches("[A-Z]{2}")) {
                        parsed = text;
                    }
                }
                region = parsed;
            }
            catch(Exception ignored) {
            }
        }

        if(region != null) {
            return region;
        }

        try {
            String zoneRegion = android.icu.util.TimeZone.getRegion(TimeZone.getDefault().getID());
            // ZZ is rejected along with anything that is not two capital letters, and ICU errors
            // are swallowed so the locale country is tried next.
            if(zoneRegion != null && zoneRegion.matches("[A-Z]{2}") && !zoneRegion.equals("ZZ")) {
                return zoneRegion;
            }
        }
        catch(RuntimeException ignored) {
        }

        String country = Locale.getDefault().getCountry();
        if(country != null && country.matches("[A-Z]{2}")) {
            return country;
        }

        return "US";
    }

    public static String languageNameOf(String code) {
        if(code != null && !code.isEmpty()) {
            String name = new Locale(code).getDisplayLanguage(Locale.ENGLISH);
            // Java returns the code itself when it has no name for it, and that case gives an
            // empty result. For example, fr gives French.
            return name.equalsIgnoreCase(code) ? "" : name;
        }

        return "";
    }
}
