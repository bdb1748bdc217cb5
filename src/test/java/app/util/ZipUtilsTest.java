/*
 * Checks ZipUtils.zipFolder on temporary trees. A folder is zipped with entry names relative to
 * it, and a single file is zipped under its own name. A wrong target extension or a missing source
 * throws before any zip file exists. Progress goes to a main-looper handler that records each
 * message as what:obj, so the order can be asserted.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> messages = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + ":" + msg.obj);
		}
	};

	@Before
	public void setUp() throws Exception {
		// coverCacheDir is a static field of AppConfig, so it is pointed at a fresh temporary
		// folder for each test.
		AppConfig.coverCacheDir = tmp.newFolder("cache").getPath();
	}

	private static void write(File file, byte[] bytes) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	@Test
	public void backupZipHoldsEveryHiddenFileUnderItsRelativePath() throws Exception {
		File hidden = tmp.newFolder("hidden");
		write(new File(hidden, "a.glk"), new byte[]{1, 2, 3});
		write(new File(hidden, "sub/b.glh"), new byte[]{4, 5});
		// The file inside .metadata must stay out of the zip, though the folder still counts among
		// the top folder's three children (a.glk, sub, .metadata).
		write(new File(hidden, ".metadata/skip"), new byte[]{9});
		// An upper-case .ZIP extension is accepted.
		File zip = new File(tmp.getRoot(), "backup.ZIP");

		ZipUtils.zipFolder(hidden.getPath(), zip.getPath(), handler);
		// Delivers the messages posted during zipping, so messages holds them before the asserts.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

		// A TreeMap sorts the entry names, so the check does not depend on the order zipFolder
		// wrote them.
		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		ZipFile zf = new ZipFile(zip);
		for (ZipEntry e : java.util.Collections.list(zf.entries())) {
			InputStream in = zf.getInputStream(e);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) bytes.write(b);
			entries.put(e.getName(), bytes.toByteArray());
		}
		zf.close();
		// Only the two regular files appear, each named by its path below the zipped folder.
		assertEquals("[a.glk, sub/b.glh]", entries.keySet().toString());
		assertArrayEquals(new byte[]{1, 2, 3}, entries.get("a.glk"));
		assertArrayEquals(new byte[]{4, 5}, entries.get("sub/b.glh"));
		// the top folder announces its 3 children and counts each one
		assertEquals("0:3", messages.get(0));
		assertEquals("1:1", messages.get(1));
	}

	@Test
	public void aSingleFileIsZippedUnderItsName() throws Exception {
		File single = new File(tmp.newFolder("one"), "a.glk");
		write(single, new byte[]{7});
		File zip = new File(tmp.getRoot(), "one.zip");
		ZipUtils.zipFolder(single.getPath(), zip.getPath(), handler);
		ZipFile zf = new ZipFile(zip);
		assertEquals(7, zf.getInputStream(zf.getEntry("a.glk")).read());
		zf.close();
	}

	@Test
	public void anotherExtensionOrAMissingSourceThrowsBeforeWriting() throws Exception {
		File hidden = tmp.newFolder("hidden");
		write(new File(hidden, "a.glk"), new byte[]{1});
		File notZip = new File(tmp.getRoot(), "backup.tar");
		try {
			ZipUtils.zipFolder(hidden.getPath(), notZip.getPath(), handler);
			fail();
		} catch (Exception expected) {
		}
		// The rejected .tar target must not have been created.
		assertFalse(notZip.exists());
		File zip = new File(tmp.getRoot(), "backup.zip");
		try {
			ZipUtils.zipFolder(new File(tmp.getRoot(), "missing").getPath(), zip.getPath(), handler);
			fail();
		} catch (Exception expected) {
		}
		// A missing source must not leave an empty zip behind.
		assertFalse(zip.exists());
	}
}
