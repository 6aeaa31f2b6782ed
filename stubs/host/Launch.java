/*
 * The start: runs the app from its launcher under Robolectric against the content server, until
 * home shows, and prints what each screen shows. Run it with: mvn -q test -Dtest=Launch
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;

import org.gartario.android.media.cbnradio.CBNRadio;
import org.gartario.android.media.cbnradio.R;
import org.gartario.android.media.cbnradio.home;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws IOException {
		Device.boot();
		try {
			System.out.println("splash1: starting the service and loading the configuration");
			Activity splash = Device.launch();
			ImageView banner = splash.findViewById(R.id.imgLoadBanner);
			Drawable picture = banner.getDrawable();
			System.out.println("splash2: load banner " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight()
					+ " from " + CBNRadio.ms.GetLoadBannerLocation());
			banner.performClick();
			Device.step();
			System.out.println("splash2: a tap on the banner opens " + Device.links.get(0).getData());

			home home = Device.runUntil(home.class);
			TabHost tabs = home.getTabHost();
			StringBuilder labels = new StringBuilder();
			for (String tag : new String[] {"tab1", "tab2", "tab3"}) {
				TabHost.TabSpec tab = Shadows.shadowOf(tabs).getSpecByTag(tag);
				TextView label = (TextView) ((ViewGroup) Shadows.shadowOf(tab).getIndicatorAsView()).getChildAt(1);
				labels.append(" [").append(label.getText()).append(']');
			}
			System.out.println("home: tabs" + labels);

			ActivityGroup tab = (ActivityGroup) home.getLocalActivityManager().getCurrentActivity();
			Activity radios = tab.getLocalActivityManager().getCurrentActivity();
			ListView list = radios.findViewById(R.id.radioList);
			Device.runUntil(() -> list.getAdapter() != null);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println("Radios: " + list.getAdapter().getItem(i));
			}
		} finally {
			Device.shutdown();
		}
	}
}
