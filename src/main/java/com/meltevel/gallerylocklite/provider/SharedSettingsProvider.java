/*
 * Answers queries with a one-column cursor named value, reading the URI's path segments as
 * category, key and an optional encoded value. For category chk_condition with key out_call, the
 * value is decoded with Codec and passed to LockHelper.handleSecretCode, and the result becomes
 * the single row. Every other path yields an empty cursor, and writes are not supported.
 */
package com.meltevel.gallerylocklite.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

import app.util.Codec;
import app.util.LockHelper;

public class SharedSettingsProvider extends ContentProvider {

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		List<String> paths = uri.getPathSegments();
		
		// Missing segments default to empty strings, so a short path such as /chk_condition
		// matches no branch and returns an empty cursor.
		String cat = paths.size() > 0 ? paths.get(0) : "";
		String key = paths.size() > 1 ? paths.get(1) : "";
		String value = "";
		String decoded = "";
		int size = paths.size();
		if (size > 2) 
			value = paths.get(2);
			
		MatrixCursor cur = new MatrixCursor(new String[] {
				"value"
		});
		
		if ("chk_condition".equals(cat)) {
			if (key.equals("out_call")) {
				byte[] bvalue;
				try {
					bvalue = Codec.decode(value).getBytes();
					decoded = new String(bvalue);
				} catch (IOException e) {
					e.printStackTrace();
				}
				cur.addRow(new Object[] {
						LockHelper.handleSecretCode(this.getContext(), decoded, true)
				});
			}
		} else if ("etc".equals(cat)) {
			
		}
		return cur;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
