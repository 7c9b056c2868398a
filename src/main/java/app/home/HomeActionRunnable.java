/*
 * Runs one of many home-screen actions, chosen by the action code given at construction, against a
 * target that each case casts to HomeActivity or to a View. Most cases are short: they toggle or
 * store a preference, change the selection, or open a page, and then tell the activity to rebuild
 * or refresh. Case 3 is the long path: it reads the system Watch Next programs, turns up to 16 of
 * them into CardState cards with cached artwork, and merges them with HomeUtils data. It then
 * deletes stale artwork files, adds recently used cards, fills in titles, genres and language, and
 * posts the cards to the UI thread as a LoadTask. Any Throwable from the switch is rethrown
 * unchanged through sneakyThrow, so run() keeps the plain Runnable signature.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Immutable after construction: each instance carries one action code, its target and one integer
 * argument, and can be posted or wrapped more than once.
 */
public final class HomeActionRunnable implements Runnable {
    /**
     * Selects the switch case in run(); codes 0 to 16 have their own cases and any other value
     * goes to the default case.
     */
    public final int action;
    /**
     * Cast in run() to HomeActivity for codes 0 to 16 and to View for every other code, so a
     * caller must pair the code with a target of the matching type or the cast throws
     * ClassCastException.
     */
    public final KeyEvent.Callback target;
    /**
     * Meaning depends on the action: a widget, dock, row or page index, a tab number, a rating
     * threshold or an input label number.
     */
    public final int argument;

    /**
     * The parameter order (target, argument, action) differs from the field order; nested calls
     * such as new HomeActionRunnable(activity, index, 12) pass the action code last.
     */
    public HomeActionRunnable(KeyEvent.Callback target, int argument, int action) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The outer try only catches what the cases throw so it can be rethrown through
        // sneakyThrow; nothing is handled here.
        try {
        switch (this.action) {
            case 0: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Flips the stored flag for this widget index; when no value is stored yet, the
                // default from isHdQuality(index) is read first and its negation is written.
                activity.prefs.edit().putBoolean(DeviceCapabilities.getWidgetPrefKey(index), !activity.prefs.getBoolean(DeviceCapabilities.getWidgetPrefKey(index), DeviceCapabilities.isHdQuality(index))).apply();
                // Redraws the meters only after apply() has updated the in-memory preference, so
                // they read the new value.
                activity.updateMeters();
                return;
            }
            case 1: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                activity.focusPick(index);
                return;
            }
            case 2: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Indices below dockItemCount address dock items and the rest address app rows;
                // with dockItemCount 5, index 7 selects app row 2.
                if (index < activity.dockItemCount) {
                    activity.selectDockItem(index);
                    return;
                }
                activity.selectAppRow(index - activity.dockItemCount);
                return;
            }
            case 3: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Nothing is loaded unless the argument still equals contentGeneration; any other
                // value makes this case return without posting a LoadTask.
                if (index == activity.contentGeneration) {
                    TitleDataHelper titleDataHelper = new TitleDataHelper(activity.catalog.getTitleIndex());
                    // The title index helper is reused below for title and genre lookups and for
                    // filling missing artwork on both the Watch Next and the recent cards.
                    MappingFunction mappingFunction = new MappingFunction(titleDataHelper, 0);
                    ArrayList watchNextCards = new ArrayList();
                    List cards = watchNextCards;
                    // All Watch Next artwork is cached in this folder, and the cleanup pass below
                    // deletes every file here whose name is not in keptFiles.
                    File artworkDir = new File(activity.getExternalFilesDir(null), "recent/watchnext");
                    boolean hideSpoilers = activity.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("hide_spoilers", false);
                    // Collects file names still used by a card; it grows throughout this case and
                    // must be complete before the cleanup loop runs.
                    HashSet keptFiles = new HashSet();
                    // The cursor is read by column index below, so these indexes follow this
                    // array's order: 0 package, 1 title, 5 watch-next type, 7 position, 8
                    // thumbnail, 9 poster, 11 browsable, 12 duration, 13 type.
                    String[] projection = {"package_name", "title", "episode_title", "season_display_number", "episode_display_number", "watch_next_type", "last_engagement_time_utc_millis", "last_playback_position_millis", "thumbnail_uri", "poster_art_uri", "intent_uri", "browsable", "duration_millis", "type", "canonical_genre", "release_date", "content_id"};
                    // Set when any row from the hard-coded package appears, even a row later
                    // filtered out, and passed to syncWatchNext.
                    boolean appleTvSeen = false;
                    watchNext: {
                        // True only once the whole cursor has been read and closed; it gates
                        // writing the JSON cache so that a failed or absent query never overwrites
                        // it.
                        boolean cursorRead = false;
                        boolean mergeWatchNext;
                        try {
                            // Sorting by last engagement, newest first, makes cursor position
                            // order the display order that the position sort below restores.
                            Cursor cursor = activity.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, projection, null, null, "last_engagement_time_utc_millis DESC");
                            try {
                                // A null cursor still yields cards from syncWatchNext, but the
                                // break skips the JSON cache write and the artwork cleanup.
                                if(cursor == null) {
                                    cards = HomeUtils.syncWatchNext(activity, cards, false, System.currentTimeMillis());
                                    ArtworkHelper.applyArtwork(activity, cards);
                                    break watchNext;
                                }
                                Log.i("GlassWatchNext", cursor.getCount() + " rows");
                                // Both lists store cursor positions rather than card data, so the
                                // row can be reread with moveToPosition after selection.
                                ArrayList positions = new ArrayList(16);
                                ArrayList repeatPositions = new ArrayList(16);
                                HashSet seenPackages = new HashSet();
                                // Prefer one row per package; further rows of a package only fill up the remaining slots
                                while(cursor.moveToNext() && positions.size() < 16) {
                                    String packageName = cursor.getString(0);
                                    boolean isAppleTv = "com.apple.atve.androidtv.appletv".equals(packageName);
                                    if(isAppleTv) {
                                        appleTvSeen = true;
                                    }
                                    // Null types become -1 and so fail the type filter.
                                    int watchNextType = cursor.isNull(5) ? -1 : cursor.getInt(5);
                                    // A null browsable column counts as browsable; only an
                                    // explicit 0 drops the row.
                                    boolean browsable = cursor.isNull(11) || cursor.getInt(11) != 0;
                                    // A row qualifies only with watch-next type 0 or 1, a
                                    // non-empty trimmed title, continue allowed for its package,
                                    // and a leanback launch intent, so every card can be opened.
                                    if((watchNextType == 0 || watchNextType == 1) && browsable && packageName != null && !RecommendationHelper.readCursorTrimmed(cursor, 1).isEmpty() && ProgramTitles.isContinueAllowed(activity, packageName) && activity.getPackageManager().getLeanbackLaunchIntentForPackage(packageName) != null) {
                                        // add() returns false for a package already seen, which
                                        // routes that row to the repeat list instead.
                                        if(seenPackages.add(packageName)) {
                                            positions.add(cursor.getPosition());
                                        }
                                        else if(repeatPositions.size() < 16) {
                                            repeatPositions.add(cursor.getPosition());
                                        }
                                    }
                                }
                                // Repeats fill only the free slots: with 10 distinct packages and
                                // 12 repeats, the first 6 repeats are added for 16 positions.
                                positions.addAll(repeatPositions.subList(0, Math.min(16 - positions.size(), repeatPositions.size())));
                                // Sorting the positions restores newest-first order after repeats
                                // were appended at the end.
                                Collections.sort(positions);
                                for(Object position: positions) {
                                    if(cursor.moveToPosition((Integer) position)) {
                                        String packageName = cursor.getString(0);
                                        // Safe without an isNull check because only rows whose
                                        // type was 0 or 1 were selected.
                                        int watchNextType = cursor.getInt(5);
                                        String title = RecommendationHelper.readCursorTrimmed(cursor, 1);
                                        String episodeTitle = RecommendationHelper.readCursorTrimmed(cursor, 2);
                                        String season = RecommendationHelper.readCursorTrimmed(cursor, 3);
                                        String episode = RecommendationHelper.readCursorTrimmed(cursor, 4);
                                        // Season "2" and episode "5" give "Season 2 · Episode 5";
                                        // with neither, a distinct episode title is used instead.
                                        StringBuilder episodeInfo = new StringBuilder();
                                        if(!season.isEmpty()) {
                                            episodeInfo.append("Season ");
                                            episodeInfo.append(season);
                                        }
                                        if(!episode.isEmpty()) {
                                            episodeInfo.append(episodeInfo.length() > 0 ? " · " : "");
                                            episodeInfo.append("Episode ");
                                            episodeInfo.append(episode);
                                        }
                                        if(episodeInfo.length() == 0 && !episodeTitle.isEmpty() && !episodeTitle.equals(title)) {
                                            episodeInfo.append(episodeTitle);
                                        }
                                        CardState cardState = new CardState();
                                        // The id is the hash of package, title and episode text
                                        // joined by newlines, so the same episode from the same
                                        // app always gets the same id.
                                        cardState.sourceId = (packageName + "\n" + title + "\n" + episodeInfo).hashCode();
                                        cardState.league = "watchnext";
                                        cardState.pickId = "recent";
                                        cardState.awayTeam = packageName;
                                        cardState.homeTeam = title;
                                        String appLabel;
                                        try {
                                            PackageManager packageManager = activity.getPackageManager();
                                            appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString().trim();
                                        }
                                        catch(Exception ignored) {
                                            appLabel = packageName;
                                        }
                                        cardState.venue = appLabel;
                                        // For example "Season 2 · Episode 5 · " followed by the
                                        // app label; with no episode text only the label remains.
                                        cardState.status = (episodeInfo.length() > 0 ? episodeInfo + " · " : "") + cardState.venue;
                                        long playbackPosition = cursor.isNull(7) ? 0L : cursor.getLong(7);
                                        long duration = cursor.isNull(12) ? 0L : cursor.getLong(12);
                                        // Progress is set only when both values are positive and
                                        // is capped at 1; position 1800000 of duration 3600000
                                        // gives 0.5.
                                        if(playbackPosition > 0L && duration > 0L) {
                                            cardState.score = Math.min(1.0f, ((float)playbackPosition) / duration);
                                        }
                                        cardState.updatedAt = cursor.isNull(6) ? 0L : cursor.getLong(6);
                                        cardState.overview = RecommendationHelper.readCursorTrimmed(cursor, 10).isEmpty() ? null : RecommendationHelper.readCursorTrimmed(cursor, 10);
                                        // The poster URI stands in when the thumbnail URI is
                                        // empty.
                                        String thumbnailUri = RecommendationHelper.readCursorTrimmed(cursor, 8).isEmpty() ? RecommendationHelper.readCursorTrimmed(cursor, 9) : RecommendationHelper.readCursorTrimmed(cursor, 8);
                                        int programType = cursor.isNull(13) ? -1 : cursor.getInt(13);
                                        cardState.cast = RecommendationHelper.typeName(programType);
                                        cardState.certificate = RecommendationHelper.mapGenres(RecommendationHelper.readCursorTrimmed(cursor, 14));
                                        cardState.airDate = RecommendationHelper.readCursorTrimmed(cursor, 15);
                                        cardState.releaseDate = RecommendationHelper.readCursorTrimmed(cursor, 16);
                                        // Program types 0, 1 and 2 count as feature items, which
                                        // allows wide posters as data artwork even for the
                                        // packages excluded below.
                                        boolean isFeature = programType == 0 || programType == 1 || programType == 2;
                                        // Artwork follows one of three paths: title artwork when
                                        // that preference is on, the spoiler-hiding path for type
                                        // 1 rows, or the default thumbnail and poster path.
                                        if(activity.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("continue_title_artwork", false)) {
                                            ArtworkHelper.setItemArtwork(activity, cardState, RecommendationHelper.readCursorTrimmed(cursor, 9), RecommendationHelper.readCursorTrimmed(cursor, 8), isFeature);
                                            if(cardState.thumbFile != null) {
                                                keptFiles.add(cardState.thumbFile.getName());
                                            }
                                        }
                                        else if(hideSpoilers && watchNextType == 1) {
                                            String posterUri = RecommendationHelper.readCursorTrimmed(cursor, 9);
                                            // The poster is downloaded only when it is non-empty
                                            // and differs from the thumbnail URI.
                                            File posterFile = !posterUri.isEmpty() && !posterUri.equals(RecommendationHelper.readCursorTrimmed(cursor, 8)) ? RecommendationHelper.cacheArtwork(activity, artworkDir, posterUri, 1280) : null;
                                            boolean landscapePoster = false;
                                            if(posterFile != null) {
                                                BitmapFactory.Options options = new BitmapFactory.Options();
                                                // Decoding bounds only reads the image size without
                                                // loading pixels; outWidth stays non-positive when
                                                // the file cannot be decoded, which keeps
                                                // landscapePoster false.
                                                options.inJustDecodeBounds = true;
                                                BitmapFactory.decodeFile(posterFile.getPath(), options);
                                                int outWidth = options.outWidth;
                                                landscapePoster = outWidth > 0 && outWidth > options.outHeight;
                                            }
                                            if(landscapePoster) {
                                                cardState.cacheFile = posterFile;
                                                // A landscape poster becomes data artwork for
                                                // feature items and for any package other than the
                                                // hard-coded one and those matched by isSonyLiv.
                                                if(isFeature || !("com.apple.atve.androidtv.appletv".equals(packageName) || ArtworkHelper.isSonyLiv(packageName))) {
                                                    cardState.dataFile = posterFile;
                                                }
                                            }
                                            else {
                                                // The episode thumbnail may give the story away, so only a blurred copy is shown
                                                File thumbnailFile = thumbnailUri.isEmpty() ? null : RecommendationHelper.cacheArtwork(activity, artworkDir, thumbnailUri, 1280);
                                                // The unblurred download is still added to keptFiles
                                                // below, so the cleanup does not delete it.
                                                cardState.cacheFile = thumbnailFile == null ? null : RecommendationHelper.blurArtwork(thumbnailFile);
                                                if(thumbnailFile != null) {
                                                    keptFiles.add(thumbnailFile.getName());
                                                }
                                                if(ArtworkCache.isPortrait(posterFile)) {
                                                    cardState.thumbFile = posterFile;
                                                }
                                            }
                                        }
                                        else {
                                            // Default path: the thumbnail is the main artwork, and
                                            // the poster can add a portrait cover, data artwork or
                                            // a wide replacement.
                                            cardState.cacheFile = thumbnailUri.isEmpty() ? null : RecommendationHelper.cacheArtwork(activity, artworkDir, thumbnailUri, 1280);
                                            String posterUri = RecommendationHelper.readCursorTrimmed(cursor, 9);
                                            File posterFile;
                                            if(posterUri.isEmpty()) {
                                                posterFile = null;
                                            }
                                            else if(posterUri.equals(thumbnailUri)) {
                                                posterFile = cardState.cacheFile;
                                            }
                                            else {
                                                posterFile = RecommendationHelper.cacheArtwork(activity, artworkDir, posterUri, 1280);
                                            }
                                            if(ArtworkCache.isPortrait(posterFile)) {
                                                cardState.thumbFile = posterFile;
                                            }
                                            // Non-feature items use a wide poster as data artwork
                                            // only when its URI differs from the thumbnail URI and
                                            // the package is neither the hard-coded one nor
                                            // matched by isSonyLiv.
                                            if(ArtworkCache.isWide(posterFile) && (isFeature || !posterUri.equals(RecommendationHelper.readCursorTrimmed(cursor, 8)) && !"com.apple.atve.androidtv.appletv".equals(packageName) && !ArtworkHelper.isSonyLiv(packageName))) {
                                                cardState.dataFile = posterFile;
                                            }
                                            // When only the poster is wide, it becomes the main
                                            // artwork; a portrait thumbnail is first moved to
                                            // thumbFile so it is not lost.
                                            if(ArtworkCache.isWide(posterFile) && !ArtworkCache.isWide(cardState.cacheFile)) {
                                                if(ArtworkCache.isPortrait(cardState.cacheFile)) {
                                                    cardState.thumbFile = cardState.cacheFile;
                                                }
                                                cardState.cacheFile = posterFile;
                                            }
                                        }
                                        if(cardState.dataFile != null) {
                                            keptFiles.add(cardState.dataFile.getName());
                                        }
                                        if(cardState.cacheFile != null) {
                                            keptFiles.add(cardState.cacheFile.getName());
                                        }
                                        watchNextCards.add(cardState);
                                    }
                                }
                            }
                            catch(Throwable throwable) {
                                if(cursor != null) {
                                    try {
                                        cursor.close();
                                    }
                                    catch(Throwable closeError) {
                                        throwable.addSuppressed(closeError);
                                    }
                                }
                                throw throwable;
                            }
                            // Reached only after the loop completes without throwing.
                            cursorRead = true;
                            cursor.close();
                            mergeWatchNext = true;
                        }
                        catch(SecurityException ignored) {
                            Log.w("GlassWatchNext", "No permission to read Watch Next");
                            mergeWatchNext = false;
                        }
                        catch(Exception exception) {
                            Log.w("GlassWatchNext", "Could not read Watch Next: " + exception.getClass().getSimpleName());
                            // Other errors still merge, so syncWatchNext can supply cards even
                            // when the query failed.
                            mergeWatchNext = true;
                        }
                        if(mergeWatchNext) {
                            cards = HomeUtils.syncWatchNext(activity, cards, appleTvSeen, System.currentTimeMillis());
                        }
                        ArtworkHelper.applyArtwork(activity, cards);
                        // Missing artwork is filled first from the title index and then from
                        // MappingFunction(activity, 2).
                        ArtworkHelper.fillMissingArtwork(cards, mappingFunction, new MappingFunction(activity, 2));
                        if(cursorRead) {
                            long now = System.currentTimeMillis();
                            // Filtering, cover lookup and the JSON write happen under the
                            // HomeUtils class lock, so another thread holding that lock cannot run
                            // in the middle of this update.
                            synchronized(HomeUtils.class) {
                                ArrayList cachedCards = new ArrayList();
                                for(Object item: cards) {
                                    CardState card = (CardState)item;
                                    // Watched cards and cards of the hard-coded package are left
                                    // out of the cached file.
                                    if(!card.watched && !"com.apple.atve.androidtv.appletv".equals(card.awayTeam)) {
                                        cachedCards.add(card);
                                    }
                                }
                                ArrayList coverlessCards = new ArrayList();
                                for(Object item: cachedCards) {
                                    CardState card = (CardState)item;
                                    // Non-favorite cards lacking either a portrait cover or wide
                                    // main artwork are sent to resolveRegionalCovers before the
                                    // cache is written.
                                    if(!card.favorite && (!ArtworkCache.isPortrait(card.thumbFile) || !ArtworkCache.isWide(card.cacheFile))) {
                                        coverlessCards.add(card);
                                    }
                                }
                                LauncherUtils.resolveRegionalCovers(activity, coverlessCards);
                                HomeUtils.writeWatchNextCache(activity, new File(activity.getNoBackupFilesDir(), "home-watchnext.json"), cachedCards, now);
                            }
                        }
                        // Marks the artwork of every merged card as in use, including cards added
                        // by syncWatchNext, so the cleanup keeps their files.
                        for(Object item: cards) {
                            CardState card = (CardState)item;
                            if(card.cacheFile != null) {
                                keptFiles.add(card.cacheFile.getName());
                            }
                            if(card.thumbFile != null) {
                                keptFiles.add(card.thumbFile.getName());
                            }
                        }
                        // When continue is not allowed for the hard-coded package, its separately
                        // loaded cards are not shown, yet their artwork names are still kept so
                        // the cleanup leaves their files.
                        if(!ProgramTitles.isContinueAllowed(activity, "com.apple.atve.androidtv.appletv")) {
                            for(Object item: HomeUtils.loadAppleWatchNext(activity, System.currentTimeMillis())) {
                                CardState card = (CardState)item;
                                if(card.cacheFile != null) {
                                    keptFiles.add(card.cacheFile.getName());
                                }
                                if(card.thumbFile != null) {
                                    keptFiles.add(card.thumbFile.getName());
                                }
                            }
                        }
                        // Remove cached artwork that no card refers to any more
                        File[] cachedFiles = artworkDir.listFiles();
                        // listFiles() returns null when the folder does not exist or cannot be
                        // read, and then nothing is deleted.
                        if(cachedFiles != null) {
                            for(int fileIndex = 0; fileIndex < cachedFiles.length; ++fileIndex) {
                                File cachedFile = cachedFiles[fileIndex];
                                // Any file not named by a kept card is deleted, including files
                                // from earlier runs.
                                if(!keptFiles.contains(cachedFile.getName())) {
                                    cachedFile.delete();
                                }
                            }
                        }
                        Log.i("GlassWatchNext", cards.size() + " to show");
                    }
                    // Recent cards are loaded even when the Watch Next block ended early, and they
                    // follow the Watch Next cards in allCards.
                    ArrayList recentCards = RecentStore.loadRecent(activity);
                    ArtworkHelper.applyArtwork(activity, recentCards);
                    ArrayList allCards = new ArrayList(cards);
                    allCards.addAll(recentCards);
                    if(!allCards.isEmpty()) {
                        for(Object item: allCards) {
                            CardState card = (CardState)item;
                            // Cards from packages matched by isYouTubePackage skip all title,
                            // genre and language enrichment.
                            if(!ProgramTitles.isYouTubePackage(card.awayTeam)) {
                                if(card.title.isEmpty()) {
                                    String cachedTitle = "";
                                    if(!card.title.isEmpty()) {
                                        cachedTitle = card.title;
                                    }
                                    else {
                                        CardState cachedMatch = titleDataHelper.findCachedMatch(card);
                                        if(cachedMatch != null) {
                                            cachedTitle = cachedMatch.title;
                                        }
                                    }
                                    card.title = cachedTitle;
                                }
                                // Genres come from the title index only when the card has none and
                                // specialArtworkId returns 0; getOrDefault with an empty list
                                // makes a missing key give no match.
                                if(card.genres.isEmpty() && ArtworkHelper.specialArtworkId(card, card.cacheFile) == 0) {
                                    CardState match = TitleDataHelper.findMatch(card, (List) ((HashMap)titleDataHelper.value).getOrDefault(TitleDataHelper.titleKey(card), Collections.EMPTY_LIST));
                                    if(match != null) {
                                        card.genres = match.genres;
                                    }
                                }
                                // The language is read from this card's cached metadata file, so
                                // no network access is needed in this pass.
                                TitleDataHelper.applyOriginalLanguage(card, ArtworkCache.readMeta(TitleDataHelper.cacheFile(activity, card)));
                            }
                        }
                        // Only the recent cards get missing artwork here, using
                        // MappingFunction(activity, 1); the Watch Next cards were filled earlier
                        // with mode 2.
                        ArtworkHelper.fillMissingArtwork(recentCards, new MappingFunction(titleDataHelper, 0), new MappingFunction(activity, 1));
                        // contentGeneration is read again here, so if it changed during the work
                        // above the network detail lookups are skipped; an empty catalog also
                        // skips them.
                        if(index == activity.contentGeneration && !activity.catalog.buildRows().isEmpty()) {
                            File sourceArtworkDir = ArtworkCache.getArtworkDir(activity);
                            String tmdbKey = ArtworkHelper.getTmdbKey(activity);
                            // Without a key no ArtworkSource is built and the lookup loop does not
                            // run.
                            ArtworkSource artworkSource = tmdbKey == null ? null : new ArtworkSource(tmdbKey, activity, sourceArtworkDir);
                            if(artworkSource != null) {
                                long now = System.currentTimeMillis();
                                for(Object item: allCards) {
                                    CardState card = (CardState)item;
                                    // Checks the interrupt flag before each card, so an
                                    // interrupted thread stops fetching and moves on to posting
                                    // the cards.
                                    if(Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    if(card.genres.isEmpty() && !ProgramTitles.isYouTubePackage(card.awayTeam) && ProgramTitles.isContinueAllowed(activity, card.awayTeam)) {
                                        File metaFile = TitleDataHelper.cacheFile(activity, card);
                                        JSONObject meta = ArtworkCache.readMeta(metaFile);
                                        TitleDataHelper.applyOriginalLanguage(card, meta);
                                        // Retry a failed lookup at most every 30 minutes
                                        if(card.genres.isEmpty() && now - meta.optLong("attempt") >= 1800000L) {
                                            // optLong returns 0 when no attempt is stored, so a
                                            // first lookup always runs; an attempt stored 1000000
                                            // ms ago is skipped, one stored 1800000 ms ago is
                                            // retried.
                                            try {
                                                JSONObject details = TitleDataHelper.fetchDetails(card, artworkSource);
                                                TitleDataHelper.applyOriginalLanguage(card, details);
                                                // The attempt time is stored with the fetched
                                                // details, so the next run reads it back as the
                                                // retry timer.
                                                ArtworkCache.writeMeta(metaFile, details.put("attempt", now));
                                            }
                                            catch(Exception ignored) {
                                                // One failed fetch stops the lookups for all
                                                // remaining cards in this run.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The built Watch Next and recent lists are handed to the UI thread through
                    // runOnUiThread.
                    activity.runOnUiThread(new LoadTask(activity, index, cards, recentCards));
                }
                return;
            }
            case 4: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Selects the dock item at the argument index directly, with no split against
                // dockItemCount.
                activity.selectDockItem(index);
                return;
            }
            case 5: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Opens the button dialog for this index with an empty string as its second
                // argument.
                activity.showButtonDialog(index, "");
                return;
            }
            case 6: {
                Activity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Channels are loaded before the UI thread is involved; only the ready list is
                // passed to TaskRunnable with mode 1.
                ArrayList channels = RecommendationHelper.loadChannels(activity);
                activity.runOnUiThread(new TaskRunnable(activity, index, channels, 1));
                return;
            }
            case 7: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Posts action 12 through runWithGuard, which shows the edit dock page one below
                // the argument.
                activity.runWithGuard(new HomeActionRunnable(activity, index, 12));
                return;
            }
            case 8: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Posts action 11 through runWithGuard, which shows the edit dock page one above
                // the argument.
                activity.runWithGuard(new HomeActionRunnable(activity, index, 11));
                return;
            }
            case 9: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Index 1 toggles the trending tab and every other index toggles the recently
                // released tab, storing the opposite of isTabShown(index).
                activity.prefs.edit().putBoolean(index == 1 ? "show_trending_tab" : "show_recently_released_tab", !activity.isTabShown(index)).apply();
                activity.buildHomeLists(System.currentTimeMillis());
                activity.updatePicksCaption();
                // Rows are rebuilt from position 0 because adding or removing a tab changes the
                // row layout.
                activity.rebuildRows(0, false);
                if(activity.isTabShown(index)) {
                    // Content is refreshed only when the tab has just become visible, not when it
                    // was hidden.
                    activity.refreshHomeContent();
                }
                return;
            }
            case 10: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // The argument itself is stored as the minimum rating threshold.
                activity.prefs.edit().putInt("minimum_imdb_rating", index).apply();
                activity.buildHomeLists(System.currentTimeMillis());
                // Rebuilt rows keep the picks row selection, since only its filtering changed.
                activity.rebuildRows(activity.picksRow.getCurrentIndex(), true);
                activity.hasPendingRefresh(activity.channelRows);
                // The follow-up HomeActionTask4 in mode 2 runs through runWhenPageActive under the
                // given label.
                activity.runWhenPageActive("Minimum IMDb rating", new HomeActionTask4(activity, 2));
                return;
            }
            case 11: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Action 11 moves to the next edit dock page; 8 posts it through runWithGuard.
                activity.showEditDockPage(index + 1);
                return;
            }
            case 12: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Action 12 moves to the previous edit dock page; 7 posts it through runWithGuard.
                activity.showEditDockPage(index - 1);
                return;
            }
            case 13: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Updates the tile at the argument index with 0 as the second value.
                activity.updateTile(index, 0);
                return;
            }
            case 14: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // The section id is stored before reopenScreen runs, which receives the same
                // index.
                activity.appSectionId = index;
                activity.reopenScreen(index, "Sweep TV settings");
                // Focus goes back to the last focused view after the screen reopens.
                activity.restoreFocus(activity.lastFocusedView);
                return;
            }
            case 15: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Opens settings at the argument index.
                activity.showSettings(index);
                return;
            }
            case 16: {
                HomeActivity activity = (HomeActivity) this.target;
                int index = this.argument;
                // Behaves like action 2: indices below dockItemCount pick dock items and the rest
                // pick app rows.
                if(index < activity.dockItemCount) {
                    activity.selectDockItem(index);
                    return;
                }
                activity.selectAppRow(index - activity.dockItemCount);
                return;
            }
            default: {
                // The default case uses the target as a View, so its callers must pass a View
                // rather than the activity.
                View view = (View) this.target;
                int index = this.argument;
                // A detached view is left unchanged and nothing else happens.
                if(view.isAttachedToWindow()) {
                    String label;
                    // Argument values 1 to 4 each choose a fixed input label for setInputStatus.
                    if(index == 1) {
                        label = "1080p H.264";
                    }
                    else if(index == 2) {
                        label = "1080p SDR";
                    }
                    else if(index == 3) {
                        label = "4K SDR";
                    }
                    else if(index == 4) {
                        label = "4K Dolby Vision";
                    }
                    else {
                        throw null;
                    }
                    HomeActivity.setInputStatus(view, label);
                }
                return;
            }
        }
        }
        catch (Throwable tt) {
          // sneakyThrow never returns; the throw keyword only satisfies the compiler, and the
          // original Throwable, checked or not, reaches the caller unwrapped.
          throw sneakyThrow(tt);
        }
    }

  /**
   * The unchecked cast to T erases at runtime, so any Throwable is rethrown as is while the
   * compiler treats it as an unchecked exception and run() needs no throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable tt)
      throws T {
    throw (T) tt;
  }
}
