package com.veltaZo.AndroidSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.imagpay.spp.SppHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BluetoothReaderTest extends ReaderTestBase {

	private ePNBTiMixPay reader;
	/**
	 * A fixed address so every test connects to the same device.
	 */
	private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

	@Before
	public void startApp() {
		reader = new ePNBTiMixPay(RuntimeEnvironment.getApplication(), handler, ACCOUNT, KEY);
		reader.onCreate();
		reader.onStart();
		reader.onResume();
	}

	@After
	public void stopApp() {
		// Closes the link before teardown so each test starts unconnected.
		reader.closeBTReader();
		reader.onPause();
		reader.onStop();
		reader.onDestroy();
	}

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Idling makes the registered receivers run before the test asserts.
		idle();
	}

	@Test
	public void discovery() throws Exception {
		reader.startBluetoothDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals("[604 null, 606 " + device + ", 605 null]", messages.toString());

		reader.finishBluetoothDiscovery();
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// After finishing discovery a found device posts nothing, so the count stays at three.
		assertEquals(3, messages.size());

		// a second start replaces the earlier receiver, so each broadcast is heard once
		reader.startBluetoothDiscovery();
		reader.startBluetoothDiscovery();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// Two starts followed by one broadcast add exactly one message.
		assertEquals(4, messages.size());
	}

	@Test
	public void connectAndClose() throws Exception {
		reader.connectToReader(device);
		await(601);
		assertTrue(reader.isConnected());
		reader.closeBTReader();
		await(602);
		assertFalse(reader.isConnected());
	}

	@Test
	public void stopClosesAndStartReconnects() throws Exception {
		reader.connectToReader(device);
		await(601);
		reader.onPause();
		reader.onStop();
		// Stopping the app closes the link without closeBTReader being called.
		await(602);
		reader.onRestart();
		reader.onStart();
		reader.onResume();
		// Restarting reconnects to the last device without another connectToReader.
		await(601);
		assertTrue(reader.isConnected());
	}

	@Test
	public void swipeThenGateway() throws Exception {
		reader.connectToReader(device);
		await(601);
		// a number ending in 0: its last four are read at a byte boundary
		SppHandler.swipe("%B5105105105105100^DOE/JANE                  ^28111010000000000000000000000000?;5105105105105100=28111010000000000000?");
		// 5100 is read correctly even though the number ends in a zero.
		assertEquals("X5100", await(603));
		SppHandler.swipe(CARD);
		assertEquals("X1111", await(603));

		reader.getCardInfo();
		assertEquals("JOHN,DOE,X1111,12/29", await(503));
		reader.setAmount("2.50");
		reader.postTransaction();
		String sale = await(505);
		assertTrue(sale, sale.startsWith("\"Y"));
		reader.voidTransaction(transID(sale));
		assertTrue(await(505).startsWith("\"Y"));
	}

	@Test
	public void audioLayoutHasNoLastFour() throws Exception {
		// The audio reader's layout, eight PAN digits and an eight-byte swipe number without
		// spaces, gives no last four here.
		reader.parseCardData(AudioReaderTest.hex(CARD + "11111111") + "0000000000000001");
		assertEquals("Swipe Successful", await(603));
	}
}
