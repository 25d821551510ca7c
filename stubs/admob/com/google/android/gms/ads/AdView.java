package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads AdView: a banner; here an empty View that keeps its settings
 * and shows nothing.
 */
public class AdView extends View {
	private AdSize mAdSize;
	private String mAdUnitId;
	private AdRequest mRequest;

	public AdView(Context pContext) {
		super(pContext);
	}

	public void setAdSize(AdSize pAdSize) {
		mAdSize = pAdSize;
	}

	public void setAdUnitId(String pAdUnitId) {
		mAdUnitId = pAdUnitId;
	}

	/** Takes the request; no ad is fetched. */
	public void loadAd(AdRequest pRequest) {
		mRequest = pRequest;
	}

	@Override
	public String toString() {
		return "AdView{" + mAdUnitId + ", " + mAdSize + ", loaded: " + (mRequest != null) + "}";
	}
}
