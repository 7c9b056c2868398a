/*
 * Runs off the UI thread and builds home rows from the system TV provider. For each enabled
 * section from RecommendationHelper.loadChannels it queries the channel's preview programs, keeps
 * the browsable ones and sorts them. It then turns up to fifteen of them into CardState objects,
 * which it appends to section.items. Card artwork is cached in a channels folder under the
 * external files directory, and every file a card uses is recorded so that the others can be
 * deleted at the end. Rows with cards collect in loaded, which is posted with HomeUpdateTask2 kind
 * 13 after each row when notifyUi is set, and always with HomeUpdateTask2 kind 1 when the loop
 * ends or is interrupted.
 */
package app.home;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.util.Log;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads the preview programs of every enabled channel into that channel's cards, hands the
 * channels that have cards to the UI thread and deletes cached artwork that no card uses.
 */
public final class ChannelRowsLoader implements Runnable {
    public final HomeActivity activity;
    /**
     * When false, rows reach the UI only once, through the final HomeUpdateTask2, and not after
     * each row as well.
     */
    public final boolean notifyUi;

    public ChannelRowsLoader(HomeActivity activity, boolean notifyUi) {
        this.activity = activity;
        this.notifyUi = notifyUi;
    }

    @Override
    public void run() {
        File cacheDir = new File(
                activity.getExternalFilesDir(null), "channels");
        HashSet<String> usedKeys = new HashSet<>();
        ArrayList<Section> loaded = new ArrayList<>();
        for (Section section : (ArrayList<Section>) RecommendationHelper.loadChannels(activity)) {
            // The check runs once per section, so an interrupt takes effect between channels and
            // never in the middle of one. Returning here also skips the stale-file cleanup, so
            // artwork of sections not yet read is kept.
            if (Thread.currentThread().isInterrupted()) {
                // Stop early, but still hand over the rows read so far.
                activity.runOnUiThread(new HomeUpdateTask2(activity, loaded, 1));
                return;
            }
            if (!section.stale) continue;
            ArrayList<CardState> cards = section.items;
            // The f* constants below are positions in this array, not cursor column indexes;
            // cursorFields maps each position to the real index.
            String[] columns = {
                    "title",
                    "short_description",
                    "poster_art_uri",
                    "thumbnail_uri",
                    "intent_uri",
                    "browsable",
                    "season_display_number",
                    "episode_display_number",
                    "episode_title",
                    "weight",
                    "last_engagement_time_utc_millis",
                    "type",
                    "release_date",
            };
            // The projection is null, so every column comes back. getColumnIndex gives -1 for any
            // name the provider lacks, and each read below checks for that.
            try (Cursor cursor = activity.getContentResolver().query(
                    TvContract.buildPreviewProgramsUriForChannel(section.updatedAt),
                    null, null, null, null)) {
                if (cursor != null) {
                    int fTitle = 0;
                    int fDescription = 1;
                    int fImage = 2;
                    int fThumb = 3;
                    int fIntent = 4;
                    int fBrowsable = 5;
                    int fSeason = 6;
                    int fEpisode = 7;
                    int fEpisodeTitle = 8;
                    int fWeight = 9;
                    int fLastEngagement = 10;
                    int fType = 11;
                    int fRelease = 12;
                    int[] cursorFields = new int[columns.length];
                    for (int index = 0; index < cursorFields.length; index++)
                        cursorFields[index] = cursor.getColumnIndex(columns[index]);
                    // Remember the position of each visible row together with its last
                    // engagement time and weight, which the sort below works on.
                    ArrayList<Integer> ordered = new ArrayList<>();
                    ArrayList<long[]> dates = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        // browsable = 0 hides a row; a missing column or NULL counts as visible.
                        if (cursorFields[fBrowsable] >= 0 && !cursor.isNull(cursorFields[fBrowsable])
                                && cursor.getInt(cursorFields[fBrowsable]) == 0) continue;
                        // Only the row position is stored, so the cursor is moved back with
                        // moveToPosition when the card is built.
                        ordered.add(cursor.getPosition());
                        // A missing or NULL engagement time or weight counts as 0; for example, a
                        // row with only weight 7 stores {0, 7}.
                        dates.add(new long[] {
                                cursorFields[fLastEngagement] >= 0 && !cursor.isNull(cursorFields[fLastEngagement])
                                        ? cursor.getLong(cursorFields[fLastEngagement]) : 0,
                                cursorFields[fWeight] >= 0 && !cursor.isNull(cursorFields[fWeight])
                                        ? cursor.getLong(cursorFields[fWeight]) : 0,
                        });
                    }
                    // order holds indexes into ordered and dates, so the comparator can look up
                    // each row's pair while the position list stays untouched.
                    ArrayList<Integer> order = new ArrayList<>();
                    for (int index = 0; index < ordered.size(); index++) order.add(index);
                    order.sort(new OrderComparator(dates, 0));
                    for (int index : order) {
                        // section.items is not cleared here, so cards already in the list count
                        // toward the limit of 15; rows past the limit are never read.
                        if (cards.size() >= 15) break;
                        cursor.moveToPosition(ordered.get(index));
                        CardState card = new CardState();
                        card.league = "channel";
                        card.pickId = section.id;
                        card.awayTeam = section.title;
                        card.homeTeam = RecommendationHelper.readCursorString(cursor, cursorFields[fTitle]);
                        String season = RecommendationHelper.readCursorString(cursor, cursorFields[fSeason]);
                        String episode = RecommendationHelper.readCursorString(cursor, cursorFields[fEpisode]);
                        String episodeTitle = RecommendationHelper.readCursorString(cursor, cursorFields[fEpisodeTitle]);
                        String description = RecommendationHelper.readCursorString(cursor, cursorFields[fDescription]);
                        // Parts are joined with a middle dot only when something comes before
                        // them: season 2, episode 5 and episode title "Pilot" give "Season 2 ·
                        // Episode 5 · Pilot". With none of the three, the short description is
                        // used.
                        StringBuilder status = new StringBuilder();
                        if (!season.isEmpty()) status.append("Season ").append(season);
                        if (!episode.isEmpty()) status.append(status.length() > 0 ? " · " : "").append("Episode ").append(episode);
                        // An episode title that only repeats the title is left out.
                        if (!episodeTitle.isEmpty() && !episodeTitle.equals(card.homeTeam))
                            status.append(status.length() > 0 ? " · " : "").append(episodeTitle);
                        card.status = status.length() > 0 ? status.toString() : description;
                        // A missing or NULL type is passed to typeName as -1.
                        card.cast = RecommendationHelper.typeName(cursorFields[fType] >= 0 && !cursor.isNull(cursorFields[fType])
                                ? cursor.getInt(cursorFields[fType]) : -1);
                        card.airDate = RecommendationHelper.readCursorString(cursor, cursorFields[fRelease]);
                        // The intent URI is kept in overview, and an empty string becomes null.
                        card.overview = RecommendationHelper.readCursorString(cursor, cursorFields[fIntent]).isEmpty()
                                ? null : RecommendationHelper.readCursorString(cursor, cursorFields[fIntent]);
                        // The thumbnail is preferred; the poster art is used only when the
                        // thumbnail is empty.
                        String imageUrl = !RecommendationHelper.readCursorString(cursor, cursorFields[fThumb]).isEmpty()
                                ? RecommendationHelper.readCursorString(cursor, cursorFields[fThumb])
                                : RecommendationHelper.readCursorString(cursor, cursorFields[fImage]);
                        // The section id, title and image URL are joined with newlines before
                        // hashing, so the same program with different artwork gets a different id.
                        card.sourceId = (section.id + "\n" + card.homeTeam + "\n" + imageUrl).hashCode();
                        // Cards from sources matched by this ArtworkHelper check get their artwork
                        // through setItemArtwork instead of the file cache, so they add nothing to
                        // usedKeys.
                        if (ArtworkHelper.isSonyLiv(section.title)) {
                            ArtworkHelper.setItemArtwork(activity, card, null, null, false);
                        } else {
                            File file = imageUrl.isEmpty() ? null : RecommendationHelper.cacheArtwork(
                                    activity, cacheDir, imageUrl, 440);
                            card.cacheFile = file;
                            // Recording the file name keeps this artwork from being deleted by the
                            // cleanup after the loop.
                            if (card.cacheFile != null) usedKeys.add(card.cacheFile.getName());
                        }
                        cards.add(card);
                    }
                }
            } catch (Exception e) {
                // A failing query only skips the rest of this section. Cards added before the
                // failure stay, and the row can still be shown.
                Log.w("GlassChannels", "Couldn't read " + section.id + ": " + e);
            }
            if (!cards.isEmpty()) {
                loaded.add(section);
                // Each row with cards is handed over as soon as it is read, if asked to.
                ArrayList<Section> rows = new ArrayList<>(loaded);
                if (notifyUi) activity.runOnUiThread(
                        new HomeUpdateTask2(activity, rows, 13));
            }
        }
        // This runs after every section has been read, so usedKeys names all artwork in use, and
        // files left only by disabled sections are removed too. A null listing skips the cleanup.
        File[] stale = cacheDir.listFiles();
        if (stale != null) for (File file : stale) if (!usedKeys.contains(file.getName())) file.delete();
        Log.i("GlassChannels", loaded.size() + " rows shown");
        // The final post always carries the full list, even when notifyUi is false or no row had
        // cards.
        activity.runOnUiThread(new HomeUpdateTask2(
                activity, loaded, 1));
    }
}
