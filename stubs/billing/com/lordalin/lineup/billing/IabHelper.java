package com.lordalin.lineup.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing sample's IabHelper: a store that answers UNPAID.
 * Setup succeeds, the inventory is empty and a purchase flow reports "user cancelled" (response 1).
 * Only the skus a test puts in {@link #sOwnedSkus} are owned: the inventory lists them and buying
 * them succeeds. Listeners are called on the calling thread before the call returns.
 */
public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Skus the store answers as paid. Empty by default; ONLY test code may add to it. Never fill it
	 * from a setting, a property or any other code outside the tests.
	 */
	public static final Set<String> sOwnedSkus = Collections.synchronizedSet(new HashSet<String>());

	private static final String TAG = "IabHelper";

	/** Told when setup finishes. */
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult pResult);
	}

	/** Told of the inventory; it is non-null when the result succeeds. */
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult pResult, Inventory pInventory);
	}

	/** Told when a purchase flow ends; the purchase is null on failure. */
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult pResult, Purchase pPurchase);
	}

	/** Told when a consumption ends. */
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase pPurchase, IabResult pResult);
	}

	private boolean mDebugLog;
	private boolean mSetupDone;
	private boolean mDisposed;
	/** Request code of the last purchase flow; -1 before any. */
	private int mRequestCode = -1;
	/** Skus consumed through this helper; they are no longer listed. */
	private final Set<String> mConsumed = new HashSet<String>();

	public IabHelper(Activity pActivity) {
	}

	public void enableDebugLogging(boolean pEnable) {
		mDebugLog = pEnable;
	}

	public void startSetup(OnIabSetupFinishedListener pListener) {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
		mSetupDone = true;
		log("Setup done.");
		if (pListener != null) {
			pListener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
		}
	}

	/** Lists the owned skus (none unless a test set some). */
	public void queryInventoryAsync(QueryInventoryFinishedListener pListener) {
		if (pListener == null) {
			return;
		}
		if (!mSetupDone || mDisposed) {
			pListener.onQueryInventoryFinished(notReady(), null);
			return;
		}
		Inventory inventory = new Inventory();
		synchronized (sOwnedSkus) {
			for (String sku : sOwnedSkus) {
				if (!mConsumed.contains(sku)) {
					inventory.addPurchase(new Purchase(sku, ""));
				}
			}
		}
		log("Inventory: " + inventory);
		pListener.onQueryInventoryFinished(
				new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** Consumes an owned purchase, so this helper no longer lists it. */
	public void consumeAsync(Purchase pPurchase, OnConsumeFinishedListener pListener) {
		IabResult result;
		if (!mSetupDone || mDisposed) {
			result = notReady();
		} else if (pPurchase == null || !sOwnedSkus.contains(pPurchase.getSku())
				|| mConsumed.contains(pPurchase.getSku())) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
		} else {
			mConsumed.add(pPurchase.getSku());
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku "
					+ pPurchase.getSku());
		}
		log("Consume: " + result);
		if (pListener != null) {
			pListener.onConsumeFinished(pPurchase, result);
		}
	}

	/**
	 * Buys the sku: it succeeds only for an sku a test put in sOwnedSkus; otherwise the user
	 * cancels. Fails too when setup is not done.
	 */
	public void launchPurchaseFlow(Activity pActivity, String pSku, int pRequestCode,
			OnIabPurchaseFinishedListener pListener, String pExtraData) {
		IabResult result;
		Purchase purchase = null;
		if (!mSetupDone || mDisposed) {
			result = notReady();
		} else {
			mRequestCode = pRequestCode;
			if (pSku != null && sOwnedSkus.contains(pSku)) {
				purchase = new Purchase(pSku, pExtraData);
				mConsumed.remove(pSku);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
			}
		}
		log("Purchase of " + pSku + ": " + result);
		if (pListener != null) {
			pListener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * Takes an activity result. Returns false for any request code other than that of the last
	 * purchase flow. That flow already reported its result, so its code is only acknowledged.
	 */
	public boolean handleActivityResult(int pRequestCode, int pResultCode, Intent pData) {
		return pRequestCode == mRequestCode && mRequestCode != -1;
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
	}

	private static IabResult notReady() {
		return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up.");
	}

	private void log(String pMessage) {
		if (mDebugLog) {
			Log.d(TAG, pMessage);
		}
	}
}
