/*
 * Derives match fields from one CardState: a provider for its package, a title id, content id,
 * normalized title, media type, season number and a year prefix. The `fields` list
 * gathers them in a fixed order for comparison, and `details` stays mutable so that a later match
 * result can be attached.
 */
package app.home;

import java.util.Arrays;
import java.util.List;

public final class ItemInfo {
    public final CardState entry;
    public final String provider;
    public final String key;
    public final String contentId;
    public final String normalizedTitle;
    public final String mediaType;
    public final String number;
    public final String year;
    public final List fields;
    public SettingsRecord details;

    public ItemInfo(CardState entry) {
        this.entry = entry;
        this.provider = CatalogUtils.providerSlug(entry.awayTeam);
        this.key = LauncherUtils.extractTitleId(provider, entry.overview);
        this.contentId = entry.releaseDate;
        this.normalizedTitle = ArtworkHelper.normalizeTitle(entry.homeTeam);
        IntTriple seasonEpisode = ProgramTitles.parseSeasonEpisode(entry);
        // A card with no cast text but a parsable season and episode counts as "tv"; otherwise the
        // cast value is used as the media type.
        this.mediaType = entry.cast.isEmpty() && seasonEpisode != null ? "tv" : entry.cast;
        this.number = seasonEpisode == null ? "" : Integer.toString(seasonEpisode.first);
        String country = entry.country;
        // Movies with no country fall back to the airDate value before yearPrefix is applied.
        if (country.isEmpty() && "movie".equals(mediaType)) {
            country = entry.airDate;
        }
        this.year = PreviewCoverLoader.yearPrefix(country);
        // Order matters for comparison: package, key, content id, media type, title, year and
        // number.
        this.fields = Arrays.asList(entry.awayTeam, key, contentId, mediaType, normalizedTitle, year, number);
    }
}
