package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x SessionState: the states a Session goes through.
 */
public enum SessionState {
	/** New session with no token. */
	CREATED,
	/** New session with a token from an earlier login (this stand-in caches none). */
	CREATED_TOKEN_LOADED,
	/** Signed in; requests can be made. */
	OPENED,
	/** The sign-in failed or was cancelled. */
	CLOSED_LOGIN_FAILED,
	/** Closed after being open. */
	CLOSED;

	/** True for the open state. */
	public boolean isOpened() {
		return this == OPENED;
	}

	/** True for both closed states. */
	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
