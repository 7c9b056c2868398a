/*
 * Derives match fields from one CardState: a provider for its package, a title id, year,
 * normalized title, media type, season number and a language-like prefix. The `fields` list
 * gathers them in a fixed order for comparison, and `details` stays mutable so that a later match
 * result can be attached.
 */
package app.home;

import java.util.Arrays;
import java.util.List;

public final class ItemInfo {
    public final CardState entry;
    public final String normalizedTitle;
    public final String key;
    public final String year;
    public final String region;
    public final String mediaType;
    public final String number;
    public final String language;
    public final List fields;
    public SettingsRecord details;

    public ItemInfo(CardState entry) {
        this.entry = entry;
        this.normalizedTitle = CatalogUtils.providerSlug(entry.awayTeam);
        this.key = LauncherUtils.extractTitleId(normalizedTitle, entry.overview);
        this.year = entry.releaseDate;
        this.region = ArtworkHelper.normalizeTitle(entry.homeTeam);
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
        this.language = PreviewCoverLoader.yearPrefix(country);
        // Order matters for comparison: package, key, year, media type, region, language and
        // number.
        this.fields = Arrays.asList(entry.awayTeam, key, year, mediaType, region, language, number);
    }
}
