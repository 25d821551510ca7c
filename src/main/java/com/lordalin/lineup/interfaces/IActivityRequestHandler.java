package com.lordalin.lineup.interfaces;

/**
 * Platform hooks the game calls to show, load, refresh or remove ads.
 */
public interface IActivityRequestHandler {
    public void showAds(boolean show);
    public void loadInterstitial();
    public boolean showInterAds();
    public void updateAds();
    public void removeAds();
}
