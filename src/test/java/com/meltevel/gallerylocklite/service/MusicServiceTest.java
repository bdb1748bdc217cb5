/*
 * Drives MusicService through a ServiceController, sending one "action" extra per command, and
 * reads its private mediaPlayer and playlist fields by reflection. Setup fills a cache folder with
 * empty files that ShadowMediaPlayer knows and points the music path preference at it. The tests
 * cover play, pause, stepping, pausing around phone or plugin calls, and an empty folder. Checks
 * poll the player while idling the main looper, since playback may start only after queued work
 * runs.
 */
package com.meltevel.gallerylocklite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import app.util.AppPreferences;
import com.meltevel.gallerylocklite.R;
import com.meltevel.gallerylocklite.receiver.PluginCommunicator;
import com.meltevel.gallerylocklite.util.CallStateListener;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private File folder;
	/**
	 * Shared by all start() calls in one test, so every command reaches the same service instance.
	 */
	private ServiceController<MusicService> controller;

	@Before
	public void setUp() throws Exception {
		folder = new File(app.getCacheDir(), "music");
		// The asserted playlist size of 3 shows that the uppercase ".MP3" in a subfolder is picked
		// up and "cover.jpg" is not; each file is registered as 600000 ms long with no preparation
		// delay, so no track ends mid-test.
		for (String name : new String[]{"one.mp3", "album/two.MP3", "three.mp3", "cover.jpg"}) {
			File file = new File(folder, name);
			file.getParentFile().mkdirs();
			file.createNewFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
					new ShadowMediaPlayer.MediaInfo(600000, 0));
		}
		new AppPreferences(app).setMp3Path(folder.getPath());
	}

	/**
	 * By the assertions, action 1 plays, 2 pauses, 4 steps to the next track and 3 to the
	 * previous; later calls reuse the controller with the new intent.
	 */
	private MusicService start(int action) {
		Intent intent = new Intent(app, MusicService.class).putExtra("action", action);
		if (controller == null) {
			controller = Robolectric.buildService(MusicService.class, intent).create();
		} else {
			controller.withIntent(intent);
		}
		return controller.startCommand(0, 1).get();
	}

	/**
	 * Renaming the service's "mediaPlayer" or "playlist" field breaks these tests.
	 */
	private Object field(String name) throws Exception {
		Field f = MusicService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(controller.get());
	}

	private MediaPlayer player() throws Exception {
		return (MediaPlayer) field("mediaPlayer");
	}

	/** The track the player holds, once it plays. */
	private String playing() throws Exception {
		waitFor(() -> player().isPlaying());
		return shadowOf(player()).getDataSource().toString();
	}

	/**
	 * Converted to DataSource form so it equals the shadow player's getDataSource().
	 */
	private String track(int index) throws Exception {
		return DataSource.toDataSource((String) ((List) field("playlist")).get(index)).toString();
	}

	/**
	 * Polls every 20 ms for up to 10 seconds, idling the main looper each round so posted
	 * callbacks run; running out of time fails with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void sendPhoneState(String state) {
		Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
		new CallStateListener().onReceive(app, intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesAndStepsThroughTheFolder() throws Exception {
		start(1);
		assertEquals(3, ((List) field("playlist")).size());
		assertEquals(track(0), playing());
		assertTrue(shadowOf(controller.get()).getLastForegroundNotification() != null);

		start(4);
		waitFor(() -> shadowOf(player()).getDataSource().toString().equals(track(1)));
		assertEquals(track(1), playing());
		start(3);
		waitFor(() -> shadowOf(player()).getDataSource().toString().equals(track(0)));
		// From track 0, action 3 wraps to the last entry, track 2 of three.
		start(3);
		waitFor(() -> shadowOf(player()).getDataSource().toString().equals(track(2)));

		start(2);
		assertFalse(player().isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent state = sent.get(sent.size() - 1);
		assertEquals(MusicService.ACTION_PLAY_STATE, state.getAction());
		// The default of true makes a missing "isPlaying" extra fail this check.
		assertFalse(state.getBooleanExtra("isPlaying", true));
		start(1);
		assertEquals("play resumes the paused track", track(2), playing());
	}

	@Test
	public void aCallFromThePluginPausesTheMusicAndItsEndResumesIt() throws Exception {
		start(1);
		String track = playing();
		PluginCommunicator plugin = new PluginCommunicator();
		plugin.onReceive(app, new Intent().putExtra("action", 102).putExtra("st", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player().isPlaying());

		plugin.onReceive(app, new Intent().putExtra("action", 102).putExtra("st", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(track, playing());
	}

	@Test
	public void musicTheUserPausedStaysPausedAfterACall() throws Exception {
		start(1);
		playing();
		start(2);
		sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING);
		sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE);
		// Music the user paused before the ring must stay paused after idle; the sleep and idle
		// give any resume a chance to run first.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player().isPlaying());

		start(1);
		playing();
		sendPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertFalse(player().isPlaying());
		sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE);
		playing();
	}

	@Test
	public void anEmptyFolderSaysSoAndLeavesTheForeground() throws Exception {
		File empty = new File(app.getCacheDir(), "empty");
		empty.mkdirs();
		new AppPreferences(app).setMp3Path(empty.getPath());
		MusicService service = start(1);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The toast is R.string.mp3FolderEmpty with "@1" replaced by the folder path.
		assertEquals(app.getString(R.string.mp3FolderEmpty).replace("@1", empty.getPath()), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(player().isPlaying());
	}
}
