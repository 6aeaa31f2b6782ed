/*
 * Robolectric tests of starting the app. The launch must request the configuration, the data and
 * the load banner, show the banner with its link, and open home with its three tabs. A second test
 * checks that a device model containing a space reaches the configuration server whole. Each test
 * launches on its own, so @Before only boots.
 */
package org.gartario.android.media.cbnradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import host.Device;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void boot() throws IOException {
		Device.boot();
	}

	@After
	public void shutdown() {
		Device.shutdown();
	}

	@Test
	public void launcherLoadsTheDataShowsTheBannerAndOpensHomeWithThreeTabs() {
		Activity splash = Device.launch();

		// ws.do is the configuration request, answered with configuration.xml; the other three
		// paths are the data, the load ad and its picture.
		assertTrue(Device.server.requests.containsAll(Arrays.asList(
				"/mobiradio/mobiradio/ws.do", "/data.xml", "/ads/load.xml", "/img/load.png")));
		ImageView banner = splash.findViewById(R.id.imgLoadBanner);
		assertNotNull(CBNRadio.ms.GetLoadBannerDrawable());
		// The banner must show the very drawable that was loaded.
		assertSame(CBNRadio.ms.GetLoadBannerDrawable(), banner.getDrawable());
		assertEquals(300, banner.getDrawable().getIntrinsicWidth());
		banner.performClick();
		Device.step();
		// Clicking the banner opens its link.
		assertEquals("http://127.0.0.1:" + Device.server.getPort() + "/link/load",
				Device.links.get(0).getDataString());

		home home = Device.runUntil(home.class);
		TabHost tabs = home.getTabHost();
		String[] labels = {"Radios", "Podcasts", "About"};
		Class<?>[] screens = {RadioActivityGroup.class, PodcastActivityGroup.class, About.class};
		for (int i = 0; i < 3; i++) {
			// Tabs are tagged tab1 to tab3, and the indicator's second child holds the label.
			TabHost.TabSpec tab = Shadows.shadowOf(tabs).getSpecByTag("tab" + (i + 1));
			ViewGroup indicator = (ViewGroup) Shadows.shadowOf(tab).getIndicatorAsView();
			assertEquals(labels[i], ((TextView) indicator.getChildAt(1)).getText().toString());
			assertEquals(screens[i].getName(), Shadows.shadowOf(tab).getContentAsIntent().getComponent().getClassName());
		}
		assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof RadioActivityGroup);
	}

	@Test
	public void theConfigServerGetsTheWholeModelNameOfADeviceWithASpaceInIt() {
		ShadowBuild.setModel("Nexus One");
		Device.launch();
		// The query is decoded as a form, so the space appears as it is, and the ampersands on
		// both sides show the value was not cut at the space.
		assertTrue(Device.server.queries.stream().anyMatch(query -> query.contains("&device_model=Nexus One&")));
	}
}
