/*
 * Each mode carries a label read once from the language manager; GOOGLE_PLAY_SERVICES and EMAIL
 * share the "email" label, and the last two have no label text.
 */
package com.lordalin.lineup.model;

import com.lordalin.lineup.utils.ScreenManager;

public enum LoginMode {
	
	FACEBOOK(ScreenManager.getLanguagesManager().getString("facebook")),
	GOOGLE_PLAY_SERVICES(ScreenManager.getLanguagesManager().getString("email")),
	EMAIL(ScreenManager.getLanguagesManager().getString("email")),
	GUEST(ScreenManager.getLanguagesManager().getString("guest")),
	LOGGED_OUT(""),
	EMPTY("");
	
	public String text;
	
	private LoginMode(String pText) {
		this.text = pText;
	}
	
}
