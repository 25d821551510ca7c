package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdRequest: a request for an ad, with no targeting.
 */
public final class AdRequest {

	private AdRequest() {
	}

	/** Builds an AdRequest. */
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
