/*
 * Drives ProgressDialogHelper's dialogs by posting messages to their handlers and running the main
 * looper after each one. The first handler shows its dialog when given a total and closes it when
 * the count reaches that total. The second handler has a negative button wired to a listener and
 * closes on message 2. The last case checks that progress set before show survives.
 */
package app.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.meltevel.gallerylocklite.R;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogHelperTest {

	private static void send(Handler h, int what, Object obj) {
		h.obtainMessage(what, obj).sendToTarget();
		// Running the looper delivers the message at once, so the asserts right after it see its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogShowsAtTotalClosesAtTheLastCountAndOnTwo() {
		Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Handler h = new ProgressDialogHelper().newCancelableHandler(a, "multi_delete", R.string.deleting, R.string.pleaseWait, false);
		send(h, 0, 2);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// With a total of 2, count 1 keeps the dialog open and count 2 closes it.
		send(h, 1, 1);
		assertTrue(d.isShowing());
		send(h, 1, 2);
		assertFalse(d.isShowing());

		final boolean[] cancelled = {false};
		h = new ProgressDialogHelper().newHandlerWithListener(a, "loading", R.string.loading_album_gallery_message,
				R.string.cancel_loading_message, false, (dialog, which) -> cancelled[0] = true);
		send(h, 7, 5);
		send(h, 8, "1 / 5");
		// Clicking the negative button runs the listener passed to newHandlerWithListener.
		d = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled[0]);
		send(h, 2, null);
		assertFalse(d.isShowing());

		// progress set before the dialog is shown appears once it shows
		ProgressDialog2 early = AppDialogs.createProgressDialogWithFlag(a, "t", "m", 5, false);
		early.setProgress(3);
		early.show();
		assertEquals(3, ((ProgressBar) early.findViewById(R.id.progressBar)).getProgress());
	}
}
