package com.veltaZo.AndroidSDK;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the readers as an app would, against the gateway stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {

	static final String CARD = CardDataTest.TRACK1 + CardDataTest.TRACK2;
	static final String TRACK2_ONLY = CardDataTest.TRACK2;
	static final String ACCOUNT = "080880";
	static final String KEY = "test-key";

	private static HttpServer gateway;

	/** Every message the app's Handler got, as "code text". */
	final List<String> messages = new ArrayList<>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + " " + msg.obj);
		}
	};

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = GatewayServer.start(0, ACCOUNT, KEY);
		System.setProperty("gateway.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
		System.clearProperty("gateway.url");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The audio reader plugged in (1) or pulled out (0). */
	static void plug(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		idle();
	}

	/** Idles the main looper until the supplier gives a value, and returns it. */
	static <T> T await(Supplier<T> found) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			idle();
			T value = found.get();
			if (value != null) {
				return value;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	/** Waits for the next message with this code, takes it off the list and returns its text. */
	String await(int what) throws InterruptedException {
		return await(() -> {
			for (String m : messages) {
				if (m.startsWith(what + " ")) {
					messages.remove(m);
					return m.substring(4);
				}
			}
			return null;
		});
	}

	/** The TransID of an approval: "YAPPROVED","100001" gives 100001. */
	static String transID(String reply) {
		return reply.split(",")[1].replace("\"", "");
	}
}
