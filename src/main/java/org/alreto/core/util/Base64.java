package org.alreto.core.util;

/**
	Base64 decoding, for HTTP Basic authorization.
 */
public class Base64 {
	private Base64() { }

	/** Decode Base64 text; white space around it is ignored. */
	public static byte[] decode(String text) {
		// Text that isn't valid Base64 makes the decoder throw IllegalArgumentException.
		return java.util.Base64.getDecoder().decode(text.trim());
	}
}
