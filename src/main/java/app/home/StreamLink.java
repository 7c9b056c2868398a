/*
 * A web link to where a title streams. label names the service from the link's host using
 * StreamingProvider's domains, or gives the host itself when no service claims it.
 */
package app.home;

import android.net.Uri;

public final class StreamLink {
    public final String url;

    public StreamLink(String url) {
        this.url = url;
    }

    public String label() {
        String host = Uri.parse(url).getHost();
        for (StreamingProvider provider : StreamingProvider.values()) {
            if (provider.domains.contains(host)) return provider.displayName;
        }
        return host == null ? url : host;
    }
}
