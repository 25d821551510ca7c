/*
 * Login details; the no-argument constructor sets an empty Facebook id, MALE and logged out,
 * leaving name and email null, while the other constructor leaves login false.
 */
package com.lordalin.lineup.model;

public class LoginInfo {
	
	public String facebookId;
	public String name;
	public Gender gender;
	public String emailId;
	
	public boolean login;
	
	public LoginInfo() {
		this.facebookId = "";
		this.gender = Gender.MALE;
		this.login = false;
	}
	
	public LoginInfo(String pFacebookId, String pName, Gender pGender, String pEmailId) {
		this.facebookId = pFacebookId;
		this.name = pName;
		this.gender = pGender;
		this.emailId = pEmailId;
	}
	
	@Override
	public String toString() {
		return "Name: "+this.name;
	}
	
}
