/*
 * Fetches, validates and parses a per-region JSON catalog of movie and series titles into
 * CardState objects. downloadManagedCatalog reads the body under a size cap and validates every
 * entry through managedCatalog and readCatalogTitle. Only after that does it store the raw JSON
 * atomically in the catalog directory. readCatalogTitle filters entries by id format, kind, title,
 * known provider, a package predicate and HTTPS image hosts, and maps image URLs to local files,
 * with httpsHost as the shared URL gate.
 */
package app.home;

import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CatalogUtils {
    /**
     * Cap on the downloaded body, 524,288 bytes, enforced by readLimited.
     */
    private static final int MAX_CATALOG_BYTES = 512 * 1024;
    /**
     * Number of entries read per catalog; managedCatalog rejects longer lists outright.
     */
    private static final int MAX_MANAGED_TITLES = 192;
    /**
     * Trailing slashes are stripped so that appending a slash and the region file name never
     * yields a double slash.
     */
    private static final String CATALOG_BASE_URL =
            "https://media-catalog.example/catalog".replaceAll("/+$", "");
    /**
     * Posters and backgrounds are kept only when their lowercased HTTPS host is in this list.
     */
    public static final List allowedImageHosts = Arrays.asList(
            "image.tmdb.org",
            "btttr.cc",
            "images.metahub.space",
            "live.metahub.space",
            "img10.hotstar.com",
            "origin-staticv2.sonyliv.com",
            "bingeddata.s3.amazonaws.com",
            "ch-static-image-prod.s3.ap-south-1.amazonaws.com");

    // Appends the titles of source whose identity and provider package were not seen yet.
    public static void addDistinct(ArrayList target, HashSet seen, ArrayList source) {
        int size = source.size();
        for (int index = 0; index < size; index++) {
            CardState title = (CardState) source.get(index);
            // The key is pickKey (row, kind and id) plus the provider package held in awayTeam, so
            // one title from two providers is kept twice. The first occurrence wins, and seen
            // carries over between calls.
            if (seen.add(title.pickKey() + ":" + title.awayTeam)) {
                target.add(title);
            }
        }
    }

    /**
     * Returns titles in catalog order. Entries that fail a check are skipped silently, while a
     * wrong version or region or a missing title list throws. requireLink selects the strict mode
     * used by managedCatalog: it admits entries with no allowed artwork, adds the provider slug to
     * the identity, and fills ranks and alternate artwork.
     */
    public static ArrayList readCatalogTitle(
            JSONObject catalogJson,
            String region,
            File catalogDir,
            Predicate installedPackages,
            boolean requireLink) throws IOException {
        // The version must be exactly 1, and the region must equal the caller's region, compared
        // case-sensitively.
        if (catalogJson.optInt("version") != 1 || !region.equals(catalogJson.optString("region"))) {
            throw new IOException("Managed catalog does not match the TV region");
        }
        JSONArray titlesArray = catalogJson.optJSONArray("titles");
        if (titlesArray == null) {
            throw new IOException("Managed catalog has no title list");
        }
        var titles = new ArrayList();
        var catalog = new HashSet();
        // Entries beyond the first 192 are ignored here, and entries that are not objects are
        // skipped.
        for (int titleIndex = 0; titleIndex < Math.min(titlesArray.length(), MAX_MANAGED_TITLES); titleIndex++) {
            JSONObject entry = titlesArray.optJSONObject(titleIndex);
            if (entry == null) {
                continue;
            }
            String mediaId = entry.optString("id");
            String section = entry.optString("kind");
            String title = entry.optString("title").trim();
            StreamingProvider provider = null;
            String providerSlug = entry.optString("provider");
            // Linear scan of StreamingProvider for the entry's slug; an unknown slug leaves
            // provider null, and the entry is skipped below.
            for (StreamingProvider candidate : StreamingProvider.values()) {
                if (candidate.slug.equals(providerSlug)) {
                    provider = candidate;
                    break;
                }
            }
            // The id must be tt plus 1 to 12 digits, or one of three prefixes with a colon and 1
            // to 70 letters, digits, colons, underscores or hyphens. The kind must be movie or tv,
            // and the trimmed title must be 1 to 200 characters.
            if (!mediaId.matches("(tt[0-9]{1,12}|(?:streamradar|sweep|tmdb):[a-zA-Z0-9:_-]{1,70})")
                    || !("movie".equals(section) || "tv".equals(section))
                    || title.isEmpty()
                    || title.length() > 200
                    || provider == null) {
                continue;
            }
            String providerName = provider.displayName;
            String providerPackage = provider.packageName;
            // Titles whose provider package fails the caller's predicate are dropped.
            if (!installedPackages.test(providerPackage)) {
                continue;
            }
            String poster = entry.optString("poster");
            String safePoster = null;
            // Posters from the first allowed host are never used directly; for ids not in the tt
            // form, safePoster stays null.
            if ("btttr.cc".equals(httpsHost(poster))) {
                // For IMDb ids the poster is taken from metahub instead.
                if (mediaId.matches("tt[0-9]{1,12}")) {
                    safePoster =
                            "https://" + "images.metahub.space/poster/large/" + mediaId + "/img";
                }
            } else {
                // Any other poster is kept only if httpsHost accepts it and its host is in the
                // allow list; the background below follows the same rule.
                String allowedPosterHost = httpsHost(poster);
                safePoster = allowedPosterHost == null || !allowedImageHosts.contains(
                        allowedPosterHost) ? null : poster;
            }
            String background = entry.optString("background");
            String allowedBackgroundHost = httpsHost(background);
            String safeBackground =
                    allowedBackgroundHost == null || !allowedImageHosts.contains(
                            allowedBackgroundHost) ? null : background;
            // In the non-strict mode, an entry needs at least one usable image.
            if (requireLink || safePoster != null || safeBackground != null) {
                String row;
                String rowSelector = entry.optString("row");
                // Row key: provider-specific for provider, india for new, and trending for
                // anything else, including a missing value.
                switch (rowSelector) {
                    case "provider":
                        row = RecommendationHelper.buildRowKey(providerPackage);
                        break;
                    case "new":
                        row = "india";
                        break;
                    default:
                        row = "trending";
                }
                // Example: row trending, kind movie, id tt42 and slug s give trending:movie:tt42:s
                // in strict mode, or trending:movie:tt42 otherwise.
                String identity =
                        row
                                + ":"
                                + section
                                + ":"
                                + mediaId
                                + (requireLink ? ":".concat(provider.slug) : "");
                // A repeated identity keeps the first entry; in strict mode, managedCatalog then
                // counts fewer titles than entries and fails.
                if (!catalog.add(identity)) {
                    continue;
                }
                CardState titleState = new CardState();
                titleState.ready = requireLink;
                // In strict mode, the editorial rank is clamped to 0..10, so 15 becomes 10 and -3
                // becomes 0; otherwise it is 0.
                titleState.count = requireLink ? Math.max(0,
                        Math.min(10, entry.optInt("editorial_rank", 0))) : 0;
                // CardState fields are reused: label holds the media id, homeTeam the title,
                // awayTeam the provider package, venue its display name, pickId the row and
                // subtitle the region.
                titleState.label = mediaId;
                // Always zero or negative: a hashCode of -5 masks to 2147483643 and is stored as
                // -2147483643.
                titleState.sourceId = -(mediaId.hashCode() & 0x7fffffff);
                titleState.league = section;
                titleState.homeTeam = title;
                titleState.awayTeam = providerPackage;
                titleState.venue = providerName;
                titleState.pickId = row;
                titleState.subtitle = region;
                String language = entry.optString("language");
                // Only a language code of two lowercase letters is kept; anything else becomes
                // empty.
                titleState.title = language.matches("[a-z]{2}") ? language : "";
                titleState.genres = LanguageFilter.parseLanguages(entry.optJSONArray("languages"));
                titleState.status = ("movie".equals(section) ? "Film" : "Series")
                        + " \u00b7 "
                        + providerName;
                titleState.network = entry.optString("summary");
                titleState.extra = entry.optString("cast");
                titleState.provider = "IMDb";
                double catalogRating = entry.optDouble("rating", 0.0);
                // Ratings outside (0, 10] become 0, so 7.8 is kept and 11 is dropped.
                titleState.progress =
                        catalogRating > 0.0 && catalogRating <= 10.0 ? (float) catalogRating : 0.0f;
                String released = entry.optString("released");
                // The release date is kept only in yyyy-mm-dd shape and the year only as four
                // digits; neither is checked as a real date.
                titleState.airDate = released.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                        ? released
                        : "";
                String year = entry.optString("year");
                titleState.country = year.matches("[0-9]{4}") ? year : "";
                titleState.cachedUrl = safePoster;
                titleState.cachedPath = safeBackground;
                titleState.thumbFile = safePoster == null
                        ? null
                        : imageFile(catalogDir, safePoster);
                // Without a background the poster file is used in its place.
                titleState.cacheFile = safeBackground == null
                        ? titleState.thumbFile
                        : imageFile(catalogDir, safeBackground);
                // Strict mode keeps the unresolved paths in logoFile and posterFile and adds
                // alternate images under an alternates subdirectory. FileResolver then picks the
                // final thumbnail and background files.
                if (requireLink) {
                    titleState.logoFile = titleState.thumbFile;
                    titleState.posterFile = titleState.cacheFile;
                    titleState.localPath =
                            alternateImageUrl(entry.optString("poster_alt"), safePoster);
                    titleState.localUrl =
                            alternateImageUrl(entry.optString("background_alt"), safeBackground);
                    File alternateDir = new File(catalogDir, "alternates");
                    titleState.backdropFile = titleState.localPath == null
                            ? null
                            : imageFile(alternateDir, titleState.localPath);
                    titleState.stillFile = titleState.localUrl == null
                            ? null
                            : imageFile(alternateDir, titleState.localUrl);
                    // One timestamp is shared by both resolveFile calls, so both judge against the
                    // same moment.
                    long artworkNow = System.currentTimeMillis();
                    titleState.thumbFile = FileResolver.resolveFile(
                            titleState.cacheKey(),
                            titleState.thumbFile,
                            titleState.backdropFile,
                            true,
                            artworkNow);
                    titleState.cacheFile = FileResolver.resolveFile(
                            titleState.cacheKey(),
                            titleState.cacheFile,
                            titleState.stillFile,
                            false,
                            artworkNow);
                }
                String watchUrl = entry.optString("link");
                String watchHost = httpsHost(watchUrl);
                // A watch link is accepted only for an HTTPS host listed in the provider's domains
                // and with a non-empty path; otherwise overview stays unset.
                if (watchHost != null && provider.domains.contains(watchHost) && !Uri.parse(watchUrl)
                        .getPathSegments()
                        .isEmpty()) {
                    // Stored as an intent URI string.
                    titleState.overview = TitleDataHelper.streamingIntent(titleState, watchUrl).toUri(
                            Intent.URI_INTENT_SCHEME);
                }
                titles.add(titleState);
            }
        }
        return titles;
    }

    /**
     * Strict validation: the list must exist and hold at most 192 entries, and every entry must
     * survive parsing, so one rejected or duplicate entry fails the whole catalog.
     */
    public static ArrayList managedCatalog(
            JSONObject catalogJson, String region, File catalogDir) throws IOException {
        JSONArray titlesArray = catalogJson.optJSONArray("titles");
        if (titlesArray == null || titlesArray.length() > MAX_MANAGED_TITLES) {
            throw new IOException("Invalid Sweep TV catalog size");
        }
        ArrayList titles = readCatalogTitle(
                catalogJson,
                region,
                catalogDir,
                new FilterPredicate(4),
                true);
        if (titles.size() != titlesArray.length()) {
            throw new IOException("Invalid or duplicate Sweep TV catalog title");
        }
        return titles;
    }

    /**
     * Returns the candidate if it is a TMDB image URL that names a different image
     * than the primary URL, otherwise null.
     */
    public static String alternateImageUrl(String candidate, String primary) {
        // The path must be a size segment (w plus 2 to 4 digits, or original), then a file name
        // ending in jpg, jpeg, png or webp.
        if ("image.tmdb.org".equals(httpsHost(candidate))
                && !candidate.equals(primary)
                && Uri.parse(candidate).getPath().matches("/t/p/(w[0-9]{2,4}|original)/[A-Za-z0-9_.-]+\\.(jpg|jpeg|png|webp)")) {
            // The same file name counts as the same image even at different sizes, so
            // .../w500/a.jpg against .../original/a.jpg returns null.
            if (primary != null && Uri.parse(candidate).getLastPathSegment().equals(
                    Uri.parse(primary).getLastPathSegment())) {
                return null;
            }
            return candidate;
        }
        return null;
    }

    /**
     * Returns the lowercased host of an HTTPS URI that has no user info and either no port or port
     * 443; otherwise returns null. Port 8443, a user-info part or an http scheme all give null,
     * and malformed input gives null through the caught exception. The value must not be null.
     */
    public static String httpsHost(String value) {
        try {
            URI uri = URI.create(value);
            int port = uri.getPort();
            return "https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getUserInfo() == null
                    && (port == -1 || port == 443)
                    ? uri.getHost().toLowerCase(Locale.ROOT)
                    : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The file name is ArtworkCache.hashString of the URL plus .jpg, whatever the image format.
     */
    public static File imageFile(File catalogDir, String sourceUrl) {
        return new File(catalogDir, ArtworkCache.hashString(sourceUrl).concat(".jpg"));
    }

    public static byte[] readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Checked before writing, so the body never exceeds 524,288 bytes: with 520,192
            // buffered, an 8,192-byte read would reach 528,384 and throws.
            if (output.size() + read > MAX_CATALOG_BYTES) {
                throw new IOException("Managed catalog exceeds its size limit");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    // Maps a provider package to its catalog slug, or "" if none matches.
    public static String providerSlug(String packageName) {
        // One package is mapped explicitly before the StreamingProvider scan.
        if ("com.xiaomitv.sonyliv".equals(packageName)) {
            return "sony-liv";
        }
        for (StreamingProvider provider : StreamingProvider.values()) {
            if (provider.packageName.equals(packageName)) {
                return provider.slug;
            }
        }
        return "";
    }

    /**
     * SneakyThrows lets the IOExceptions below escape without a throws clause.
     */
    @SneakyThrows
    public static void downloadManagedCatalog(File catalogDir, String region) {
        // Only a plain HTTPS base URL on the default port is used.
        if (httpsHost(CATALOG_BASE_URL) == null) {
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                CATALOG_BASE_URL
                        + "/"
                        + region
                        + ".json").openConnection();
        // Redirects are not followed, so any 3xx response counts as unavailable.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(5000);
        byte[] body;
        try {
            // Only status 200 is accepted; the finally block disconnects in every case.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Sweep TV catalog unavailable");
            }
            try (InputStream stream = connection.getInputStream()) {
                body = readLimited(stream);
            }
        } finally {
            connection.disconnect();
        }
        // The body is decoded as UTF-8, and malformed JSON throws from the JSONObject constructor.
        var json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        // Used only for validation, and the parsed list is discarded; any failure throws before
        // the stored copy is replaced.
        managedCatalog(json, region, catalogDir);
        // The raw body is saved as the region's .json file through AtomicFile, so readers see
        // either the old file or the whole new one.
        var restorePoint = new AtomicFile(new File(catalogDir, region.concat(".json")));
        FileOutputStream output = restorePoint.startWrite();
        try {
            output.write(body);
            restorePoint.finishWrite(output);
        } catch (IOException exception) {
            // On a failed write, the partial file is discarded, the previous copy is kept, and the
            // error is rethrown.
            restorePoint.failWrite(output);
            throw exception;
        }
    }
}
