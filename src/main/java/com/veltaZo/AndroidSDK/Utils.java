package com.veltaZo.AndroidSDK;

/**
 * Helpers for the readers' hex payloads.
 */
public class Utils {

	/**
	 * Turns hex text into characters, two hex digits a character: "31313131" gives "1111". A
	 * trailing odd digit is dropped, and a pair that is not hex throws NumberFormatException.
	 */
	public static String fromHexString(String hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hex.length() - 1; i += 2) {
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}
}
