package com.lordalin.lineup.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play in-app billing sample's Inventory: the purchases the user owns, by
 * sku.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String pSku) {
		return mPurchases.containsKey(pSku);
	}

	/** The purchase of the sku, or null when it is not owned. */
	public Purchase getPurchase(String pSku) {
		return mPurchases.get(pSku);
	}

	public void addPurchase(Purchase pPurchase) {
		mPurchases.put(pPurchase.getSku(), pPurchase);
	}

	@Override
	public String toString() {
		return "Inventory" + mPurchases.values();
	}
}
