package org.gartario.android.media.cbnradio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Local relay for the player: it serves on 127.0.0.1 and answers a request for
 * http://127.0.0.1:port/URL with the stream of URL, one player at a time, until stop().
 */
public class StreamProxy implements Runnable {

	private static final String TAG = StreamProxy.class.getSimpleName();

	private ServerSocket socket = null;
	private Socket client = null;
	private HttpURLConnection station = null;
	/**
	 * Volatile because stop() runs on a thread other than run().
	 */
	private volatile boolean isRunning = false;

	public void start() {
		try {
			socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "Unable to open the proxy socket", e);
			// On failure no thread starts, isRunning stays false and getPort returns -1.
			return;
		}
		isRunning = true;
		Thread thread = new Thread(this, TAG);
		// Daemon, so a proxy that is never stopped does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		// Cleared first so run() leaves its loop once accept fails on the closed socket.
		isRunning = false;
		try {
			if (socket != null) socket.close();
			if (client != null) client.close();
		} catch (IOException e) {
			Log.d(TAG, "Closing the proxy: " + e.getMessage());
		}
		if (station != null) station.disconnect();
	}

	public boolean isRunning() {
		return isRunning;
	}

	public int getPort() {
		return socket == null ? -1 : socket.getLocalPort();
	}

	@Override
	public void run() {
		while (isRunning) {
			try {
				// One player at a time: the next accept waits until this relay ends.
				client = socket.accept();
				relay();
			} catch (Exception e) {
				// A broken or closed request ends only that connection.
				Log.d(TAG, "Proxy connection ended: " + e.getMessage());
			} finally {
				try {
					if (client != null) client.close();
				} catch (IOException e) {
					Log.d(TAG, "Closing the player's connection: " + e.getMessage());
				}
			}
		}
	}

	// Opens the URL named in the request path and copies its status, type and bytes to the player.
	private void relay() throws IOException {
		BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
		String[] requestLine = request.readLine().split(" ");
		// The headers are read so that closing the socket later does not reset the connection.
		for (String header = request.readLine(); header != null && header.length() > 0; header = request.readLine());

		station = (HttpURLConnection) new URL(requestLine[1].substring(1)).openConnection();
		try {
			int status = station.getResponseCode();
			OutputStream out = client.getOutputStream();
			// HTTP/1.0 with no length, so the player reads until the socket closes.
			String head = "HTTP/1.0 " + status + " " + station.getResponseMessage() + "\r\n";
			if (station.getContentType() != null) head += "Content-Type: " + station.getContentType() + "\r\n";
			out.write((head + "\r\n").getBytes("ISO-8859-1"));

			// From 400 up getInputStream throws, so the error body is relayed instead; when there
			// is none only the head is sent.
			InputStream in = status < 400 ? station.getInputStream() : station.getErrorStream();
			byte[] buffer = new byte[8192];
			// Checking isRunning after each read lets stop() end a live stream that never reaches
			// end of input.
			for (int n = in == null ? -1 : in.read(buffer); n != -1 && isRunning; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} finally {
			station.disconnect();
		}
	}
}
