/*
 * Shows the episode list of one podcast. onCreate reads the category, the podcast index and the
 * podcast name from the intent, looks up that podcast's feed URL through CBNRadio.ms, and
 * downloads and SAX-parses the feed before the list adapter is built. PodcastHandler collects
 * subtitles and URLs into two lists, which GetPodcasts copies into streamSubTitles and streamURLs.
 * A click sends the subtitle and URL at the clicked position to PodcastActivity, which is started
 * as a child of the enclosing TabGroupActivity.
 */
package org.gartario.android.media.cbnradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastsMenu2 extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
    
	
	ListView lv;
	/**
	 * Filled together with streamURLs from one parse. A click position indexes both arrays.
	 */
	String[] streamSubTitles;
	String[] streamURLs;
	String currPodcast;
	Integer currPodcastIndex;
	String currPodcastCategory;
	
	/**
	 * Both arrays start empty so that, if GetPodcasts fails before assigning them, the adapter in
	 * onCreate gets an empty list instead of null.
	 */
	public PodcastsMenu2(){
		streamSubTitles = new String[0];
		streamURLs = new String[0];
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcasts_menu2);
        
        Intent it = getIntent();
        currPodcastCategory =it.getStringExtra("pos0");
    	// Defaults to 0 when pos1 is absent, which selects the category's first podcast.
    	currPodcastIndex = it.getIntExtra("pos1",0);
    	currPodcast = it.getStringExtra("pos2");
    	
    	String[] podcastNames = CBNRadio.ms.GetPodcastNames(currPodcastCategory).toArray(new String[0]);
    	
        TextView txt = (TextView)findViewById(R.id.txtCurrPodcast);
        // The title is looked up again by index in the current name list, not taken from pos2.
        txt.setText(podcastNames[currPodcastIndex]);
        
        ((ImageView)findViewById(R.id.btnBack)).setOnClickListener(this);
        // currPodcastIndex indexes both the name list and the URL list of the category, so both
        // must be aligned and hold at least pos1+1 entries.
        GetPodcasts(CBNRadio.ms.GetPodcastUrls(currPodcastCategory).get(currPodcastIndex));
        
        lv = (ListView)findViewById(R.id.podcastList2);
    	// Built only after GetPodcasts has returned, so it holds either the parsed subtitles or
    	// the empty array from the constructor.
    	lv.setAdapter(new GoToListAdapter(this, streamSubTitles));
    	lv.setSoundEffectsEnabled(true);
    	lv.setOnItemClickListener(this);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) { 
		Intent newIntent = new Intent(getParent(),PodcastActivity.class);
    	// Here pos0 carries the podcast name, while this activity's own pos0 was the category.
    	newIntent.putExtra("pos0", currPodcast);
    	newIntent.putExtra("pos1", currPodcastIndex);
    	newIntent.putExtra("subtitle", streamSubTitles[position]);
    	newIntent.putExtra("url", streamURLs[position]);
     	((TabGroupActivity)getParent()).startChildActivity("PodcastActivity",newIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case  R.id.btnBack:
			finish();
			break;
		}
	}

	/**
	 * Runs on the calling thread and returns only after the whole feed is downloaded and parsed.
	 * The arrays are assigned only after parse returns, so on any exception they keep their
	 * earlier values. An unknown host is the only failure that shows a dialog; other failures are
	 * only logged.
	 */
	private void GetPodcasts(String URL){
		try{
			/* Get a SAXParser from the SAXPArserFactory. */
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	// Namespace awareness makes the parser fill localName, which the handler compares with
	    	// plain names such as item.
	    	spf.setNamespaceAware(true);
	    	SAXParser sp = spf.newSAXParser();
	    	
	    	/* Get the XMLReader of the SAXParser we created. */
	    	XMLReader xr = sp.getXMLReader();
	    	/* Keep external entities out of the downloaded feed, where the parser allows it. */
	    	try {
	    		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	} catch (SAXException ignored) {
	    	}
	    	try {
	    		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	} catch (SAXException ignored) {
	    	}
	    	/* Create a new ContentHandler and apply it to the XML-Reader*/
	    	PodcastHandler ph = new PodcastHandler();
	    	xr.setContentHandler(ph);
	    	
	    	/* Parse the xml-data from our URL. */
	    	InputStream iss = new URL(URL).openStream();
	    	InputSource is = new InputSource();
	    	is.setByteStream(iss);
	    	// Tells the parser to decode the byte stream as ISO-8859-1.
	    	is.setEncoding("iso-8859-1");
	    	xr.parse(is);
	    	iss.close();
	    	/* Parsing has finished. */
	    	
	    	/* Our PodcastHandler now provides the parsed data to us. */
	    		    	
	    	streamSubTitles = ph.SubTitles.toArray(new String[0]);
	        streamURLs = ph.URLs.toArray(new String[0]);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (UnknownHostException e1){
			e1.printStackTrace();
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("No network available");
			adb.setMessage("There is no active network connection. Please connect first.");
			adb.setCancelable(false);
			adb.setPositiveButton("OK", null);
			adb.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Builds two lists from the feed. Items are delimited by item elements. Inside an item, the
     * text of a subtitle element becomes a SubTitles entry. The url attribute of each content
     * element becomes a URLs entry. When an item ends, a list that got nothing for it receives a
     * placeholder. So an item with a subtitle but no content adds its text and "", and an item
     * with neither adds "Not Available" and "".
     */
    private final class PodcastHandler extends DefaultHandler
    {
    	private boolean in_SubTitlesTag = false;
    	private boolean in_ItemTag = false;
    	/**
    	 * Set at each subtitle start, so that the first text chunk adds a new entry and later
    	 * chunks extend that entry.
    	 */
    	private boolean subTitleNew =false;
    	public ArrayList<String> SubTitles = new ArrayList<String>();
    	public ArrayList<String> URLs = new ArrayList<String>();
    	boolean urlOK =false;
    	boolean subTitleOK =false;

    	@Override
    	public void startDocument() throws SAXException
    	{
    		// Creates fresh lists for each document, so a reused handler does not mix two feeds.
    		SubTitles = new ArrayList<String>();
    		URLs = new ArrayList<String>();
    	}

    	@Override
    	public void endDocument() throws SAXException
    	{
    		// Nothing to do
    	}

    	 @Override
    	 public void startElement(String namespaceURI, String localName,
    	             String qName, Attributes atts) throws SAXException
    	    {
    	        if (localName.equals("item")) {
    	            this.in_ItemTag = true;
    	        }else if (localName.equals("subtitle") && this.in_ItemTag) {
    	            this.in_SubTitlesTag = true;
    	            subTitleNew = true;
    	        }else if (localName.equals("content")) {
    	            // getValue returns null when the attribute is missing, and that null still
    	            // counts as the item's URL.
    	            URLs.add(atts.getValue("url")); 
    	            urlOK = true;
    	        }
    	    }

    	    @Override
    	    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    	        if (localName.equals("item")) {
    	            this.in_ItemTag = false;
    	            // Example: an item with subtitle text "Ep 1" and no content element adds "Ep
    	            // 1" to SubTitles and "" to URLs.
    	            if (!subTitleOK)SubTitles.add("Not Available");
    	            if (!urlOK) URLs.add("");
    	            urlOK =false;
    	            subTitleOK=false;
    	        }else if (localName.equals("subtitle")) {
    	            this.in_SubTitlesTag = false;
    	        }
    	    }

    	    @Override
    	    public void characters(char[] ch, int start, int length) {
    	        if (this.in_SubTitlesTag){
    	        	if(subTitleNew){
    	        		// SAX may split one text node over several characters calls. The first
    	        		// call opens a new entry, and the rest are appended to the last entry
    	        		// below. A subtitle element with no text never reaches this point, so its
    	        		// item later gets "Not Available".
    	        		SubTitles.add( new String(ch, start, length) ); 
    	        		subTitleOK = true;
    	        		subTitleNew = false;
    	        	}else{
    	        		SubTitles.set(SubTitles.size()-1,
    	        				SubTitles.get(SubTitles.size()-1).concat(new String(ch, start, length)));
    	        	}
    	        }
    	    }

    }
}
