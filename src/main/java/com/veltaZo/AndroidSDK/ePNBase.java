package com.veltaZo.AndroidSDK;

import android.os.Handler;

/**
 * Holds what every reader sends to the gateway: the handler that hears the results, the merchant
 * credentials, the sale fields and the optional customer fields. A field left null is not sent.
 */
public abstract class ePNBase {

	protected Handler mHandler;

	protected String amount;
	protected String ePNAccount;
	protected String restrictKey;
	protected String cardNum;
	protected String tranType;

	protected String FirstName;
	protected String LastName;
	protected String Address;
	protected String City;
	protected String State;
	protected String Zip;
	protected String Email;
	protected String Inv;
	protected String Company;
	protected String Description;
	protected String Phone;

	public abstract void setAmount(String amt);

	public abstract void setePNAccount(String account);

	public abstract void setRestrictKey(String rKey);

	public abstract void setCardNum(String num);
}
