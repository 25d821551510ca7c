package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookException: an unchecked error reported by the session,
 * requests and dialogs.
 */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String pMessage) {
		super(pMessage);
	}
}
