/*
 * Abstract Bluetooth reader base on top of ePNAudioDevice. It adds the 6xx handler codes for
 * connection, discovery, device-found and swipe events, holds the chosen BluetoothDevice, and
 * leaves discovery, connecting and closing to subclasses. The constructor stores both context and
 * handler, so posting tasks can report at once.
 */
package com.veltaZo.AndroidSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public abstract class ePNBTDevice extends ePNAudioDevice{

	// Bluetooth handler message codes
    public static final int BLUETOOTH_SWIPER_CONNECTED = 601;
    public static final int BLUETOOTH_SWIPER_DISCONNECTED = 602;
    public static final int BLUETOOTH_DID_RECEIVE_SWIPE = 603;
    public static final int BLUETOOTH_STARTED_DISCOVERY = 604;
    public static final int BLUETOOTH_FINISHED_DISCOVERY = 605;
    public static final int BLUETOOTH_DEVICE_FOUND = 606;
	
	//privates
	protected BluetoothDevice btDevice;
	
	public ePNBTDevice(Context context, Handler handler){
		super(context);
		mContext = context;
		mHandler = handler;
	}//constructor
		
	public abstract void startBluetoothDiscovery();
	public abstract void finishBluetoothDiscovery();
	public abstract void connectToReader(BluetoothDevice device);
	public abstract void closeBTReader();
	
	
}
