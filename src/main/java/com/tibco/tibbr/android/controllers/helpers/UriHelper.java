/*
 * Queries a content URI for its MediaStore DATA column and returns the first row's value.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Content-URI helpers.
 */
public final class UriHelper {

	private UriHelper() {
	}

	/**
	 * Returns the file path (the _data column) of a content URI, or null.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		final String column = MediaStore.MediaColumns.DATA;
		// An empty result, a missing column (getColumnIndexOrThrow) or a failing query all give
		// null; the cursor is closed on every path.
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(column));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
