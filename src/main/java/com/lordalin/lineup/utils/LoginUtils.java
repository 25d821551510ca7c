/*
 * Coordinates the Facebook, Google Play and guest logins through shared static state. info holds
 * the identity, loginMode the chosen path, and loginAction marks an external login awaiting
 * doResume. showLoginModal wires the three buttons. A guest login numbers a new account on a
 * background thread, while Facebook and Google Play results are picked up on resume. Each new
 * login ends in processFinalLogin, which hands the work to FinalLoginThread.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.lordalin.lineup.model.Gender;
import com.lordalin.lineup.model.LoginInfo;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.LoginModal;
import com.lordalin.lineup.services.JedisService;

import java.util.ArrayList;

public class LoginUtils {

	/**
	 * Null means the Facebook and Google Play response handlers treat the login as cancelled or
	 * failed.
	 */
	public static LoginInfo info;

	public static boolean loginAction;
	public static LoginMode loginMode;
	public static Stage stage;

	public static void callbackInfo(LoginInfo pInfo) {
		LogUtil.i("Setting callback info: " + pInfo);
		info = pInfo;
	}

	public static void showLoginModal(final LoadingModal pLoadingModal,
			final LoginModal pLoginModal, final Callback<Object> endingCallback) {

		pLoginModal.facebookCallback = new FacebookCallback(pLoginModal);
		pLoginModal.emailCallback = new GooglePlayCallback(pLoginModal,
				pLoadingModal);
		// The mode is set before loginAsGuest so FinalLoginThread and saveLoginInfo see GUEST.
		pLoginModal.guestCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				loginMode = LoginMode.GUEST;
				loginAsGuest(pLoginModal, pLoadingModal, endingCallback);
				pLoginModal.close();
			}
		};

		pLoginModal.show();
	}

	public static void loginAsGuest(final LoginModal pLoginModal,
			final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {

		// An existing guest skips account creation: the login is saved and endingCallback, which
		// is not null-checked here, runs on the caller's thread.
		if (Tools.isUserGuest()) {
			LogUtil.i("User is already logged in as guest.");
			saveLoginInfo();
			pLoginModal.close();
			endingCallback.onCallback(null);
		} else {
			pLoadingModal.show(ScreenManager.getLanguagesManager().getString(
					"loading"));

			Thread t = new Thread() {
				public void run() {
					try {
						Long guestNumber = JedisService.incr("lineup_identifier");
						// The server could not give the next guest number.
						if (guestNumber == null) {
							throw new IllegalStateException("No guest number");
						}

						LoginInfo info = new LoginInfo();
						info.emailId = "guest_" + guestNumber + "@lineup.com";
						info.name = Tools.getNoName();
						info.gender = Gender.MALE;

						LoginUtils.info = info;

						LogUtil.i("Got here. " + info);

						processFinalLogin(pLoadingModal, endingCallback);
					} catch (Exception e) {
						// On failure the loading modal closes and endingCallback is never called.
						LogUtil.e(e);
						Gdx.app.postRunnable(new Runnable() {
							public void run() {
								pLoadingModal.close();
							}
						});
					}
				};
			};
			t.start();
		}
	}

	public static void processGooglePlayResponse(
			final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		// The loading modal shown by GooglePlayCallback is closed first; processFinalLogin shows
		// it again when the login continues.
		pLoadingModal.close();
		if (info == null) {
			LogUtil.i("Google cancelled or failed");
		} else {
			processFinalLogin(pLoadingModal, endingCallback);
		}
	}

	public static void processFacebookResponse(
			final LoadingModal pLoadingModal, final Callback<Object> endingCallback) {
		if (info == null) {
			LogUtil.i("processFacebookResponse: Facebook cancelled or failed");
		} else if (info != null && !info.login) {
			LogUtil.i("processFacebookResponse: Facebook logged out");
		} else {
			LogUtil.i("processFinalLogin");
			processFinalLogin(pLoadingModal, endingCallback);
		}
	}

	public static void processFinalLogin(final LoadingModal pLoadingModal,
			final Callback<Object> endingCallback) {
		if (loginMode == null) {
			loginMode = Tools.getLoginMode();
		}

		pLoadingModal.show(ScreenManager.getLanguagesManager().getString(
				"loading"));

		// The network work runs on FinalLoginThread, so this method returns at once.
		Thread t = new FinalLoginThread(pLoadingModal, endingCallback);
		t.start();
	}

	/**
	 * Deletes each multiplayer match of the account, then its match-list key and its entry in the
	 * lineup_profiles hash.
	 */
	protected static void clearUserData(String guestEmail) {
		ArrayList<MultiplayerMatch> matches = JedisService
				.getAllMultiplayerMatches(guestEmail);
		for (MultiplayerMatch multiplayerMatch : matches) {
			JedisService.deleteMultiplayerMatch(multiplayerMatch);
		}
		JedisService.deleteKey("lineup_user_matches_" + guestEmail);
		JedisService.hdel("lineup_profiles", guestEmail);
	}

	/**
	 * Requires info to be set with a non-null gender; avatar and language come from Tools
	 * defaults.
	 */
	public static Profile createProfile() {
		Profile profile;
		profile = new Profile();
		profile.creationDate = System.currentTimeMillis();
		profile.name = info.name;
		profile.facebookId = info.facebookId;
		profile.version = ScreenManager.getPlatformUtils().getVersionCode();
		profile.gender = info.gender.toString();
		profile.emailId = info.emailId;
		profile.avatar = Tools.getRandomAvatar();
		profile.lang = Tools.getDefLanguage();
		return profile;
	}

	public static void saveLoginInfo() {
		final Preferences prefs = Gdx.app
				.getPreferences("PREFS_LINEUP");
		prefs.putBoolean("prefs_logged_in", true);
		// loginMode must be set, because toString is called on it.
		prefs.putString("prefs_login_mode", loginMode.toString());
		prefs.flush();
		LogUtil.i("saveLoginInfo");
	}

	public static void doResume(LoadingModal pLoadingModal,
			Callback<Object> endingCallback) {
		LogUtil.i("doResume called, login action is: " + loginAction);
		// Runs only while an external login is pending. The flag is cleared afterwards so a later
		// resume does not repeat it. GUEST mode reaches the default case and does nothing.
		if (loginMode != null && loginAction) {
			switch (loginMode) {
			case FACEBOOK:
				processFacebookResponse(pLoadingModal, endingCallback);
				break;
			case GOOGLE_PLAY_SERVICES:
				processGooglePlayResponse(pLoadingModal, endingCallback);
				break;
			default:
				break;
			}
			loginAction = false;
		}
	}

}
