/*
 * Content provider backed by the app's Database. onCreate opens it once. query returns its
 * queryMedia cursor for any URI and arguments, and delete clears it. insert, update and getType do
 * nothing.
 */
package com.meltevel.gallerylocklite.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.db.Database;

public class MediaContentProvider extends ContentProvider{
	
	Database mediaHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The URI and selection are not consulted, and the return value is fixed at 0 whatever was
		// cleared.
		mediaHelper.clear();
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
		mediaHelper = new Database(getContext());
		mediaHelper.open();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return mediaHelper.queryMedia();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
