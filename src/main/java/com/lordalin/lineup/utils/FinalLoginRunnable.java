/*
 * Last step of a successful login, posted to the render thread by FinalLoginThread. It stores the
 * logged-in flag and mode, closes the loading modal, then calls the ending callback with null if
 * one was given.
 */
package com.lordalin.lineup.utils;

import com.lordalin.lineup.screens.modals.LoadingModal;

class FinalLoginRunnable implements Runnable {

	final FinalLoginThread owner;
	private final LoadingModal loadingModal;
	private final Callback endingCallback;

	FinalLoginRunnable(FinalLoginThread thread, LoadingModal loadingModal,
			Callback endingCallback) {
		owner = thread;
		this.loadingModal = loadingModal;
		this.endingCallback = endingCallback;
	}

	public void run() {
		LoginUtils.saveLoginInfo();
		loadingModal.close();
		if (endingCallback != null) {
			endingCallback.onCallback(null);
		}
	}

}
