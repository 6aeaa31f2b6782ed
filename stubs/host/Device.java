/*
 * Stand-in for the device and its system under Robolectric. It does the host's part as a device
 * would: it serves the app's servers (ContentServer), gives the JVM Android's URL content and
 * media decoder, gives each start a new process's empty state and AsyncTask thread, creates the
 * service that the app starts and binds the app to it, tells it when its last client unbinds,
 * unbinds what the app's screens left bound when they are gone, launches each activity that the
 * app starts, destroys finished ones, starts a tab's activity when a tab is chosen, and lets
 * another screen cover the app.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.gartario.android.media.cbnradio.CBNRadio;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

	public static ContentServer server;
	/** The service that the system created when the app started it. */
	public static CBNRadio service;
	/** The links that the app opened (ACTION_VIEW), which a browser would show. */
	public static final List<Intent> links = new ArrayList<>();
	/** What the media decoder read from each data source: its byte count. */
	public static final Map<String, Integer> decoded = new ConcurrentHashMap<>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private static int startId = 0;
	private static ThreadPoolExecutor tasks;
	private static boolean unbound = false;
	private static boolean clients = false;

	private Device() {
	}

	/** Starts the servers and makes the JVM answer as Android does. */
	public static void boot() throws IOException {
		server = new ContentServer();
		// The config host written in the app reaches this machine through the HTTP proxy setting.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			// On Android, URL.getContent() of a picture is its stream.
			URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySetInThisJvm) {
		}
		ShadowMediaPlayer.setMediaInfoProvider(Device::decode);
		// As on Android, unbinding tells the client nothing.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each start is a new process: the app's static state begins empty.
		CBNRadio.ms = null;
		CBNRadio.mp = null;
		CBNRadio.ShouldPlay = false;
		CBNRadio.currStreamURL = "";
		ReflectionHelpers.setStaticField(CBNRadio.class, "context", null);
		// and its AsyncTasks run one at a time on a thread of their own.
		tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		service = null;
		unbound = false;
		clients = false;
		links.clear();
		decoded.clear();
		screens.clear();
	}

	public static void shutdown() {
		// The background work of this start ends in it, not in the next start (a task that waits
		// for ever is left).
		long end = System.currentTimeMillis() + 5000;
		while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			step();
		}
		if (service != null) {
			service.onDestroy();
		}
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Starts the app from its launcher and runs it until its load banner shows. */
	public static Activity launch() {
		show(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		return runUntil(org.gartario.android.media.cbnradio.splash2.class);
	}

	/** Runs the device until a screen of the given class is on top, and returns it. */
	public static <T extends Activity> T runUntil(Class<T> screen) {
		runUntil(() -> screen.isInstance(top()));
		return screen.cast(top());
	}

	public static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not get there; on top: " + top());
			}
			step();
		}
	}

	/** Lets the given time pass on the device's clock. */
	public static void runFor(long millis) {
		long end = SystemClock.uptimeMillis() + millis;
		runUntil(() -> SystemClock.uptimeMillis() >= end);
	}

	/** Lets 100 ms pass on the device's clock, and the system answer what the app asked of it. */
	public static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = system.getNextStartedService()) != null;) {
			// Only the first start creates the service and calls onBind, once, with that start's
			// intent; on Android onBind gets the binding intent, at the first bind.
			if (service == null) {
				service = Robolectric.buildService(CBNRadio.class, intent).create().get();
				system.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
			}
			// Flags are always 0 here, while Android sets START_FLAG_REDELIVERY or
			// START_FLAG_RETRY on a redelivered or retried start.
			service.onStartCommand(intent, 0, ++startId);
		}
		for (Intent intent; (intent = system.getNextStartedActivity()) != null;) {
			if (intent.getComponent() == null) {
				links.add(intent);
			} else {
				show(intent);
			}
		}
		ShadowLocalActivityManager.finishChildren();
		for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
			if (screen.get().isFinishing()) {
				screens.remove(screen);
				screen.pause().stop().destroy();
			}
		}
		if (screens.isEmpty()) {
			// The app's screens are gone: the system drops the connections they left bound.
			for (ServiceConnection connection : new ArrayList<>(system.getBoundServiceConnections())) {
				RuntimeEnvironment.getApplication().unbindService(connection);
			}
		}
		List<ServiceConnection> bound = system.getBoundServiceConnections();
		Intent binding = new Intent(RuntimeEnvironment.getApplication(), CBNRadio.class);
		// The service is destroyed here only when its last client unbinds after it stopped itself;
		// on Android a stopped service with no clients is destroyed at once, bound before or not.
		if (service != null && clients && bound.isEmpty()) {
			// The last client has unbound.
			unbound = service.onUnbind(binding);
			if (shadowOf(service).isStoppedBySelf()) {
				service.onDestroy();
				service = null;
			}
		} else if (service != null && unbound && !bound.isEmpty()) {
			unbound = false;
			service.onRebind(binding);
		}
		clients = !bound.isEmpty();
	}

	/** Another screen (the phone's, say) covers the app while the action runs, then goes away. */
	public static void cover(Runnable whileCovered) {
		ActivityController<? extends Activity> screen = screens.get(screens.size() - 1);
		screen.pause();
		whileCovered.run();
		screen.resume();
	}

	public static Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Chooses a tab of home, as a tap on it would, and returns the tab's activity. */
	public static Activity chooseTab(TabActivity home, int index) {
		TabHost tabs = home.getTabHost();
		tabs.setCurrentTab(index);
		TabHost.TabSpec spec = shadowOf(tabs).getCurrentTabSpec();
		home.getLocalActivityManager().startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent());
		return home.getLocalActivityManager().getCurrentActivity();
	}

	private static void show(Intent intent) {
		try {
			screens.add(Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (top() instanceof TabActivity) {
			// A TabHost shows its first tab at once.
			chooseTab((TabActivity) top(), 0);
		}
	}

	// The device's decoder: it reads the stream from the player's data source.
	private static ShadowMediaPlayer.MediaInfo decode(DataSource source) {
		String url = ReflectionHelpers.getField(source, "dataSource");
		ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
		try (InputStream in = new URL(url).openStream()) {
			decoded.put(url, in.readAllBytes().length);
		} catch (IOException e) {
			stream.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		return stream;
	}
}
