/*
 * Builds ImageTextButton from a Robolectric attribute set and checks that its child views show the
 * given icon, icon size, text and text colour, and that the text colour falls back to
 * R.color.button_text when none is set.
 */
package com.meltevel.gallerylocklite.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.meltevel.gallerylocklite.R;

@RunWith(RobolectricTestRunner.class)
public class ImageTextButtonTest {

	@Test
	public void showsItsIconTextAndTextColourFromTheLayoutAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Attributes are given as resource references or dimension strings, which are resolved
		// against the activity's resources.
		ImageTextButton button = new ImageTextButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.icon, "@drawable/slide_play")
				.addAttribute(R.attr.iconWidth, "20px")
				.addAttribute(R.attr.iconHeight, "30px")
				.addAttribute(R.attr.text, "@string/share_title")
				.addAttribute(R.attr.textColor, "@color/disabled_text")
				.build());
		ImageView icon = (ImageView) button.findViewById(R.id.icon);
		TextView text = (TextView) button.findViewById(R.id.text);
		assertNotNull(icon.getDrawable());
		// Pixel sizes pass through unscaled, so "20px" gives a layout width of 20.
		assertEquals(20, icon.getLayoutParams().width);
		assertEquals(30, icon.getLayoutParams().height);
		assertEquals(activity.getString(R.string.share_title), text.getText().toString());
		assertEquals(activity.getResources().getColor(R.color.disabled_text), text.getCurrentTextColor());

		ImageTextButton plain = new ImageTextButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.text, "@string/share_title").build());
		assertEquals(activity.getResources().getColor(R.color.button_text),
				((TextView) plain.findViewById(R.id.text)).getCurrentTextColor());
	}
}
