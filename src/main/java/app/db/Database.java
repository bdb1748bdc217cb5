package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.gallery.model.MediaRecord;
import app.gallery.model.UploadTask;

/**
 * The app's one database: the hidden folders, the hidden media and the device's albums.
 * A folder row is an UploadTask (name = the id used as key, folder = the unique display name,
 * mediaType = icon style 1-4, status = position). A media row is a MediaRecord (album = the
 * owning folder id, thumbnailPath = the stored name X.glk/X.glh, filePath = the original path,
 * folderName = the date in ms, lastModified = the size in bytes).
 */
public class Database extends SQLiteOpenHelper {

	public static final String DB_NAME = "gallerylock.db";
	public static final int DB_VERSION = 1;

	public static final String TABLE_FOLDER = "folder";
	public static final String TABLE_MEDIA = "media";
	public static final String TABLE_ALBUM = "album";

	private SQLiteDatabase db;

	public Database(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE folder (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE,"
				+ " icon INTEGER NOT NULL DEFAULT 1, position INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT 0,"
				+ " cloud_path TEXT NOT NULL DEFAULT '')");
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id TEXT NOT NULL,"
				+ " name TEXT NOT NULL, path TEXT NOT NULL DEFAULT '', mime TEXT NOT NULL DEFAULT '',"
				+ " type INTEGER NOT NULL DEFAULT 1, date INTEGER NOT NULL DEFAULT 0, size INTEGER NOT NULL DEFAULT 0,"
				+ " date_taken TEXT NOT NULL DEFAULT '', resolution TEXT NOT NULL DEFAULT '', duration TEXT NOT NULL DEFAULT '',"
				+ " remote_id TEXT NOT NULL DEFAULT '', preview_path TEXT NOT NULL DEFAULT '', checksum TEXT NOT NULL DEFAULT '')");
		db.execSQL("CREATE TABLE album (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT,"
				+ " count INTEGER NOT NULL DEFAULT 0, cover_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Database open() {
		db = getWritableDatabase();
		return this;
	}

	public SQLiteDatabase getDb() {
		if (db == null) {
			open();
		}
		return db;
	}

	// ---- folders ----

	public static UploadTask toFolder(Cursor c) {
		UploadTask task = new UploadTask();
		task.setName(String.valueOf(c.getLong(c.getColumnIndexOrThrow("_id"))));
		task.setFolder(c.getString(c.getColumnIndexOrThrow("name")));
		task.setMediaType(c.getInt(c.getColumnIndexOrThrow("icon")));
		task.setStatus(c.getInt(c.getColumnIndexOrThrow("position")));
		return task;
	}

	/**
	 * Every folder. sortOrder SORT_DATE_ASC / SORT_DATE_DESC (by creation) or SORT_NAME_ASC /
	 * SORT_NAME_DESC; anything else orders by position.
	 */
	public java.util.ArrayList<UploadTask> queryFolders(String sortOrder) {
		String order = "position, _id";
		if ("SORT_DATE_ASC".equals(sortOrder)) {
			order = "created, _id";
		} else if ("SORT_DATE_DESC".equals(sortOrder)) {
			order = "created DESC, _id DESC";
		} else if ("SORT_NAME_ASC".equals(sortOrder)) {
			order = "name COLLATE NOCASE, _id";
		} else if ("SORT_NAME_DESC".equals(sortOrder)) {
			order = "name COLLATE NOCASE DESC, _id DESC";
		}
		java.util.ArrayList<UploadTask> list = new java.util.ArrayList<UploadTask>();
		Cursor c = getDb().query(TABLE_FOLDER, null, null, null, null, null, order);
		try {
			while (c.moveToNext()) {
				list.add(toFolder(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Rename: the folder's name and position, by its id (getName()). */
	public void updateFolder(UploadTask folder) {
		ContentValues v = new ContentValues();
		v.put("name", folder.getFolder());
		v.put("position", folder.getStatus());
		getDb().update(TABLE_FOLDER, v, "_id = ?", new String[]{folder.getName()});
	}

	/** The folder's icon style 1-4. */
	public void updateFolderIcon(String id, int icon) {
		ContentValues v = new ContentValues();
		v.put("icon", icon);
		getDb().update(TABLE_FOLDER, v, "_id = ?", new String[]{id});
	}

	public void deleteFolder(String id) {
		getDb().delete(TABLE_FOLDER, "_id = ?", new String[]{id});
	}

	/** The highest folder position, 0 when there is no folder. */
	public int queryMaxPosition() {
		Cursor c = getDb().rawQuery("SELECT MAX(position) FROM folder", null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/** Number of items per folder id. */
	public java.util.HashMap<String, Integer> countMediaByFolder() {
		java.util.HashMap<String, Integer> counts = new java.util.HashMap<String, Integer>();
		Cursor c = getDb().rawQuery("SELECT folder_id, COUNT(*) FROM media GROUP BY folder_id", null);
		try {
			while (c.moveToNext()) {
				counts.put(c.getString(0), c.getInt(1));
			}
		} finally {
			c.close();
		}
		return counts;
	}

	/** The stored names of a folder's first items (at most limit). */
	public java.util.ArrayList<String> queryMediaNames(String folderId, int limit) {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		Cursor c = getDb().query(TABLE_MEDIA, new String[]{"name"}, "folder_id = ?", new String[]{folderId}, null, null, "_id", String.valueOf(limit));
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}

	// ---- media ----

	public static MediaRecord toMedia(Cursor c) {
		MediaRecord r = new MediaRecord();
		r.setRecordId(c.getInt(c.getColumnIndexOrThrow("_id")));
		r.setAlbum(c.getString(c.getColumnIndexOrThrow("folder_id")));
		r.setThumbnailPath(c.getString(c.getColumnIndexOrThrow("name")));
		r.setFilePath(c.getString(c.getColumnIndexOrThrow("path")));
		r.setMimeType(c.getString(c.getColumnIndexOrThrow("mime")));
		r.setMediaType(c.getInt(c.getColumnIndexOrThrow("type")));
		r.setFolderName(String.valueOf(c.getLong(c.getColumnIndexOrThrow("date"))));
		r.setLastModified(c.getLong(c.getColumnIndexOrThrow("size")));
		r.setDateTaken(c.getString(c.getColumnIndexOrThrow("date_taken")));
		r.setResolution(c.getString(c.getColumnIndexOrThrow("resolution")));
		r.setDuration(c.getString(c.getColumnIndexOrThrow("duration")));
		r.setRemoteId(c.getString(c.getColumnIndexOrThrow("remote_id")));
		r.setPreviewPath(c.getString(c.getColumnIndexOrThrow("preview_path")));
		r.setChecksum(c.getString(c.getColumnIndexOrThrow("checksum")));
		return r;
	}

	public static ContentValues mediaValues(MediaRecord r) {
		ContentValues v = new ContentValues();
		v.put("folder_id", r.getAlbum());
		v.put("name", r.getThumbnailPath());
		v.put("path", r.getFilePath());
		v.put("mime", r.getMimeType() == null ? "" : r.getMimeType());
		v.put("type", r.getMediaType());
		v.put("date", parseLong(r.getFolderName()));
		v.put("size", r.getLastModified());
		v.put("date_taken", r.getDateTaken());
		v.put("resolution", r.getResolution());
		v.put("duration", r.getDuration());
		v.put("remote_id", r.getRemoteId());
		v.put("preview_path", r.getPreviewPath());
		v.put("checksum", r.getChecksum());
		return v;
	}

	/** Returns the new row id. */
	public long insertMedia(MediaRecord r) {
		return getDb().insert(TABLE_MEDIA, null, mediaValues(r));
	}

	/** The folder's cover: its first item, or null when it has none. */
	public MediaRecord queryCover(String folderId) {
		Cursor c = getDb().query(TABLE_MEDIA, null, "folder_id = ?", new String[]{folderId}, null, null, "_id", "1");
		try {
			return c.moveToFirst() ? toMedia(c) : null;
		} finally {
			c.close();
		}
	}

	// ---- media: gallery and hiding ----

	/**
	 * The items of a folder. sortOrder SORT_ID (oldest first), SORT_DATE (newest first),
	 * SORT_FILENAME (by stored name) or SORT_SIZE (largest first); filter FILTER_ALL,
	 * FILTER_IMAGE_ONLY or FILTER_VIDEO_ONLY. A null folderId lists every folder.
	 */
	public java.util.ArrayList<MediaRecord> queryMedia(String folderId, String sortOrder, String filter) {
		String order = "_id";
		if ("SORT_DATE".equals(sortOrder)) {
			order = "date DESC, _id DESC";
		} else if ("SORT_FILENAME".equals(sortOrder)) {
			order = "name COLLATE NOCASE, _id";
		} else if ("SORT_SIZE".equals(sortOrder)) {
			order = "size DESC, _id";
		}
		java.util.ArrayList<String> args = new java.util.ArrayList<String>();
		StringBuilder where = new StringBuilder("1 = 1");
		if (folderId != null) {
			where.append(" AND folder_id = ?");
			args.add(folderId);
		}
		if ("FILTER_IMAGE_ONLY".equals(filter)) {
			where.append(" AND type = ?");
			args.add("1");
		} else if ("FILTER_VIDEO_ONLY".equals(filter)) {
			where.append(" AND type = ?");
			args.add("2");
		}
		java.util.ArrayList<MediaRecord> list = new java.util.ArrayList<MediaRecord>();
		Cursor c = getDb().query(TABLE_MEDIA, null, where.toString(), args.toArray(new String[0]), null, null, order);
		try {
			while (c.moveToNext()) {
				list.add(toMedia(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public boolean mediaNameExists(String name) {
		Cursor c = getDb().query(TABLE_MEDIA, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void deleteMedia(int id) {
		getDb().delete(TABLE_MEDIA, "_id = ?", new String[]{String.valueOf(id)});
	}

	public void updateMediaFolder(String id, String folderId) {
		ContentValues v = new ContentValues();
		v.put("folder_id", folderId);
		getDb().update(TABLE_MEDIA, v, "_id = ?", new String[]{id});
	}

	/** Rename: the stored name and the original path the item goes back to. */
	public void updateFile(String id, String name, String path) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("path", path);
		getDb().update(TABLE_MEDIA, v, "_id = ?", new String[]{id});
	}

	// ---- media and folders: providers and the old launcher ----

	/** Every media row, as MediaContentProvider hands them out. */
	public Cursor queryMedia() {
		return getDb().query(TABLE_MEDIA, null, null, null, null, null, "_id");
	}

	/** Deletes every media row. */
	public void clear() {
		getDb().delete(TABLE_MEDIA, null, null);
	}

	/** A new folder row: folder = its name, status = its position. Returns the new row id. */
	public long insert(UploadTask folder) {
		ContentValues v = new ContentValues();
		v.put("name", folder.getFolder());
		v.put("icon", folder.getMediaType() > 0 ? folder.getMediaType() : 1);
		v.put("position", folder.getStatus());
		v.put("created", System.currentTimeMillis());
		return getDb().insert(TABLE_FOLDER, null, v);
	}

	// ---- albums of the device ----

	public void clearAlbums() {
		getDb().delete(TABLE_ALBUM, null, null);
	}

	public void insertAlbum(app.gallery.model.AlbumFolder f) {
		ContentValues v = new ContentValues();
		v.put("name", f.getName());
		v.put("path", f.getPath());
		v.put("count", f.getCount());
		v.put("cover_path", f.getCoverPath());
		getDb().insert(TABLE_ALBUM, null, v);
	}

	/** In insertion order. */
	public Cursor queryAlbums() {
		return getDb().query(TABLE_ALBUM, null, null, null, null, null, "_id");
	}

	// ---- media: settings ----

	/** The original path the item goes back to. */
	public void updatePath(String id, String path) {
		ContentValues v = new ContentValues();
		v.put("path", path);
		getDb().update(TABLE_MEDIA, v, "_id = ?", new String[]{id});
	}

	/** The id of the first folder by position, or null when there is none. */
	public String queryFirstFolderId() {
		Cursor c = getDb().query(TABLE_FOLDER, new String[]{"_id"}, null, null, null, null, "position, _id", "1");
		try {
			return c.moveToFirst() ? String.valueOf(c.getLong(0)) : null;
		} finally {
			c.close();
		}
	}

	// ---- folders: cloud ----

	/** The id of the folder of that name, or null when there is none. */
	public String queryFolderId(String name) {
		Cursor c = getDb().query(TABLE_FOLDER, new String[]{"_id"}, "name = ?", new String[]{name}, null, null, null);
		try {
			return c.moveToFirst() ? String.valueOf(c.getLong(0)) : null;
		} finally {
			c.close();
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return 0;
		}
	}
}
