/*
 * Lists podcast categories. A background task polls the shared MobileSakti loader every 200 ms
 * until its podcast status equals 2, asking the UI thread to show a loading dialog meanwhile. It
 * then closes the dialog and fills the list from GetPodcastCategories. Tapping a category starts
 * PodcastsMenu1 as a child of the enclosing tab group, with the category name in the "pos" extra.
 */
package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Podcasts extends Activity implements AdapterView.OnItemClickListener {

	String[] categoryNames;
	ProgressDialog alert; 
	ListView lv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcasts);
		// Created unshown, so isShowing is false from the start and alert is never null when the
		// polling loop checks it.
		alert = new ProgressDialog(getParent().getParent());

		AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				//Populate List View
					CompleteListView();
				return null;
			}
			@Override
			protected void onPostExecute(Void result){
				if (alert.isShowing()) {
					alert.dismiss();
				}
				// Kept in a field so onItemClick can map a tapped position back to the category
				// name.
				categoryNames = CBNRadio.ms.GetPodcastCategories().toArray(new String[0]);
				lv = (ListView)findViewById(R.id.podcastList);
				lv.setAdapter(new GoToListAdapter(Podcasts.this, categoryNames));	
				lv.setSoundEffectsEnabled(true);
				lv.setOnItemClickListener(Podcasts.this);
				
			}
		
		};

		myTask.execute();
	}
	
	private void ShowLoadingDialog() {
		// Several of these may be queued while the UI thread is busy; only the first shows a dialog.
		if (alert.isShowing()) return;
	    // Shown on the parent activity because this one is nested inside a tab group.
	    alert = ProgressDialog.show(this.getParent(), null, "Loading...", true, true);
	    alert.show();

	}

	// Waits until the podcasts are loaded, showing the loading dialog meanwhile
	private void CompleteListView() {
		
		while (CBNRadio.ms.getStatusPodcasts() != 2) {
			try {
				if (! alert.isShowing()){
					getParent().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							ShowLoadingDialog();
						}
					});				
				}
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent newIntent = new Intent(getParent(), PodcastsMenu1.class);
		newIntent.putExtra("pos", categoryNames[position]);
		((TabGroupActivity)this.getParent()).startChildActivity("PodcastsMenu1", newIntent);
	}
}
