/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The audio-jack
 * reader is a device, so this only lets the SDK run. In place of the hardware:
 * - plugging the reader in or pulling it out is Android's own Intent.ACTION_HEADSET_PLUG broadcast,
 *   extra "state" 1 or 0;
 * - swipe(stripe) passes a card's stripe text through the reader;
 * - setChipCard(answerToReset) puts a chip card in the reader's slot, and setChipCard(null) takes it
 *   out.
 * The reader talks to the newest handler made, as one reader in the phone's one jack would.
 */
package com.imagpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SwipeHandler {

	private static volatile SwipeHandler inJack;
	private static volatile String chipCard;
	private static long swipes;

	private final Context context;
	private final List<SwipeListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean connected;
	private volatile boolean powered;

	private final BroadcastReceiver plugReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			boolean in = intent.getIntExtra("state", 0) == 1;
			if (in == connected) {
				return;
			}
			connected = in;
			powered = powered && in;
			for (SwipeListener listener : listeners) {
				if (in) {
					listener.onConnected(new SwipeEvent(null));
				} else {
					listener.onDisconnected(new SwipeEvent(null));
				}
			}
		}
	};

	public SwipeHandler(Context context) {
		this.context = context;
		context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		inJack = this;
	}

	/**
	 * A stripe passing through the powered reader. The payload is the stripe's bytes, the last
	 * eight digits of its PAN and eight bytes that number the swipe, each byte as two lowercase hex
	 * digits, bytes separated by spaces.
	 */
	public static void swipe(String stripe) {
		SwipeHandler reader = inJack;
		if (reader == null || !reader.powered) {
			return;
		}
		String pan = stripe.replaceFirst("^[^0-9]*([0-9]*).*$", "$1");
		String read = stripe + pan.substring(Math.max(0, pan.length() - 8));
		StringBuilder payload = new StringBuilder();
		for (byte b : read.getBytes(StandardCharsets.ISO_8859_1)) {
			payload.append(String.format("%02x ", b & 0xff));
		}
		for (byte b : ByteBuffer.allocate(8).putLong(++swipes).array()) {
			payload.append(String.format("%02x ", b & 0xff));
		}
		SwipeEvent event = new SwipeEvent(payload.toString().trim());
		for (SwipeListener listener : reader.listeners) {
			listener.onParseData(event);
		}
	}

	/** A chip card put in the slot, given by its answer-to-reset; null takes it out. */
	public static void setChipCard(String answerToReset) {
		chipCard = answerToReset;
	}

	/** The chip card's answer-to-reset, or null when the slot is empty or the reader is off. */
	String answerToReset() {
		return powered ? chipCard : null;
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	public void removeSwipeListener(SwipeListener listener) {
		listeners.remove(listener);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isReadable() {
		return connected;
	}

	/** Asks the reader to answer; only a plugged-in reader does. */
	public boolean test() {
		return connected;
	}

	public void powerOn() {
		powered = connected;
	}

	public void powerOff() {
		powered = false;
	}

	public boolean isPowerOn() {
		return powered;
	}

	/** No command runs for long on the stand-in. */
	public boolean isRunning() {
		return false;
	}

	/** The stand-in keeps no audio settings, so these have nothing to change. */
	public void clearEnvironment() {
	}

	public void setReadonly(boolean readonly) {
	}

	public void setShowAPDU(boolean show) {
	}

	public void onDestroy() {
		powered = false;
		context.unregisterReceiver(plugReceiver);
		if (inJack == this) {
			inJack = null;
		}
	}
}
