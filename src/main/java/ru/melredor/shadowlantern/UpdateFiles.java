/*
 * Serves cached update packages read-only through a content URI whose single path segment is a
 * numeric id followed by .apk, with the id resolved by AppUpdates.cached. Metadata queries return
 * a fixed display name and the file's size.
 */
package ru.melredor.shadowlantern;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Read-only provider serving cached update APK files. */
public final class UpdateFiles extends ContentProvider {
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
	/**
	 * Only mode "r" is served; any other mode or an unresolved URI is reported as
	 * FileNotFoundException.
	 */
	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		var file = resolve(uri);
		if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	@Override public Cursor query(Uri uri, String[] requested, String selection, String[] args, String sort) {
		var file = resolve(uri);
		// A null cursor is returned when the URI does not resolve or does not name a regular file.
		if (file == null || !file.isFile()) return null;
		// A null projection yields the two openable columns; a requested column other than those
		// gets a null value.
		var columns = requested == null ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : requested;
		var result = new MatrixCursor(columns);
		var row = result.newRow();
		for (var column : columns) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("ShadowLanternTV-update.apk");
			else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
			else row.add(null);
		}
		return result;
	}
	/**
	 * Insert, update and delete are rejected, so the provider stays read-only.
	 */
	@Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
	@Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
	@Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }

	// Only a single numeric "<id>.apk" path segment is accepted
	private File resolve(Uri uri) {
		if (uri.getPathSegments().size() != 1) return null;
		String name = uri.getLastPathSegment();
		// For example, "42.apk" is accepted, while "0.apk", "042.apk" and ids longer than ten
		// digits are rejected.
		if (name == null || !name.matches("[1-9][0-9]{0,9}\\.apk")) return null;
		// Stripping the four characters of ".apk" leaves the bare id, here "42".
		return AppUpdates.cached(getContext(), name.substring(0, name.length() - 4));
	}
}
