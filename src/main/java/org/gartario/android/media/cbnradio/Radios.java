/*
 * Shows the list of radio stations once the shared station data is ready. On every resume a
 * background task polls the radio status every 200 ms and asks the UI thread to show a progress
 * dialog. When polling ends, it dismisses the dialog and fills the list with station names on the
 * UI thread. Tapping an entry opens the player screen inside the parent tab group.
 */
package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class Radios extends Activity implements AdapterView.OnItemClickListener {

	ProgressDialog alert;

	ListView lv;

	private String TAG = Radios.class.getSimpleName();
	
	/**
	 * Set on the first dialog request so that repeated polling passes don't open more dialogs;
	 * nothing in this class sets it back to false.
	 */
	boolean alert_activated = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radios);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		AsyncTask<Void, Void, Void> CompleteDataGrid = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				CompleteListView();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.d(TAG, "post execute");
				if (alert != null)
					alert.dismiss();
				// Dismisses again for as long as the dialog still reports itself as showing.
				while (alert != null && alert.isShowing())
					alert.dismiss();
				Log.d(TAG, "alert dismissed");

				String[] streamNames = CBNRadio.ms.GetRadioStationNames()
						.toArray(new String[0]);
				lv = (ListView) findViewById(R.id.radioList);
				lv.setAdapter(new GoToListAdapter(Radios.this, streamNames));
				lv.setSoundEffectsEnabled(true);
				lv.setOnItemClickListener(Radios.this);
				Log.d(TAG, "lv done");
			}

		};
		CompleteDataGrid.execute();
	}

	
	private synchronized void ShowLoadingDialog()
	{
		if (alert_activated == false)
		{
			alert_activated = true;
			if (alert != null)
			alert.dismiss();
			// Shown on the parent activity because this screen runs inside the tab group; the last
			// argument makes the dialog cancelable.
			alert = ProgressDialog.show(getParent(), null,
					"Loading...", true, true);
		}
	}
	
	// Polls until the radio list is loaded, showing a progress dialog meanwhile
	private void CompleteListView() {
		// Loops until the radio status equals 2, with no timeout, so the background task blocks
		// for as long as that takes.
		while (CBNRadio.ms.getStatusRadios() != 2) {
			try {
				if (alert == null || alert_activated == false)
					getParent().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d(TAG,
									"acivated progressbar: "
											+ CBNRadio.ms.getStatusRadios()
											+ " : "
											+ CBNRadio.ms.getStatusPodcasts());
							ShowLoadingDialog();
						}
					});
				Log.d(TAG, "new loop: " + CBNRadio.ms.getStatusRadios() + " : "
						+ CBNRadio.ms.getStatusPodcasts());
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Log.e(TAG, e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent newIntent = new Intent(getParent(), RadioActivity.class);
		// The position is the index into the name array built in onPostExecute, passed under the
		// key "pos".
		newIntent.putExtra("pos", position);
		((TabGroupActivity) getParent()).startChildActivity("RadioActivity",
				newIntent);
	}
}
