/*
 * Content provider whose one working operation is read-only file access: openAssetFile treats the
 * URI's path as a filesystem path and returns a descriptor covering the whole file. query only
 * logs and inspects the URI and always returns null. delete and update report zero rows, and
 * insert and getType return null.
 */
package com.meltevel.gallerylocklite.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class GalleryLockProvider extends ContentProvider {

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
		Log.d("gallerylock", "GalleryLockProvider .onCreate!");
		return true;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {		
		// Only the path part is used; the authority, query and fragment are ignored.
		String filePath = uri.getPath();
		// A missing or unreadable file makes open throw FileNotFoundException, which propagates to
		// the caller.
		ParcelFileDescriptor parcel = ParcelFileDescriptor.open(new File(filePath),  ParcelFileDescriptor.MODE_READ_ONLY);
		// Offset 0 with UNKNOWN_LENGTH exposes the file from its start to its end.
		return new AssetFileDescriptor(parcel, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		
	}
		
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d("gallerylock", "GalleryLockProvider .uri!" + uri.toString());
		String filePath = uri.getPath();
		Log.d("gallerylock", "GalleryLockProvider .path!" + filePath);
		
		String[] val = uri.toString().split("#");
		String fragmentPath = val.length > 1 ? val[1] : null;
		
		Log.d("gallerylock", "GalleryLockProvider .filePath!" + filePath);
		
		filePath.substring(filePath.lastIndexOf("/"), filePath.length());
		File openFile = new File(filePath);
		
		Long sizeOfFile = 0l;
		
		if(openFile.exists()==true) {
			sizeOfFile = openFile.length();
		}
		
		return null;
	}

}
