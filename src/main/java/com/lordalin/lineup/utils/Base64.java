/*
 * Decodes Base64 text with the JDK's MIME decoder and reports invalid input as the checked
 * Base64DecoderException.
 */
package com.lordalin.lineup.utils;

/**
 * Standard Base64 decoding.
 */
public class Base64 {

	public static byte[] decode(String pValue) throws Base64DecoderException {
		try {
			// The MIME decoder ignores line breaks and other characters outside the Base64
			// alphabet rather than failing on them.
			return java.util.Base64.getMimeDecoder().decode(pValue);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
