/*
 * Chooses between a default and a preferred photo file. A choice is memoized in a static,
 * insertion-ordered map that is wiped whenever the six-hour generation index changes.
 * pruneCacheDir trims a directory by file count and total size.
 */
package app.home;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;

public abstract class FileResolver {
    public static final LinkedHashMap<String, File> resolvedCache = new LinkedHashMap<>();
    public static long cacheKey = Long.MIN_VALUE;
    public static final long randomSalt = new SecureRandom().nextLong();

    public static synchronized File resolveFile(String photoUri, File defaultPhoto, File preferredPhoto,
                                                boolean preferPortrait, long generatedAtMs) {
        long generationKey = RecommendationHelper.getSixHourIndex(generatedAtMs);
        // When the generation changes, the whole memo is cleared, so choices can flip once per
        // generation.
        if (cacheKey != generationKey) {
            resolvedCache.clear();
            cacheKey = generationKey;
        }
        if (preferredPhoto == null) return defaultPhoto;

        String cacheKeyName = photoUri + ":" + preferPortrait + ":" + defaultPhoto + ":" + preferredPhoto;
        if (resolvedCache.containsKey(cacheKeyName)) {
            File cached = resolvedCache.get(cacheKeyName);
            // A cached file that no longer exists yields the default, but the stale entry is kept.
            return cached == null || !cached.isFile() ? defaultPhoto : cached;
        }

        boolean matchesOrientation = preferPortrait ? ArtworkCache.isPortrait(preferredPhoto)
                : ArtworkCache.isWide(preferredPhoto);
        File result = defaultPhoto;
        if (matchesOrientation) {
            // Without a usable default, always take the preferred file; otherwise alternate per generation.
            boolean shouldRotate = defaultPhoto == null || !defaultPhoto.isFile()
                    || ((photoUri.hashCode() ^ randomSalt) + generationKey & 1L) != 0L;
            result = shouldRotate ? preferredPhoto : defaultPhoto;
        }

        // The first key of a LinkedHashMap is the oldest inserted, so at 1024 entries the oldest
        // one is evicted before adding.
        if (resolvedCache.size() >= 1024) resolvedCache.remove(resolvedCache.keySet().iterator().next());
        resolvedCache.put(cacheKeyName, result);
        return result;
    }

    public static void pruneCacheDir(File directory) {
        File[] files = directory.listFiles(new CacheFileFilter(2));
        if (files == null) return;
        Arrays.sort(files, new SortComparator(2));
        long totalBytes = 0;
        for (int i = 0; i < files.length; i++) {
            totalBytes += files[i].length();
            // 50_331_648 is 48 × 1024 × 1024. The file that pushes the total past it is deleted,
            // and because the total keeps growing, every later file is too. Which files survive
            // depends on the sort order above.
            if (i >= 128 || totalBytes > 50_331_648L) {
                files[i].delete();
            }
        }
    }
}
