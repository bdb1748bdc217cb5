package app.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.gallery.model.AlbumFolder;

/**
 * Turns rows of the album table (name, path, count, cover_path) into AlbumFolder objects and
 * closes the cursor.
 */
public class CursorMapper {

	public static ArrayList<AlbumFolder> readAlbums(Context context, Cursor c) {
		ArrayList<AlbumFolder> albums = new ArrayList<AlbumFolder>();
		try {
			while (c.moveToNext()) {
				AlbumFolder folder = new AlbumFolder();
				folder.setName(c.getString(c.getColumnIndexOrThrow("name")));
				folder.setPath(c.getString(c.getColumnIndexOrThrow("path")));
				folder.setCount(c.getInt(c.getColumnIndexOrThrow("count")));
				folder.setCoverPath(c.getString(c.getColumnIndexOrThrow("cover_path")));
				albums.add(folder);
			}
		} finally {
			c.close();
		}
		return albums;
	}
}
