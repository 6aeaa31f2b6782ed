/*
 * Robolectric tests of the radio tab and the player service. They cover the station list, the
 * player screen with its program details, ad and volume control, and the stream reaching the media
 * player through a StreamProxy on loopback. They also cover timed refreshes of the ad and program,
 * switching stations, quitting, the foreground notification, phone calls, and a restart after a
 * player error. Each test launches the app and keeps the home activity and the radio tab's group;
 * Device.shutdown runs afterwards. play chooses a station and returns its screen once the stop
 * button shows, which the tests take as the sign that playback began.
 */
package org.gartario.android.media.cbnradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import host.Device;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private home home;
	private RadioActivityGroup group;

	@Before
	public void startApp() throws IOException {
		Device.boot();
		Device.launch();
		home = Device.runUntil(home.class);
		// The radio group is the current tab right after launch.
		group = (RadioActivityGroup) home.getLocalActivityManager().getCurrentActivity();
	}

	@After
	public void shutdown() {
		Device.shutdown();
	}

	private ListView stations() {
		ListView list = group.getLocalActivityManager().getCurrentActivity().findViewById(R.id.radioList);
		// The station list is filled some time after the screen appears.
		Device.runUntil(() -> list.getAdapter() != null);
		return list;
	}

	/** Chooses a station and waits until the player plays it. */
	private RadioActivity play(int position) {
		ListView list = stations();
		list.performItemClick(null, position, position);
		RadioActivity radio = (RadioActivity) group.getLocalActivityManager().getCurrentActivity();
		Device.runUntil(() -> radio.btnStop.getVisibility() == View.VISIBLE);
		return radio;
	}

	private String stationUrl() {
		// The stations in the data point at the content server, whose root path serves audio.wav.
		return "http://127.0.0.1:" + Device.server.getPort();
	}

	private boolean playing() {
		return CBNRadio.mp != null && CBNRadio.mp.isPlaying() && CBNRadio.ShouldPlay;
	}

	@Test
	public void stationsAreListedAndOneOpensInTheSameTab() {
		ListView list = stations();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Station One", list.getAdapter().getItem(0));
		assertEquals("Station Two", list.getAdapter().getItem(1));

		list.performItemClick(null, 1, 1);

		RadioActivity radio = (RadioActivity) group.getLocalActivityManager().getCurrentActivity();
		assertSame(group, radio.getParent());
		assertEquals("Station Two", ((TextView) radio.findViewById(R.id.txtCurrRadio)).getText().toString());
	}

	@Test
	public void playerShowsTheProgramAndAdAndPlaysTheStreamThroughTheProxy() throws IOException {
		RadioActivity radio = play(0);

		// the stream went through a StreamProxy on loopback to the player
		String proxied = "/" + stationUrl();
		// The player was handed the proxied URL, so the decoded source ends with "/" and the
		// station URL.
		String source = Device.decoded.keySet().stream().filter(url -> url.endsWith(proxied)).findFirst().get();
		assertTrue(source.startsWith("http://127.0.0.1:"));
		assertNotEquals(stationUrl() + "/", source.substring(0, source.length() - proxied.length() + 1));
		// The value Device records for the source must equal the size of audio.wav, so the whole
		// file came through the relay.
		assertEquals((int) Files.size(Paths.get("stubs", "data", "audio.wav")), (int) Device.decoded.get(source));
		assertTrue(playing());
		assertEquals(View.GONE, radio.btnPlay.getVisibility());

		Device.runUntil(() -> "Morning News".equals(radio.txtProgramTitle.getText().toString()));
		assertEquals("Ana Lima", radio.txtProgramAuthor.getText().toString());
		assertEquals("06:00 - 09:00", radio.txtProgramTime.getText().toString());
		assertEquals(96, radio.imgProgram.getDrawable().getIntrinsicWidth());
		// The ad is fetched on its own, so the test waits until both its picture and its click
		// listener are set.
		Device.runUntil(() -> radio.imgAd.getDrawable() != null && radio.imgAd.getDrawable().getIntrinsicHeight() == 50
				&& radio.imgAd.hasOnClickListeners());
		radio.imgAd.performClick();
		Device.step();
		// Clicking the ad opens its link, the latest entry in Device.links.
		assertEquals(stationUrl() + "/link/one", Device.links.get(Device.links.size() - 1).getDataString());

		SeekBar volume = radio.findViewById(R.id.seekBar);
		// The bar's progress becomes the music stream volume unchanged: 3 gives 3.
		volume.setProgress(3);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		radio.btnStop.performClick();
		Device.step();
		assertFalse(CBNRadio.mp.isPlaying());
		assertFalse(CBNRadio.ShouldPlay);
		assertEquals(View.VISIBLE, radio.btnPlay.getVisibility());

		radio.btnPlay.performClick();
		Device.runUntil(() -> radio.btnStop.getVisibility() == View.VISIBLE);
		assertTrue(playing());
	}

	@Test
	public void adAndProgramRefreshAfterTheirPeriodsUntilThePlayerIsGone() {
		// The station is chosen without play so that counting starts from the first ad request.
		stations().performItemClick(null, 0, 0);
		RadioActivity radio = (RadioActivity) group.getLocalActivityManager().getCurrentActivity();
		Device.runUntil(() -> Device.server.count("/ads/one.xml") == 1);
		long start = SystemClock.uptimeMillis();

		// the ad's period is 30 s, the program's 60 s
		Device.runUntil(() -> Device.server.count("/ads/one.xml") == 2);
		// The second ad request must come a full 30 s period after the first, with a second of
		// slack.
		assertTrue(SystemClock.uptimeMillis() - start >= 29000);
		// At the second ad fetch the program has been fetched only once, since its period is 60 s.
		assertEquals(1, Device.server.count("/sync/one.xml"));
		Device.runUntil(() -> Device.server.count("/sync/one.xml") == 2);
		assertTrue(SystemClock.uptimeMillis() - start >= 59000);

		// coming back to the player refreshes at once, in place of the refresh that ran before
		Device.runFor(10000);
		long ads = Device.server.count("/ads/one.xml");
		// Covering the player and uncovering it, with nothing done in between, brings it back into
		// view.
		Device.cover(() -> {});
		Device.runFor(25000);
		// Example: about 40 s after the first ad the count is 2; coming back fetches at once,
		// giving 3, and the next fetch falls 30 s later, after this 25 s run. Had the earlier
		// schedule also stayed, its fetch near 60 s would have made it rise by two.
		assertEquals(ads + 1, Device.server.count("/ads/one.xml"));

		// Leaving the player must stop both refreshes, and 65 s is longer than either period.
		radio.findViewById(R.id.btnBack).performClick();
		ads = Device.server.count("/ads/one.xml");
		long programs = Device.server.count("/sync/one.xml");
		Device.runFor(65000);
		assertEquals(ads, Device.server.count("/ads/one.xml"));
		assertEquals(programs, Device.server.count("/sync/one.xml"));
	}

	@Test
	public void choosingAnotherStationWhilePlayingSwitchesTheStream() {
		RadioActivity first = play(0);
		first.findViewById(R.id.btnBack).performClick();
		Device.step();

		play(1);

		String second = "http://localhost:" + Device.server.getPort();
		assertEquals(second, CBNRadio.currStreamURL);
		assertTrue(Device.decoded.keySet().stream().anyMatch(url -> url.endsWith("/" + second)));
		assertTrue(playing());
	}

	@Test
	public void quitStopsThePlayerAndTheServiceAndClosesHome() {
		play(0);
		// The service is kept here because Device.service is null once the service has gone.
		CBNRadio service = Device.service;

		shadowOf(home).clickMenuItem(R.id.quit);
		Device.step();

		// Quit must release the media player, stop the service itself, destroy home and leave no
		// foreground notification.
		assertNull(CBNRadio.mp);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(home.isDestroyed());
		assertNull(Device.service);
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void playingOnInTheBackgroundShowsTheNotificationAndARebindClearsIt() {
		play(1);
		CBNRadio service = Device.service;
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Finishing home while a station plays leaves the service playing on its own, and it then
		// shows the notification.
		home.finish();
		Device.step();

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The notification's id is the player_running string's resource id.
		assertEquals(R.string.player_running, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Player running", shadowOf(notification).getContentText().toString());
		assertEquals("CBNRadio player", shadowOf(notification).getContentTitle().toString());
		assertTrue(playing());

		// back in the app, the player binds again
		Device.launch();
		home = Device.runUntil(home.class);
		group = (RadioActivityGroup) home.getLocalActivityManager().getCurrentActivity();
		RadioActivity radio = play(1);
		// The test waits for the new screen to bind, and the step after that lets the service
		// leave the foreground.
		Device.runUntil(() -> radio.mService != null);
		Device.step();
		assertTrue(shadowOf(service).isForegroundStopped());
		// The same service instance serves the new screen.
		assertSame(service, Device.service);
		assertTrue(playing());
	}

	@Test
	public void phoneCallStopsPlaybackAndReturningToThePlayerStartsItAgain() {
		play(0);
		TelephonyManager phone = CBNRadio.ms.telephonyManager;

		// While the player is covered, ringing stops playback, and the end of the call does not
		// start it again.
		Device.cover(() -> {
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
			Device.step();
			assertFalse(playing());
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			Device.step();
			assertFalse(playing());
		});

		// Once the player is shown again, playback resumes.
		Device.runUntil(this::playing);
	}

	@Test
	public void playerErrorRestartsTheStreamThroughAFreshProxy() throws Exception {
		RadioActivity radio = play(0);
		List<Integer> heard = new ArrayList<>();
		// Records, on the main looper, each message code the service sends back to this client.
		Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heard.add(msg.what);
			}
		});
		Message start = Message.obtain(null, CBNRadio.MSG_START_Player);
		// replyTo lets the service answer this client.
		start.replyTo = client;
		radio.mService.send(start);
		Device.runUntil(() -> heard.contains(CBNRadio.MSG_START_Player));
		int sources = Device.decoded.size();
		String before = proxied();

		// The media player's error is raised through its shadow.
		shadowOf(CBNRadio.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Device.runUntil(() -> heard.size() == 4);

		// The service answers each start with STARTING then START, so the first pair answers the
		// request above and the second comes from the restart after the error.
		assertEquals(List.of(CBNRadio.MSG_STARTING_Player, CBNRadio.MSG_START_Player,
				CBNRadio.MSG_STARTING_Player, CBNRadio.MSG_START_Player), heard);
		// The restart decoded one more source, and the player's data source changed, so the stream
		// was opened again through a different proxied URL.
		assertEquals(sources + 1, Device.decoded.size());
		assertNotEquals(before, proxied());
		assertTrue(playing());
	}

	private String proxied() {
		// Reads the private dataSource field of the shadow's data source by reflection, and gives
		// null when none has been set.
		return shadowOf(CBNRadio.mp).getDataSource() == null ? null
				: org.robolectric.util.ReflectionHelpers.getField(shadowOf(CBNRadio.mp).getDataSource(), "dataSource");
	}
}
