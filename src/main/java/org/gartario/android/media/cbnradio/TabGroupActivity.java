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

	/**
	 * Ids of the started children, oldest first; the last one is on screen.
	 */
	private ArrayList<String> idList = new ArrayList<String>();

	public void startChildActivity(String id, Intent intent) {
		Window window = getLocalActivityManager().startActivity(id, intent);
		idList.add(id);
		// The child's window replaces the group's content, so only the newest child shows.
		setContentView(window.getDecorView());
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int last = idList.size() - 1;
		// With one child or none, the whole group finishes instead of showing nothing.
		if (last < 1) {
			finish();
			return;
		}
		manager.destroyActivity(idList.remove(last), true);
		// Starting the kept record again with its intent resumes it instead of creating a new one.
		String previous = idList.get(last - 1);
		Window window = manager.startActivity(previous, manager.getActivity(previous).getIntent());
		setContentView(window.getDecorView());
	}
}
