package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.ArrayList;

/**
 * Activity group of one tab: its children are started one above the other, and a child that
 * finishes shows the one before it again.
 */
public class TabGroupActivity extends ActivityGroup {

	private ArrayList<String> idList = new ArrayList<String>();
	private ArrayList<Intent> intentList = new ArrayList<Intent>();

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		idList.add(id);
		intentList.add(intent);
		setContentView(window.getDecorView());
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int last = idList.size() - 1;
		if (last < 1) {
			finish();
			return;
		}
		manager.destroyActivity(idList.remove(last), true);
		intentList.remove(last);
		// Starting the kept record again resumes it instead of creating a new one.
		Window window = manager.startActivity(idList.get(last - 1), intentList.get(last - 1));
		setContentView(window.getDecorView());
	}
}
