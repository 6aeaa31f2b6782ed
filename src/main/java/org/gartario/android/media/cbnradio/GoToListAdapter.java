package org.gartario.android.media.cbnradio;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One row per string: the text in item_text, beside the goto_right arrow of list_item_pictxt.
 */
public class GoToListAdapter extends ArrayAdapter<String> {

	/**
	 * The array is backed as a fixed-size list, so add or remove throw.
	 */
	public GoToListAdapter(Context context, String[] items) {
		super(context, R.layout.list_item_pictxt, R.id.item_text, items);
	}
}
