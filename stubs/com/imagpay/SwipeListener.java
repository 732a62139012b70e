/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SwipeHandler for what stands in for the hardware.
 */
package com.imagpay;

/** Hears an audio-jack reader. */
public interface SwipeListener {
	void onConnected(SwipeEvent event);

	void onDisconnected(SwipeEvent event);

	void onICDetected(SwipeEvent event);

	void onParseData(SwipeEvent event);

	void onReadData(SwipeEvent event);

	void onStarted(SwipeEvent event);

	void onStopped(SwipeEvent event);
}
