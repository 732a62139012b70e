/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SppHandler for what stands in for the hardware.
 */
package com.imagpay.spp;

import android.bluetooth.BluetoothDevice;

import com.imagpay.enums.CardDetected;

/** Hears a Bluetooth reader, or Bluetooth discovery. */
public interface SppListener {
	boolean onFindReader(BluetoothDevice device);

	void onDisconnect();

	void onConnected();

	void onStartedDiscovery();

	void onFinishedDiscovery();

	void onParseData(String chars);

	void onCardDetected(CardDetected cardType);
}
