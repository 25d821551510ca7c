package com.lordalin.lineup.interfaces;

/**
 * Platform check for whether Google Play services are available, plus a start hook.
 */
public interface IGooglePlayServices {
    public boolean isAvailable();
    public void start();
}
