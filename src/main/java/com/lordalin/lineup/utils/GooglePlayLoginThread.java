/*
 * Background thread that waits one second, sets LoginUtils.loginAction so the next doResume
 * handles the result, then starts Google Play sign-in. Any exception, including an interrupted
 * sleep, is swallowed.
 */
package com.lordalin.lineup.utils;

import com.lordalin.lineup.interfaces.IGooglePlayServices;

class GooglePlayLoginThread extends Thread {

	final GooglePlayCallback owner;
	private final IGooglePlayServices googlePlay;

	GooglePlayLoginThread(GooglePlayCallback o, IGooglePlayServices googlePlay) {
		owner = o;
		this.googlePlay = googlePlay;
	}

	public void run() {
		try {
			Thread.sleep(1000);
			LoginUtils.loginAction = true;
			googlePlay.start();
		} catch (Exception e) {

		}
	}

}
