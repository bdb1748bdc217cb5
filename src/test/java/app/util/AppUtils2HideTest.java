/*
 * Checks two things: hiding two files with the same name from different folders keeps both, and
 * unhiding never overwrites a file that has since appeared at the original path. The stored copies
 * get a numeric suffix, and the restored file gets a suffixed name beside the newer file.
 */
package app.util;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import app.gallery.model.MediaRecord;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtils2HideTest {

	private static File write(String path, String text) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void sameNamesNeverOverwriteOneAnotherWhenHiddenOrUnhidden() throws Exception {
		// Sets the storage paths in AppConfig that the clearing loop and the hide calls read.
		AppUtils2.initStorageDirectory(RuntimeEnvironment.getApplication());
		// Emptying both folders first keeps files left by earlier runs from shifting the _1
		// suffix.
		for (String dir : new String[]{AppConfig.hiddenFilesDir, AppConfig.thumbnailDir}) {
			for (File f : new File(dir).listFiles()) {
				f.delete();
			}
		}
		Activity a = Robolectric.buildActivity(Activity.class).get();
		String dir1 = AppConfig.externalStorageDir + "/One", dir2 = AppConfig.externalStorageDir + "/Two";
		AppUtils2.hideFileByPath(a, write(dir1 + "/same.jpg", "first").getPath(), "7", false, false);
		AppUtils2.hideFileByPath(a, write(dir2 + "/same.jpg", "second").getPath(), "7", false, false);

		// Items come back in hiding order, so index 1 is the file from Two.
		List<MediaRecord> items = AppUtils2.loadItemsFiltered(a, "7");
		assertEquals("same.glk", items.get(0).getThumbnailPath());
		assertEquals("same_1.glk", items.get(1).getThumbnailPath());
		assertEquals("second", new String(Files.readAllBytes(new File(AppConfig.hiddenFilesDir, "same_1.glk").toPath()), "UTF-8"));

		// Creates a file at the original path again, so the restore must pick another name:
		// same_1.jpg gets the hidden content and same.jpg stays "newer".
		write(dir2 + "/same.jpg", "newer");
		AppUtils2.moveMediaToOriginal(a, items.get(1), null, true);
		assertEquals("newer", new String(Files.readAllBytes(new File(dir2 + "/same.jpg").toPath()), "UTF-8"));
		assertEquals("second", new String(Files.readAllBytes(new File(dir2 + "/same_1.jpg").toPath()), "UTF-8"));
		assertEquals(1, AppUtils2.loadItemsFiltered(a, "7").size());
	}
}
