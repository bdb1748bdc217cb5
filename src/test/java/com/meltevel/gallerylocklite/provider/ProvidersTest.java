/*
 * Queries the app's content providers through the application's ContentResolver. The settings
 * provider answers a Base64-encoded dialled code in a "value" column. The file provider serves
 * hidden files behind the URIs that AppUtils2's share and view calls put in their intents. Each
 * test prepares preferences, files or a database row, then checks results only through queries and
 * input streams.
 */
package com.meltevel.gallerylocklite.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.meltevel.gallerylocklite.PasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.gallery.model.MediaRecord;
import app.util.AppConfig;
import app.util.AppPreferences;
import app.util.AppUtils2;

/** The plugin's code check through SharedSettingsProvider, and MyFileProvider's share and open-with URIs. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * NO_WRAP keeps the Base64 on one line, and Uri.encode escapes any '/', '+' or '=' that Base64
	 * produces, so the code stays one last path segment; the answer comes back as the text "true"
	 * or "false".
	 */
	private String check(String code) {
		Uri uri = Uri.parse("content://com.meltevel.gallerylocklitelite.provider.settings/chk_condition/out_call/"
				+ Uri.encode(Base64.encodeToString(code.getBytes(), Base64.NO_WRAP)));
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		try {
			c.moveToFirst();
			return c.getString(c.getColumnIndexOrThrow("value"));
		} finally {
			c.close();
		}
	}

	@Test
	public void encodedCodeQueryAnswersTrueForThePinAndTheRecoveryCodeElseFalse() {
		AppPreferences prefs = new AppPreferences(app);
		// The correct code is a star followed by this PIN, "*1234"; the last assertion shows that
		// it answers "false" once setTmpFlag33 is false.
		prefs.setPassword("1234");
		prefs.setTmpFlag33(true);
		ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, new IntentFilter(Intent.ACTION_DIAL));

		assertEquals("true", check("*1234"));
		// getNextStartedActivity removes and returns the oldest start not yet read, so each check
		// sees the next screen that was opened.
		assertEquals(PasswordActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("true", check("*#0000"));
		assertEquals("false", check("*5678"));
		// A wrong code still opens a screen, with the dialled code, star included, as its
		// "password" extra.
		assertEquals("*5678", shadowOf(app).getNextStartedActivity().getStringExtra("password"));

		prefs.setTmpFlag33(false);
		assertEquals("false", check("*1234"));
	}

	@Test
	public void shareAndOpenWithUrisResolveToTheFiles() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppUtils2.initStorageDirectory(app);
		byte[] data = "hidden picture bytes".getBytes();
		// The hidden copy is named by the thumbnail path, while the file path gives the original
		// location; the provider reports that path's last segment, "a.jpg", as DISPLAY_NAME.
		FileOutputStream out = new FileOutputStream(new File(AppConfig.hiddenFilesDir, "a.glk"));
		out.write(data);
		out.close();
		MediaRecord item = new MediaRecord();
		item.setThumbnailPath("a.glk");
		item.setFilePath(AppConfig.externalStorageDir + "/DCIM/a.jpg");
		item.setMimeType("image/jpeg");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		AppUtils2.shareFile(activity, item);
		Uri shared = chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(data, read(shared));
		Cursor c = app.getContentResolver().query(shared, null, null, null, null);
		c.moveToFirst();
		assertEquals("a.jpg", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
		// 20, the byte length of "hidden picture bytes".
		assertEquals(data.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		c.close();

		AppUtils2.viewMediaItem(activity, item);
		Intent view = chosen(activity);
		assertEquals(ContentResolver.SCHEME_CONTENT, view.getData().getScheme());
		assertArrayEquals(data, read(view.getData()));
	}

	@Test
	public void otherEditionReadsTheMediaRowsAndAHiddenFileByItsPath() throws Exception {
		MediaRecord item = new MediaRecord();
		item.setAlbum("1");
		item.setThumbnailPath("b.glk");
		new app.db.Database(app).open().insertMedia(item);
		Cursor rows = app.getContentResolver().query(AppConfig.mediaContentUri, null, null, null, null);
		rows.moveToFirst();
		// The media rows expose the thumbnail path as "name", and a count of 1 shows that only the
		// inserted row is listed.
		assertEquals("b.glk", rows.getString(rows.getColumnIndexOrThrow("name")));
		assertEquals(1, rows.getCount());
		rows.close();

		File hidden = new File(app.getFilesDir(), "b.glk");
		FileOutputStream out = new FileOutputStream(hidden);
		out.write(new byte[]{1, 2, 3});
		out.close();
		// A hidden file is addressed by appending its absolute path, which starts with '/', to
		// lockContentUri.
		assertArrayEquals(new byte[]{1, 2, 3}, read(Uri.parse(AppConfig.lockContentUri + hidden.getPath())));
	}

	private static Intent chosen(Activity activity) {
		// The started activity is a chooser, and EXTRA_INTENT holds the share or view intent it
		// wraps.
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private byte[] read(Uri uri) throws Exception {
		InputStream in = app.getContentResolver().openInputStream(uri);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
