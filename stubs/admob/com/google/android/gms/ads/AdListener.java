package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdListener: told of what happens to an ad. Every callback does
 * nothing, so subclasses override only what they need and may call super.
 */
public class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int pErrorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdLoaded() {
	}
}
