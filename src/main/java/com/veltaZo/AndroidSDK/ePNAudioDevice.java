/*
 * Abstract card-reader base that turns the payment settings inherited from ePNBase into HTTP posts
 * to one transact endpoint and reports the results through an Android Handler. Each public
 * transaction method creates a fresh AsyncTask. Its doInBackground builds an ePNHttpPost with
 * ePNAccount, restrictKey and type-specific fields and posts it off the UI thread, and its
 * onPostExecute forwards the reply to mHandler under a MESSAGE_ code. cardNum carries the
 * encrypted swipe data that sale, auth-only and masked-card requests send, so it must be filled
 * before those calls. mHandler must be set before any task finishes, because every onPostExecute
 * dereferences it.
 */
package com.veltaZo.AndroidSDK;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

public abstract class ePNAudioDevice extends ePNBase{

	//handler messages
	public final static int MESSAGE_SWIPER_CONNECTED = 501;
	public final static int MESSAGE_SWIPER_DISCONNECTED = 502;
	/**
	 * Sent only by MaskedTrackTask, with obj "Bad Swipe" or "first,last,Xnnnn,expiry".
	 */
	public final static int MESSAGE_DID_RECEIVE_CARD_DATA = 503;
	public final static int MESSAGE_DID_RECEIVE_SWIPE = 504;
	/**
	 * Sent by every posting task, with the raw server reply string as obj.
	 */
	public final static int MESSAGE_DID_POST_XACT = 505;
	
	//log tag
		protected String tag = "ePNMobileSDK";
	
		//privates
		protected boolean bConnected = false;
		protected boolean bWaitingForSwipe = false;
		protected Context mContext;
		ePNSerialMessage eMessage;
		/**
		 * Raw swipe message handed to SetEncrypted in MaskedTrackTask; nothing in this class
		 * assigns it, so a subclass must set it before getCardInfo or null is passed.
		 */
		ePNSerialMessage message;
		ePNCardData eCardData;

	/**
	 * The context argument is not stored, so subclasses set mContext themselves; mHandler stays
	 * null until setHandler or a subclass assigns it.
	 */
	public ePNAudioDevice(Context con) {
		mHandler = null;
		amount = "0.00";
	}//constructor
	
	
	//lifecycle hooks matching the android activity lifecycle
	//subclasses override these as needed
	public void onCreate(){
		
	}
	
	public void onRestart(){
	
	}
	
	public void onStart(){
		
	}
	
	public void onResume(){
		
	}
	
	public void onPause(){
	
	}
	
	public void onStop(){
	
	}
	
	public void onDestroy(){
	
	}
	
	public boolean isConnected(){
		return bConnected;
	}
	
	//set methods
	public void setHandler(Handler handler){
		this.mHandler = handler;
	}
	
	/**
	 * Same effect as setHandler; both write mHandler.
	 */
	public void setmHandler(Handler handler){
		this.mHandler = handler;
	}
	
	public void setmContext(Context contxt){
		this.mContext = contxt;
	}
	
	@Override
	public void setAmount(String amt){
		amount = amt;
	}
	
	@Override
	public void setePNAccount(String account){
		ePNAccount = account;
	}
	
	@Override
	public void setRestrictKey(String rKey){
		restrictKey = rKey;
	}
	
	@Override
	public void setCardNum(String num){
		cardNum = num;
	}//setCardNum
		
	
	//helpers
	protected String getLastFour(String track){
		String lastFour = "";
		// Returns the four characters before the first '^', which ends the card number in a
		// track-1 string: "%B4111111111111111^DOE/JOHN^..." gives "1111". No '^' gives "", and a
		// '^' at an index below 4 makes substring throw.
		int index = track.indexOf("^");
		if(index != -1){
			lastFour = track.substring(index - 4, index);
		} else {
			lastFour = "";
		}
		
		return lastFour;
	}//getLastFour
	
	/**
	 * Adds each non-null customer field under its server key (Email goes as "EMail") and returns
	 * the same post object, so callers may ignore the result.
	 */
	protected ePNHttpPost checkOptionalFields(ePNHttpPost myPost) {
		if (FirstName != null) {
			myPost.addParam("FirstName", FirstName);
		}
		if (LastName != null) {
			myPost.addParam("LastName", LastName);
		}
		if (Address != null) {
			myPost.addParam("Address", Address);
		}
		if (City != null) {
			myPost.addParam("City", City);
		}
		if (State != null) {
			myPost.addParam("State", State);
		}
		if (Zip != null) {
			myPost.addParam("Zip", Zip);
		}
		if (Email != null) {
			myPost.addParam("EMail", Email);
		}
		if (Inv != null) {
			myPost.addParam("Inv", Inv);
		}
		if (Company != null) {
			myPost.addParam("Company", Company);
		}
		if (Description != null) {
			myPost.addParam("Description", Description);
		}
		if (Phone != null) {
			myPost.addParam("Phone", Phone);
		}
		
		
		return myPost;
	}//checkOptionalFields
	
	//start sale transaction
	public void postTransaction(){
		// An AsyncTask instance runs only once, so each call builds a new task; execute must be
		// called on the UI thread.
		PostTransactionTask postTask = new PostTransactionTask();
		postTask.execute(cardNum);
	}//postTransaction
	
	public void postAuthOnlyTransaction(){
		PostAuthOnly postTask = new PostAuthOnly();
		postTask.execute(cardNum);
	}//postAuthOnlyTransaction
	
	public void postAuth2SaleTransaction(String amount, String transID){
		PostAuth2Sale postTask = new PostAuth2Sale();
		// Packed as [amount, transID], and PostAuth2Sale reads them back by these indexes; the
		// amount parameter shadows the field, so the stored amount is not used here.
		String[] values = new String[2];
		values[0] = amount;
		values[1] = transID;
		postTask.execute(values);
	}//postAuth2SaleTransaction
	
	//start void transaction
	public void voidTransaction(String xactID){
		VoidTransactionTask postTask = new VoidTransactionTask();
		postTask.execute(xactID);
	}//voidTransaction
	
	//start return with trans id transaction
		public void returnWithTransID(String xactID){
			ReturnWithTransIDTask postTask = new ReturnWithTransIDTask();
			postTask.execute(xactID);
		}//returnWithTransID
	
	//start getCardInfoFunction
	public void getCardInfo(){
		// Without swipe data there is nothing to send, so no task starts and the handler gets no
		// message.
		if(cardNum != null){
			MaskedTrackTask mtrackTask = new MaskedTrackTask();
			mtrackTask.execute(cardNum);
		} else {
			Log.i(tag, "No encrypted card data");
		}
	}//getCardInfo
	
	
	//void Transaction
	protected class VoidTransactionTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			
			ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
			myPost.addParam("ePNAccount", ePNAccount);
			myPost.addParam("RestrictKey", restrictKey);
			// Void sends a fixed Total of 1.00 instead of amount; the target transaction is chosen
			// by TransID.
			myPost.addParam("Total", "1.00");
			myPost.addParam("TranType", "Void");
			myPost.addParam("TransID", params[0]);
			myPost.addParam("ProcessAs", "SDK");
			myPost.addParam("HTML", "No");
			
			
			myPost = checkOptionalFields(myPost);
			
			String results = myPost.post();
			return results;
			
		}

		@Override
		protected void onPostExecute(String results) {
			// Runs on the UI thread after the post; a null mHandler throws here.
			mHandler.obtainMessage(MESSAGE_DID_POST_XACT, results).sendToTarget();
		}
		
	}
	
	//return with trans Id
	protected class ReturnWithTransIDTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			
			ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
			myPost.addParam("ePNAccount", ePNAccount);
			myPost.addParam("RestrictKey", restrictKey);
			myPost.addParam("Total", "1.00");
			myPost.addParam("TranType", "Return");
			myPost.addParam("TransID", params[0]);
			myPost.addParam("ProcessAs", "SDK");
			myPost.addParam("HTML", "No");
			// Unlike Void, Return also names the payment type as Credit.
			myPost.addParam("PaymentType", "Credit");
			myPost = checkOptionalFields(myPost);
			String results = myPost.post();
			return results;
			
		}

		@Override
		protected void onPostExecute(String results) {
			mHandler.obtainMessage(MESSAGE_DID_POST_XACT, results).sendToTarget();
		}	
	}
	
	
	
	//retrieve card info task
	protected class MaskedTrackTask extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			String encCardData;
			encCardData = params[0];
			
			ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
			myPost.addParam("ePNAccount", ePNAccount);
			myPost.addParam("RestrictKey", restrictKey);
			myPost.addParam("EncCardData", encCardData);
			myPost.addParam("Total", amount);
			myPost.addParam("TranType", "GetMaskedCard");
			myPost.addParam("EncFormat", "IMAGPAY");
			// The same encrypted data goes under both EncCardData and EncData.
			myPost.addParam("EncData", encCardData);
			myPost.addParam("Inv", "Report");
			
			String result = myPost.post();
			// The reply is comma-separated with quoted fields: a quoted "Y" first field marks
			// success, and the second field is the masked track, still quoted. Any other reply
			// becomes "N".
			String[] resultsArray = result.split(",");
			
			String maskedTrack = "";
			if(resultsArray[0].equalsIgnoreCase("\"Y\"")){
				maskedTrack = resultsArray[1];
			} else {
				maskedTrack = "N";
			}
			return maskedTrack;
		}

		@Override
		protected void onPostExecute(String result) {
			// Computed before the "N" check; "N" has no '^', so getLastFour returns "" and
			// lastFour is just "X" rather than an exception.
			String lastFour = "X" + getLastFour(result);
			
			
			if(result.equalsIgnoreCase("N")){
				mHandler.obtainMessage(MESSAGE_DID_RECEIVE_CARD_DATA, "Bad Swipe").sendToTarget();
			} else {
				// Quotes are stripped so ePNSerialMessage sees only the track text.
				result = result.replace("\"", "");
				eMessage = new ePNSerialMessage(result);
				Log.i(tag, "ePNSerialMessage:" + eMessage.toString());
				
				eCardData = new ePNCardData();
				// The encrypted part comes from the raw swipe message, while track 1 comes from
				// the masked reply parsed into eMessage.
				eCardData.SetEncrypted("IMAGPAY", message);
				eCardData.setbGood();
				eCardData.setisSwiped();
				eCardData.SetTrack1(eMessage);
				
				// When no track 1 could be parsed, no message is sent at all.
				if(eCardData.Track1 != null){
					mHandler.obtainMessage(MESSAGE_DID_RECEIVE_CARD_DATA, eCardData.sFirstName + "," + eCardData.sLastName + "," + lastFour + "," + eCardData.ExpDate).sendToTarget();
				}
			}
		}
	}
	
	
	//POST AUTH TO SALE TASK
	protected class PostAuth2Sale extends AsyncTask<String[], Void, String> {

		@Override
		protected String doInBackground(String[]... params)  {
			String[] array = params[0];
			
			
			ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
			myPost.addParam("ePNAccount", ePNAccount);
			myPost.addParam("RestrictKey", restrictKey);
			// Total is the amount passed to postAuth2SaleTransaction, not the stored amount.
			myPost.addParam("Total", array[0]);
			myPost.addParam("TransID", array[1]);
			myPost.addParam("TranType", "Auth2Sale");
			myPost.addParam("HTML", "NO");
			myPost.addParam("Inv", "Report");
			myPost.addParam("ProcessAs", "SDK");
			
			checkOptionalFields(myPost);
			
			String result = myPost.post();
			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			mHandler.obtainMessage(MESSAGE_DID_POST_XACT, result).sendToTarget();
		}// onPost
	}// PostAuth2Sale
	
	
	//POST AUTH ONLY TASK
	protected class PostAuthOnly extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params)  {
			String encCardData = params[0];
			// A null cardNum becomes "", so both encrypted-data params are still sent.
			if(encCardData == null){
				encCardData = "";
			}
			
			ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
			myPost.addParam("ePNAccount", ePNAccount);
			myPost.addParam("RestrictKey", restrictKey);
			myPost.addParam("EncCardData", encCardData);
			myPost.addParam("EncData", encCardData);
			myPost.addParam("EncFormat", "IMAGPAY");
			myPost.addParam("Swiped", "1");
			myPost.addParam("Total", amount);
			myPost.addParam("TranType", "AuthOnly");
			myPost.addParam("HTML", "NO");
			myPost.addParam("Inv", "Report");
			myPost.addParam("ProcessAs", "SDK");
			
			checkOptionalFields(myPost);
			
			String result = myPost.post();
			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			mHandler.obtainMessage(MESSAGE_DID_POST_XACT, result).sendToTarget();
		}// onPost
	}// PostAuthOnly
	
	
	//POST SALE TASK
		protected class PostTransactionTask extends AsyncTask<String, Void, String> {
	
			@Override
			protected String doInBackground(String... params) {
				//default transaction type
				
				String encCardData = params[0];
				
				// A null tranType defaults to Sale, and the default is written back to the shared
				// field, so later calls also send Sale until it is changed.
				if(tranType == null){
					tranType = "Sale";
				}
				
				ePNHttpPost myPost = new ePNHttpPost("https://www.eprocessingnetwork.com/cgi-bin/ePNMobile/transactSDK.pl");
				myPost.addParam("ePNAccount", ePNAccount);
				myPost.addParam("RestrictKey", restrictKey);
				myPost.addParam("EncCardData", encCardData);
				myPost.addParam("EncData", encCardData);
				myPost.addParam("EncFormat", "IMAGPAY");
				myPost.addParam("Swiped", "1");
				myPost.addParam("Total", amount);
				myPost.addParam("TranType", tranType);
				
				// Same fields and keys as checkOptionalFields, written out inline; a field added
				// there is not sent by this task.
				if (FirstName != null) {
					myPost.addParam("FirstName", FirstName);
				}
				if (LastName != null) {
					myPost.addParam("LastName", LastName);
				}
				if (Address != null) {
					myPost.addParam("Address", Address);
				}
				if (City != null) {
					myPost.addParam("City", City);
				}
				if (State != null) {
					myPost.addParam("State", State);
				}
				if (Zip != null) {
					myPost.addParam("Zip", Zip);
				}
				if (Email != null) {
					myPost.addParam("EMail", Email);
				}
				if (Inv != null) {
					myPost.addParam("Inv", Inv);
				}
				if (Company != null) {
					myPost.addParam("Company", Company);
				}
				if (Description != null) {
					myPost.addParam("Description", Description);
				}
				if (Phone != null) {
					myPost.addParam("Phone", Phone);
				}
				
				String result = myPost.post();
				return result;
	
			}
	
			@Override
			protected void onPostExecute(String result) {
				
				// The reply goes to the handler unparsed, unlike in MaskedTrackTask, which splits
				// it.
				mHandler.obtainMessage(MESSAGE_DID_POST_XACT, result).sendToTarget();
			}// onPost
		}// PostTransactionTask
	
}//AudioDevice
