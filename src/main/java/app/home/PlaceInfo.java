/*
 * The weather place that WeatherRepository resolves and the insight cards read: the city label,
 * the two-letter country code, the region, the IANA time-zone id, the coordinates, and whether the
 * place is only the approximate one from the IP lookup. key() names the place, so a refresh can
 * tell when it has changed and the air reading and holidays of the old place no longer apply.
 */
package app.home;

import java.util.Locale;

public final class PlaceInfo {
    public final String city, country, region, zone;
    public final double lat, lon;
    public final boolean approximate;

    public PlaceInfo(String city, String country, String region, String zone, double lat, double lon,
                     boolean approximate) {
        this.city = city;
        this.country = country;
        this.region = region;
        this.zone = zone;
        this.lat = lat;
        this.lon = lon;
        this.approximate = approximate;
    }

    // For example "Paris|FR|Île-de-France|48.86|2.35"; coordinates count to two decimals.
    public String key() {
        return String.format(Locale.US, "%s|%s|%s|%.2f|%.2f", city, country, region, lat, lon);
    }
}
