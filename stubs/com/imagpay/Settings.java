/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SwipeHandler for what stands in for the hardware.
 */
package com.imagpay;

import com.imagpay.spp.SppHandler;

/** Commands to a reader's chip slot. */
public class Settings {

	private final SwipeHandler handler;

	public Settings(SwipeHandler handler) {
		this.handler = handler;
	}

	/** The Bluetooth reader of this stand-in has no chip slot. */
	public Settings(SppHandler handler) {
		this.handler = null;
	}

	/** Resets the chip card and returns its answer-to-reset, or null when there is none. */
	public String icReset() {
		return handler == null ? null : handler.answerToReset();
	}
}
