/*
 * Drives ePNiMagPro through an app's lifecycle with the stub audio reader, which startApp plugs in
 * and stopApp pulls out, and checks the codes and texts it posts to the shared handler: 501 on
 * connect, 502 on disconnect, 504 for a swipe, 503 for card info and 505 for a gateway reply.
 * Swipes reach the reader only through SwipeHandler.swipe, which feeds the newest handler made and
 * only while it is powered. await(code) idles the main looper until that code arrives and removes
 * it from messages, so each later messages.toString() shows only what is still unread.
 */
package com.veltaZo.AndroidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AudioReaderTest extends ReaderTestBase {

	private ePNiMagPro reader;

	@Before
	public void startApp() {
		reader = new ePNiMagPro(RuntimeEnvironment.getApplication(), handler, ACCOUNT, KEY);
		reader.onCreate();
		reader.onStart();
		reader.onResume();
		plug(1);
	}

	@After
	public void stopApp() {
		plug(0);
		reader.onPause();
		reader.onStop();
		reader.onDestroy();
	}

	@Test
	public void plugAndPull() throws Exception {
		// The 501 comes from plug(1) in startApp; taking it off leaves the 502 as the first entry.
		assertEquals("501 null", messages.remove(0));
		assertTrue(reader.isConnected());
		plug(0);
		assertEquals("502 null", messages.remove(0));
		assertFalse(reader.isConnected());
	}

	@Test
	public void swipeGivesLastFour() throws Exception {
		// a payload of 200 hex characters or fewer (194 here, spaces removed) gives no 504
		SwipeHandler.swipe("%B4111111111111111^DOE/JOHN^2912101000000000?;4111111111111111=29121010000000000?");
		idle();
		// Only the startup 501 remains, so the short swipe produced nothing at all.
		assertEquals("[501 null]", messages.toString());
		SwipeHandler.swipe(CARD);
		assertEquals("X1111", await(504));
		// an account number shorter than eight digits leaves no readable last four
		SwipeHandler.swipe("%B1234^DOE/JOHN                  ^29121010000000000000000000000000?;1234=29121010000000000000?");
		assertEquals("Swipe Successful", await(504));
	}

	@Test
	public void pauseAndRestartKeepOneReader() throws Exception {
		reader.onPause();
		reader.onResume();
		SwipeHandler.swipe(CARD);
		assertEquals("X1111", await(504));
		idle();
		// Pausing and resuming must not add a second listener to the reader, or one swipe would
		// post two 504s.
		assertEquals("one 504 a swipe", "[501 null]", messages.toString());

		reader.onPause();
		reader.onStop();
		reader.onRestart();
		reader.onStart();
		reader.onResume();
		Intent plugIn = new Intent(Intent.ACTION_HEADSET_PLUG);
		// One receiver for the plug intent after a full stop and restart shows the reader was not
		// made twice.
		assertEquals("one reader hears the jack", 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(plugIn).size());
	}

	@Test
	public void bluetoothLayoutGivesLastFour() throws Exception {
		// Hex without spaces, then sixteen zero bytes; the reader is still expected to find the
		// last four.
		reader.onParseData(new SwipeEvent(hex(CARD + "1111") + "00".repeat(16)));
		assertEquals("X1111", await(504));
	}

	@Test
	public void cardInfo() throws Exception {
		reader.getCardInfo();
		idle();
		// No card has been swiped yet, so getCardInfo posts nothing and only the 501 stays.
		assertEquals("[501 null]", messages.toString());

		SwipeHandler.swipe(CARD);
		reader.getCardInfo();
		// Built from Track 1's name DOE/JOHN and expiry 2912 as first,last,X plus last four,MM/YY.
		assertEquals("JOHN,DOE,X1111,12/29", await(503));

		SwipeHandler.swipe(TRACK2_ONLY);
		reader.getCardInfo();
		// With only Track 2 swiped, the card info comes back as Bad Swipe.
		assertEquals("Bad Swipe", await(503));
	}

	@Test
	public void transactions() throws Exception {
		SwipeHandler.swipe(CARD);
		reader.setAmount("1.00");
		reader.postTransaction();
		String sale = await(505);
		assertTrue(sale, sale.startsWith("\"Y"));

		reader.postAuthOnlyTransaction();
		String auth = await(505);
		assertTrue(auth, auth.startsWith("\"Y"));
		// An auth-only sale is captured by its TransID, and the capture's own TransID is then
		// returned.
		reader.postAuth2SaleTransaction("1.00", transID(auth));
		String captured = await(505);
		assertTrue(captured, captured.startsWith("\"Y"));

		reader.returnWithTransID(transID(captured));
		assertTrue(await(505).startsWith("\"Y"));
		reader.voidTransaction(transID(sale));
		assertTrue(await(505).startsWith("\"Y"));
		// a TransID already used, and one never issued, are refused
		reader.voidTransaction(transID(sale));
		assertTrue(await(505).startsWith("\"N"));
		reader.returnWithTransID("999999");
		assertTrue(await(505).startsWith("\"N"));
	}

	/**
	 * Each character as two lowercase hex digits, no separators, for ASCII text as used here.
	 */
	static String hex(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			out.append(String.format("%02x", (int) c));
		}
		return out.toString();
	}
}
