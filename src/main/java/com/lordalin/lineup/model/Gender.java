/*
 * Each label is read from the language manager once, when the enum is first loaded.
 */
package com.lordalin.lineup.model;

import com.lordalin.lineup.utils.ScreenManager;

public enum Gender {
	
	MALE(ScreenManager.getLanguagesManager().getString("male")),
	FEMALE(ScreenManager.getLanguagesManager().getString("female"));
	
	public String text;
	
	private Gender(String pText) {
		this.text = pText;
	}
	
}
