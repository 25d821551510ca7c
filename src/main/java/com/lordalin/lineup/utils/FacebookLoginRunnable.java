/*
 * Runs on the render thread after the Facebook button is pressed. It logs out if the session is
 * valid and logs in otherwise, then flags LoginUtils so the next doResume handles the Facebook
 * result.
 */
package com.lordalin.lineup.utils;

import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.model.LoginMode;

class FacebookLoginRunnable implements Runnable {

	final FacebookCallback owner;
	private final IFacebook facebook;
	FacebookLoginRunnable(FacebookCallback o, IFacebook facebook) {
		owner = o;
		this.facebook = facebook;
	}
	public void run() {
		if (facebook.isSessionValid()) {
			facebook.logout();
		} else {
			facebook.login();
		}

		LoginUtils.loginMode = LoginMode.FACEBOOK;
		LoginUtils.loginAction = true;

	}

}
