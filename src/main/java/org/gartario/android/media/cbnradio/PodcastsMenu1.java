package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class PodcastsMenu1 extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    
	
	ListView lv;
	String[] categoryNames;
	String currPodcastCategory;
	String[] podcastNames;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcasts_menu1);
        
        Intent it = getIntent();
    	currPodcastCategory = it.getStringExtra("pos");
    	
    	categoryNames = CBNRadio.ms.GetPodcastCategories().toArray(new String[0]);
    	
        TextView txt = (TextView)findViewById(R.id.txtCurrPodcast);
        txt.setText(currPodcastCategory);
        
        ((ImageView)findViewById(R.id.btnBack)).setOnClickListener(this);
        
    	// podcastNames backs the list adapter, so a click position indexes it directly.
    	podcastNames = CBNRadio.ms.GetPodcastNames(currPodcastCategory).toArray(new String[0]);
    	lv = (ListView)findViewById(R.id.podcastList1);
    	lv.setAdapter(new GoToListAdapter(this, podcastNames));
    	lv.setSoundEffectsEnabled(true);
    	lv.setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
		// The intent is built on the parent, and the child is started through TabGroupActivity, so
		// this activity only works hosted inside a TabGroupActivity tab.
		Intent newIntent = new Intent(getParent(),PodcastsMenu2.class);
    	newIntent.putExtra("pos0", currPodcastCategory);
    	
    	// The list position is passed as the index into this category's podcast names and URLs, so
    	// both lists have to keep the same order as podcastNames.
    	newIntent.putExtra("pos1", position);
    	newIntent.putExtra("pos2", podcastNames[position]);
     	((TabGroupActivity)getParent()).startChildActivity("PodcastsMenu2",newIntent);
   
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case  R.id.btnBack:
			finish();
			break;
		}
	}   
}
