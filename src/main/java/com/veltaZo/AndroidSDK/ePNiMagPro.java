/*
 * Adapts the iMagPay EMV reader to the ePN audio-device lifecycle and reports through Handler
 * messages instead of listener calls. onStart replaces the reader with a fresh read-only one and
 * runs init, which marks it initialised and powers it on through an AsyncTask. onPause removes the
 * listener, clears the flags and powers the reader off, and onResume restores any missing reader,
 * initialisation or listener before checking the device again. Reader callbacks post the
 * connected, disconnected and swipe messages to mHandler. A masked-track result arriving on
 * myHandler is turned into a card-data message, or "Bad Swipe".
 */
package com.veltaZo.AndroidSDK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.imagpay.Settings;
import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;
import com.imagpay.SwipeListener;
import com.imagpay.emv.EMVHandler;

public class ePNiMagPro extends ePNAudioDevice implements SwipeListener
{
    /**
     * bInitialized records whether init has run since the last pause, and bListening records
     * whether this object is registered as the reader's listener.
     */
    private boolean bInitialized;
    private boolean bListening;

    private String tag = "ePNMobileSDK";

    private EMVHandler myReader = null;
    private Settings _settings;
    private boolean _runFlag = false;

    private String ccLastFour;


    /**
     * Runs checkDevice off the main thread. Because checkDevice is synchronized, this cannot
     * overlap the call in onResume.
     */
    private class PowerOnReaderTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            if(myReader.isConnected() == false)
            {
                Log.i(tag, "iMagPay: Device Not Connected, Cannot Power On");
                return null;
            }

            if (myReader.isPowerOn() == false)
            {
                Log.i(tag, "iMagPay: Powering On Reader");
                checkDevice();
            }

            return null;
        }
    }

    private class ResetReaderTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Powers off and clears the reader environment off the main thread.
            getMyReader().powerOff();
            getMyReader().clearEnvironment();
            return null;
        }

        private SwipeHandler getMyReader()
        {
            return myReader;
        }
    }

    /**
     * The no-argument Handler is bound to the looper of the thread that constructs this object.
     * Only MESSAGE_DID_RECEIVE_CARD_DATA is handled, and its obj must be non-null. Other message
     * codes are ignored.
     */
    private Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.i(tag, "ePNiMagPro: handleMessage");
            switch (msg.what)
            {
                case MESSAGE_DID_RECEIVE_CARD_DATA:
                    handleCardInfoReceived(msg.obj.toString());
            }
        }
    };

    private void handleCardInfoReceived(String result)
    {

        // An "N" reply has no caret, so lastFour is just "X".
        final String lastFour = "X" + getLastFour(result);

        Log.i(tag, "ePNiMagPro: handleCardInfoReceived");

        // If Not Good
        if (result.equalsIgnoreCase("N"))
        {
            // Failures and successes share the MESSAGE_DID_RECEIVE_CARD_DATA code, so the receiver
            // tells them apart by the text "Bad Swipe".
            mHandler.obtainMessage(MESSAGE_DID_RECEIVE_CARD_DATA, "Bad Swipe").sendToTarget();
        }
        else
        {
            // Strip Quotes
            result = result.replace("\"", "");
            eMessage = new ePNSerialMessage(result);

            Log.i(tag, "ePNSerialMessage:" + eMessage.toString());
            eCardData = new ePNCardData();
            // message is the raw swipe from the last onParseData, and eMessage is the masked
            // reply.
            eCardData.SetEncrypted("IMAGPAY", message);
            eCardData.setbGood();
            eCardData.setisSwiped();

            // sets track one and populates cardholder name and expiration date
            eCardData.SetTrack1(eMessage);

            // No message is posted when SetTrack1 leaves Track1 null.
            if (eCardData.Track1 != null)
            {
                mHandler.obtainMessage(MESSAGE_DID_RECEIVE_CARD_DATA,
                        eCardData.sFirstName+","+
                        eCardData.sLastName +","+
                        lastFour+","+
                        eCardData.ExpDate
                ).sendToTarget();
            }
        }
    }

    /**
     * No reader is created here; onStart or onResume creates it.
     */
    public ePNiMagPro(Context context, Handler handler)
    {
        super(context);
        mHandler = handler;
        mContext = context;
        bInitialized = false;
        bListening = false;
    }

    public ePNiMagPro(Context context, Handler handler, String account, String key)
    {
        super(context);
        mHandler = handler;
        mContext = context;

        // Stores the account and key in inherited fields, so this constructor needs no separate
        // setters.
        ePNAccount = account;
        restrictKey = key;

        bInitialized = false;
        bListening = false;
    }

    @Override
    public void onCreate()
    {
        Log.i(tag, "iMagPay: onCreate");
        super.onCreate();

    }

    public void onRestart()
    {
        Log.i(tag, "iMagPay: onRestart");
        super.onRestart();

    }

    @Override
    public void onStart()
    {
        Log.i(tag, "iMagPay: onStart");
        super.onStart();

        // A fresh read-only reader is made on every start, after the earlier one is destroyed.
        // Settings is created only on this path.
        if (myReader != null)
        {
            myReader.onDestroy();
        }
        myReader = new EMVHandler(mContext);
        myReader.setReadonly(true);
        myReader.addSwipeListener(this);
        _settings = new Settings(myReader);

        init();

        bListening = true;
    }

    @Override
    public void onResume()
    {
        Log.i(tag, "iMagPay: onResume");
        super.onResume();

        // When onStart has not run, this reader is neither read-only nor paired with a Settings.
        // Clearing bListening makes sure the listener is added below.
        if (myReader == null)
        {
            myReader = new EMVHandler(mContext);
            bListening = false;
        }

        if (bInitialized == false)
        {
            // init clears bListening, so after it runs the check below always adds the listener
            // again.
            init();
        }

        if (bListening == false)
        {
            Log.i(tag, "iMagPay: onResume - Start Listening");
            myReader.addSwipeListener(this);
            bListening = true;
        }

        // Called on the main thread here. synchronized makes it wait if the power-on task is
        // inside checkDevice.
        checkDevice();
    }

    @Override
    public void onPause()
    {
        Log.i(tag, "onPause");
        super.onPause();

        // The listener is removed and the flags cleared, so the next onResume runs init and adds
        // the listener again.
        if (myReader == null)
        {
            return;
        }

        bConnected = false;
        myReader.removeSwipeListener(this);
        bListening = false;
        bInitialized = false;
        myReader.powerOff();
    }

    @Override
    public void onStop()
    {
        Log.i(tag, "iMagPay: onStop");
        super.onStop();


    }

    private void init()
    {
        Log.i(tag, "iMagPay: init");
        Log.i(tag, "init");
        bConnected = false;
        bListening = false;
        // Set before the task starts so that onResume does not call init again until onPause
        // clears it.
        bInitialized = true;

        Log.i(tag, "iMagPay init: Connected - " + myReader.isConnected());
        Log.i(tag, "iMagPay init: PowerOn - " + myReader.isPowerOn());

        PowerOnReaderTask myTask = new PowerOnReaderTask();
        myTask.execute();
    }

    @Override
    public void onConnected(SwipeEvent event)
    {
        Log.i(tag, "iMagPay: onConnected");
        bConnected = true;
        // Powers on only when the reader is off, but posts MESSAGE_SWIPER_CONNECTED either way.
        if (!myReader.isPowerOn()) {
            checkDevice();
        }

        mHandler.obtainMessage(MESSAGE_SWIPER_CONNECTED).sendToTarget();
    }

    @Override
    public void onDisconnected(SwipeEvent event)
    {
        Log.i(tag, "iMagPay: onDisconnected");
        bConnected = false;
        // The reader is powered off before the disconnect message is posted.
        myReader.powerOff();

        mHandler.obtainMessage(MESSAGE_SWIPER_DISCONNECTED).sendToTarget();
    }

    @Override
    public void onICDetected(SwipeEvent event) {}

    @Override
    public void onParseData(SwipeEvent event)
    {
        Log.i(tag, "iMagPro Parsing Data...");

        // Spaces are removed, and cardNum and message are updated for every value. Only values
        // longer than 200 characters are checked and reported.
        String postData = event.getValue().replace(" ", "");
        cardNum = postData;

        message = new ePNSerialMessage(postData);

        if (postData.length() > 200)
        {
            if (!checkCardReader(postData))
            {
                mHandler.obtainMessage(MESSAGE_DID_RECEIVE_SWIPE, "Swipe Successful").sendToTarget();
            }
            else
            {
                mHandler.obtainMessage(MESSAGE_DID_RECEIVE_SWIPE, "X" + ccLastFour).sendToTarget();
            }
        }
    }

    @Override
    public void onReadData(SwipeEvent event){
        Log.i(tag, "onReadData");
    }

    @Override
    public void onStarted(SwipeEvent event) {
        Log.i(tag, "iMagPay: onStarted");
    }

    @Override
    public void onStopped(SwipeEvent event) {}

    @Override
    public void onDestroy()
    {
        Log.i(tag, "onDestroy called");
        super.onDestroy();

        myReader.onDestroy();
    }

    /**
     * Runs on the caller's thread, one caller at a time, and starts no chip polling.
     */
    private synchronized void checkDevice()
    {

        if (myReader.isPowerOn()) return;

        if (myReader.isReadable())
        {
            myReader.powerOn();
        }
        else if (myReader.test() && myReader.isReadable())
        {
            myReader.powerOn();
        }
        else
        {
            Log.i(tag, "Device is not supported or Please close some audio effects(SRS/DOLBY/BEATS/JAZZ/Classic...) and insert device!");
        }
    }

    /**
     * Same layout test as the other swiper. Here the 16 characters go through
     * Utils.fromHexString, and the result must be exactly eight digits.
     */
    private boolean checkCardReader(String cStr)
    {
        boolean isCardReaderNew = false;
        String rStr = null;

        String substring = cStr.substring(cStr.length()-24, cStr.length());
        if (substring.matches("[0]{24}")) {
            parseNewFormat(cStr);
            return true;
        }

        // For a 240-character value, characters 208 to 223 are decoded.
        rStr = cStr.substring(0, cStr.length()-16);
        rStr = rStr.substring(rStr.length()-16);
        rStr = Utils.fromHexString(rStr);

        if ( rStr.matches("[0-9]{8}") )
        {
            isCardReaderNew = true;
            ccLastFour = rStr.substring(rStr.length()-4);
        }
        else isCardReaderNew = false;

        return isCardReaderNew;
    }

    /**
     * Applies only to values over 200 characters. The first run of 16 zeros at an even offset must
     * start at offset 8 or later. The 8 characters before it are decoded into ccLastFour; shorter
     * values leave ccLastFour unchanged.
     */
    public void parseNewFormat(String card){
        String str = null;
        String tempStr = null;
        int null8Location = 0;

        if (card.length() > 200) {
            for (int i = 0; i < card.length(); i += 2) {
                str = card.substring(i, i + 2);
                if (str.equalsIgnoreCase("00")) {
                    tempStr = card.substring(i, i + 16);
                    if (tempStr.matches("[0]{16}")) {
                        null8Location = i;
                        break;
                    }
                }
            }

            // For example, a run starting at offset 40 decodes characters 32 to 39.
            ccLastFour = Utils.fromHexString(card.substring(null8Location-8, null8Location));
        }
    }

}
