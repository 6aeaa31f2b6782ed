package com.galtavel.android.cbnradio.proxy.impl;

import com.galtavel.android.cbnradio.proxy.MediaProxy;

import org.gartario.android.media.cbnradio.StreamProxy;

/**
 * Relays each stream through a StreamProxy on this device, so the player reads it from loopback.
 */
public class MediaProxyImpl implements MediaProxy {

	private StreamProxy proxy = null;

	@Override
	public String proxyURL(String currStreamURL, Boolean restart, StreamProxy proxy) {
		// Stored before the empty check, so getProxy returns the caller's proxy even when there is
		// nothing to play.
		this.proxy = proxy;
		if (currStreamURL.length() == 0) {
			// Handed back as it is, so the caller can see there is nothing to play.
			return currStreamURL;
		}
		// A missing, stopped or to-be-restarted proxy is replaced; otherwise the caller's running
		// proxy keeps serving.
		if (proxy == null || restart || !proxy.isRunning()) {
			if (proxy != null) {
				proxy.stop();
			}
			this.proxy = new StreamProxy();
			this.proxy.start();
		}
		return "http://127.0.0.1:" + this.proxy.getPort() + "/" + currStreamURL;
	}

	@Override
	public StreamProxy getProxy() {
		return proxy;
	}
}
