/*
 * In-memory ContentProvider that the tests install under the MediaStore authority. add writes rows
 * straight into one SQLite table. query and delete turn a MediaStore-style Uri into a WHERE clause
 * over that table. Every cursor that query returns is kept so tests can check it was closed, and
 * insert and update do nothing.
 */
package com.meltevel.gallerylocklite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test stand-in for the device's MediaStore (authority "media"): images and videos with their
 * bucket, path and date, queried and deleted the way MediaStore answers them.
 */
public class FakeMediaStore extends ContentProvider {

	/**
	 * Created in onCreate and used by add, count, query and delete, so onCreate must run first;
	 * install does this through setupContentProvider.
	 */
	private SQLiteDatabase db;
	/** Every cursor that query handed out. */
	public final List<Cursor> cursors = new java.util.concurrent.CopyOnWriteArrayList<Cursor>();

	public static FakeMediaStore install() {
		return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, bucket_display_name TEXT,"
				+ " _data TEXT, datetaken INTEGER, _display_name TEXT)");
		return true;
	}

	/** Adds a row and returns its content Uri. */
	public Uri add(boolean video, String bucket, String path, long dateTaken) {
		ContentValues v = new ContentValues();
		// kind holds the second Uri path segment, images or video, which where() compares against.
		v.put("kind", video ? "video" : "images");
		v.put("bucket_display_name", bucket);
		v.put("_data", path);
		v.put("datetaken", dateTaken);
		// The display name is the text after the last slash, so /x/DCIM/c1.jpg gives c1.jpg; a
		// path with no slash is kept whole, because lastIndexOf returns -1.
		v.put("_display_name", path.substring(path.lastIndexOf('/') + 1));
		long id = db.insert("media", null, v);
		// The new row id becomes the fourth path segment, which where() turns back into an _id
		// filter.
		return Uri.parse("content://media/external/" + (video ? "video" : "images") + "/media/" + id);
	}

	public int count() {
		Cursor c = db.rawQuery("SELECT _id FROM media", null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** [kind selection, args]: external/images/media[/id], external/video/media[/id] or external/file. */
	private String where(Uri uri, String selection, List<String> args) {
		List<String> seg = uri.getPathSegments();
		StringBuilder w = new StringBuilder("1 = 1");
		if (seg.size() >= 2 && !"file".equals(seg.get(1))) {
			w.append(" AND kind = ?");
			// The kind and id arguments go ahead of the caller's arguments, in the same order as
			// their placeholders in the clause.
			args.add(0, seg.get(1));
		}
		if (seg.size() >= 4) {
			w.append(" AND _id = ?");
			args.add(1, seg.get(3));
		}
		// The caller's selection is wrapped in parentheses, so an OR inside it stays bound by the
		// kind and id filters.
		return selection == null ? w.toString() : w + " AND (" + selection + ")";
	}

	private static List<String> list(String[] a) {
		// Returns a mutable copy because where() inserts into it; null selectionArgs become an
		// empty list.
		return new java.util.ArrayList<String>(a == null ? java.util.Collections.<String>emptyList() : java.util.Arrays.asList(a));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = list(selectionArgs);
		String w = where(uri, selection, args);
		Cursor c = db.query("media", projection, w, args.toArray(new String[0]), null, null, sortOrder);
		// The cursor is recorded but not closed here; its user must close it.
		cursors.add(c);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = list(selectionArgs);
		String w = where(uri, selection, args);
		return db.delete("media", w, args.toArray(new String[0]));
	}

	@Override
	public String getType(Uri uri) {
		// Only paths containing /video/ are reported as video; every other Uri is reported as
		// JPEG.
		return uri.getPath().contains("/video/") ? "video/mp4" : "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
