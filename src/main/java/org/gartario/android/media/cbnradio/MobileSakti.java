/*
 * Fetches a remote radio configuration over HTTP in two stages and exposes the parsed radio
 * stations, podcast groups and load banner to callers. LoadData first reads a small config
 * document whose configuration element supplies a version and a second URL. Only when that version
 * changed does it parse the second document with dataHandler, which swaps complete new station and
 * podcast collections into the outer fields when the document ends. Per-station ad and now-playing
 * data are pulled later by RefreshAd and RefreshSync, which copy parsed values onto the given
 * RadioStation only after a parse succeeds. Images are fetched lazily and cached after the first
 * successful download, and device and build details are appended as query parameters to the config
 * and ad requests.
 */
package org.gartario.android.media.cbnradio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MobileSakti {
  private String TAG = MobileSakti.class.getSimpleName();
  /**
   * Filled by the Context constructor and by deviceLink; the String constructor leaves it null.
   */
  public TelephonyManager telephonyManager = null;
  /**
   * Set true at the end of every LoadData call, whether or not the fetches succeeded; setLoaded
   * lets callers clear it.
   */
  private boolean loaded = false;
  /**
   * link1 is the config document URL; link2 is the data document URL, rewritten by cfgHandler
   * during each config parse.
   */
  private String link1 = "", link2 = "";
  /**
   * Config version last seen by cfgHandler; LoadData compares it before and after the config fetch
   * to decide whether to reload the data document.
   */
  private String version = "";
  private String loadBanner = "";
  private String loadBannerLink = "";
  /**
   * Cache for the banner image; GetLoadAd resets it to null so the next GetLoadBannerDrawable call
   * downloads the new banner.
   */
  private Drawable loadBannerDrawable = null;
  private ArrayList<String> podcastsCategories = new ArrayList<String>();
  private ArrayList<RadioStation> radioStations = new ArrayList<RadioStation>();
  /**
   * Maps each podcast group title to its feeds; podcastsOrder holds the same titles in document
   * order, because the HashMap keeps no order.
   */
  private HashMap<String, ArrayList<PodcastData>> Podcasts = new HashMap<String, ArrayList<PodcastData>>();
  private Queue<String> podcastsOrder = new LinkedList<String>();

  public MobileSakti(Context c) {

    // Base query; device parameters are appended below, each value URL-encoded with dots replaced
    // by underscores.
    link1 = "http://radio-config.example/mobiradio/mobiradio/ws.do?action=activeConfig&code=CBNDROID";

    this.telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

    String tmDevice, tmSerial, androidId;
    tmDevice = "" + telephonyManager.getDeviceId();
    tmSerial = "";
    androidId = ""
        + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

    // device identifier derived from the Android id and the telephony device id
    UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
    // The UUID's high 64 bits come from the Android id hash, and the low 64 bits are the telephony
    // id hash shifted left 32 bits, ORed with the serial hash, so the same inputs always give the
    // same identifier.
    String deviceId = deviceUuid.toString().replace('.', '_');

    // Any exception stops appending at that point; link1 keeps the parameters added so far and
    // construction still completes.
    try {
      link1 += "&device_id=" + deviceId;
      link1 += "&device_name=" + URLEncoder.encode(Build.DEVICE.replace('.', '_'), "UTF-8");
      link1 += "&device_os=Android";
      link1 += "&device_osversion=" + URLEncoder.encode(Build.VERSION.RELEASE.replace('.', '_'), "UTF-8");
      link1 += "&device_model=" + URLEncoder.encode(Build.MODEL.replace('.', '_'), "UTF-8");
      link1 += "&mobiRadioVersion=" + URLEncoder.encode(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName.replace('.', '_'), "UTF-8");
      link1 += "&customerVersion=CBN";
      link1 += "&locale=" + URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
    } catch (PackageManager.NameNotFoundException ex2) {
      ex2.printStackTrace();
    } catch (Exception ex2) {
      ex2.printStackTrace();
    }

    // Cleared so that LoadData skips the data fetch until a config parse supplies a URL.
    link2 = "";
  }

  /**
   * Uses the given URL unchanged, with no device parameters, and leaves telephonyManager null.
   */
  public MobileSakti(String apiUrl) {
    link1 = apiUrl;
    link2 = "";
  }

  /**
   * Builds the same device query fragment that the Context constructor appends. It starts with an
   * ampersand so it can be concatenated onto a URL that already has a query string; on failure it
   * returns whatever parameters were built before the exception.
   */
  public String deviceLink(Context c) {
    String deviceLink = "";

    this.telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

    String tmDevice, tmSerial, androidId;
    tmDevice = "" + telephonyManager.getDeviceId();
    tmSerial = "";
    androidId = ""
        + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

    UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
    String deviceId = deviceUuid.toString().replace('.', '_');

    try {
      deviceLink += "&device_id=" + deviceId;
      deviceLink += "&device_name=" + URLEncoder.encode(Build.DEVICE.replace('.', '_'), "UTF-8");
      deviceLink += "&device_os=Android";
      deviceLink += "&device_osversion=" + URLEncoder.encode(Build.VERSION.RELEASE.replace('.', '_'), "UTF-8");
      deviceLink += "&device_model=" + URLEncoder.encode(Build.MODEL.replace('.', '_'), "UTF-8");
      deviceLink += "&mobiRadioVersion=" + URLEncoder.encode(c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName.replace('.', '_'), "UTF-8");
      deviceLink += "&customerVersion=CBN";
      deviceLink += "&locale=" + URLEncoder.encode(Locale.getDefault().toString(), "UTF-8");
    } catch (PackageManager.NameNotFoundException ex2) {
      ex2.printStackTrace();
    } catch (Exception ex2) {
      ex2.printStackTrace();
    }


    return deviceLink;
  }

  /**
   * Progress of the last data parse: 0 before any, 1 once the opening radios or rss element is
   * seen, and 2 once it closes; a later load does not reset them.
   */
  private int statusRadios = 0;
  private int statusPodcasts = 0;

  /**
   * Example: version starts empty; if the config reports version 5, the versions differ and the
   * data document is parsed. A second call that again sees 5 skips the data fetch and keeps the
   * current collections.
   */
  public void LoadData() {
    // Copy taken before the config parse, because cfgHandler overwrites version in place.
    String oldVer = new String(this.version);

    LoadConfigLinkFromXML(link1);

    // If the config fetch fails or has no configuration element, link2 keeps its previous value,
    // so an empty link2 means no data URL has been received yet.
    if (this.link2 != null && !this.link2.equals("")) {
      if (!oldVer.equals(this.version)) {
        LoadDataFromXML(link2);
      }
    }
    this.loaded = true;
  }

  public int getStatusRadios() {
    return this.statusRadios;
  }

  public int getStatusPodcasts() {
    return this.statusPodcasts;
  }

  public ArrayList<String> GetRadioStationNames() {
    ArrayList<String> res = new ArrayList<String>();
    for (RadioStation rs : this.radioStations)
      res.add(rs.name);
    return res;
  }

  public ArrayList<String> GetRadioStationUrls() {
    ArrayList<String> res = new ArrayList<String>();
    for (RadioStation rs : this.radioStations)
      res.add("http://" + rs.url + ":" + rs.port);
    return res;
  }

  /**
   * id is a list index in document order; an out-of-range id throws IndexOutOfBoundsException.
   */
  public RadioStation GetRadiostation(int id) {
    return this.radioStations.get(id);
  }

  /**
   * Returns a copy in the order the groups appeared; a repeated group title appears here twice.
   */
  public ArrayList<String> GetPodcastCategories() {
    ArrayList<String> res = new ArrayList<String>();

    for (String podcastCategory : podcastsOrder) {
      res.add(podcastCategory);
    }

    return res;
  }

  /**
   * Returns the live list from the map, or null for a category that is not present.
   */
  public ArrayList<PodcastData> GetPodcasts(String category) {
    return this.Podcasts.get(category);
  }

  /**
   * category must be a title returned by GetPodcastCategories; for any other key the map gives
   * null and the loop throws NullPointerException.
   */
  public ArrayList<String> GetPodcastNames(String category) {
    ArrayList<String> res = new ArrayList<String>();
    ArrayList<PodcastData> pds = this.Podcasts.get(category);
    for (PodcastData pd : pds)
      res.add(pd.title);
    return res;
  }

  public ArrayList<String> GetPodcastUrls(String category) {
    ArrayList<String> res = new ArrayList<String>();
    ArrayList<PodcastData> pds = this.Podcasts.get(category);
    for (PodcastData pd : pds)
      res.add(pd.url);
    return res;
  }

  public String GetLoadBannerLocation() {
    return this.loadBanner;
  }

  public String GetLoadBannerLink() {
    return this.loadBannerLink;
  }

  /**
   * Downloads once and caches the result; while downloads keep failing, each call retries and
   * returns null. The result of URL.getContent is cast to InputStream, so any other content type
   * raises ClassCastException, which is caught below and gives null.
   */
  public Drawable GetLoadBannerDrawable() {
    Object imgContent;
    if (this.loadBannerDrawable != null)
      return this.loadBannerDrawable;

    try {
      imgContent = (new URL(this.loadBanner)).getContent();
      this.loadBannerDrawable = Drawable.createFromStream(((InputStream) imgContent), "src");
      ((InputStream) imgContent).close();

    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return this.loadBannerDrawable;
  }

  /**
   * Parses the config document with cfgHandler, which writes link2 and version directly. Returns
   * false on any failure; those fields may already hold values from the configuration element if
   * the failure came after it.
   */
  private boolean LoadConfigLinkFromXML(String url) {
    boolean res = true;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      cfgHandler ph = new cfgHandler();
      xr.setContentHandler(ph);
      InputStream iss = new URL(url).openStream();
      InputSource is = new InputSource();
      is.setByteStream(iss);
      // The parser is told to decode the bytes as ISO-8859-1; the same setting is used for every
      // document fetched here.
      is.setEncoding("iso-8859-1");
      xr.parse(is);
      iss.close();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      res = false;
    } catch (SAXException e) {
      e.printStackTrace();
      res = false;
    } catch (UnknownHostException e) {
      e.printStackTrace();
      res = false;
    } catch (Exception e) {
      e.printStackTrace();
      res = false;
    }
    return res;
  }

  /**
   * Called from dataHandler while the data document is still being parsed, so this is a nested
   * fetch and parse of the banner ad document. Only after it succeeds are the banner location and
   * link replaced and the cached drawable dropped.
   */
  private boolean GetLoadAd(String adUrl) {
    boolean res = true;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      adLoadServerHandler ph = new adLoadServerHandler();
      xr.setContentHandler(ph);
      InputStream iss = new URL(adUrl).openStream();
      InputSource is = new InputSource();
      is.setByteStream(iss);
      is.setEncoding("iso-8859-1");
      xr.parse(is);
      iss.close();
      this.loadBanner = ph.adImg;
      this.loadBannerLink = ph.adImgLink;
      this.loadBannerDrawable = null;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      res = false;
    } catch (SAXException e) {
      e.printStackTrace();
      res = false;
    } catch (UnknownHostException e) {
      e.printStackTrace();
      res = false;
    } catch (Exception e) {
      e.printStackTrace();
      res = false;
    }
    return res;
  }

  /**
   * Fetches the station's ad document from its adUrl plus the device fragment. Only after a full
   * parse are image, link and period copied onto RS and its cached ad drawable cleared, so
   * GetAdDrawable downloads the new image. On failure RS is left as it was and false is returned.
   */
  public boolean RefreshAd(RadioStation RS, Context c) {
    boolean res = true;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      adServerHandler ph = new adServerHandler();
      xr.setContentHandler(ph);
      // deviceLink is evaluated twice, here and for the request, and it re-reads the telephony and
      // settings values each time.
      System.out.println(RS.adUrl + this.deviceLink(c));
      InputStream iss = new URL(RS.adUrl + this.deviceLink(c)).openStream();
      InputSource is = new InputSource();
      is.setByteStream(new BufferedInputStream(iss));
      is.setEncoding("iso-8859-1");
      xr.parse(is);
      iss.close();
      Log.d(TAG, "adding adImg: " + ph.adImg + "\n" + "to RS: " + RS.name);
      RS.adDrawable = null;
      RS.adImg = ph.adImg;
      RS.adImgLink = ph.adImgLink;
      RS.adPeriod = ph.adPeriod;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Ad: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    } catch (SAXException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Ad: " + "in RS: " + RS.name + "\n" + e.getLocalizedMessage());
      res = false;
    } catch (UnknownHostException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Ad: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Ad: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    }
    return res;
  }

  /**
   * Follows the same pattern for now-playing data from syncUrl. All program fields and the sync
   * period are copied together after a successful parse, and programDrawable is cleared so the
   * next GetProgramDrawable call fetches the new picture.
   */
  public boolean RefreshSync(RadioStation RS) {
    boolean res = true;
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      syncHandler ph = new syncHandler();
      xr.setContentHandler(ph);
      InputStream iss = new URL(RS.syncUrl).openStream();
      InputSource is = new InputSource();
      is.setByteStream(iss);
      is.setEncoding("iso-8859-1");
      xr.parse(is);
      iss.close();
      Log.d(TAG, "adding sync Data: " + ph.currProgramAuthor + "\n" + "to RS: " + RS.name);
      RS.programDrawable = null;
      RS.syncPeriod = ph.syncPeriod;
      RS.currProgramName = ph.currProgramName;
      RS.currProgramAuthor = ph.currProgramAuthor;
      RS.currProgramEndTime = ph.currProgramEndTime;
      RS.currProgramImg = ph.currProgramImg;
      RS.currProgramStartTime = ph.currProgramStartTime;
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Sync: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    } catch (SAXException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Sync: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    } catch (UnknownHostException e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Sync: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "Refresh Sync: " + "in RS: " + RS.name + "\n" + e.getMessage());
      res = false;
    }
    return res;
  }

  /**
   * The banner location is cleared first, so if the new document has no banner ad entry, or its
   * nested fetch fails, GetLoadBannerLocation returns empty.
   */
  private boolean LoadDataFromXML(String url) {
    boolean res = true;
    try {
      this.loadBanner = "";
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      XMLReader xr = sp.getXMLReader();
      dataHandler ph = new dataHandler();
      xr.setContentHandler(ph);
      InputStream iss = new URL(url).openStream();
      InputSource is = new InputSource();
      is.setByteStream(iss);
      is.setEncoding("iso-8859-1");
      xr.parse(is);
      iss.close();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      res = false;
    } catch (SAXException e) {
      e.printStackTrace();
      res = false;
    } catch (UnknownHostException e) {
      e.printStackTrace();
      res = false;
    } catch (Exception e) {
      e.printStackTrace();
      res = false;
    }
    return res;
  }

  /**
   * Returns null only on IOException; other failures propagate to the caller, and decodeStream
   * itself returns null for data it cannot decode.
   */
  public Bitmap getRemoteImage(final URL aURL) {
    Bitmap bm;
    try {
      URLConnection conn = aURL.openConnection();
      conn.connect();
      BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
      bm = BitmapFactory.decodeStream(bis);
      bis.close();
    } catch (IOException e) {
      Log.d("MobileSakti", "Error getting image.");
      bm = null;
    }
    return bm;
  }

  public void setLoaded(boolean boo) {
    this.loaded = boo;
  }

  public boolean isLoaded() {
    return this.loaded;
  }

  /**
   * Holder for one station whose public fields are written by dataHandler, RefreshAd and
   * RefreshSync. Periods are in milliseconds and default to 30 seconds.
   */
  public class RadioStation {
    public String name = "";
    public String url = "";
    public String port = "";
    public String currProgramAuthor = "";
    public String currProgramName = "";
    public String currProgramStartTime = "";
    public String currProgramEndTime = "";
    public String currProgramImg = "";
    public String adImg = "", adImgLink = "";
    public String adUrl = "";
    public long adPeriod = 30000;
    public long syncPeriod = 30000;
    public String syncUrl = "";
    public long lastSync = 0;
    /**
     * Image caches; the refresh methods set them to null to force a new download.
     */
    private Drawable programDrawable = null;
    private Drawable adDrawable = null;

    public String GetUrl() {
      return "http://" + this.url + ":" + this.port;
    }

    /**
     * Downloads once per program change and caches the result; a failure is printed and leaves the
     * cache null, so the next call retries.
     */
    public Drawable GetProgramDrawable() {
      Object imgContent;
      if (this.programDrawable != null)
        return this.programDrawable;

      try {
        imgContent = (new URL(this.currProgramImg)).getContent();
        this.programDrawable = Drawable.createFromStream(new FlushedInputStream((InputStream) imgContent), "src");
        ((InputStream) imgContent).close();

      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return this.programDrawable;
    }

    /**
     * Returns null without any network call when no ad image is set.
     */
    public Drawable GetAdDrawable() {
      Object imgContent;
      if (this.adDrawable != null)
        return this.adDrawable;

      if (this.adImg == null || this.adImg.equals(""))
        return null;
      try {
        imgContent = (new URL(this.adImg)).getContent();
        this.adDrawable = Drawable.createFromStream(new FlushedInputStream((InputStream) imgContent), "src");
        ((InputStream) imgContent).close();

      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return this.adDrawable;
    }

    // skip() that falls back to reading a byte when the wrapped stream skips nothing
    public class FlushedInputStream extends FilterInputStream {
      public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
      }

      /**
       * Example: for skip(10) where the wrapped stream skips 0, one byte is read and counted, and
       * the loop then asks to skip 9 more. The loop stops early only when read returns -1, so the
       * result is less than n only at end of stream.
       */
      @Override
      public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
          long bytesSkipped = in.skip(n - totalBytesSkipped);
          // A zero skip is not treated as end of stream; reading one byte tells the two cases
          // apart.
          if (bytesSkipped == 0L) {
            int bt = read();
            if (bt < 0) {
              break;
            } else {
              bytesSkipped = 1;
            }
          }
          totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
      }
    }
  }

  /**
   * Title and feed URL of one podcast entry.
   */
  public class PodcastData {
    public String title = "";
    public String url = "";
  }

  /**
   * Reads only the url and href attributes of an ad element; with several ad elements the last one
   * wins, and a missing attribute yields null.
   */
  private final class adLoadServerHandler extends DefaultHandler {
    public String adImg = "", adImgLink = "";

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (localName.equals("ad")) {
        this.adImg = atts.getValue("url");
        this.adImgLink = atts.getValue("href");
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }
  }

  /**
   * Same as adLoadServerHandler, but it also reads the display period of the ad.
   */
  private final class adServerHandler extends DefaultHandler {
    public String adImg = "", adImgLink = "";
    public long adPeriod = 30000;

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (localName.equals("ad")) {
        this.adImg = atts.getValue("url");
        this.adImgLink = atts.getValue("href");
        // The period is given in seconds, possibly fractional, and is rounded to whole seconds
        // before conversion: period 12.6 rounds to 13 and becomes 13000 ms.
        this.adPeriod = Math.round(Double.parseDouble(atts.getValue("period"))) * 1000L;
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {

    }
  }

  /**
   * Collects now-playing data. The author comes from the character content of a metadata element
   * named author, and the other values come from attributes of the radio and program elements.
   */
  private final class syncHandler extends DefaultHandler {
    private boolean in_AuthorTag = false;
    public String currProgramAuthor = "";
    public String currProgramName = "";
    public String currProgramStartTime = "";
    public String currProgramEndTime = "";
    public String currProgramImg = "";
    public long syncPeriod = 30000;

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (localName.equals("metadata") && atts.getValue("name").equals("author")) {
        this.in_AuthorTag = true;
        // Cleared on entry because SAX may deliver the text in several characters calls, which are
        // appended together.
        this.currProgramAuthor = "";
      } else if (localName.equals("radio")) {
        // Example: period 0.4 rounds to 0 and gives 0 ms, which is replaced by the 30-second
        // default; negative values are replaced the same way.
        this.syncPeriod = Math.round(Double.parseDouble(atts.getValue("period"))) * 1000L;
        if (this.syncPeriod <= 0L)
          this.syncPeriod = 30000;
      } else if (localName.equals("program")) {
        this.currProgramStartTime = atts.getValue("beginTime");
        this.currProgramEndTime = atts.getValue("endTime");
        this.currProgramImg = atts.getValue("pictureURL");
        this.currProgramName = atts.getValue("name");
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      // Author collection ends at the close of any metadata element.
      if (localName.equals("metadata")) {
        this.in_AuthorTag = false;
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.in_AuthorTag)
        this.currProgramAuthor += new String(ch, start, length);
    }
  }

  /**
   * Writes straight into the outer link2 and version when it sees the configuration element; a
   * missing attribute stores null.
   */
  private final class cfgHandler extends DefaultHandler {

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (localName.equals("configuration")) {
        link2 = atts.getValue("url");
        version = atts.getValue("version");
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    }

    @Override
    public void characters(char[] ch, int start, int length) {
    }
  }

  /**
   * Walks the data document using boolean flags that track which section is open. It builds
   * stations and podcast groups in handler-owned collections, which endDocument then publishes to
   * the outer fields.
   */
  private final class dataHandler extends DefaultHandler {

    private RadioStation tmpRS;
    private boolean in_RadiosTag = false, in_RadioEntryTag = false, in_PodcastsTag = false,
        in_PodcastGroupTag = false, in_LoadBannerTag = false, in_LoadBannerAdServerTag = false, got_sync = false;
    /**
     * Element names recognised in the data document. Radio entries count only inside radios;
     * streaming, sync and adserver count only inside a radio entry; groups count only inside rss,
     * and feeds only inside a group.
     */
    private final String RADIOS_TAG = "radios", RADIO_ENTRY_TAG = "radio", RADIO_SYNC_TAG = "sync",
        RADIO_STREAM_TAG = "streaming", RADIO_AD_TAG = "adserver", PODCASTS_TAG = "rss",
        PODCAST_GROUP_TAG = "group", PODCAST_FEED_TAG = "feed";
    private final ArrayList<RadioStation> tmpRadioStations = new ArrayList<RadioStation>();
    private final Queue<String> tmppodcastOrder = new LinkedList<String>();
    private final HashMap<String, ArrayList<PodcastData>> tmpPodcasts = new HashMap<String, ArrayList<PodcastData>>();
    private ArrayList<PodcastData> tmpPodcastList = new ArrayList<PodcastData>();
    /**
     * Text of the ad_server_url property, accumulated across characters calls until the property
     * closes.
     */
    String strLoadAdServerUrl = "";

    @Override
    public void startDocument() throws SAXException {
      tmpPodcasts.clear();
      tmpRadioStations.clear();
      tmppodcastOrder.clear();
    }

    @Override
    public void endDocument() throws SAXException {

      // Publishing happens in one step at the end, so readers keep seeing the previous collections
      // during parsing; the new collections are referenced directly, not copied.
      Podcasts = tmpPodcasts;
      radioStations = tmpRadioStations;
      podcastsOrder = tmppodcastOrder;

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
      if (localName.equals("view") && atts.getValue("name") != null && atts.getValue("name").equals("LoadBannerView")) {
        in_LoadBannerTag = true;
      } else if (localName.equals("property") && in_LoadBannerTag && atts.getValue("name") != null
          && atts.getValue("name").equals("ad_server_url")) {
        in_LoadBannerAdServerTag = true;
      } else if (localName.equals(RADIOS_TAG)) {
        in_RadiosTag = true;
        statusRadios = 1;
      } else if (localName.equals(RADIO_ENTRY_TAG) && in_RadiosTag) {
        in_RadioEntryTag = true;
        tmpRS = new RadioStation();
        tmpRS.name = atts.getValue("title");
        // The station is listed as soon as its element opens; later child elements fill in the
        // stream, sync and ad fields on this same object.
        tmpRadioStations.add(tmpRS);
      } else if (localName.equals(RADIO_STREAM_TAG) && in_RadioEntryTag) {
        tmpRS.url = atts.getValue("hostname");
        tmpRS.port = atts.getValue("port");
      } else if (localName.equals(RADIO_SYNC_TAG) && in_RadioEntryTag && !this.got_sync) {
        tmpRS.syncUrl = atts.getValue("url");
        this.got_sync = true;
      } else if (localName.equals(RADIO_AD_TAG) && in_RadioEntryTag) {
        tmpRS.adUrl = atts.getValue("url");
      } else if (localName.equals(PODCASTS_TAG)) {
        in_PodcastsTag = true;
        statusPodcasts = 1;
      } else if (localName.equals(PODCAST_GROUP_TAG) && in_PodcastsTag) {
        in_PodcastGroupTag = true;
        tmpPodcastList = new ArrayList<PodcastData>();
        // A repeated group title replaces the earlier list in the map but adds the title to the
        // order queue again, so both entries lead to the later list.
        tmpPodcasts.put(atts.getValue("title"), tmpPodcastList);
        tmppodcastOrder.add(atts.getValue("title"));
      } else if (localName.equals(PODCAST_FEED_TAG) && in_PodcastGroupTag) {
        PodcastData pd = new PodcastData();
        pd.url = atts.getValue("url");
        pd.title = atts.getValue("title");
        tmpPodcastList.add(pd);
      }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
      if (localName.equals(PODCASTS_TAG)) {
        in_PodcastsTag = false;
        in_PodcastGroupTag = false;
        statusPodcasts = 2;
      } else if (localName.equals(PODCAST_GROUP_TAG)) {
        in_PodcastGroupTag = false;
      } else if (localName.equals(RADIOS_TAG)) {
        in_RadiosTag = false;
        in_RadioEntryTag = false;
        this.got_sync = false;
        statusRadios = 2;
      } else if (localName.equals(RADIO_ENTRY_TAG)) {
        in_RadioEntryTag = false;
        this.got_sync = false;
      } else if (localName.equals("property") && in_LoadBannerAdServerTag) {
        in_LoadBannerAdServerTag = false;
        in_LoadBannerTag = false;
        GetLoadAd(strLoadAdServerUrl);
        strLoadAdServerUrl = "";
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (in_LoadBannerAdServerTag) {
        strLoadAdServerUrl += new String(ch, start, length);

      }
    }
  }

}
