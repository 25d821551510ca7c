package com.lordalin.lineup.interfaces;

import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.lineup.model.User;
import com.lordalin.lineup.utils.Callback;

import java.util.ArrayList;

/**
 * Per-platform services the shared game code relies on: device and screen queries, key and
 * keyboard state, connectivity, remote downloads, parsing of score JSON, analytics tracking, and
 * in-app billing.
 */
public interface IPlatformUtils {    
    public void init();
    public boolean isTablet();
    public void exitGame();
    public boolean isKeyEnterPressed();
    public boolean isKeyBackPressed();
    public boolean isKeyboardHidden();
    public int getVersionCode();
    public boolean isFroyo();
    public boolean hasInternetConnection();
    public boolean hasWifiConnection();
    /**
     * The user's choice comes back only through pOnOk or pOnCancel, not as a return value, so
     * callers must continue the flow in those callbacks.
     */
    public void showInputModal(String pTitle, String pOk, String pCancel, String pDefaultText, final Callback<Object> pOnOk, final Callback<Object> pOnCancel);
    public int getSDKVersion();
    public int parsePersonalScore(String pJson);
    public ArrayList<User> parseScores(String pJson);
    public byte[] getRemoteData(String url);
    public Pixmap getRemotePixmap(String url);
    public String getModel();
    public boolean isSamsungDevice();
    public String getPhoneId();
    public String getCarrierName();
    public boolean isBigPhoneScreen();
    public boolean isCarrierPersonal();
    public boolean isServiceRunning();
    public void trackPageView(String pPageName);
    public void trackEvent(String screen, String event, String description);
    public int getAndroidSDKNumber();
    /**
     * The callback receives purchase outcomes. restorePurchase and requestPurchase declare a
     * checked Exception, so every caller must catch or rethrow it.
     */
    public void setInAppCallback(Callback<Object> pCallback); 
    public void restorePurchase() throws Exception;
    public void requestPurchase() throws Exception;
    public boolean isBillingSupported();
}
