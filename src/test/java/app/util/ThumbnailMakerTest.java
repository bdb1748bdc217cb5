/*
 * Checks ThumbnailMaker on real decoded bitmaps. A hidden photo stored under a .glk name yields a
 * preview sized by previewWidth and previewHeight, and a grid thumbnail sized by photoWidth and
 * photoHeight, both saved under that name. A file that does not decode throws and leaves no
 * preview. Native graphics mode lets the pixel checks read actual colours.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailMakerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// These folders are static fields of AppConfig, so each test points them at fresh
		// temporary folders before any file is written.
		AppConfig.thumbnailDir = tmp.newFolder("thumbs").getPath();
		AppConfig.gridThumbnailDir = tmp.newFolder("grid").getPath();
		AppConfig.hiddenFilesDir = tmp.newFolder("hidden").getPath();
	}

	private File redPhoto(int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// The JPEG is written under a .glk name, so the maker has to decode by content rather than
		// by extension.
		File file = new File(AppConfig.hiddenFilesDir, "photo.glk");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void anImageGetsAFramedPreviewAndASquareCropUnderItsStoredName() throws Exception {
		File photo = redPhoto(640, 480);

		ThumbnailMaker.saveImageThumbnail(context, photo.getPath(), "photo.glk");

		Bitmap preview = BitmapFactory.decodeFile(AppConfig.thumbnailDir + "/photo.glk");
		assertEquals(AppConfig.previewWidth, preview.getWidth());
		assertEquals(AppConfig.previewHeight, preview.getHeight());
		// the photo sits inside the frame, the frame shows at the edge
		assertTrue(Color.red(preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2)) > 200);
		assertTrue(Color.red(preview.getPixel(0, 0)) < 150);
		Bitmap square = BitmapFactory.decodeFile(AppConfig.gridThumbnailDir + "/photo.glk");
		assertEquals(AppConfig.photoWidth, square.getWidth());
		assertEquals(AppConfig.photoHeight, square.getHeight());
	}

	@Test
	public void aFileThatIsNoImageWritesNoThumbnail() throws Exception {
		File notImage = new File(AppConfig.hiddenFilesDir, "broken.glk");
		FileOutputStream out = new FileOutputStream(notImage);
		out.write(new byte[]{1, 2, 3});
		out.close();
		try {
			ThumbnailMaker.saveImageThumbnail(context, notImage.getPath(), "broken.glk");
			// Getting here means no exception was thrown, which fails the test; the expected
			// FileNotFoundException skips this line.
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The failed call must not leave a partial preview behind.
		assertFalse(new File(AppConfig.thumbnailDir, "broken.glk").exists());
	}

	@Test
	public void storedNamesAreRecognisedAsImagesOrVideos() {
		// The extension check ignores case, and .glh is a video name, not an image name.
		assertTrue(ThumbnailMaker.isImageFile("a.GLK"));
		assertTrue(ThumbnailMaker.isVideoFile("a.glh"));
		assertFalse(ThumbnailMaker.isImageFile("a.glh"));
		assertEquals("image/jpeg", AppUtils2.getMimeType("/sdcard/a.jpg"));
		assertEquals("video/mp4", AppUtils2.getMimeType("/sdcard/a.mp4"));
	}
}
