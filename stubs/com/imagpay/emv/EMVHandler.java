/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SwipeHandler for what stands in for the hardware.
 */
package com.imagpay.emv;

import android.content.Context;

import com.imagpay.SwipeHandler;

/** The audio-jack reader with a chip slot. */
public class EMVHandler extends SwipeHandler {

	public EMVHandler(Context context) {
		super(context);
	}
}
