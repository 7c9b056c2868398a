/*
 * Serves a generated, read-only properties file for any URI whose single path segment ends in
 * ".avsettings". DeviceCapabilities parses the part before that suffix into a quality level, and
 * each video-quality key is filled from that level. The file is written to a new temp file in the
 * cache directory, opened read-only, and unlinked before the descriptor is returned. query reports
 * only the display name, and every write operation throws.
 */
package com.belbevik.launcher;

import app.home.DeviceCapabilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class AerialPresetProvider extends ContentProvider {
	public static final int DEFAULT_VALUE=0;

	@Override
	public final int delete(Uri uri,String selection,String[] selectionArgs){
		throw new UnsupportedOperationException();
	}

	@Override
	public final String getType(Uri uri){
		// The same fixed type is returned for every URI, including ones openFile would reject.
		return"application/avsettings";
	}

	@Override
	public final Uri insert(Uri uri,ContentValues values){
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean onCreate(){
		return true;
	}

	@Override
	public final synchronized ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{
		File tempFile=null;
		String segment=uri.getLastPathSegment();
		// Only mode "r" with exactly one path segment gets through. For example,
		// "/UHD_SDR.avsettings" passes the string "UHD_SDR" to parseQuality. Anything else fails
		// before a temp file exists.
		if(!"r".equals(mode)||uri.getPathSegments().size()!=1||segment==null||!segment.endsWith(".avsettings"))
			throw new FileNotFoundException();
		try{
			int quality=DeviceCapabilities.parseQuality(segment.substring(0,segment.length()-".avsettings".length()));
			tempFile=File.createTempFile("aerial-preset-",".avsettings",getContext().getCacheDir());
			try(FileOutputStream out=new FileOutputStream(tempFile)){
				Properties settings=new Properties();
				settings.setProperty("string_apple_videos_quality",DeviceCapabilities.getQualityName(quality));
				// Level 4 is capped at 3 for the three remaining keys, while the first key keeps
				// the uncapped level.
				int communityQuality=quality==4?3:quality;
				String community=DeviceCapabilities.getQualityName(communityQuality);
				settings.setProperty("string_comm1_videos_quality",community);
				settings.setProperty("string_comm2_videos_quality",community);
				// When the capped level is 1, this key gets a fixed value instead of that level's
				// name.
				settings.setProperty("string_amazon_videos_quality",communityQuality==1?"VIDEO_1080_SDR":community);
				settings.store(out,"Example Launcher video quality preset");
			}
			// The descriptor is opened before the finally block deletes the file, so the caller
			// still reads the written data.
			return ParcelFileDescriptor.open(tempFile,ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch(IOException|IllegalArgumentException e){
			throw new FileNotFoundException("Aerial Views preset unavailable");
		}
		finally{
			// the open descriptor keeps the data readable after the file is unlinked
			if(tempFile!=null)tempFile.delete();
		}
	}

	@Override
	public final Cursor query(Uri uri,String[] columns,String selection,String[] selectionArgs,String sortOrder){
		if(columns==null)columns=new String[]{android.provider.OpenableColumns.DISPLAY_NAME,android.provider.OpenableColumns.SIZE};
		MatrixCursor cursor=new MatrixCursor(columns,1);
		MatrixCursor.RowBuilder row=cursor.newRow();
		// Only DISPLAY_NAME is filled, with the last path segment. SIZE and any other requested
		// column come back null, and the single row is returned even for URIs openFile would
		// refuse.
		for(String column:columns)row.add(android.provider.OpenableColumns.DISPLAY_NAME.equals(column)?uri.getLastPathSegment():null);
		return cursor;
	}

	@Override
	public final int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){
		throw new UnsupportedOperationException();
	}
}
