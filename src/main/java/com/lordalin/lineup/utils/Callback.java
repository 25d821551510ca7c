package com.lordalin.lineup.utils;

/**
 * Generic one-value callback used by screens, modals and the platform code.
 */
public interface Callback<T> {
	public void onCallback(T pCallbackValue);
}
