package com.lordalin.lineup.billing;

/**
 * Stand-in for the Google Play in-app billing sample's Purchase: an item the user owns, with the
 * developer payload it was bought with.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String pSku, String pDeveloperPayload) {
		mSku = pSku;
		mDeveloperPayload = pDeveloperPayload;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase{sku: " + mSku + ", payload: " + mDeveloperPayload + "}";
	}
}
