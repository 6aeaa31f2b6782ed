/*
 * Main screen: a tab host whose Radios, Podcasts and About tabs each host their own activity, plus
 * an options menu whose quit item calls CBNRadio.kill() and closes the screen. Each tab uses a
 * custom indicator that stacks a 32 by 32 icon over a small white label. With no selected icon
 * given, the indicator paints a white-to-blue gradient over the icon's bounds. It then clears
 * every pixel that is fully transparent in the original, so the highlight takes the icon's shape.
 */
package org.gartario.android.media.cbnradio;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class home extends TabActivity {
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
		TabHost tabHost = getTabHost();

		// Tab for Radios
		TabIndicatorView CustomLayoutView = new TabIndicatorView(this, R.drawable.icone_radios, -1,
				"Radios");
		CustomLayoutView.setBackgroundDrawable(getResources().getDrawable(
				R.layout.selecttabbackground));
		TabSpec radioSpec = tabHost.newTabSpec("tab1");
		radioSpec.setIndicator(CustomLayoutView);
		// The radios tab hosts a group activity so its child screens can stack inside the tab.
		radioSpec.setContent(new Intent(this, RadioActivityGroup.class));

		// Tab for Podcasts
		CustomLayoutView = new TabIndicatorView(this, R.drawable.icone_podcast, -1,
				"Podcasts");
		CustomLayoutView.setBackgroundDrawable(getResources().getDrawable(
				R.layout.selecttabbackground));
		TabSpec podcastsSpec = tabHost.newTabSpec("tab2");
		podcastsSpec.setIndicator(CustomLayoutView);
		podcastsSpec.setContent(new Intent(this, PodcastActivityGroup.class));

		// Tab for About
		CustomLayoutView = new TabIndicatorView(this, R.drawable.icon_about_iphone, -1,
				"About");
		CustomLayoutView.setBackgroundDrawable(getResources().getDrawable(
				R.layout.selecttabbackground));
		TabSpec aboutSpec = tabHost.newTabSpec("tab3");
		aboutSpec.setIndicator(CustomLayoutView);
		aboutSpec.setContent(new Intent(this, About.class));

		// Adding all TabSpec to TabHost
		tabHost.addTab(radioSpec); // Adding radios tab
		// Tabs appear in the order added, and the first one added becomes the tab shown at start.
		tabHost.addTab(podcastsSpec); // Adding podcasts tab
		tabHost.addTab(aboutSpec); // Adding about tab
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.quit:
			CBNRadio.kill();
			// Sets a result code before finishing; only a caller that started this screen for a
			// result sees it.
			setResult(1337);
			finish();
			break;
		default:
			// Other items fall through to the default handling, and its return value is passed
			// back.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class TabIndicatorView extends LinearLayout {

		public TabIndicatorView(Context context, int drawable, int drawableSelected,
				String strLabel) {
			super(context);

			iv = new ImageView(context);
			StateListDrawable stateListDrawable = new StateListDrawable();

			// -1 means no selected icon was supplied; every call in this file passes -1, so the
			// generated icon is used for each tab.
			if (drawableSelected == -1) {
				// Build the selected icon by filling the icon's shape with a gradient
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						drawable);
				// ARGB_8888 keeps an alpha channel, so the pixels cleared below can be made
				// transparent.
				Bitmap result = Bitmap.createBitmap(bm.getWidth(),
						bm.getHeight(), Bitmap.Config.ARGB_8888);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
						| Paint.FILTER_BITMAP_FLAG);
				Canvas canvas = new Canvas();
				canvas.setBitmap(result);

				// The gradient runs diagonally from white at the top left to blue at the bottom
				// right, across exactly the icon's bounds.
				Shader shader = new LinearGradient(0, 0, bm.getWidth(),
						bm.getHeight(), 0xffffffff, 0xff54c7e1,
						Shader.TileMode.REPEAT);
				paint.setShader(shader);

				canvas.drawRect(0, 0, bm.getWidth(), bm.getHeight(), paint);

				// Visits every pixel, for example 1024 for a 32 by 32 icon, and clears those whose
				// source alpha byte is zero. Partly transparent edge pixels keep the full gradient
				// colour.
				for (int i = 0; i < bm.getWidth(); i++) {
					for (int j = 0; j < bm.getHeight(); j++) {
						if ((bm.getPixel(i, j) & 0xFF000000) == 0x00000000) {
							result.setPixel(i, j, 0x00000000);
						}
					}
				}
				stateListDrawable.addState(
						new int[] { android.R.attr.state_selected },
						new BitmapDrawable(result));

			} else
				stateListDrawable.addState(new int[] {
						android.R.attr.state_selected
						},
						getResources().getDrawable(drawableSelected));

			// StateListDrawable uses the first matching entry, so the selected entry must come
			// before this one. Otherwise a selected, enabled tab would show the plain icon.
			stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, // enabled
					getResources().getDrawable(drawable));

			iv.setImageDrawable(stateListDrawable);

			iv.setBackgroundColor(0);
			// Fixed 32 by 32 size with weight 0, so the label below takes the remaining height.
			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(32,
					32, 0);
			iv.setLayoutParams(parms);

			setGravity(Gravity.CENTER);

			tv = new TextView(context);
			tv.setText(strLabel);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(0);
			tv.setTextColor(0xFFFFFFFF);
			tv.setTextSize(12);

			parms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			tv.setLayoutParams(parms);

			setOrientation(LinearLayout.VERTICAL);

			addView(iv);
			addView(tv);

			setBackgroundDrawable(getResources().getDrawable(
					R.layout.selecttabbackground));
		}

		ImageView iv;
		TextView tv;
	}
}
