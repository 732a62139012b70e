package com.veltaZo.AndroidSDK;

/**
 * The Mod10 (Luhn) check of a card number.
 */
public class ePNMod10 {

	/**
	 * True when the number is all digits and passes Mod10; false for null, empty or other text.
	 */
	public static boolean validate(String number) {
		if (number == null || number.length() == 0) {
			return false;
		}
		int sum = 0;
		boolean doubled = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		return sum % 10 == 0;
	}
}
