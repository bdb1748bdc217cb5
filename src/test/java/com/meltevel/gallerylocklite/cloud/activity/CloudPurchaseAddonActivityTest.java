/*
 * Checks CloudPurchaseAddonActivity for Google Drive, with cloud 2 chosen before each test. The
 * texts must name the cloud and give the one-purchase price line, and once the free count is used
 * up they must start with the limit_reached message. The billing helper answers every purchase as
 * unpaid, so buying must end with the purchase_failed toast, a finished screen and no add-on
 * recorded. The close button must simply finish the screen.
 */
package com.meltevel.gallerylocklite.cloud.activity;

import static com.meltevel.gallerylocklite.GalleryTestSupport.app;
import static com.meltevel.gallerylocklite.GalleryTestSupport.waitFor;
import static com.meltevel.gallerylocklite.cloud.activity.CloudTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltevel.gallerylocklite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.config.AppInfo;
import app.util.AppPreferences;

/** The add-on screen against the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class CloudPurchaseAddonActivityTest {

	@Before
	public void setUp() {
		// Cloud 2 is Google Drive, which is the name the screen texts must show.
		new AppPreferences(app()).setCurrentCloud(2);
	}

	@Test
	public void opensWithTheCloudNameAndPriceAndPastTheFreeCountTheLimit() {
		CloudPurchaseAddonActivity activity = Robolectric.buildActivity(CloudPurchaseAddonActivity.class).setup().get();
		assertTrue(text(activity.getWindow().getDecorView(), R.id.addon_description_text).contains("Google Drive"));
		assertEquals("Google Drive add-on: one purchase, no transfer limit.", text(activity.getWindow().getDecorView(), R.id.addon_price_text));

		AppPreferences prefs = new AppPreferences(app());
		// Uses up the cloud 2 free allowance; a freshly built screen then picks up the raised
		// counter.
		for (int i = 0; i < AppInfo.MAX_FREE_COUNT; i++) {
			prefs.incrementTmpCounter16(2);
		}
		activity = Robolectric.buildActivity(CloudPurchaseAddonActivity.class).setup().get();
		// Past the free count, limit_reached is put in front of the same price line, separated by
		// a space.
		assertEquals(app().getString(R.string.limit_reached) + " Google Drive add-on: one purchase, no transfer limit.",
				text(activity.getWindow().getDecorView(), R.id.addon_price_text));
	}

	@Test
	public void buyingAnswersUnpaidAndTellsThePurchaseFailed() throws Exception {
		CloudPurchaseAddonActivity activity = Robolectric.buildActivity(CloudPurchaseAddonActivity.class).setup().get();
		activity.findViewById(R.id.btn_buy_addon).performClick();
		// The purchase answer arrives asynchronously, so the test waits for the screen to finish.
		waitFor(() -> activity.isFinishing());

		assertEquals(app().getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		// An unpaid answer records no add-on for cloud 2.
		assertFalse(app.cloud.CloudUtils.isAddonPurchased(app(), 2));
	}

	@Test
	public void closeReturns() {
		CloudPurchaseAddonActivity activity = Robolectric.buildActivity(CloudPurchaseAddonActivity.class).setup().get();
		activity.findViewById(R.id.btn_close).performClick();
		assertTrue(activity.isFinishing());
	}
}
