package com.veltaZo.AndroidSDK.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.imagpay.SwipeHandler;
import com.veltaZo.AndroidSDK.ePNiMagPro;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's example: an app's part with the audio-jack reader. Run it with
 *     mvn -Pexample test [-Dtrack=STRIPE] [-Damount=1.00]
 * which starts the gateway stand-in first. Robolectric is its Android host here, and the reader is
 * the stand-in in stubs/: the app only plugs it in and swipes the card.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	private static final String TEST_CARD = "%B4111111111111111^DOE/JOHN                  ^29121010000000000000000000000000?;4111111111111111=29121010000000000000?";

	private final List<Message> received = new ArrayList<>();

	@Test
	public void run() throws InterruptedException {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println(msg.what + " " + (msg.obj == null ? "" : msg.obj));
				received.add(Message.obtain(msg));
			}
		};
		ePNiMagPro reader = new ePNiMagPro(RuntimeEnvironment.getApplication(), handler,
				System.getProperty("account"), System.getProperty("key"));
		reader.onCreate();
		reader.onStart();
		reader.onResume();

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor(ePNiMagPro.MESSAGE_SWIPER_CONNECTED);
		SwipeHandler.swipe(property("track", TEST_CARD));
		waitFor(ePNiMagPro.MESSAGE_DID_RECEIVE_SWIPE);

		reader.getCardInfo();
		waitFor(ePNiMagPro.MESSAGE_DID_RECEIVE_CARD_DATA);
		reader.setAmount(property("amount", "1.00"));
		reader.postTransaction();
		String sale = waitFor(ePNiMagPro.MESSAGE_DID_POST_XACT);
		if (sale != null && sale.startsWith("\"Y")) {
			reader.voidTransaction(sale.split(",")[1].replace("\"", ""));
			waitFor(ePNiMagPro.MESSAGE_DID_POST_XACT);
		}

		reader.onPause();
		reader.onStop();
		reader.onDestroy();
	}

	private static String property(String name, String otherwise) {
		String value = System.getProperty(name);
		return value == null || value.isEmpty() ? otherwise : value;
	}

	/** Runs the main looper until a message with this code comes, for ten seconds at most. */
	private String waitFor(int what) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message msg : received) {
				if (msg.what == what) {
					received.remove(msg);
					return String.valueOf(msg.obj);
				}
			}
			Thread.sleep(20);
		}
		System.out.println("no " + what + " came");
		return null;
	}
}
