package com.veltaZo.AndroidSDK;

/**
 * Base for readers that report through an ePNSwipeListener instead of a Handler.
 */
public abstract class ePNSwipeDevice {

	protected ePNSwipeController.ePNSwipeListener myListener;

	public void setListener(ePNSwipeController.ePNSwipeListener listener) {
		myListener = listener;
	}
}
