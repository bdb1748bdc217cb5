/*
 * Opens the info screen through the app's helper, builds it from the intent that helper started,
 * and checks its title, version text and upgrade panel. Each button is then checked by the next
 * activity the screen starts: the paid version and rate buttons open this package's store page,
 * and the video button opens a YouTube watch link. Rating also marks the poll as never to show.
 */
package com.meltevel.gallerylocklite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppPreferences;
import app.util.AppUtils2;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	@Test
	public void opensWithVersionUpgradePanelAndStoreLinks() {
		Context app = RuntimeEnvironment.getApplication();
		AppUtils2.openInfoScreen(app);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), open.getComponent().getClassName());

		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
		assertEquals(app.getString(R.string.infoTitle), ((TextView) info.findViewById(R.id.titleText)).getText().toString());
		assertEquals(app.getString(R.string.app_name) + " v1.0.0", ((TextView) info.findViewById(R.id.versionText)).getText().toString());
		// the lite edition shows its upgrade panel
		assertEquals(View.VISIBLE, info.findViewById(R.id.getProLayout).getVisibility());

		info.findViewById(R.id.getPaidVersionButton).performClick();
		// getDataString gives the URI the click opened, here this package's store page.
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(info).getNextStartedActivity().getDataString());

		info.findViewById(R.id.videoButton).performClick();
		assertTrue(shadowOf(info).getNextStartedActivity().getDataString().startsWith("http://www.youtube.com/watch"));

		AppPreferences prefs = new AppPreferences(app);
		info.findViewById(R.id.rateUsButton).performClick();
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(info).getNextStartedActivity().getDataString());
		// prefs was created before the click, so this shows the rate click stored the flag.
		assertTrue(prefs.isPollNeverShown());
	}
}
