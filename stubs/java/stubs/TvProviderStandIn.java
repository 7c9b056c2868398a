/*
 * Stand-in for the TV provider (android.media.tv, TvContract), used by the start and the tests,
 * which Robolectric lacks. A ContentProvider over an in-memory SQLite database with the tables
 * channel, preview_program and watch_next_program; it answers query, insert, update and delete
 * on TvContract's URIs (.../channel[/id], .../preview_program[/id], .../watch_next_program[/id])
 * and their filters (?channel=<id> for preview programs, ?input=<id> and ?browsable_only=true
 * for channels), and notifies observers of changes. Register it with register().
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.tv.TvContract;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TvProviderStandIn extends ContentProvider {
    private static final String CHANNEL_COLUMNS = "package_name, input_id, type, service_type,"
            + " original_network_id, transport_stream_id, service_id, display_number, display_name,"
            + " network_affiliation, description, video_format, browsable, searchable, locked,"
            + " transient, app_link_icon_uri, app_link_poster_art_uri, app_link_text,"
            + " app_link_color, app_link_intent_uri, internal_provider_id, internal_provider_data,"
            + " internal_provider_flag1, internal_provider_flag2, internal_provider_flag3,"
            + " internal_provider_flag4, version_number, logo";
    private static final String PROGRAM_COLUMNS = "package_name, channel_id, watch_next_type,"
            + " title, short_description, long_description, type, poster_art_uri,"
            + " poster_art_aspect_ratio, thumbnail_uri, thumbnail_aspect_ratio, logo_uri,"
            + " intent_uri, preview_video_uri, preview_audio_uri, browsable, searchable, transient,"
            + " live, weight, content_id, release_date, season_display_number, season_title,"
            + " episode_display_number, episode_title, duration_millis,"
            + " last_playback_position_millis, last_engagement_time_utc_millis,"
            + " start_time_utc_millis, end_time_utc_millis, canonical_genre, content_rating,"
            + " audio_language, author, availability, starting_price, offer_price, item_count,"
            + " interaction_type, interaction_count, review_rating, review_rating_style,"
            + " video_width, video_height, tv_series_item_type, series_id, internal_provider_id,"
            + " internal_provider_data, internal_provider_flag1, internal_provider_flag2,"
            + " internal_provider_flag3, internal_provider_flag4, version_number,"
            + " logo_content_description, genre, split_id";
    private SQLiteDatabase db;

    /** Registers a fresh, empty stand-in for the TvContract authority and returns it. */
    public static TvProviderStandIn register() {
        return Robolectric.buildContentProvider(TvProviderStandIn.class)
                .create(TvContract.AUTHORITY).get();
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CHANNEL_COLUMNS + ")");
        for (String table : new String[] {"preview_program", "watch_next_program"})
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PROGRAM_COLUMNS + ")");
        return true;
    }

    /** The table a URI names, or IllegalArgumentException as the real provider gives. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String table = segments.isEmpty() ? "" : segments.get(0);
        if (segments.size() > 2 || !(table.equals("channel") || table.equals("preview_program")
                || table.equals("watch_next_program")))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    /** Adds the row id and the URI's filters to a selection; the values go to args. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty()
                ? "1" : "(" + selection + ")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        if (uri.getPathSegments().size() == 2) {
            where.append(" AND _id=?");
            args.add(uri.getLastPathSegment());
        }
        String channel = uri.getQueryParameter("channel");
        if (channel != null) {
            where.append(" AND channel_id=?");
            args.add(channel);
        }
        String input = uri.getQueryParameter("input");
        if (input != null) {
            where.append(" AND input_id=?");
            args.add(input);
        }
        if ("true".equals(uri.getQueryParameter("browsable_only"))) where.append(" AND browsable=1");
        return where.toString();
    }

    /**
     * The real provider checks the caller's permissions and limits an app without access to all
     * EPG data to its own package's rows; this stub makes no such check and returns every row that
     * matches.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        Cursor cursor = db.query(table(uri), projection, where, args.toArray(new String[0]),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * The real TvProvider sets package_name to the calling app's package on insert, while this
     * stub stores whatever package_name the values carry, and none if they carry none.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        String channel = uri.getQueryParameter("channel");
        if (channel != null && !row.containsKey("channel_id")) row.put("channel_id", channel);
        long id = db.insertOrThrow(table, null, row);
        Uri item = ContentUris.withAppendedId(Uri.parse("content://" + TvContract.AUTHORITY + "/" + table), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update(table(uri), values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.delete(table(uri), where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override public String getType(Uri uri) {
        return (uri.getPathSegments().size() == 2 ? "vnd.android.cursor.item/"
                : "vnd.android.cursor.dir/") + table(uri);
    }
}
