// Stands in for the system's media provider (authority "media", android.provider.MediaStore), which
// Robolectric lacks. As the app's target SDK 16 allows, an insert takes the picture's file path in
// _data and gives the new row's uri; a query answers the rows under the uri asked (one row for a row's
// uri); the scan that a camera intent's file output goes through (MediaStore.scanFile, call
// "scan_file") gives the file's own uri back. StandInRunner registers it before every test.
package net.valvato.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	private final LinkedHashMap<Uri, ContentValues> rows = new LinkedHashMap<Uri, ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
		rows.put(row, new ContentValues(values));
		return row;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map.Entry<Uri, ContentValues> row : rows.entrySet()) {
			if (row.getKey().equals(uri) || row.getKey().toString().startsWith(uri + "/")) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.getValue().get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return super.call(method, arg, extras);
		}
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
