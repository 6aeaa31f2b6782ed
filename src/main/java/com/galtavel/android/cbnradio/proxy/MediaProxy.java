package com.galtavel.android.cbnradio.proxy;

import org.gartario.android.media.cbnradio.StreamProxy;

public interface MediaProxy {
	
	/**
	 * take the url and proxy
	 * 
	 * @param currStreamURL
	 * @param restart
	 * @param proxy
	 * @return new String mediaURL
	 */
	public String proxyURL(String currStreamURL, Boolean restart, StreamProxy proxy);
	
	/**
	 * Returns the proxy created or kept by the last proxyURL call, so callers can stop it later.
	 */
	public StreamProxy getProxy();

}
