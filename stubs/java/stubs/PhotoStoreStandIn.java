/*
 * Stand-in for the photo store (MediaStore.Images), used by the start and the tests, which
 * Robolectric lacks. A ContentProvider over an in-memory SQLite table of images on the "media"
 * authority: content://media/<volume>/images/media[/<id>], where the volume "external" covers
 * every external volume. It answers query, insert, update and delete, getType, and gives an
 * image's bytes through openFile (so openInputStream, openFileDescriptor and loadThumbnail
 * work). An insert needs only _data, the image file's path; the display name, bucket (the
 * folder: bucket_id is the folder path's lowercase hashCode, as Android computes it), dates,
 * size and MIME type are filled from the file. Register it with register().
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PhotoStoreStandIn extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers a fresh, empty stand-in for the MediaStore authority and returns it. */
    public static PhotoStoreStandIn register() {
        return Robolectric.buildContentProvider(PhotoStoreStandIn.class)
                .create(MediaStore.AUTHORITY).get();
    }

    @Override public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data,"
                + " _display_name, title, bucket_id, bucket_display_name, relative_path,"
                + " volume_name, mime_type, _size, width, height, orientation, date_added,"
                + " date_modified, date_taken, is_pending DEFAULT 0)");
        return true;
    }

    /** The volume a URI names; throws for URIs other than <volume>/images/media[/<id>]. */
    private static String volume(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || segments.size() > 4 || !segments.get(1).equals("images")
                || !segments.get(2).equals("media"))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return segments.get(0);
    }

    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder(selection == null || selection.isEmpty()
                ? "1" : "(" + selection + ")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        String volume = volume(uri);
        if (!volume.equals(MediaStore.VOLUME_EXTERNAL)) {
            where.append(" AND volume_name=?");
            args.add(volume);
        }
        if (uri.getPathSegments().size() == 4) {
            where.append(" AND _id=?");
            args.add(uri.getLastPathSegment());
        }
        return where.toString();
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        Cursor cursor = db.query("images", projection, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        String volume = volume(uri);
        ContentValues row = new ContentValues(values);
        File file = new File(row.getAsString("_data"));
        File folder = file.getAbsoluteFile().getParentFile();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        putIfAbsent(row, "volume_name", volume.equals(MediaStore.VOLUME_EXTERNAL)
                ? MediaStore.VOLUME_EXTERNAL_PRIMARY : volume);
        putIfAbsent(row, "_display_name", name);
        putIfAbsent(row, "title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(row, "bucket_display_name", folder.getName());
        putIfAbsent(row, "bucket_id", String.valueOf(folder.getPath().toLowerCase(Locale.ROOT).hashCode()));
        putIfAbsent(row, "mime_type", extension.equals("jpg") ? "image/jpeg" : "image/" + extension);
        putIfAbsent(row, "_size", String.valueOf(file.length()));
        putIfAbsent(row, "date_modified", String.valueOf(file.lastModified() / 1000));
        putIfAbsent(row, "date_added", row.getAsString("date_modified"));
        long id = db.insertOrThrow("images", null, row);
        Uri item = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(
                row.getAsString("volume_name")), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    private static void putIfAbsent(ContentValues row, String key, String value) {
        if (!row.containsKey(key)) row.put(key, value);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.update("images", values, where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        int count = db.delete("images", where(uri, selection, selectionArgs, args),
                args.toArray(new String[0]));
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** One column of the row a URI names, or null. */
    private String column(Uri uri, String column) {
        List<String> args = new ArrayList<>();
        try (Cursor cursor = db.query("images", new String[] {column}, where(uri, null, null, args),
                args.toArray(new String[0]), null, null, null)) {
            return uri.getPathSegments().size() == 4 && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override public String getType(Uri uri) {
        return uri.getPathSegments().size() == 4 ? column(uri, "mime_type")
                : "vnd.android.cursor.dir/image";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null) throw new FileNotFoundException("No image for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
