/*
 * Connects an iMagPay EMV reader to the ePN swipe listener and the gateway. initializeReader or
 * initWithInfo creates the reader once and registers this object as its swipe listener.
 * onConnected powers the reader on from a background thread and starts a loop that watches for an
 * inserted chip card, which raises a dialog asking for a swipe. onParseData keeps the space-free
 * swipe hex in cardNum, along with a parsed copy in message, and reports the result to the
 * listener. getCardTrackInfo and postTransaction later send cardNum, the account, the restrict key
 * and the amount to the gateway on AsyncTasks, and deliver the replies to the listener on the main
 * thread.
 */
package com.veltaZo.AndroidSDK;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.imagpay.Settings;
import com.imagpay.SwipeEvent;
import com.imagpay.SwipeListener;
import com.imagpay.emv.EMVHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ePNSwiperiMagPro extends ePNSwipeDevice implements SwipeListener
{
    /**
     * Powers the reader on off the main thread. It does nothing when the reader is not connected
     * or is already powered.
     */
    private class PowerOnReaderTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {

            if(myReader.isConnected() == false)
            {
                Log.i("ePNMobileSDK", "iMagPay: Device Not Connected, Cannot Power On");
                return null;
            }

            if (myReader.isPowerOn() == false)
            {
                Log.i("ePNMobileSDK", "iMagPay: Powering On Reader");
                myReader.powerOn();
            }

            return null;
        }
    }

     private class PostTransactionTask extends AsyncTask <String, Void, String>
    {
        @Override
        protected String doInBackground(String...params)
        {
            // The same swipe data goes into both EncCardData and EncData. Total is whatever
            // setAmount last stored.
            ePNHttpPost myPost = new ePNHttpPost(SWIPE_POST_LOCATION);
            myPost.addParam("ePNAccount", ePNAccount);
            myPost.addParam("RestrictKey", restrictKey);
            myPost.addParam("EncCardData", params[0]);
            myPost.addParam("EncData", params[0]);
            myPost.addParam("EncFormat", "IMAGPAY");
            myPost.addParam("Swiped", "1");
            myPost.addParam("Total", ePNSwiperiMagPro.this.amount);
            myPost.addParam("TranType", "Sale");

            String result = myPost.post();
            return result;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread and passes the gateway's reply to the listener without
            // changes.
            myListener.didPostTransaction(result);
        }
    }
    
    private class MaskedTrackTask extends AsyncTask <String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            ePNHttpPost myPost = new ePNHttpPost(SWIPE_POST_LOCATION);
            myPost.addParam("ePNAccount", ePNAccount);
            myPost.addParam("RestrictKey", restrictKey);
            myPost.addParam("EncCardData", params[0]);
            myPost.addParam("Total", ePNSwiperiMagPro.this.amount);
            myPost.addParam("TranType", "GetMaskedCard");

            myPost.addParam("EncFormat", "IMAGPAY");
            myPost.addParam("EncData", params[0]);
            myPost.addParam("Inv", "Report");
        	
            String result = myPost.post();

            // The reply is split on commas, and its first field is compared with its quotes
            // intact. For example, a reply of "Y" in quotes followed by a second field returns
            // that second field, still quoted. Any other first field maps to "N".
            String[] resultsArray = result.split(",");

            String maskedTrack = "";
            if (resultsArray[0].equalsIgnoreCase("\"Y\""))
            {
            	maskedTrack = resultsArray[1];
            }
            else
            {
            	maskedTrack = "N";
            }
            return maskedTrack;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
            // Computed before the "N" test. It is X plus the four characters before the first
            // caret. A reply with no caret, such as "N", yields just "X".
            final String ccLastFour = "X" + getLastFour(result);

        	// If Not Good
            if (result.equalsIgnoreCase("N"))
            {
            	myListener.didReceiveSwipe("Bad Swipe");
            }
            else
            {
                // Strip Quotes
                result = result.replace("\"", "");
                // Quotes are removed first so that eMessage parses the bare masked track.
                eMessage = new ePNSerialMessage(result);    
                
                Log.i("ePNMobileSDK", "ePNSerialMessage:" + eMessage.toString());
                eCardData = new ePNCardData();
    			// The encrypted part comes from message, the raw swipe parsed in onParseData,
    			// while Track1 comes from the masked reply. Both must belong to the same swipe, so
    			// cardNum and message must not change in between.
    			eCardData.SetEncrypted("IMAGPAY", message);
    			eCardData.setbGood();
    			eCardData.setisSwiped();
    			
    			// sets track one and populates cardholder name and expiration date
    			eCardData.SetTrack1(eMessage);
    		
    			// The listener hears nothing unless SetTrack1 produced a Track1. When it does, the
    			// value is first name, last name, X plus last four, and expiry, joined by commas.
    			if (eCardData.Track1 != null)
    			{
					myListener.didReceiveCardData
					(
							eCardData.sFirstName+","+
					    	eCardData.sLastName +","+
					    	ccLastFour+","+
					    	eCardData.ExpDate
					);
    			}
            }
        }
    }
    
    private EMVHandler myReader = null;
    private Settings _settings;
    /**
     * Set before the polling thread starts and cleared only when its loop ends, so checkChipCard
     * runs at most one polling loop at a time.
     */
    private boolean _runFlag = false;
    private final String tag = "ePNMobileSDK";
    String amount;

    String ePNAccount;
    String restrictKey;
    String cardNum;
    private byte[] contentRaw;
    private String contentString;
    private int contentLength = 0;
    private String contentType = "";
    /**
     * Each addParam appends an entry. Calling setAmount again adds another Total pair rather than
     * replacing the earlier one.
     */
    protected List<NameValuePair> myParams = new ArrayList<>();
    /**
     * Filled by checkCardReader or parseNewFormat and read by onParseData.
     */
    private String ccLastFour;
    private Context context;
    protected Handler mHandler;
    private static final String SWIPE_POST_LOCATION = "https://gateway.example/cgi-bin/mobile/transactSDK.pl";
    /**
     * eMessage holds the masked track from the gateway, and message holds the raw swipe.
     * handleCardInfoReceived-style processing in MaskedTrackTask uses both.
     */
    ePNSerialMessage eMessage;
    ePNSerialMessage message;
    ePNCardData eCardData;
    
   
    
    /**
     * Builds the reader, settings, listener, handler and context only on the first call. Later
     * calls change nothing. value must implement ePNSwipeListener, or the cast throws
     * ClassCastException.
     */
    public void initializeReader(Context value, Handler handler)
    {
        Log.i("ePNMobileSDK", "iMagPro initialize reader");

        if (myReader == null) {
            Log.i("ePNMobileSDK", "SwipeHandler object IS null, create new instance");

            myReader = new EMVHandler(value);
            myReader.addSwipeListener(this);
            _settings = new Settings(myReader);
            myReader.setShowAPDU(false);

            setListener((ePNSwipeController.ePNSwipeListener)value);
            mHandler = handler;
            context = value;

        } else {
            Log.i("ePNMobileSDK", "SwipeHandler object is NOT null");
        }

    }

    /**
     * Stores the account and key and appends them to myParams on every call. It creates the reader
     * only when none exists. Unlike initializeReader, it sets neither mHandler nor the APDU
     * display.
     */
    public void initWithInfo(Context context, String account, String key)
    {
        Log.i("ePNMobileSDK", "iMagPro initialize reader");
        ePNAccount = account;
        restrictKey = key;
        addParam("ePNAccount", ePNAccount);
        addParam("RestrictKey", restrictKey);


        if (myReader == null)
        {
            Log.i("ePNMobileSDK", "SwipeHandler object IS null, create new instance");
            myReader = new EMVHandler(context);
            myReader.addSwipeListener(this);
            _settings = new Settings(myReader);

            setListener((ePNSwipeController.ePNSwipeListener)context);
            this.context = context;

        }
        else
        {
            Log.i("ePNMobileSDK", "SwipeHandler object is NOT null");
        }
    }

    /**
     * Runs on a new thread and returns at once if the reader is already powered. Otherwise it
     * powers on when the reader is readable, or after test() succeeds and the reader becomes
     * readable. Chip polling starts only after a power-on.
     */
    private void checkDevice () {

        new Thread(new Runnable() {

            @Override
            public void run() {
                if (myReader.isPowerOn()) return;

                if (myReader.isReadable()) {
                    myReader.powerOn();
                    checkChipCard();
                } else if (myReader.test() && myReader.isReadable()) {
                    myReader.powerOn();
                    checkChipCard();
                }
                else {
                    Log.i("ePNMobileSDK", "Device is not supported or Please close some audio effects(SRS/DOLBY/BEATS/JAZZ/Classic...) and insert device!");
                }

            }

        }).start();

    }

    private void checkChipCard()
    {

        if (_runFlag) return;

        _runFlag = true;
        new Thread() {
            @Override
            public void run() {

                boolean changeCard = true;
                // Polls once a second while the reader stays powered and skips any round in which
                // the reader is busy. changeCard is true while waiting for an insertion. It
                // becomes false after one alert and turns true again only when the reset returns
                // null or the second prefix, so each insertion produces a single alert.
                while (myReader.isPowerOn()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {}

                    if (myReader.isRunning()) continue;

                    String data = _settings.icReset();
                    Log.i("ePNMobileSDK", "Check chip card: " + data);
                    if (changeCard && data != null && data.startsWith("12 3b 6e 00 00 80")) {
                        changeCard = false;

                        Log.i("ePNMobileSDK", "Chip Card Inserted");
                        // The dialog needs a looper thread, so it is posted to the main looper
                        // instead of being shown from this polling thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showEMVAlert();
                            }
                        });
                    } else if (!changeCard && (data == null || data.startsWith("ff 3f 00 00 00 00 00 00 00 00"))) {
                        changeCard = true;
                    }
                }

                // Cleared after the loop ends, once power is off, so a later checkChipCard can
                // start a new loop.
                _runFlag = false;
            }
        }.start();
    }
    
    private void showEMVAlert ()
    {

        // Uses the context saved at initialisation; the OK button only dismisses the dialog.
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
        myAlertDialog.setMessage("Please swipe card");
        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        myAlertDialog.show();
    }
    
    public void addParam (String sField, String sValue)
    {
        myParams.add(new BasicNameValuePair(sField, sValue));
    }

    /**
     * amount feeds the Total parameter of both gateway tasks, and it is also appended to myParams.
     */
    public void setAmount(String x)
    {
        amount = x;
        addParam ("Total", amount);
    }

    public void setePNAccount(String account)
    {
        ePNAccount = account;
    }

    public void setRestrictKey(String key)
    {
        restrictKey = key;
    }

    public String getCardNum()
    {
        return cardNum;
    }

    public void onConnected(SwipeEvent event)
    {
        // The listener is told that the device connected without waiting for the background
        // power-on in checkDevice.
        checkDevice();

        Log.i("ePNMobileSDK", "iMagPro.onConnected");
        myListener.deviceConnected();
    }

    @Override
    public void onDisconnected(SwipeEvent event)
    {

        Log.i("ePNMobileSDK", "iMagPro.onDisconnected");
        // The reader is powered off before the listener is notified; this also ends the chip
        // polling loop.
        myReader.powerOff();

        myListener.deviceDisconnected();
    }

    @Override
    public void onICDetected(SwipeEvent event) {}

    @Override
    public void onParseData(SwipeEvent event)
    {
        Log.i("ePNMobileSDK", "Raw Swipe " + event.getValue());
        // The length test counts the spaces in the raw value, and values of 100 characters or
        // fewer are ignored. cardNum is the value with spaces removed.
        if(event.getValue().length() > 100)
        {
            Log.i("ePNMobileSDK", "iMagPro.onParseData");
            
    		String postData = event.getValue().replace(" ", "");
            cardNum = postData;
    		
                  
            message = new ePNSerialMessage(postData);

            // A true result means a last-four value was found, so the listener gets X plus
            // ccLastFour. Otherwise it gets a generic success message.
            if (checkCardReader(postData) == false)
            {
                myListener.didReceiveSwipe("Swipe Successful");
            }
            else
            {
            	myListener.didReceiveSwipe("X" + ccLastFour);
            }
        }

    }

    @Override
    public void onReadData(SwipeEvent event){}

    @Override
    public void onStarted(SwipeEvent event) {}

    @Override
    public void onStopped(SwipeEvent event) {}

    private String parseCardFromReader (String raw_swipe)
    {
        String[] splitArray = null;
        String finalString = "";
        splitArray = raw_swipe.split(" ");
        // Pads single-character tokens to two characters, so "a" becomes "0a".
        for (int i = 0; i < splitArray.length; i++)
        {
            String splitString = splitArray[i];
            if (splitString.length() < 2)
            {
                splitString = "0" + splitString;
                splitArray[i] = splitString;
            }
        }

        finalString = splitArray.toString();
        finalString = finalString.replace(" ", "");

        Log.i("ePNMobileSDK", finalString);
        return finalString;
    }


    private String getCardInfoFromTrack (String track)
    {
        String info = null;


        return info;
    }
    

    
    /**
     * Needs at least 32 characters. If the last 24 are all zero, the new format is parsed.
     * Otherwise the 16 characters just before the final 16 are decoded as text. For a
     * 120-character value, characters 88 to 103 are decoded. Hex "3132333435363738" becomes
     * "12345678", which passes, and ccLastFour becomes "5678".
     */
    private boolean checkCardReader(String cStr)
	{
        Log.i("ePNMobileSDK", "checkCardReader: " + cStr);

		boolean isCardReaderNew = false;
        String rStr = null;

        String substring = cStr.substring(cStr.length()-24, cStr.length());
        if (substring.matches("[0]{24}")) {
            parseNewFormat(cStr);
            return true;
        }



		rStr = cStr.substring(0, cStr.length()-16);
		rStr = rStr.substring(rStr.length()-16);
		rStr = convertHexToString(rStr);
				
		if ( rStr.matches("[0-9]{8}") )
		{
			isCardReaderNew = true;
            ccLastFour = rStr.substring(rStr.length()-4);
		}
		else isCardReaderNew = false;
		
		return isCardReaderNew;
	}

    /**
     * Finds the first run of 16 zero hex characters that starts at an even offset. The 8 hex
     * characters before that run are decoded into ccLastFour. Called from checkCardReader only
     * after the last 24 characters proved to be zero, so such a run exists. It must start at
     * offset 8 or later, or the substring throws. At 200 characters or fewer, ccLastFour keeps
     * its previous value.
     */
    public void parseNewFormat(String card){
        Log.i("ePNMobileSDK", "parseNewFormat");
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

            // For example, if the zero run starts at offset 40, characters 32 to 39 are decoded,
            // so "35363738" gives "5678".
            ccLastFour = convertHexToString(card.substring(null8Location-8, null8Location));
        }
    }
    
    /**
     * Reads two hex characters per output character and ignores an odd trailing character. A pair
     * that is not hex throws NumberFormatException. For example, "4142" returns "AB" and prints
     * the decimal values 6566 to standard output.
     */
    private String convertHexToString(String hex)
	{
 
	  StringBuilder sb = new StringBuilder();
	  StringBuilder temp = new StringBuilder();
	 
	  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	  for( int i=0; i<hex.length()-1; i+=2 )
	  {
		  String output = hex.substring(i, (i + 2));
		  int decimal = Integer.parseInt(output, 16);
		  sb.append((char)decimal);
		  
		  temp.append(decimal);
      }
	  System.out.println("Decimal : " + temp.toString());
	 
	  return sb.toString();
	}
    
    /**
     * Sends the same request and maps the reply the same way as MaskedTrackTask, but does the
     * network call on the calling thread.
     */
    private String getMaskedTrack(String track)
    {
        ePNHttpPost myPost = new ePNHttpPost(SWIPE_POST_LOCATION);
        myPost.addParam("ePNAccount", ePNAccount);
        myPost.addParam("RestrictKey", restrictKey);
        myPost.addParam("EncCardData", track);
        myPost.addParam("Total", amount);
        myPost.addParam("TranType", "GetMaskedCard");
        myPost.addParam("EncFormat", "IMAGPAY");
        myPost.addParam("EncData", track);
    	
        String result = myPost.post();
        String[] resultsArray = result.split(",");

        String maskedTrack = "";
        if (resultsArray[0].equalsIgnoreCase("\"Y\""))
        {
        	maskedTrack = resultsArray[1];
        }
        else
        {
        	maskedTrack = "N";
        }
    	return maskedTrack;
    }
    
    /**
     * Returns the four characters before the first caret, so "...1111^NAME" gives "1111". Without
     * a caret it returns an empty string.
     */
    private String getLastFour (String track)
    {
    	String lastFour = "";
    	int caret = track.indexOf("^");

    	if (caret != -1)
    	{
    		lastFour = track.substring(caret-4, caret);
    	}
    	else
    	{
    		lastFour = "";
    	}

    	return lastFour;
    }
    
    /**
     * Sends cardNum as stored by the last accepted onParseData. The reply reaches the listener
     * through didPostTransaction.
     */
    public void postTransaction()
    {
        PostTransactionTask postTask = new PostTransactionTask();
        postTask.execute(cardNum);
    }

    /**
     * The masked-track reply ends in didReceiveCardData, or in didReceiveSwipe with "Bad Swipe"
     * when the gateway does not answer "Y".
     */
    public void getCardTrackInfo()
    {
    	MaskedTrackTask task = new MaskedTrackTask();
        task.execute(cardNum);
    }
    

}
