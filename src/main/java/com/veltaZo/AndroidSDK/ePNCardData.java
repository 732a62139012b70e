/*
 * Holds one payment card's data, taken from raw magnetic-stripe track bytes, a serial reader
 * response or a typed PAN, and derives the PAN, expiry, holder name, brand and expected PAN length
 * from it. SetTrack splits input on '?' and sends segments that start with '%' to SetTrack1 and
 * segments that start with ';' to SetTrack2. Each setter resets state, masks digits, checks the
 * track's leading bytes and then calls extractData, which fills Pan, ExpDate and the name fields.
 * The response constructor builds both tracks itself from separator-delimited fields, and
 * encrypted payloads are kept apart in encData and encFormat.
 */
package com.veltaZo.AndroidSDK;

import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class ePNCardData {
	/**
	 * Raw reader response given to the parsing constructor; each track setter nulls it.
	 */
	protected ePNSerialMessage response = null;
	
	/**
	 * Tracks keep their start and end sentinels; the getters return a new message built from them,
	 * or an empty one when null.
	 */
	protected ePNSerialMessage Track1 = null;
	protected ePNSerialMessage Track2 = null;
	protected ePNSerialMessage Pan = null;
	protected ePNSerialMessage ExpDate = null;
	/**
	 * The flags start pessimistic, with bExpired true, and every setter resets them before judging
	 * its new input.
	 */
	protected boolean bGood = false;
	protected boolean bSwiped = false;
	protected boolean bExpired = true;
	
	/**
	 * Set only through SetEncrypted; the label stored here also decides which masking SetTrack1
	 * applies.
	 */
	protected ePNSerialMessage encData = null;
	protected String encFormat = null;
	
	protected String sName = null;
	protected String sFirstName = null;
	protected String sLastName = null;
	protected String sExpMM = null;
	protected String sExpYY = null;
	protected String sCVV2 = null;
	
	protected String tag  = "iMagPay";
	
	/**
	 * True only for ASCII '0' to '9'; used to find the PAN digit run and to check the byte after
	 * the Track 2 start sentinel.
	 */
	private boolean isDigit(byte bCC) {
		boolean ret = false;
		switch (bCC) {
		case '0': ret = true; break;
		case '1': ret = true; break;
		case '2': ret = true; break;
		case '3': ret = true; break;
		case '4': ret = true; break;
		case '5': ret = true; break;
		case '6': ret = true; break;
		case '7': ret = true; break;
		case '8': ret = true; break;
		case '9': ret = true; break;
		}
		return ret;
	}
	
	public ePNCardData() {
		response = null;
		Track1 = null;
		Track2 = null;
		Pan = null;
		ExpDate = null;
		bGood = false;
		bSwiped = false;
		bExpired = true;
		encData = null;
		encFormat = null;
		sName = null;
		sFirstName = null;
		sLastName = null;
		sExpMM = null;
		sExpYY = null;
		sCVV2 = null;
	}
	/**
	 * Clears Track1, the PAN, the expiry, CVV2 and both flags but leaves Track2 alone. Returns
	 * false and leaves Track1 null when the masked track fails verifyTrack1.
	 */
	public boolean SetTrack1(ePNSerialMessage track) {
		Log.i(tag,"SetTrack1");
		response = null;
		Track1 = null;
		Pan = null;
		clearExpire();
		sCVV2 = null;
		bGood = false;
		bSwiped = false;
		
		// The masking variant depends on the label stored by an earlier SetEncrypted call, so that
		// call must come first for it to take effect.
		if(this.encFormat != null && this.encFormat.equalsIgnoreCase("imagpay")){
			Track1 = convertToDigitMask(track,"Imagpay");

		}
		else{
			Track1 = convertToDigitMask(track);
		}
		
		if (!verifyTrack1()) {
			Log.i(tag,"SetTrack1: Bad Track 1");
			Track1 = null;
			return false;
		}
		
		bGood = true;
		bSwiped = true;
		
		extractData();
		
        	return true;
	}
	
	/**
	 * Mirrors SetTrack1 for Track 2 and keeps Track1. The reset below wipes the PAN and expiry
	 * even when this track turns out to be bad.
	 */
	public boolean SetTrack2(ePNSerialMessage track) {
		Log.i(tag,"SetTrack2 called");
		response = null;
		Track2 = null;
		Pan = null;
		clearExpire();
		sCVV2 = null;
		bGood = false;
		bSwiped = false;
		// Track 2 always gets the single-argument masking, whatever encFormat holds.
		Track2 = convertToDigitMask(track);
		if (!verifyTrack2()) {
			Log.i(tag,"SetTrack2: Bad Track 2");
			Track2 = null;
			// a good Track 1 already set keeps its PAN, expiry and flags
			if (Track1 != null && verifyTrack1()) {
				bGood = true;
				bSwiped = true;
				extractData();
			}
			return false;
		}
		bGood = true;
		bSwiped = true;
		// cut off anything after the end sentinel
		int len = Track2.length();
		// Trims after the first '?': for ';41=2512?xyz' the '?' is at 9, so the subset (0, 10)
		// gives ';41=2512?'.
		for (int pos=0; pos < len; pos++) {
			byte b = Track2.getByte(pos);
			if (b == '?') {
				byte myBytes[] = Track2.getByteSubset(0, pos+1);
				Track2 = new ePNSerialMessage(myBytes);
				break;
			}				
		}

		// If Track1 still holds more than 10 bytes, extractData takes the PAN from it rather than
		// from this track.
		extractData();
        	return true;		
	}
	
	/**
	 * Splits combined input at each '?' and passes each segment, closing '?' included, to the
	 * setter chosen by its first byte. Segments with any other first byte are skipped.
	 */
	public void SetTrack(ePNSerialMessage track) {
		Integer trackSeparators[] = track.matches((byte)'?');
		ePNSerialMessage one_track = track;
		ePNSerialMessage cur_track = null;
		int len, i, iStart;
		byte bb;
		boolean trackSet = false;
		String myString;
		boolean rc;
				
		for (iStart=0, i=0; i< trackSeparators.length; i++) {
			// For '%B1^N^2512?;1=2512?' the first '?' is at 10, so the segment is bytes 0 to 10
			// (length 11) and iStart moves to 11. Bytes after the last '?' are never examined.
			len = trackSeparators[i].intValue() - iStart + 1;
			cur_track = new ePNSerialMessage(track.getByteSubset(iStart, len));
			
			bb = cur_track.getByte(0);
			if (bb == '%') {
				rc = SetTrack1(cur_track);
				if (rc) {
					trackSet = true;
				}
			}
			else if (bb == ';') {
				rc = SetTrack2(cur_track);
				if (rc) {
					trackSet = true;
				}
			}
			iStart = trackSeparators[i].intValue() + 1;
		}
		
		// When no segment was accepted, including input with no '?', the whole input gets
		// sentinels: a leading 'B' is treated as bare Track 1 data and anything else as bare Track
		// 2. The setter's result is discarded, so callers read isCardGood afterwards.
		if (!trackSet) {
			bb = track.getByte(0);
			if (bb == 'B') {
				myString = track.toString();
				String newString = "%" +  myString + "?";
				SetTrack1( new ePNSerialMessage( newString ) );
			}
			else {
				myString = track.toString();
				String newString = ";" +  myString + "?";
				SetTrack2( new ePNSerialMessage( newString ) );
			}
		}
	}
	
	public void SetTrack(String strTrack) {
		SetTrack( new ePNSerialMessage(strTrack) );
	}
	
	/**
	 * Manual entry: clears both tracks and the expiry, stores the PAN, and always leaves bSwiped
	 * false.
	 */
	public void SetPan(String myPan) {
		Log.i(tag,"SetPan");
		
		Track1 = null;
		Track2 = null;
		if (myPan == null || myPan.length() == 0)
			Pan = new ePNSerialMessage(false);
		else
			Pan = new ePNSerialMessage(myPan);
		clearExpire();
		sCVV2 = null;
		// getPanMaxLength reads the Pan just stored, so this line must follow the assignment. A
		// 16-digit number starting '4' that passes Mod10 is good; a 15-digit one is not.
		bGood = ePNMod10.validate(myPan) && (myPan.length() == getPanMaxLength()); 
		if (!bGood && myPan != null) {
			Log.i(tag, "SetPan Bad PAN: Mod10(" +  String.valueOf(ePNMod10.validate(myPan)) + ") PanLength(" + String.valueOf(myPan.length()) + ") ExpectedLength(" + String.valueOf(getPanMaxLength()) + ")" );
		}
		bSwiped = false;		
	}

	/**
	 * Keeps the last two year digits, builds ExpDate as MM/YY and sets bExpired from the current
	 * month in the default time zone. Both arguments must be numeric, or parseInt throws.
	 */
	public void SetExpire(String expMM, String expYY) {
		sExpMM = new String(expMM);
		if (expYY.length() <= 2)
			sExpYY = expYY;
		else
			sExpYY = expYY.substring(expYY.length() - 2);
		
		ExpDate = new ePNSerialMessage(sExpMM + "/" + sExpYY);
		
		Calendar myCalendar = Calendar.getInstance(Locale.US);
		int thisMon = myCalendar.get(Calendar.MONTH)+1;
		int thisYr = myCalendar.get(Calendar.YEAR);
		// Reduces the calendar year to two digits, so a year 20xx becomes xx.
		if (thisYr >= 2000) {
			thisYr = thisYr - 2000;
		}
		else if (thisYr >= 100) {
			thisYr = thisYr - 100;
		}

		boolean bPastExpire = true;
		// Any year above 60 counts as expired, as does a year before this one, or this year with
		// an earlier month. The current month itself is still valid: if this month is 6, month 06
		// of this year is not expired but 05 is.
		if (Integer.parseInt(sExpYY) < thisYr || Integer.parseInt(sExpYY) > 60)
			bPastExpire = true;
		else if (Integer.parseInt(sExpYY) == thisYr && Integer.parseInt(sExpMM) < thisMon)
			bPastExpire = true;
		else
			bPastExpire = false;
		bExpired = bPastExpire;
		
	}
	
	public void setiMagPayTrack1(String track1){
		
	}
	
	/**
	 * Resets the expiry to unknown. extractData then reads it again from the tracks, and isExpired
	 * reports true until then.
	 */
	private void clearExpire() {
		ExpDate = null;
		sExpMM = null;
		sExpYY = null;
		bExpired = true;
	}
	
	public boolean isExpired() {
		return bExpired;
	}
	
	public String getCVV2() {
		return sCVV2;
	}
	
	public void setCVV2(String cvv2) {
		sCVV2 = cvv2;
	}
	
	/**
	 * Acts only when the track has more than four '*' bytes. Each '*' becomes '0', and a Track 1
	 * gets 'B' forced into its format byte. The track is changed in place and also returned.
	 */
	public ePNSerialMessage convertToDigitMask(ePNSerialMessage track){
		Integer stars[] = track.matches((byte)'*');
		if(stars.length > 4){
			for(Integer star:stars){
				byte b = '0';
				track.setByte(star.intValue(), b);
			}
			if(track.getByte(0)=='%'){
				track.setByte(1, (byte)'B');
				Integer caret[] = track.matches((byte)'^');
				if(caret.length>0){
					ePNSerialMessage PAN = new ePNSerialMessage(false);
					for(int i =2; i<caret[0]; i++){
						PAN.appendByte(track.getByte(i));
					}
					// PANs of 12 digits or fewer are left unadjusted. Otherwise PAN index 7 is
					// raised until ePNMod10 accepts the PAN. Because the Track 1 PAN starts at
					// byte 2, that digit is written back at track byte 9.
					while(PAN.length() > 12) {
						if (ePNMod10.validate(PAN.toString()))
							break;
					
						PAN.setByte(7, (byte)(PAN.getByte(7) + 1) );
					}
					track.setByte(9, PAN.getByte(7));
					
				}
			}
			else if(track.getByte(0)==';'){
				Integer equal[] = track.matches((byte)'=');
				if(equal.length>0){
					ePNSerialMessage PAN = new ePNSerialMessage(false);
					for(int i =1; i<equal[0]; i++){
						PAN.appendByte(track.getByte(i));
					}
					while(PAN.length() > 12) {
						if (ePNMod10.validate(PAN.toString()))
							break;
					
						PAN.setByte(7, (byte)(PAN.getByte(7) + 1) );
					}
					// The Track 2 PAN starts at byte 1, so PAN index 7 goes back to track byte 8.
					track.setByte(8, PAN.getByte(7));
					
				}
			}
		}
		return track;
	}
	
	/**
	 * Applies the same check-digit adjustment, but only for the matching label. It needs no masked
	 * bytes, replaces no '*' and forces no 'B'. Other labels return the track untouched.
	 */
	public ePNSerialMessage convertToDigitMask(ePNSerialMessage track,String format){
		if(format.equalsIgnoreCase("imagpay")){
			
			if(track!=null){
				Log.i("IMAGPAY","convertToDigitMask length(" + String.valueOf(track.length()) + ")");
			}
			
			if(track.getByte(0)=='%'){
				Integer caret[] = track.matches((byte)'^');
				if(caret.length>0){
					ePNSerialMessage PAN = new ePNSerialMessage(false);
					for(int i =2; i<caret[0]; i++){
						PAN.appendByte(track.getByte(i));
					}
					while(PAN.length() > 12) {
						if (ePNMod10.validate(PAN.toString()))
							break;
					
						PAN.setByte(7, (byte)(PAN.getByte(7) + 1) );
					}
					track.setByte(9, PAN.getByte(7));
					
				}
			}
			else if(track.getByte(0)==';'){
				Integer equal[] = track.matches((byte)'=');
				if(equal.length>0){
					ePNSerialMessage PAN = new ePNSerialMessage(false);
					for(int i =1; i<equal[0]; i++){
						PAN.appendByte(track.getByte(i));
					}
					while(PAN.length() > 12) {
						if (ePNMod10.validate(PAN.toString()))
							break;
					
						PAN.setByte(7, (byte)(PAN.getByte(7) + 1) );
					}
					track.setByte(8, PAN.getByte(7));
					
				}
			}
		}
		return track;
	}
	
	/**
	 * Parses a reader response. It finds the first byte of value 2 and requires '0' four bytes
	 * later. Track 1 data then runs up to a byte of value 28, and Track 2 runs from after that
	 * byte up to the next 28 or the end. Each track is wrapped in its sentinels.
	 */
	public ePNCardData(ePNSerialMessage thisResponse) {
		Log.i(tag,"SerialCardData()");
		response = thisResponse;
		Track1 = null;
		Track2 = null;
		Pan = null;
		clearExpire();
		
		sCVV2 = null;
		bGood = false;
		bSwiped = false;
		
		int myLen = response.length();
		int pos;
		boolean bTrack1 = false;
		for (pos = 0; pos < myLen; pos++) {
			byte cc = response.getByte(pos);
			if (cc == 2)
				break;
		}
		if (response.getByte(pos+4) == '0') {
			bTrack1 = true;
		}
		// Without that marker the tracks and PAN are empty messages rather than null, so the
		// getters and extractData see length 0.
		if (!bTrack1) {
			Track1 = new ePNSerialMessage(false);
			Track2 = new ePNSerialMessage(false);
			Pan = new ePNSerialMessage(false);
			bGood = false;
			return;
		}
		// With the value-2 byte at index 0, Track 1 data begins at index 9.
		pos = pos + 9;
		myLen = response.length();
		
		Track1 = new ePNSerialMessage(false);
		Track1.appendByte((byte)'%');
		for ( ; pos<myLen; pos++) {
			byte cc = response.getByte(pos);
		
			if (cc == 28) {
				break;
			}
			else {
				Track1.appendByte(cc);
			}
		}
		Track1.appendByte((byte)'?');
		// Steps over the 28 separator so Track 2 starts on the next byte.
		pos++;

		Track2 = new ePNSerialMessage(false);
		Track2.appendByte((byte)';');
		for ( ; pos < myLen; pos++) {
			byte cc = response.getByte(pos);
			if (cc == 28) {
				break;
			}
			else {
				Track2.appendByte(cc);
			}
		}		
		Track2.appendByte((byte)'?');
		
		// A track that fails its check becomes an empty message, not null; bSwiped is set if
		// either track passes.
		if (!verifyTrack1()) {
			Track1 = new ePNSerialMessage(false);
		}
		else {
			bSwiped = true;
		}
		if (!verifyTrack2()) {
			Track2 = new ePNSerialMessage(false);
		}
		else {
			bSwiped = true;
		}

		// Pan is still null here, so the PAN comes from Track 1 when it is longer than 10 bytes,
		// otherwise from Track 2.
		extractData();
		
		Log.i(tag, "INPUT   length:" + String.valueOf(response.length()) );
		Log.i(tag, "Track1  length:" + String.valueOf(Track1.length()) );
		Log.i(tag, "Track2  length:" + String.valueOf(Track2.length()) );
		Log.i(tag, "Pan     length:" + String.valueOf(getPan().length()) );
		Log.i(tag, "ExpDate length:" + String.valueOf(getExpDate().length()) );

		// bGood depends only on the extracted PAN's Mod10 result and length, not on which tracks
		// passed.
		bGood = ePNMod10.validate(getPan().toString()) && (getPan().length() == getPanMaxLength());
		if (!bGood && Pan != null) {
			Log.i(tag, "SerialCardData Bad PAN: Mod10(" +  String.valueOf(ePNMod10.validate(Pan.toString())) + ") PanLength(" + String.valueOf(Pan.length()) + ") ExpectedLength(" + String.valueOf(getPanMaxLength()) + ")" );
		}		
		
	}
	
	/**
	 * The PAN is the first run of digits in Track 1, so for '%B1234^...' it is '1234'. The expiry
	 * is read only if none is set yet, and the holder name is refreshed on every call.
	 */
	public void extractData() {
		// extract PAN
		
		if (Track1 != null && Track1.length() > 10) {
			Pan = new ePNSerialMessage(false);
			int len = Track1.length();
			byte[] trackBytes = Track1.getBytes();
			int i;
			for (i = 0; i < len; i++) {
				if (isDigit(trackBytes[i]))
					break;
			}
			for ( ; i < len; i++) {
				if (!isDigit(trackBytes[i]))
					break;
				Pan.appendByte(trackBytes[i]);
			}
		}
		
		// Track 2 is used only when Track 1 gave no PAN. A Track 1 longer than 10 bytes wins even
		// if its digit run is empty.
		if (Pan == null && Track2 != null && Track2.length() > 10) {
			Pan = new ePNSerialMessage(false);
			int len = Track2.length();
			byte[] trackBytes = Track2.getBytes();
			int i;
			for (i = 0; i < len; i++) {
				if (isDigit(trackBytes[i]))
					break;
			}
			for ( ; i < len; i++) {
				if (!isDigit(trackBytes[i]))
					break;
				Pan.appendByte(trackBytes[i]);
			}
		}

		// extract Exp
		if (ExpDate == null) {
			if (Track1 != null && Track1.length() > 10) {
				// Track 1 expiry is the YYMM after the second '^': for '^2512' the year is '25'
				// and the month '12'. Four bytes must follow that caret.
				int hat = 0;
				int i;
				int len = Track1.length();
				for (i=0; i<len; i++) {
					byte bb = Track1.getByte(i);
					if (bb == '^') {
						if (++hat == 2) {
							byte bMon[] = new byte[2];
							byte bYear[] = new byte[2];
							bYear[0] = Track1.getByte(i+1);
							bYear[1] = Track1.getByte(i+2);
							bMon[0] = Track1.getByte(i+3);
							bMon[1] = Track1.getByte(i+4);
							SetExpire( new String(bMon), new String(bYear));
							break;
						}
					}
				}
			}
			if (ExpDate == null) {
				if (Track2 != null && Track2.length() > 10) {
					int i;
					int len = Track2.length();
					for (i=0; i<len; i++) {
						byte bb = Track2.getByte(i);
						// Track 2 expiry is the YYMM right after the first '='.
						if (bb == '=') {
							byte bMon[] = new byte[2];
							byte bYear[] = new byte[2];
							bYear[0] = Track2.getByte(i+1);
							bYear[1] = Track2.getByte(i+2);
							bMon[0] = Track2.getByte(i+3);
							bMon[1] = Track2.getByte(i+4);
							SetExpire( new String(bMon), new String(bYear));
							break;
						}						
					}
				}					
			}
		}
		
		// Runs on every call, so the name fields are reset even when only Track 2 is present.
		processCardHolderName();
	}
    
	public boolean isCardGood() {
		return bGood;
	}
	
	public boolean isSwiped() {
		return bSwiped;
	}
	
	//The flags can be manually set via the few functions below
	
	public void setbGood(){
		bGood = true;
	}
	
	public void setisSwiped(){
		Log.i("IMAGPAY","setIsSwiped()");
		bSwiped = true;
	}
	
	/**
	 * Checks only the shape: more than two bytes, a '%' start and a 'B' format byte. Throws if
	 * Track1 is null, so SetTrack2 tests for null before calling it.
	 */
	public boolean verifyTrack1() {
		int len = Track1.length();
		if (len <= 2) 
			return false;
		byte bCC = Track1.getByte(0);
		if (bCC != '%')
			return false;
		bCC = Track1.getByte(1);
		if (bCC != 'B')
			return false;
		return true;
	}
	
	/**
	 * Requires more than two bytes, a ';' start and a digit right after it.
	 */
	public boolean verifyTrack2() {
		int len = Track2.length();
		if (len <= 2) 
			return false;
		byte bCC = Track2.getByte(0);
		if (bCC != ';')
			return false;
		bCC = Track2.getByte(1);
		if (!isDigit(bCC))
			return false;
		return true;
	}
	
	public ePNSerialMessage getTrack1() {
		if (Track1 == null)
			return new ePNSerialMessage(false);
		else
			return new ePNSerialMessage(Track1);
	}
	
	public ePNSerialMessage getTrack2() {
		if (Track2 == null)
			return new ePNSerialMessage(false);
		else
			return new ePNSerialMessage(Track2);
	}
	
	/**
	 * Returns Track 1 first, then Track 2, then the PAN. An unreadable Track 1 is empty.
	 */
	public String getTrack() {
		// An empty Track1 from the response constructor falls through to Track2, which may itself
		// be empty.
		if (Track1 != null && Track1.length() > 0) {
			return Track1.toString();
		}
		else if (Track2 != null) {
			return Track2.toString();
		}
		else
			return getPan().toString(); 
	}
	
	public ePNSerialMessage getPan() {
		if (Pan == null)
			return new ePNSerialMessage(false);
		else
			return new ePNSerialMessage(Pan);
	}
	
	public ePNSerialMessage getExpDate() {
		if (ExpDate == null)
			return new ePNSerialMessage(false);
		else
			return new ePNSerialMessage(ExpDate);
	}
	
 	/**
 	 * Classifies by the first digit. For any other first digit it uses the first eight digits as a
 	 * number; non-digits there turn into 99999999, which matches no range and yields "Unknown".
 	 * For example, 39350000 falls in the 39300000–39499999 range.
 	 */
 	public ePNSerialMessage getCardType() {
 		if (Pan == null)
 			return new ePNSerialMessage(false);
 		byte bb = Pan.getByte(0);
 		if (bb == '4') {   //Visa
 			return new ePNSerialMessage("Visa");
 		} 
 		else if (bb == '5') { //Mastercard
 			return new ePNSerialMessage("Mastercard");
 		}
 		else if (bb == '6') { //Discover --- Must check below for Opticard
 			String firstSix = new String( Pan.getByteSubset(0, 6) );
 			if (firstSix.startsWith("6033")) {
 				return new ePNSerialMessage("Opticard");
 			}
 			return new ePNSerialMessage("Discover");
 		}
 		else {
 			String firstEight = new String( Pan.getByteSubset(0, 8) );
 			int iType = 0;
 			try {
 				iType = Integer.parseInt(firstEight);
 			}
 			catch (Exception e) {
 				iType = 99999999;
 			}

 			//American Express
if (iType >= 34000000 && iType <= 34999999)   //American Express
	return new ePNSerialMessage("AMEX");
else if (iType >= 37000000 && iType <= 37999999)   //American Express
	return new ePNSerialMessage("AMEX");

//Carte Blanche
else if (iType >= 39300000 && iType <= 39499999)
	return new ePNSerialMessage("Carte Blanche");

//Discover
else if (iType >= 30000000 && iType <= 30599999)
	return new ePNSerialMessage("Discover");
else if (iType >= 36000000 && iType <= 36999999)
	return new ePNSerialMessage("Discover");
else if (iType >= 38000000 && iType <= 38999999)
	return new ePNSerialMessage("Discover");

else if (iType >= 30830000 && iType <= 33299999)
	return new ePNSerialMessage("Discover");

else if (iType >= 35280000 && iType <= 35899999)
	return new ePNSerialMessage("Discover");
 		}
 		
 		return new ePNSerialMessage("Unknown");
 		
 	}
 	
 	/**
 	 * Expected PAN length for the same prefixes getCardType uses: -1 with no PAN, 18 for a '6033'
 	 * prefix, and 16 for any unmatched prefix. SetPan and the response constructor compare the
 	 * real length against it.
 	 */
 	public int getPanMaxLength() {
 		
 		if (Pan == null)
 			return -1;
 		byte bb = Pan.getByte(0);
 		if (bb == '4') {   //Visa
 			return 16;
 		} 
 		else if (bb == '5') { //Mastercard
 			return 16;
 		}
 		else if (bb == '6') { //Discover
 			String firstSix = new String( Pan.getByteSubset(0, 6) );
 			if (firstSix.startsWith("6033")) {
 				return 18;
 			}
 			return 16;
 		}
 		else {
 			String firstEight = new String( Pan.getByteSubset(0, 8) );
 			int iType = 0;
 			try {
 				iType = Integer.parseInt(firstEight);
 			}
 			catch (Exception e) {
 				iType = 99999999;
 			}
 		           
	if (iType >= 34000000 && iType <= 34999999)   //American Express
		return 15;
	else if (iType >= 37000000 && iType <= 37999999)   //American Express
		return 15;

	//Carte Blanche
	else if (iType >= 39300000 && iType <= 39499999)
		return 14;

	//Discover
	else if (iType >= 30000000 && iType <= 30599999)
		return 16;
	else if (iType >= 36000000 && iType <= 36999999)
		return 16;
	else if (iType >= 38000000 && iType <= 38999999)
		return 16;
	else if (iType >= 30830000 && iType <= 33299999)
		return 16;

	else if (iType >= 35280000 && iType <= 35899999)
		return 16;

 		}
 		
 		return 16;
 	}

	@Override
	public String toString() {
		// Joins Track1, Track2, Pan and ExpDate with commas and leaves a slot empty when its field
		// is null, so full track contents appear.
		String myString = "";
		
		myString += "SerialCardData (";
		
		if (Track1 == null)
			myString += ",";
		else
			myString += Track1.toString() + ",";
		if (Track2 == null)
			myString += ",";
		else
			myString += Track2.toString() + ",";
		if (Pan == null)
			myString += ",";
		else
			myString += Pan.toString() + ",";
		if (ExpDate == null)
			myString += ")";
		else
			myString += ExpDate.toString() + ")";
		
		return myString;
	}
	
	/**
	 * Keeps only the last four PAN digits behind one 'X': '12345678' gives 'X5678', and a
	 * three-digit PAN keeps all three.
	 */
	public String getTruncatedCardNum() {
		String TruncatedCardNum = "";
		
		String panDigits = null;
		if(Pan == null)
			return "";
		else{
			panDigits = getPan().toString();
		}
		
		TruncatedCardNum = "X" + panDigits.substring(Math.max(0, panDigits.length()-4), panDigits.length());

		return TruncatedCardNum;
	}
	
	public String getCardInfo() {		
		String CardType = getCardType().toString();
		String Last4 = getTruncatedCardNum();
		
		return CardType + " " + Last4;
	}	
	
	/**
	 * The name is the text between the first and second '^' of Track 1, in LAST/FIRST order:
	 * 'LAST/FIRST' gives first name 'FIRST' and last name 'LAST'.
	 */
	private void processCardHolderName() {
		sName = "";
		sFirstName = "";
		sLastName = "";
		
		if (Track1 == null)
			return;
		
		String sTrack1 = Track1.toString();
		
		// With no '^', indexOf gives -1 and work becomes the whole track.
		int ival = sTrack1.indexOf('^');
		String work = sTrack1.substring(ival+1);
		ival = work.indexOf('^');
		// no name field on this track
		if (ival < 0)
			return;
		work = work.substring(0,ival);
		
		ival = work.indexOf('/');
		// Without '/', the whole field becomes the first name and sName ends with a trailing
		// space.
		if (ival == -1) {
			sFirstName = work;
		}
		else {
			sFirstName = work.substring(ival+1).trim();
			sLastName = work.substring(0,ival).trim();
		}
		
		sName = sFirstName + " " + sLastName;
	}
	
	public String getFirstName() {
		if (sFirstName == null)
			return "";
		else
			return sFirstName;
	}
	public String getLastName() {
		if (sLastName == null)
			return "";
		else
			return sLastName;
	}
	public String getName() {
		if (sName == null)
			return "";
		else
			return sName;
	}
	
	public String getExpMM() {
		if (sExpMM == null)
			return "";
		else
			return sExpMM;
	}
	
	public String getExpYY() {
		if (sExpYY == null)
			return "";
		else
			return sExpYY;
	}
	
	/**
	 * Stores a payload and its label, normalising both: data without a label becomes
	 * "Unspecified", and a label without data becomes null.
	 */
	public void SetEncrypted(String myFormat, ePNSerialMessage myData) {
		encData = new ePNSerialMessage(myData);
		encFormat = new String(myFormat);
		
		// if data but no format, then set format to Unspecified
		if (encFormat.length() == 0 && encData.length() > 0) {
			Log.i("IMAGPAY","SetEncrypted:001");
			encFormat = "Unspecified";
		}
		// if format but no data, then set format to null
		if (encFormat.length() > 0 && encData.length() == 0) {
			Log.i("IMAGPAY","SetEncrypted:002");
			encFormat = null;
		}
		
		// Runs after the normalising, so a null encFormat just fails equals. This label needs at
		// least 12 '|' separators, or the payload is cleared and bGood drops.
		if("MagneSafe".equals(encFormat)){
			Log.i("IMAGPAY","SetEncrypted:003");
			byte[] toCount = "|".getBytes();
			int charCount = encData.countChar(toCount[0]);
			if(charCount < 12){
				bGood = false;
				encData.clearMessage();
			}
		}
	}

	public String getEncFormat() {
		
		return encFormat;
	}	
	
	/**
	 * One label returns the payload as hex and every other label as text; encFormat must be
	 * non-null here.
	 */
	public String getEncData() {
		String out = "";
		if(encFormat.contentEquals("IDTECH")){
			out = toHexString(encData.getBytes());
		}
		else{
			out = encData.toString();
		}
		return out;
	}
	
	/**
	 * Two lowercase hex digits per byte. Masking with 0xFF turns negative bytes positive, so -1
	 * gives 'ff' and 10 gives '0a'.
	 */
	public String toHexString(byte[] data){
		String output = "";
		for(byte b:data){
			String temp = Integer.toHexString(b&0xFF);
		    if (temp.length() == 1) {
		      temp = "0" + temp;
		    }
		    output = output.concat(temp);
		}
		
		return output;
	}
}
