package com.veltaZo.AndroidSDK;

/**
 * Names the callbacks of a swipe device. The app's Activity implements ePNSwipeListener and is
 * handed to the device, which calls it on the main thread.
 */
public class ePNSwipeController {

	public interface ePNSwipeListener {
		void deviceConnected();

		void deviceDisconnected();

		/** "X" plus the card's last four, "Swipe Successful", or "Bad Swipe". */
		void didReceiveSwipe(String result);

		/** "first,last,X1234,MM/YY" from the gateway's masked track. */
		void didReceiveCardData(String cardData);

		/** The gateway's reply, unparsed. */
		void didPostTransaction(String result);
	}
}
