/*
 * Immutable located city: its name, time zone, coordinates, country code and region, all set
 * once in the constructor.
 */
package app.home;

public final class Metadata {
    public final String name;
    public final String zone;
    public final double latitude;
    public final double longitude;
    public final String country;
    public final String region;

    public Metadata(String name, String zone, double latitude, double longitude,
                     String country, String region) {
        this.name = name;
        this.zone = zone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.region = region;
    }
}
