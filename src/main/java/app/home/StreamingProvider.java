/*
 * Defines one constant per streaming service, each carrying a slug, the Android package name, a
 * display name and the web hosts that belong to it. A service can list several hosts, such as bare
 * and www forms.
 */
package app.home;

import java.util.Arrays;
import java.util.List;

public enum StreamingProvider {
    APPLE("apple-tv-plus", "com.apple.atve.androidtv.appletv", "Apple TV", "tv.apple.com"),
    NETFLIX("netflix", "com.netflix.ninja", "Netflix", "netflix.com", "www.netflix.com"),
    PRIME("prime", "com.amazon.amazonvideo.livingroom", "Prime Video", "www.primevideo.com", "primevideo.com",
            "www.amazon.in", "www.amazon.com"),
    HOTSTAR("jiohotstar", "in.startv.hotstar", "JioHotstar",
            "www.hotstar.com", "hotstar.com", "www.jiohotstar.com", "jiohotstar.com"),
    SONY("sony-liv", "com.sonyliv", "SonyLIV", "www.sonyliv.com", "sonyliv.com"),
    ZEE("zee5", "com.graymatrix.did", "ZEE5", "www.zee5.com", "zee5.com");

    public final String slug, packageName, displayName;
    public final List<String> domains;

    StreamingProvider(String slug, String packageName, String displayName, String... domains) {
        this.slug = slug;
        this.packageName = packageName;
        this.displayName = displayName;
        // Arrays.asList returns a fixed-size list backed by the varargs array, in the order the
        // hosts were given.
        this.domains = Arrays.asList(domains);
    }
}
