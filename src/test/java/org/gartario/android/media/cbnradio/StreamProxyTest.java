/*
 * Tests of MediaProxyImpl and StreamProxy against a station served by the JDK's HttpServer on
 * loopback. They check that the stream reaches the player byte for byte with its type, that an
 * error status is passed on, and that stop ends a live stream and closes the port. They also check
 * that a running proxy is kept unless a restart is asked for. Each test starts its station first,
 * and the proxy and the station are stopped afterwards.
 */
package org.gartario.android.media.cbnradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtavel.android.cbnradio.proxy.impl.MediaProxyImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

	private final byte[] audio = new byte[100000];
	private HttpServer station;
	private String stationUrl;
	private final MediaProxyImpl mediaProxy = new MediaProxyImpl();

	@Before
	public void serveStation() throws IOException {
		// A fixed seed gives the same 100000 bytes on each run, and random content makes any lost
		// or reordered byte show.
		new Random(7).nextBytes(audio);
		// Port 0 lets the system pick a free port.
		station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		station.createContext("/stream", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			// A length of 0 sends the body chunked, without a length, as a stream is sent.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		// A live station: it sends until the listener goes away.
		station.createContext("/live", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				// The loop ends only when a write fails because the listener has gone.
				while (true) {
					out.write(audio, 0, 1000);
				}
			} catch (IOException listenerLeft) {
				exchange.close();
			}
		});
		station.start();
		stationUrl = "http://127.0.0.1:" + station.getAddress().getPort();
	}

	@After
	public void stopStation() {
		// Stops the proxy's socket and thread so they do not outlive the test.
		if (mediaProxy.getProxy() != null) mediaProxy.getProxy().stop();
		station.stop(0);
	}

	@Test
	public void streamReachesThePlayerByteForByte() throws IOException {
		// With no proxy given, proxyURL starts a new one.
		String playerUrl = mediaProxy.proxyURL(stationUrl + "/stream", false, null);

		assertTrue(playerUrl.startsWith("http://127.0.0.1:" + mediaProxy.getProxy().getPort() + "/"));
		HttpURLConnection player = (HttpURLConnection) new URL(playerUrl).openConnection();
		assertEquals(200, player.getResponseCode());
		// The relay copies the station's Content-Type to the player.
		assertEquals("audio/mpeg", player.getContentType());
		assertArrayEquals(audio, readAll(player.getInputStream()));
	}

	@Test
	public void stationErrorIsPassedOn() throws IOException {
		HttpURLConnection player = (HttpURLConnection) new URL(
				mediaProxy.proxyURL(stationUrl + "/missing", false, null)).openConnection();
		// No context serves /missing, so the station answers 404, and the relay passes that status
		// and the error body on.
		assertEquals(404, player.getResponseCode());
	}

	@Test
	public void stopEndsTheStreamAndTheProxy() throws IOException {
		String playerUrl = mediaProxy.proxyURL(stationUrl + "/live", false, null);
		StreamProxy proxy = mediaProxy.getProxy();
		InputStream in = new URL(playerUrl).openStream();
		// Reading the first 1000 bytes makes sure the relay is already copying when stop is
		// called.
		assertEquals(1000, in.readNBytes(1000).length);

		proxy.stop();

		assertFalse(proxy.isRunning());
		try {
			readAll(in);
		} catch (IOException reset) {
			// the relay closed the connection: the stream has ended either way
		}
		// The server socket is closed, so a new connection must be refused.
		try (Socket refused = new Socket("127.0.0.1", proxy.getPort())) {
			fail("the proxy still accepts players after stop()");
		} catch (IOException expected) {
		}
	}

	@Test
	public void proxyIsKeptWhileItRunsAndReplacedOnRestart() {
		mediaProxy.proxyURL(stationUrl + "/stream", false, null);
		StreamProxy first = mediaProxy.getProxy();

		// The first proxy is still running and restart is false, so it is kept.
		mediaProxy.proxyURL(stationUrl + "/stream", false, first);
		assertSame(first, mediaProxy.getProxy());

		// With restart true, the given proxy is stopped and another is started.
		mediaProxy.proxyURL(stationUrl + "/stream", true, first);
		assertNotSame(first, mediaProxy.getProxy());
		assertFalse(first.isRunning());
		assertTrue(mediaProxy.getProxy().isRunning());

		String nothing = "";
		// An empty URL is returned as the very same string.
		assertSame(nothing, mediaProxy.proxyURL(nothing, false, null));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads until the stream ends.
		in.transferTo(bytes);
		return bytes.toByteArray();
	}
}
