package com.lordalin.lineup.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.lordalin.lineup.MainActivity;
import com.lordalin.lineup.interfaces.IGooglePlayServices;
import com.lordalin.lineup.model.Gender;
import com.lordalin.lineup.model.LoginInfo;

/**
 * Google login through the system's account chooser: the chosen account's e-mail becomes the
 * player's identity.
 */
public class GooglePlayServicesImpl implements IGooglePlayServices {

	private MainActivity mActivity;

	public GooglePlayServicesImpl(MainActivity pActivity) {
		mActivity = pActivity;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	/**
	 * Called on a worker thread; the chooser is started on the UI thread and its result comes back
	 * through MainActivity.onActivityResult to processCallback.
	 */
	@Override
	public void start() {
		// A cancel must read as no login, not as the previous one.
		LoginUtils.info = null;
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent chooser = AccountManager.newChooseAccountIntent(null, null,
						new String[] { "com.google" }, false, null, null, null, null);
				mActivity.startActivityForResult(chooser, MainActivity.REQUEST_GOOGLE_SERVICES);
			}
		});
	}

	/**
	 * Sets LoginUtils.info from the chosen account, or null on cancel; the login mode and action set
	 * by the caller stay as they are.
	 */
	public void processCallback(int pResultCode, Intent pData) {
		String email = (pResultCode == Activity.RESULT_OK && pData != null)
				? pData.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
		if (email == null) {
			LoginUtils.info = null;
			return;
		}
		LoginInfo info = new LoginInfo();
		info.emailId = email;
		info.name = Tools.getEmailPrefix(email);
		info.gender = Gender.MALE;
		info.login = true;
		LoginUtils.callbackInfo(info);
	}
}
