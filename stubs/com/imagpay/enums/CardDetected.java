/*
 * Stand-in for the reader maker's library com.imagpay, which no registry serves. The readers are
 * devices; these classes only let the SDK run. See SwipeHandler for what stands in for the hardware.
 */
package com.imagpay.enums;

/** The kind of card a reader detected; the stand-in's Bluetooth reader detects none. */
public enum CardDetected {
}
