package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads InterstitialAd: a full-screen ad. loadAd reports onAdLoaded at
 * once; show() of a loaded ad reports onAdOpened then onAdClosed, and the ad must be loaded again
 * before the next show. Calls are made on the UI thread, where the listener is called.
 */
public class InterstitialAd {

	/** Number of loadAd calls, for tests. */
	public static int loadedCount;

	/** Number of ads shown, for tests. */
	public static int shownCount;

	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context pContext) {
	}

	public void setAdUnitId(String pAdUnitId) {
		mAdUnitId = pAdUnitId;
	}

	public void setAdListener(AdListener pAdListener) {
		mAdListener = pAdListener;
	}

	public void loadAd(AdRequest pRequest) {
		loadedCount++;
		mLoaded = true;
		if (mAdListener != null) {
			mAdListener.onAdLoaded();
		}
	}

	/** Shows the loaded ad; does nothing when none is loaded. */
	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		shownCount++;
		if (mAdListener != null) {
			mAdListener.onAdOpened();
			mAdListener.onAdClosed();
		}
	}

	@Override
	public String toString() {
		return "InterstitialAd{" + mAdUnitId + ", loaded: " + mLoaded + "}";
	}
}
