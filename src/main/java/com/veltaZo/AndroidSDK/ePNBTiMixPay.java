package com.veltaZo.AndroidSDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.imagpay.Settings;
import com.imagpay.enums.CardDetected;
import com.imagpay.spp.BTReceiver;
import com.imagpay.spp.SppHandler;
import com.imagpay.spp.SppListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * iMixPay reader over Bluetooth SPP. An SppHandler holds the connection and delivers swipes, while
 * a BTReceiver reports readers found during discovery.
 */
public class ePNBTiMixPay extends ePNBTDevice{
	
	//privates
	private Settings settings;
	private BTReceiver btReceiver;
	private SppHandler handler;
	/**
	 * This hides ePNBTDevice.btDevice; this class reads and writes only its own field.
	 */
	protected BluetoothDevice btDevice;


	//constructor
	
	public ePNBTiMixPay(Context con, Handler handler){
		super(con, handler);
		this.mHandler = handler;
		this.mContext = con;
		}
	
	public ePNBTiMixPay(Context con, Handler handler, String account, String rKey){
		super(con, handler);
		setePNAccount(account);
		setRestrictKey(rKey);
	}
	
	//android platform lifecycle methods
	@Override
	public void onCreate(){
		Log.i(tag, "BTiMixPay: onCreate");
		super.onCreate();
	}
	
	@Override
	public void onRestart(){
		Log.i(tag, "BTiMixPay: onRestart");
		super.onRestart();
	}
	
	
	@Override
	public void onStart(){
		Log.i(tag, "BTiMixPay: onStart");
		super.onStart();
		// initDevice runs from both onStart and onResume. It builds the handler and settings only
		// when they are null and connects only when not connected, so a second call does not
		// reconnect.
		initDevice();
	}
	
	@Override
	public void onResume(){
		Log.i(tag, "BTiMixPay: onResume");
		super.onResume();
		initDevice();
	}
	
	@Override
	public void onPause(){
		Log.i(tag, "BTiMixPay: onPause");
		super.onPause();
		// The receiver is kept here; onStop discards it.
		if(btReceiver != null){
			btReceiver.unregisterReceiver();
		}
	}
	
	@Override
	public void onStop(){
		Log.i(tag, "BTiMixPay: onStop");
		super.onStop();
		// The handler is destroyed, closing its link; the next onStart builds new ones and
		// reconnects. bConnected is cleared without waiting for onDisconnect.
		if(handler != null){
			handler.onDestroy();
		}
		handler = null;
		settings = null;
		if(btReceiver != null){
			btReceiver.unregisterReceiver();
		}
		btReceiver = null;
		bConnected = false;
	}

	
	@Override
	public void onDestroy(){
		Log.i(tag, "BTiMixPay: onDestroy");
		super.onDestroy();
		if(handler != null){
			handler.onDestroy();
		}
		handler = null;
		settings = null;
		if(btReceiver != null){
			btReceiver.unregisterReceiver();
		}
		btReceiver = null;
	}//on Destroy
	
	//imagpay functions
	private void initDevice(){
		if(handler == null){
			createHandler();
		}
		if(settings == null){
			settings = new Settings(handler);
		}
		
		//connect off the main thread
		if(btDevice != null){
			final SppHandler sppHandler = handler;
			new Thread(new Runnable()  {
				
				@Override
				public void run()  {
					// Nothing is connected until connectToReader has set btDevice. The threads from
					// onStart and onResume take turns, so only one connects.
					synchronized (sppHandler) {
						if (!sppHandler.isConnected()) {
							sppHandler.connect(btDevice);
						}
					}
				} 
		        }).start();
		}
	}
	
	@Override
	public void connectToReader(BluetoothDevice device){
		btDevice = device;
		initDevice();
	}
	
	@Override
	public void closeBTReader() {
		if(handler != null){
			handler.close();
		}
	}

	/*
	 * This will start scanning for iMixPay  
	 */
	@Override
	public void  startBluetoothDiscovery(){
		// Each call unregisters the earlier receiver, then creates and registers a new one.
		if(btReceiver != null){
			btReceiver.unregisterReceiver();
		}
		btReceiver = null;
		createAndRegisterReceiver();
	}//startBluetoothDiscovery
	
	@Override
	public void finishBluetoothDiscovery(){
		// This requires startBluetoothDiscovery first, since btReceiver is null before that and
		// after onStop or onDestroy.
		btReceiver.unregisterReceiver();
	}
	
	@Override
	public boolean isConnected() {
		// This asks the live SppHandler rather than reading bConnected.
		if(handler != null){
			return handler.isConnected();
		} else {
			return false;
		}
	}

	// add a call back handler
	private void createHandler() {
		handler = new SppHandler(mContext);
		handler.setShowAPDU(false);
		handler.setBlueTooth(true); 
		handler.setDebug(false);
		handler.addSppListener(new SppListener() {

			public boolean onFindReader(BluetoothDevice dev) {

				return false;
			}

			public void onDisconnect() {
				Log.i(tag, "BT iMixPay Disconnected");
				mHandler.obtainMessage(BLUETOOTH_SWIPER_DISCONNECTED).sendToTarget();
				bConnected = false;
			}

			public void onConnected() {
				Log.i(tag, "BT_iMixPay Connected");
				mHandler.obtainMessage(BLUETOOTH_SWIPER_CONNECTED).sendToTarget();
				bConnected = true;
			}//onConnected

			public void onStartedDiscovery() {
				
			}

			public void onFinishedDiscovery() {
				
			}

			public void onParseData(final String chars) {//serialized MSR data
							
				Log.i(tag, "BTiMixPay.onParseData");
				// Spaces are removed before the text is kept in cardNum for later posts.
				String postData = chars.replace(" ", "");
				cardNum = postData;
				message = new ePNSerialMessage(postData);
								
				// The length test and parseCardData both use the text with its spaces still in it.
				if(chars.length() > 200){
					//notify the handler of the swipe
					
					parseCardData(chars);

				}
			}//onParseData

			public void onCardDetected(CardDetected cardType) {
				
			}

		});
	}
	
	private void createAndRegisterReceiver(){
		btReceiver = new BTReceiver(mContext);
		btReceiver.addSppListener(new SppListener() {

			public boolean onFindReader(BluetoothDevice dev) {
				Log.i(tag, "onFindReader");
				mHandler.obtainMessage(BLUETOOTH_DEVICE_FOUND, dev).sendToTarget();
				return false;
			}//onFindReader



			public void onDisconnect() {
				
			}

			public void onConnected() {
				
			}

			public void onStartedDiscovery() {
				Log.i(tag, "onStartedDiscovery");
				mHandler.obtainMessage(BLUETOOTH_STARTED_DISCOVERY).sendToTarget();
			}//onStartedDiscovery

			public void onFinishedDiscovery() {
				Log.i(tag, "onFinishedDiscovery");
				mHandler.obtainMessage(BLUETOOTH_FINISHED_DISCOVERY).sendToTarget();
			}//onFinishedDiscovery

			public void onParseData(String chars) {

			}

			public void onCardDetected(CardDetected cardType) {
			
				
			}

		});

		// An IllegalArgumentException is taken to mean the receiver is already registered; start
		// still runs either way.
		try{
	 		btReceiver.registerReceiver();
	    } catch(IllegalArgumentException ie){
	    	Log.i(tag, "BTRecevier already registered");
	    }
	    
	    btReceiver.start();
		
	}//createAndRegisterReceiver
		
	public void parseCardData (String message){
			String ccLastFour = "";//last four digits of the card
			Pattern zeroRun = Pattern.compile("^(?:..)*?([0]{16})" );
			Matcher zeroRunMatcher = zeroRun.matcher(message);
			
			//the hex-encoded last four digits sit just before a run of sixteen zeros
			if(zeroRunMatcher.find()){
				// At least eight characters must precede the first zero run at an even offset, or substring throws.
				int offSet = zeroRunMatcher.start(1);
				String tempString = message.substring(offSet -8 , offSet );
				tempString = Utils.fromHexString(tempString );
				ccLastFour = tempString;
				mHandler.obtainMessage(BLUETOOTH_DID_RECEIVE_SWIPE, "X" + ccLastFour).sendToTarget();
			}//if can parse the message
			else{
				// Without the zero run the swipe is still reported, just with no digits.
				mHandler.obtainMessage(BLUETOOTH_DID_RECEIVE_SWIPE, "Swipe Successful").sendToTarget();
			}
			
	}
		
	
}
