/*
 * Handles the Facebook button of the login modal. When the Facebook interface reports available,
 * it closes the modal and posts a FacebookLoginRunnable to the render thread; otherwise the click
 * does nothing.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.screens.modals.LoginModal;

class FacebookCallback implements Callback<Object> {

	private final LoginModal loginModal;

	FacebookCallback(LoginModal modal) {
		this.loginModal = modal;
	}

	public void onCallback(Object pCallbackValue) {
		final IFacebook fb = ScreenManager.getFacebook();
		if (fb.isAvailable()) {
			loginModal.close();
			Gdx.app.postRunnable(new FacebookLoginRunnable(this, fb));
		}
	}
}
