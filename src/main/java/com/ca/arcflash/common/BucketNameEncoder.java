package com.ca.arcflash.common;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a bucket name so that only lower-case letters, digits and dashes remain: any other
 * byte of its UTF-8 form becomes a dot and two hex digits.
 */
public class BucketNameEncoder {
	public static String encodeWithUTF8(String name) throws UnsupportedEncodingException {
		StringBuilder encoded = new StringBuilder();
		for (byte b : name.getBytes("UTF-8")) {
			// Masking gives 0..255, so each byte of a multi-byte character is encoded and never
			// passes as a letter.
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-') {
				encoded.append(c);
			} else {
				// Upper-case letters are encoded too: "A_b" becomes ".41.5fb".
				encoded.append(String.format(".%02x", b & 0xff));
			}
		}
		return encoded.toString();
	}
}
