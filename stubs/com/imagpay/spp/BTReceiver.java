/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. Bluetooth
 * discovery comes through Android's own broadcasts: ACTION_DISCOVERY_STARTED, ACTION_FOUND and
 * ACTION_DISCOVERY_FINISHED.
 */
package com.imagpay.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hears Bluetooth discovery and passes each device found to its listeners. */
public class BTReceiver {

	private final Context context;
	private final List<SppListener> listeners = new CopyOnWriteArrayList<>();
	private boolean registered;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			for (SppListener listener : listeners) {
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					listener.onStartedDiscovery();
				} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					listener.onFindReader((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					listener.onFinishedDiscovery();
				}
			}
		}
	};

	public BTReceiver(Context context) {
		this.context = context;
	}

	public void addSppListener(SppListener listener) {
		listeners.add(listener);
	}

	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	/** Stops listening; a receiver not registered is left alone. */
	public void unregisterReceiver() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	/** Asks the phone's adapter to discover; the results come as the broadcasts above. */
	public void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			adapter.startDiscovery();
		}
	}
}
