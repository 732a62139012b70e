/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SwipeHandler for what stands in for the hardware.
 */
package com.imagpay;

/** What a reader reports; for a swipe, the payload text. */
public class SwipeEvent {

	private final String value;

	public SwipeEvent(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
