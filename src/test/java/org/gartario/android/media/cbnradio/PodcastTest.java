/*
 * Robolectric tests that drive the app from its home screen through the podcast and radio tabs,
 * the About tab, and a podcast feed that cannot be fetched. Each test boots and launches the app
 * through Device, then waits for the home activity before acting; Device.shutdown runs after each
 * test. The helpers reach a screen by asking a tab's activity group for its current child. They
 * read a list only after its adapter is set, and press rows or the back button as a user would,
 * letting Device run the work this queues.
 */
package org.gartario.android.media.cbnradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import host.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

	private home home;

	@Before
	public void startApp() throws IOException {
		Device.boot();
		Device.launch();
		home = Device.runUntil(home.class);
	}

	@After
	public void shutdown() {
		Device.shutdown();
	}

	/**
	 * Both home and each tab's group are activity groups, so current(home) gives the tab's group
	 * and current(current(home)) gives the screen on top of that tab.
	 */
	private static Activity current(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	private static List<Object> items(ListView list) {
		// The adapter is set some time after the screen appears, so reading the list before this
		// wait would find no adapter.
		Device.runUntil(() -> list.getAdapter() != null);
		ListAdapter adapter = list.getAdapter();
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The view is null and the position also serves as the row id, which is all the list's item
	 * listener needs.
	 */
	private static void choose(Activity screen, int list, int position) {
		((ListView) screen.findViewById(list)).performItemClick(null, position, position);
	}

	private static void back(Activity screen) {
		screen.findViewById(R.id.btnBack).performClick();
		// The step lets the group finish the child and show the screen before it, before the
		// caller checks which one is current.
		Device.step();
	}

	private static boolean playing() {
		// All three must hold, so a player that exists but was stopped, or one that plays while
		// ShouldPlay is false, does not count as playing.
		return CBNRadio.mp != null && CBNRadio.mp.isPlaying() && CBNRadio.ShouldPlay;
	}

	/** A player that is gone holds no connection to the service and no call-state listener. */
	private static void assertNoPlayerIsHeld() {
		// No bound connection left means no activity still holds the service.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		// The shadow keeps its call-state listeners in a private map, read here by reflection.
		assertTrue(ReflectionHelpers.<Map<?, ?>>getField(shadowOf(CBNRadio.ms.telephonyManager),
				"phoneStateRegistrations").isEmpty());
	}

	@Test
	public void categoriesPodcastsAndEpisodesLeadToTheEpisodePlayer() {
		// Tab 1 is Podcasts; tab 0 is Radios and tab 2 is About.
		Activity group = Device.chooseTab(home, 1);
		Activity podcasts = current(group);
		assertEquals(Arrays.asList("News", "Sports"), items(podcasts.findViewById(R.id.podcastList)));

		choose(podcasts, R.id.podcastList, 0);
		Activity menu1 = current(group);
		assertEquals("News", text(menu1, R.id.txtCurrPodcast));
		assertEquals(Arrays.asList("Morning Show", "Evening Show"), items(menu1.findViewById(R.id.podcastList1)));

		choose(menu1, R.id.podcastList1, 0);
		Activity menu2 = current(group);
		assertEquals("Morning Show", text(menu2, R.id.txtCurrPodcast));
		assertEquals(Arrays.asList("Headlines of the day", "Not Available"), items(menu2.findViewById(R.id.podcastList2)));

		choose(menu2, R.id.podcastList2, 0);
		PodcastActivity episode = (PodcastActivity) current(group);
		assertEquals("Morning Show", text(episode, R.id.txt2));
		assertEquals("Headlines of the day", text(episode, R.id.txt3));
		Device.runUntil(() -> episode.btnStop.getVisibility() == View.VISIBLE);
		String url = "http://127.0.0.1:" + Device.server.getPort() + "/audio.wav?episode=1";
		assertEquals(url, CBNRadio.currStreamURL);
		assertTrue(Device.decoded.keySet().stream().anyMatch(source -> source.endsWith("/" + url)));
		assertTrue(playing());
		// The latest dialog must be the buffering dialog, and it is already dismissed once the
		// stop button shows.
		ProgressDialog buffering = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Buffering...", shadowOf(buffering).getMessage().toString());
		assertFalse(buffering.isShowing());
		// the ad of the first station
		Device.runUntil(() -> episode.imgAd.getDrawable() != null && episode.imgAd.getDrawable().getIntrinsicHeight() == 50);

		// Stopping and then playing again checks that the same screen can restart the stream.
		episode.btnStop.performClick();
		Device.step();
		assertTrue(!playing() && episode.btnPlay.getVisibility() == View.VISIBLE);
		episode.btnPlay.performClick();
		Device.runUntil(() -> episode.btnStop.getVisibility() == View.VISIBLE && playing());

		// once the player is gone, its ad is no longer fetched
		back(episode);
		assertNoPlayerIsHeld();
		// 35 s is longer than the ad's 30 s period, so any refresh still scheduled would have
		// raised this count.
		long ads = Device.server.count("/ads/one.xml");
		Device.runFor(35000);
		assertEquals(ads, Device.server.count("/ads/one.xml"));
	}

	@Test
	public void backReturnsToTheScreenBeforeInItsTabWhereTheListStillAnswers() {
		// current(home) is the radio tab's group, since home opens on the first tab.
		Activity radios = current(current(home));
		items(radios.findViewById(R.id.radioList));
		choose(radios, R.id.radioList, 1);
		back(current(current(home)));
		// The same instance must come back, so the list was resumed rather than created again, and
		// it must still answer a click below.
		assertSame(radios, current(current(home)));
		assertNoPlayerIsHeld();
		items(radios.findViewById(R.id.radioList));
		choose(radios, R.id.radioList, 0);
		assertEquals("Station One", text(current(current(home)), R.id.txtCurrRadio));

		Activity group = Device.chooseTab(home, 1);
		Activity podcasts = current(group);
		items(podcasts.findViewById(R.id.podcastList));
		// Row 1 is Sports; its first show's first episode is checked below by its title.
		choose(podcasts, R.id.podcastList, 1);
		Activity menu1 = current(group);
		choose(menu1, R.id.podcastList1, 0);
		Activity menu2 = current(group);
		choose(menu2, R.id.podcastList2, 0);

		// Back from the episode shows the episode list again, and choosing its row opens an
		// episode once more.
		back(current(group));
		assertSame(menu2, current(group));
		choose(menu2, R.id.podcastList2, 0);
		assertEquals("Goals of the round", text(current(group), R.id.txt3));
		// Back from the new episode, then from the episode list, must climb one level at a time to
		// the categories.
		back(current(group));
		back(menu2);
		assertSame(menu1, current(group));
		back(menu1);
		assertSame(podcasts, current(group));
		choose(podcasts, R.id.podcastList, 0);
		assertEquals("News", text(current(group), R.id.txtCurrPodcast));
	}

	private int aboutPicture() {
		About about = (About) Device.chooseTab(home, 2);
		// The picture is the first child of the About screen's content view.
		ImageView picture = (ImageView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// Returns the resource the drawable was made from, so the test can tell which picture the
		// locale chose.
		return shadowOf(picture.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aboutTabShowsTheAboutScreen() {
		assertEquals(R.drawable.about_en, aboutPicture());
	}

	/**
	 * With the pt qualifier the Portuguese layout is used, and its picture is about_pt.
	 */
	@Test
	@Config(qualifiers = "pt")
	public void aboutTabShowsThePortuguesePictureInPortuguese() {
		assertEquals(R.drawable.about_pt, aboutPicture());
	}

	@Test
	public void aFeedThatCannotBeReadLeavesNoEpisodesAndAMissingHostSaysSo() {
		Activity group = Device.chooseTab(home, 1);
		Activity podcasts = current(group);
		items(podcasts.findViewById(R.id.podcastList));
		// The first News podcast is pointed at a file the content server does not have, so its
		// feed request gets a 404.
		MobileSakti.PodcastData morning = CBNRadio.ms.GetPodcasts("News").get(0);
		morning.url = "http://127.0.0.1:" + Device.server.getPort() + "/feeds/missing.xml";
		choose(podcasts, R.id.podcastList, 0);
		Activity menu1 = current(group);

		choose(menu1, R.id.podcastList1, 0);
		// A feed answered with an error leaves an empty episode list and raises no alert.
		assertEquals(0, ((ListView) current(group).findViewById(R.id.podcastList2)).getAdapter().getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back(current(group));

		// A name under .invalid never resolves, and without the http.proxyHost property the
		// request has to look the host up itself, so the fetch fails.
		morning.url = "http://no-such-host.invalid/morning.xml";
		System.clearProperty("http.proxyHost");
		choose(menu1, R.id.podcastList1, 0);
		assertEquals(0, ((ListView) current(group).findViewById(R.id.podcastList2)).getAdapter().getCount());
		// Only the failed lookup shows the "No network available" alert.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No network available", shadowOf(dialog).getTitle().toString());
	}
}
