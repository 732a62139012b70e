/*
 * Tests ePNSwiperiMagPro, which reports to an Activity's ePNSwipeListener callbacks instead of
 * posting handler codes. SwipeActivity records each callback as a string in heard, and next()
 * takes them off in order while idling the main looper. The stub reader powers itself on in the
 * background, so swipe() repeats the stripe until some callback arrives. After each test the chip
 * card is taken out and the reader pulled, since the stub keeps both in static state across tests.
 */
package com.veltaZo.AndroidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SwiperTest extends ReaderTestBase {

	/** The app's Activity, hearing the swiper. */
	public static class SwipeActivity extends Activity implements ePNSwipeController.ePNSwipeListener {
		/**
		 * Filled on the main looper as the callbacks run, so reads go through await, which idles
		 * it.
		 */
		final List<String> heard = new ArrayList<>();

		public void deviceConnected() {
			heard.add("connected");
		}

		public void deviceDisconnected() {
			heard.add("disconnected");
		}

		public void didReceiveSwipe(String result) {
			heard.add("swipe " + result);
		}

		public void didReceiveCardData(String cardData) {
			heard.add("card " + cardData);
		}

		public void didPostTransaction(String result) {
			heard.add("post " + result);
		}
	}

	private SwipeActivity activity;
	private final ePNSwiperiMagPro swiper = new ePNSwiperiMagPro();

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(SwipeActivity.class).setup().get();
	}

	@After
	public void pullReader() {
		// The chip card is static in the stub and would otherwise stay in the slot for later
		// tests.
		SwipeHandler.setChipCard(null);
		plug(0);
	}

	private String next() throws InterruptedException {
		// Null while nothing is heard keeps await polling; remove(0) keeps the callbacks in order.
		return await(() -> activity.heard.isEmpty() ? null : activity.heard.remove(0));
	}

	/** The reader powers itself on in the background: swipe until it reads. */
	private String swipe(String stripe) throws InterruptedException {
		return await(() -> {
			// SwipeHandler.swipe does nothing until the reader is powered, so each poll swipes
			// again.
			SwipeHandler.swipe(stripe);
			return activity.heard.isEmpty() ? null : activity.heard.remove(0);
		});
	}

	@Test
	public void plugSwipeAndPull() throws Exception {
		swiper.initializeReader(activity, handler);
		plug(1);
		assertEquals("connected", next());
		assertEquals("swipe X1111", swipe(CARD));
		plug(0);
		assertEquals("disconnected", next());
	}

	@Test
	public void bluetoothLayoutGivesLastFour() throws Exception {
		swiper.initializeReader(activity, handler);
		swiper.onParseData(new SwipeEvent(AudioReaderTest.hex(CARD + "1111") + "00".repeat(16)));
		assertEquals("swipe X1111", next());
	}

	@Test
	public void cardTrackInfoAndSale() throws Exception {
		// Unlike initializeReader, this gives the account and key that getCardTrackInfo and
		// postTransaction need for the gateway.
		swiper.initWithInfo(activity, ACCOUNT, KEY);
		plug(1);
		assertEquals("connected", next());
		assertEquals("swipe X1111", swipe(CARD));

		swiper.getCardTrackInfo();
		assertEquals("card JOHN,DOE,X1111,12/29", next());
		swiper.setAmount("1.00");
		swiper.postTransaction();
		String sale = next();
		assertTrue(sale, sale.startsWith("post \"Y"));

		SwipeHandler.swipe(TRACK2_ONLY);
		assertEquals("swipe X1111", next());
		swiper.getCardTrackInfo();
		// A Track 2 swipe still gives the last four, but card info then comes back through
		// didReceiveSwipe as Bad Swipe.
		assertEquals("swipe Bad Swipe", next());
	}

	@Test
	public void chipCardAsksForSwipe() throws Exception {
		swiper.initWithInfo(activity, ACCOUNT, KEY);
		// The chip card goes in before plugging in, so it is present when the reader powers on.
		SwipeHandler.setChipCard("12 3b 6e 00 00 80 31 80 66 b0 84 12 01 6e 01 83 00 90 00");
		plug(1);
		// Polls until a dialog has been shown, since it appears only after the reader has powered
		// on.
		AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Please swipe card", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
