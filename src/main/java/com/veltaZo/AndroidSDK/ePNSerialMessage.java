package com.veltaZo.AndroidSDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable run of bytes, as read from a reader or built up track by track. Text converts one
 * character to one byte (ISO-8859-1). Reading past the end gives 0, as a serial line's padding
 * would, and writing past the end is ignored.
 */
public class ePNSerialMessage {

	private byte[] data;

	public ePNSerialMessage(String text) {
		data = text.getBytes(StandardCharsets.ISO_8859_1);
	}

	public ePNSerialMessage(byte[] bytes) {
		data = bytes.clone();
	}

	public ePNSerialMessage(ePNSerialMessage other) {
		data = other.data.clone();
	}

	/** An empty message. */
	public ePNSerialMessage(boolean empty) {
		data = new byte[0];
	}

	public int length() {
		return data.length;
	}

	public byte getByte(int pos) {
		if (pos < 0 || pos >= data.length) {
			return 0;
		}
		return data[pos];
	}

	public void setByte(int pos, byte b) {
		if (pos >= 0 && pos < data.length) {
			data[pos] = b;
		}
	}

	public void appendByte(byte b) {
		data = Arrays.copyOf(data, data.length + 1);
		data[data.length - 1] = b;
	}

	public byte[] getBytes() {
		return data.clone();
	}

	/** count bytes from offset; bytes past the end come back as 0. */
	public byte[] getByteSubset(int offset, int count) {
		return Arrays.copyOfRange(data, offset, offset + count);
	}

	/** The positions of every byte equal to b, in order. */
	public Integer[] matches(byte b) {
		List<Integer> found = new ArrayList<>();
		for (int i = 0; i < data.length; i++) {
			if (data[i] == b) {
				found.add(i);
			}
		}
		return found.toArray(new Integer[0]);
	}

	public int countChar(byte b) {
		return matches(b).length;
	}

	public void clearMessage() {
		data = new byte[0];
	}

	@Override
	public String toString() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}
}
