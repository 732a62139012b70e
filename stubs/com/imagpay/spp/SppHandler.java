/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The Bluetooth
 * reader is a device, so this only lets the SDK run: connect() links to it at once, and in place of
 * the hardware, swipe(stripe) passes a card's stripe text through the reader linked last.
 */
package com.imagpay.spp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SppHandler {

	private static volatile SppHandler linked;

	private final List<SppListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean connected;

	public SppHandler(Context context) {
	}

	/**
	 * A stripe passing through the connected reader. The payload is the stripe's bytes, the last
	 * four digits of its PAN and 16 zero bytes, each byte as two lowercase hex digits, no spaces.
	 */
	public static void swipe(String stripe) {
		SppHandler reader = linked;
		if (reader == null) {
			return;
		}
		String pan = stripe.replaceFirst("^[^0-9]*([0-9]*).*$", "$1");
		String read = stripe + pan.substring(Math.max(0, pan.length() - 4));
		StringBuilder payload = new StringBuilder();
		for (byte b : read.getBytes(StandardCharsets.ISO_8859_1)) {
			payload.append(String.format("%02x", b & 0xff));
		}
		payload.append("00".repeat(16));
		for (SppListener listener : reader.listeners) {
			listener.onParseData(payload.toString());
		}
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	/** The stand-in has no link log or debug output to switch. */
	public void setShowAPDU(boolean show) {
	}

	public void setBlueTooth(boolean blueTooth) {
	}

	public void setDebug(boolean debug) {
	}

	public boolean isConnected() {
		return connected;
	}

	public void connect(BluetoothDevice device) {
		connected = true;
		linked = this;
		for (SppListener listener : listeners) {
			listener.onConnected();
		}
	}

	public void close() {
		if (!connected) {
			return;
		}
		connected = false;
		if (linked == this) {
			linked = null;
		}
		for (SppListener listener : listeners) {
			listener.onDisconnect();
		}
	}

	public void onDestroy() {
		close();
	}
}
