package com.lordalin.lineup.billing;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.lineup.enums.InApp;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.Tools;

public class AndroidBillingHelper {
    
    
    private boolean mIsPremium;
    
    //SKU
    private String SKU_PREMIUM = "lineup_ad_free";
    
    private Activity mActivity;
    
    /** {@link IabHelper} object*/
    public IabHelper helper;
    
    //InAppCallback
    public Callback<Object> inAppCallback;
    
    static final int RC_REQUEST = 10001; // arbitrary but must be >= 0
    
    public AndroidBillingHelper(Activity pActivity) {
        this.mActivity = pActivity;        
        helper = new IabHelper(pActivity);
        helper.enableDebugLogging(true);

        boolean purchased = Tools.hasPurchased();
        if (purchased) {
            LogUtil.i("LineUp already purchased. Avoid transaction restoring...");
        } else {
            LogUtil.i("LineUp is not purchased. Check transaction restoring...");
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    LogUtil.d("Setup finished.");

                    if (!result.isSuccess()) {
                        if (inAppCallback != null)
                            inAppCallback.onCallback(InApp.ERROR);
                        return;
                    }
                    LogUtil.d("Setup successful. Querying inventory.");
                    helper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }      
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	//Comsume test purchase
        	if(inventory != null && inventory.hasPurchase("android.test.purchased")){
        		helper.consumeAsync(inventory.getPurchase("android.test.purchased"), null);
        	}
        	
            LogUtil.i("***********************");
            LogUtil.i("Query inventory finished.");
            if (result.isFailure()) {
                LogUtil.e("Failed to query inventory: " + result);
                return;
            }

            LogUtil.i("Query inventory was successful.");

            /*
             * Check for items we own. For each purchase, the developer payload is checked.
             */
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
            LogUtil.i("User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));

            LogUtil.i("Initial inventory query finished; enabling main UI.");
            if(mIsPremium){
        		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
        	    String hash = Tools.MD5("1912");
        	    prefs.putString("prefs_purchased", hash);
        	    prefs.flush();
        	}
        }
    };
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase purchase) {
        /*
        * TODO: verify that the developer payload of the purchase is correct.
        * It will be the same one that you sent when initiating the purchase.
        */

        return true;
    }
    
    /** "premium user" mode. Listener that's called when we finish purchasing*/
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtil.i("Purchase finished: " + result + ", purchase: " + purchase);
            
            if(result.getResponse() == 7){ 
            	inAppCallback.onCallback(InApp.ALREADY_PURCHASED);
            	return;
            }
            else if (result.isFailure() ||
                !verifyDeveloperPayload(purchase)) {
                inAppCallback.onCallback(InApp.ERROR);
                return;
            }   

            LogUtil.d("Purchase successful.");

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                // bought the premium upgrade!
                LogUtil.d("Purchase is premium upgrade. Congratulating user.");
                mIsPremium = true;
                inAppCallback.onCallback(InApp.PURCHASE);
            }
        }
    };
    
    /** "premium user" mode.*/
    public void doInApp(){
        /* TODO: for security, generate your payload here for verification. See the comments on
        *  verifyDeveloperPayload() for more info. An empty string is used for now. */
        String payload = "";
        helper.launchPurchaseFlow(mActivity, SKU_PREMIUM, RC_REQUEST,
                mPurchaseFinishedListener, payload);
    }
    
    public void stop(){
        LogUtil.d("Destroying helper.");
        if (helper != null) helper.dispose();
        helper = null;
    }
    
    
}
