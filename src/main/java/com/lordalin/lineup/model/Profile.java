/*
 * Keeps a player's profile and moves it as JSON between this object, the libGDX preference
 * "prefs_profile" in "PREFS_LINEUP", and a remote store reached through JedisService and keyed by
 * email. Loaders return null on any failure instead of throwing. The remote copy is looked up with
 * the email of the locally stored profile, so if no local profile can be read, getRedisProfile
 * returns null.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.Tools;

public class Profile {
	
	public String facebookId;

	public String avatar;

	public String name;

	public String emailId;

	public String gender;

	public int totalWon;

	public int totalPlayed;
	
	public int totalTies;

	public long lastLogin;
	
	public long creationDate;
	
	public String lang;
	
	public int version;

	public static Profile getProfile() {
		Profile profile = null;
		try {
			String prof = Gdx.app.getPreferences("PREFS_LINEUP").getString("prefs_profile");
			Json json = new Json();
			json.setOutputType(JsonWriter.OutputType.json);
			profile = json.fromJson(Profile.class, prof);
		} catch (Exception ex) {
			LogUtil.e("Error in gerProfile: "+ex);
		}
		return profile;
	}
	
	public static Profile getRedisProfile() {
		Profile profile = null;
		try {
			Profile actualProfile = Profile.getProfile();
			String json = JedisService.getProfile(actualProfile.emailId);
			profile = Profile.toProfile(json);
		} catch (Exception ex) {
		}
		return profile;
	}

	public static Profile toProfile(String pJson) {
		Profile profile = null;
		try {
			Json json = new Json();
			json.setOutputType(JsonWriter.OutputType.json);
			profile = json.fromJson(Profile.class, pJson);
		} catch (Exception ex) {
		}
		return profile;
	}

	/**
	 * An empty avatar is replaced by a random one before the JSON is built, so the stored profile
	 * keeps the avatar this object holds.
	 */
	public void saveLocal() {
		if ("".equals(this.avatar)) this.avatar = Tools.getRandomAvatar(); 
		String json = this.getJson();
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putString("prefs_profile", json);
		prefs.flush();
		LogUtil.i("Local profile updated: "+json);
	}
	
	/**
	 * Fills an empty avatar on the calling thread, then writes to the remote store on a new
	 * thread, so the caller does not wait and gets no result back.
	 */
	public void saveInRedis() {
		if ("".equals(this.avatar)) this.avatar = Tools.getRandomAvatar();
		Thread t = new Thread() {
			
			@Override
			public void run() {
				JedisService.updateProfile(Profile.this.emailId, Profile.this.getJson());
			}
			
		};
		t.start();
	}
	
	/**
	 * Unlike the instance method, this writes on the calling thread and leaves an empty avatar as
	 * it is.
	 */
	public static void saveInRedis(Profile profile) {
		JedisService.updateProfile(profile.emailId, profile.getJson());
	}

	public String getJson() {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(this);
	}

	public static String getJson(Profile pProfile) {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		return json.toJson(pProfile);
	}	

	public static String getJsonFromPrefs() {
		return Gdx.app.getPreferences("PREFS_LINEUP").getString("prefs_profile");
	}	
	
	/**
	 * Writes the same preference as saveLocal, but without filling an empty avatar or logging.
	 */
	public static void save(Profile pProfile) {
		Json json = new Json();
		json.setOutputType(JsonWriter.OutputType.json);
		String profile = json.toJson(pProfile);
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putString("prefs_profile", profile);
		prefs.flush();
	}

	/**
	 * Reads the email of the stored profile, not of this object, and throws if no profile can be
	 * read.
	 */
	public String getEmail() {
		Profile prof = Profile.getProfile();
		return prof.emailId;
	}

	/**
	 * Counts ties as wins and rounds to a whole percent: 3 won, 1 tie and 8 played gives 50; zero
	 * played gives 0.
	 */
	public int getLocalEficciency() {
		double ef = 0;
		if (this.totalPlayed != 0) {
			ef = Double.valueOf(this.totalWon + this.totalTies) / Double.valueOf(this.totalPlayed) * 100;
		}
		return (int) Math.round(ef);
	}

	public boolean hasFacebook() {
		return this.facebookId != null && !this.facebookId.equals("");
	}

	@Override
	public String toString() {
		return "\nName: "+this.name;
	}
	
	public boolean isIOS() {
		return this.version >= 2000;
	}

}
