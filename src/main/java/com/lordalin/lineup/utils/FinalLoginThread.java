/*
 * Background thread that finishes a login from LoginUtils.info and LoginUtils.loginMode. It
 * removes the data of any guest account recorded in preferences and, for a guest login, records
 * the new guest email. It then loads the profile from Redis or builds a new one, adds Facebook
 * details, and writes the profile to Redis and to local storage. The blocking network calls run
 * off the render thread. UI work goes back through Gdx.app.postRunnable: to FinalLoginRunnable on
 * success, or to closing the loading modal on any exception.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.services.JedisService;

class FinalLoginThread extends Thread {

	private final LoadingModal loadingModal;

	private final Callback endingCallback;

	FinalLoginThread(LoadingModal loadingModal, Callback endingCallback) {
		this.loadingModal = loadingModal;
		this.endingCallback = endingCallback;
	}

	public void run() {
		try {
			LogUtil.i("processFinalLogin");
			LogUtil.i("Email: " + LoginUtils.info.emailId);
			LogUtil.i("Facebook id: " + LoginUtils.info.facebookId);
			LogUtil.i("Login: " + LoginUtils.info.login);
			LogUtil.i("Name: " + LoginUtils.info.name);
			LogUtil.i("Gender: " + LoginUtils.info.gender);

			final Preferences prefs = Gdx.app
					.getPreferences("PREFS_LINEUP");
			String guestEmail = prefs.getString("prefs_guest_email",
					"");

			// This runs before the new guest email is stored below, so it reads the previous
			// guest's email. Any later login, whether Facebook, Google Play or a new guest,
			// deletes that guest's matches and profile.
			if (guestEmail != null && !"".equals(guestEmail)) {

				LogUtil.i("I logged in as guest, delete my previous guest account");

				// user logged in as guest before. clear all his data.
				LoginUtils.clearUserData(guestEmail);
			}

			// save guest email.
			if (LoginMode.GUEST.equals(LoginUtils.loginMode)) {
				prefs.putString("prefs_guest_email", LoginUtils.info.emailId);
				prefs.flush();
			}

			Profile profile = null;
			String redisValue = JedisService.getProfile(LoginUtils.info.emailId);

			// check if first time. Or, if it's logged in into guest than show
			// him as first time
			if (Tools.isEmptyString(redisValue) || Tools.isGuestLoginMode()) {
				LogUtil.i("FIRST TIME: No redis profile found, create a new one.");
				profile = LoginUtils.createProfile();
			} else {
				LogUtil.i("REDIS profile found! Update it to Prefs.");
				profile = Profile.toProfile(redisValue);
			}

			profile.emailId = LoginUtils.info.emailId;
			// Only a Facebook login overwrites gender, Facebook id and name, and maps the Facebook
			// id to the email in the lineup_facebook_ids hash.
			if (LoginMode.FACEBOOK.equals(LoginUtils.loginMode)) {
				profile.gender = LoginUtils.info.gender.toString();
				profile.facebookId = LoginUtils.info.facebookId;
				profile.name = LoginUtils.info.name;
				JedisService.hset("lineup_facebook_ids",
						profile.facebookId, profile.emailId);
			}
			JedisService.deleteKey("lineup_queue_" + profile.emailId);
			JedisService.updateProfile(profile.emailId, profile.getJson());
			profile.saveLocal();

			// The game's service can be null, so the email is only handed to it when a service
			// exists.
			if (ScreenManager.getInstance().getGame().service != null) {
				ScreenManager.getInstance().getGame().service.setEmail(profile.emailId);
			}

			Gdx.app.postRunnable(new FinalLoginRunnable(this, loadingModal, endingCallback));

		} catch (Exception e) {
			// On failure the loading modal closes and the player stays logged out.
			LogUtil.e(e);
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					loadingModal.close();
				}
			});
		}
	}

}
