/*
 * Handles the Google Play button of the login modal. Unlike the Facebook path, it closes the login
 * modal even when the services are unavailable. When they are available, it shows the loading
 * modal, sets the login mode and starts GooglePlayLoginThread. processGooglePlayResponse later
 * closes that loading modal from doResume.
 */
package com.lordalin.lineup.utils;

import com.lordalin.lineup.interfaces.IGooglePlayServices;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.LoginModal;

class GooglePlayCallback implements Callback<Object> {

	private final LoginModal loginModal;
	private final LoadingModal loadingModal;

	GooglePlayCallback(LoginModal loginModal, LoadingModal loadingModal) {
		this.loginModal = loginModal;
		this.loadingModal = loadingModal;
	}

	public void onCallback(Object pCallbackValue) {
		final IGooglePlayServices googlePlay = ScreenManager
				.getGooglePlayServices();
		loginModal.close();
		if (googlePlay.isAvailable()) {
			loadingModal.show(ScreenManager.getLanguagesManager().getString(
					"loading"));
			LoginUtils.loginMode = LoginMode.GOOGLE_PLAY_SERVICES;

			Thread t = new GooglePlayLoginThread(this, googlePlay);
			t.start();
		}
	}

}
