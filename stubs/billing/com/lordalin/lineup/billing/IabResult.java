package com.lordalin.lineup.billing;

/**
 * Stand-in for the Google Play in-app billing sample's IabResult: the result of a billing call, a
 * Play billing response code (0 ok, 1 user cancelled, 6 error, 8 item not owned; the game also
 * reads 7, item already owned) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int pResponse, String pMessage) {
		mResponse = pResponse;
		mMessage = pMessage;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
