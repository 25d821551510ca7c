package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads AdSize: the size of a banner; only SMART_BANNER (the width of
 * the screen) is offered.
 */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

	private final String mName;

	private AdSize(String pName) {
		mName = pName;
	}

	@Override
	public String toString() {
		return mName;
	}
}
