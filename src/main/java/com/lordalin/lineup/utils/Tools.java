/*
 * Static helpers shared across the game: screen-density setup, layout sizing, name and time
 * formatting, and level progress and purchase flags kept in the "PREFS_LINEUP" preferences.
 * setGameDefinition must run before the baseline sizes, density checks or asset folder are read,
 * since they all depend on the mutable usedDensity. Multiplayer helpers pick a round's level,
 * expire stale matches and update win/tie counts through JedisService, while getEndText builds the
 * matching result message. Sound and text helpers delegate to SoundsPlayer and the languages
 * manager held by ScreenManager.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.lordalin.lineup.interfaces.IPlatformUtils;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.model.User;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.services.WebService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tools {
	
	/**
	 * Screen width in pixels at or above which the high-definition assets are used.
	 */
	public static final int BASE_WIDTH = 480;
	
	public static final int LOW_WIDTH = 240;
	
	/**
	 * Virtual layout size; mutable because setGameDefinition rescales both values by the chosen
	 * density.
	 */
	public static float BASELINE_WIDTH = 400;
	public static float BASELINE_HEIGHT = 600;
	
	/**
	 * Density multiplier shared by every sizing method; starts at 2 until setGameDefinition
	 * chooses a value.
	 */
	public static float usedDensity = 2;
	
	public static float LOWDEF_DENSITY = 0.5f;
	public static float MEDDEF_DENSITY = 1;
	public static float HIDEF_DENSITY = 2;

	/**
	 * Chooses medium density only on mobile screens narrower than BASE_WIDTH (desktop and iOS
	 * always get high density), then scales the 400x600 baseline. For example, an Android screen
	 * 320 wide gives density 1 and a 400x600 baseline, while a 720-wide one gives 800x1200.
	 */
	public static void setGameDefinition() {
		float measured = Gdx.graphics.getWidth();
		if(measured < BASE_WIDTH && !Tools.isDesktop() && !Tools.isIOS()){
			usedDensity = MEDDEF_DENSITY;
		}
		else{
			usedDensity = HIDEF_DENSITY;
		}
		
		LogUtil.i("Using density: "+usedDensity);
		
		BASELINE_WIDTH = 400 * usedDensity;
		BASELINE_HEIGHT = 600 * usedDensity;
	}
	
	public static boolean isLandscape(IPlatformUtils pPlatformUtils){
		return false;
	}

	public static boolean isLowDensity() {
		return Gdx.graphics.getWidth() <= LOW_WIDTH;
	}
	
	/**
	 * Needs iOS, a width of at least 768 and a height/width ratio under 1.4; a 768x1024 screen
	 * gives 1.33 and passes, while a 640x1136 screen fails on width.
	 */
	public static boolean isIPad() {
		return isIOS() && Gdx.graphics.getWidth() >= 768 && (float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth() < 1.4f;
	}

	public static boolean isBiggerBase() {
		return Gdx.graphics.getWidth() > BASE_WIDTH;
	}

	/**
	 * Converts a size authored for high density: halved at medium density, quartered at low
	 * density, unchanged otherwise. For example, 40 becomes 20 when usedDensity is 1.
	 */
	public static float getScreenPixels(final float pVal) {
		float val = pVal;
		if(usedDensity == MEDDEF_DENSITY){
			val = pVal / 2;
		}
		else
		if(usedDensity == LOWDEF_DENSITY){
			val = pVal / 4;
		}
		return val;
	}

	public static boolean isHighDensity() {
		return usedDensity == HIDEF_DENSITY;
	}

	public static boolean isMedDensity() {
		return usedDensity == MEDDEF_DENSITY;
	}

	/**
	 * Picks the asset subfolder matching usedDensity; any value other than 2 or 1 falls through to
	 * the low-definition folder.
	 */
	public static String getDefFolder() {
		return usedDensity == HIDEF_DENSITY ? "hidef/" : usedDensity == MEDDEF_DENSITY ? "meddef/" : "lowdef/";
	}

	/**
	 * Returns the first word of a space-separated name, or the second word when the first has
	 * exactly two letters, so "Jo Smith" yields "Smith". Exceptions are swallowed, so a null name
	 * comes back as null.
	 */
	public static String getFirstName(String name) {
		try {
			String[] vals = name.split(" ");
			if(vals[0].length() == 2){ // si la primera palabra tiene 2 letras, se usa la segunda
				name = Tools.getLastName(name);
			}
			else{
				name = vals[0];
			}
		} catch (Exception e) {}
		return name;
	}
	
	public static float getBaselineWidth(){
		return isLandscape() ? BASELINE_HEIGHT : BASELINE_WIDTH;
	}
	
	public static float getBaselineHeight(){
		return isLandscape() ? BASELINE_WIDTH : BASELINE_HEIGHT;
	}
	
	public static boolean isLandscape(){
		return Tools.isLandscape(ScreenManager.getPlatformUtils());
	}
	
	public static boolean isTablet(){
		return ScreenManager.getPlatformUtils().isTablet();
	}
	
	public static boolean isTablet(IPlatformUtils pPlatformUtils){
		return pPlatformUtils.isTablet();
	}

	/**
	 * Returns the second word when there is more than one, so "Ana Maria Lopez" gives "Maria"; a
	 * single word or a null name is returned unchanged.
	 */
	public static String getLastName(String name) {
		try {
			String[] vals = name.split(" ");
			if(vals.length > 1)
				name = vals[1];
		} catch (Exception e) {}
		return name;
	}
	
	public static boolean isAndroid(){
		return Application.ApplicationType.Android.equals(Gdx.app.getType());
	}
	
	public static String getAppType(){
		return Gdx.app.getType().toString();
	}
	
	public static boolean isIOS(){
		return Application.ApplicationType.iOS.equals(Gdx.app.getType());
	}

	/**
	 * Keeps the first word and adds the last word's initial, so "Ana Maria Lopez" becomes "Ana
	 * L."; a single word longer than MAX_NAME_CHARACTERS is truncated to 14 characters instead.
	 */
	public static String getShortLastName(String name) {
		String[] vals = name.split(" ");
		String n = vals[0];
		if(vals.length > 1){
			n += " "+vals[vals.length - 1].substring(0, 1).toUpperCase()+".";
		}
		else{
			if(vals[0].length() > MAX_NAME_CHARACTERS){
				n = vals[0].substring(0, MAX_NAME_CHARACTERS);
			}
		}
		return n;
	}

	/**
	 * Returns the text before the first '@', or the whole string when there is none.
	 */
	public static String getEmailPrefix(String email) {
		String[] vals = email.split("@");
		return vals[0];
	}
	
	public static final int MAX_NAME_CHARACTERS = 14;

	public static String cutName(String name) {
		return name.length() > 12 ? name.substring(0, 12) : name;
	}

	/**
	 * Treats the literal strings "null" and "error" as empty, as well as null and "".
	 */
	public static boolean isEmptyString(String value){
		return value == null || "null".equals(value) || "".equals(value) || "error".equals(value);
	}
	
	public static boolean isDesktop(){
		return Application.ApplicationType.Desktop.equals(Gdx.app.getType());
	}
	
	public static boolean isHtml5(){
		return Application.ApplicationType.WebGL.equals(Gdx.app.getType());
	}
	
	public static boolean keepAspectRatio(){
		return true;
	}

	/**
	 * The argument is ignored; the result depends only on whether the long-to-short side ratio
	 * reaches 1.5, for example 1.78 for a 1080x1920 screen.
	 */
	public static boolean keepAspectRatio(boolean forced) {
		return getAspectRatio() >= 1.5;
	}
	
	/**
	 * Divides the longer screen side by the shorter one, so the result is the same in either
	 * orientation and never below 1.
	 */
	public static float getAspectRatio(){
		float val = 0f;
		if(Gdx.graphics.getWidth() > Gdx.graphics.getHeight()){
			val = (float)Gdx.graphics.getWidth()/(float)Gdx.graphics.getHeight();
		}
		else{
			val = (float)Gdx.graphics.getHeight()/(float)Gdx.graphics.getWidth();
		}
		return val;
	}
	
	/**
	 * The stored flag is compared with the lowercase MD5 hex of a fixed value, or with the raw
	 * value if hashing returned null. Configuration.isFullVersion also grants the purchase, but
	 * only if no exception occurs first; an exception returns false.
	 */
	public static boolean hasPurchased(){
		boolean hasPurchased = false;
		try {
			Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
			String val = Tools.MD5("1912"); // valor para pref
			String pref = prefs.getString("prefs_purchased", "");
			hasPurchased = val == null ? pref.equals("1912") : pref.equals(val);
			LogUtil.i("Pref boolean value for hasPurchased: "+hasPurchased);
			hasPurchased = hasPurchased || Configuration.isFullVersion;
		}
		catch (Exception e) {
		}
		return hasPurchased;
	}
	
	public static void saveLevelCompleted(int pNumber){
		String lvlName = "prefs_level_made_"+pNumber;
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putBoolean(lvlName, true);
		prefs.flush();
	}
	
	/**
	 * The score difference is computed before the stored best is overwritten. For example, a
	 * stored 300 and a new 450 send 150 to the web service, and the new score replaces the old one
	 * whether it is higher or lower.
	 */
	public static void saveLevelPoints(int pNumber, int pPoints){
		int bestScore = getLevelPoints(pNumber);
		final int diff = Math.abs(pPoints - bestScore);
		
		String lvlName = "prefs_level_points_"+pNumber;
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putInteger(lvlName, pPoints);
		
		// The web update runs on its own thread so the network call does not block the caller; the
		// preferences are flushed right after it starts, without waiting for it.
		Thread t = new Thread(){
			@Override
			public void run() {
				WebService.updateScore(diff);
			}
		};
		t.start();
		
		prefs.flush();
	}
	
	/**
	 * A level with no stored score reads as 0.
	 */
	public static int getLevelPoints(int pNumber){
		String lvlName = "prefs_level_points_"+pNumber;
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		return prefs.getInteger(lvlName);
	}
	
	/**
	 * Sums the stored scores of levels 1 to 128; missing levels add 0.
	 */
	public static int getTotalPoints(){
		int tot = 0;
		for(int i = 1; i <= 128; i++){
			String lvlName = "prefs_level_points_"+i;
			tot += Gdx.app.getPreferences("PREFS_LINEUP").getInteger(lvlName, 0);
		}
		
		return tot;
	}
	
	public static void saveLevelPlayed(int pNumber){
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putInteger("prefs_last_level_made", pNumber);
		prefs.flush();
	}
	
	/**
	 * Completion is recorded by the key's presence, not by its boolean value.
	 */
	public static boolean isLevelCompleted(int pNumber){
		String lvlName = "prefs_level_made_"+pNumber;
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		return prefs.contains(lvlName);
	}
	
	public static boolean isLevelCompleted(int pNumber, Preferences prefs){
		String lvlName = "prefs_level_made_"+pNumber;
		return prefs.contains(lvlName);
	}
	
	public static void playGenericClick(){
		SoundsPlayer.getInstance().playSound(AssetsHandler.assetManager.get("sfx/click.mp3", Sound.class));
	}
	
	public static void playSound(String name){
		SoundsPlayer.getInstance().playSound(AssetsHandler.assetManager.get("sfx/"+name+".mp3", Sound.class));
	}
	
	public static void stopSound(String name){
		SoundsPlayer.getInstance().stopSound(name);
	}
	
	/**
	 * Positions 1 to 8 raise the pitch by 0.1 per step (position 5 gives 1.4); any other position
	 * plays at normal pitch 1.
	 */
	public static void playPitchedSound(String name, final int pos){
		float pitch = 1f;
		switch (pos) {
		case 1:
			pitch = 1f;
			break;
		case 2:
			pitch = 1.1f;
			break;
		case 3:
			pitch = 1.2f;
			break;
		case 4:
			pitch = 1.3f;
			break;
		case 5:
			pitch = 1.4f;
			break;
		case 6:
			pitch = 1.5f;
			break;
		case 7:
			pitch = 1.6f;
			break;
		case 8:
			pitch = 1.7f;
			break;

		default:
			break;
		}		
		SoundsPlayer.getInstance().playPitchedSound(name, pitch);
	}
	
	/**
	 * Ads show only on Android or iOS and only while hasPurchased is false.
	 */
	public static boolean showAds(){
		return (isAndroid() || isIOS()) && !Tools.hasPurchased();
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters, or null if hashing throws. The input is
	 * encoded as ISO-8859-1 and the byte count passed is the string's character count.
	 */
	public static String MD5(String md5) {
	    String hash = null;
	    try {
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(md5.getBytes("iso-8859-1"), 0, md5.length());
	        hash = convertToHex(md.digest());
	    } catch (Exception e) {}
	    return hash;
	}

	/**
	 * Writes two hex digits per byte, high nibble first, so the byte 0xAF becomes "af"; masking
	 * with 0x0F after the unsigned shift keeps negative bytes correct.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                buf.append((char) ('0' + halfbyte));
	            else 
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
	
	/**
	 * Builds a vertical scrollbar style from two nine-patches whose borders are 3 pixels for the
	 * track and 5 pixels for the knob.
	 */
	public static ScrollPane.ScrollPaneStyle getScrollPane(){

		ScrollPane.ScrollPaneStyle style = new ScrollPane.ScrollPaneStyle();

		NinePatch nPatch = new NinePatch(new TextureRegion(AssetsHandler.findRegion("scroll_y")), 3, 3, 3, 3);
		NinePatch nPatchKnob = new NinePatch(new TextureRegion(AssetsHandler.findRegion("scroll_y_knob")), 5, 5, 5, 5);
		
		style.vScroll = new NinePatchDrawable(nPatch);
		style.vScrollKnob = new NinePatchDrawable(nPatchKnob);
		
		return style;

	}

	/**
	 * Reads the id and name from preferences, which give an empty string when a key is missing.
	 */
	public static User getUser() {
		User user = new User();
		user.facebookId = Gdx.app.getPreferences("PREFS_LINEUP").getString("prefs_facebook_id");
		user.name = Gdx.app.getPreferences("PREFS_LINEUP").getString("prefs_name");
		return user;
	}

	public static User getUserWithProfile() {
		User user = new User();
		user.profile = Profile.getProfile();
		return user;
	}

	/**
	 * Matches by the stored id and returns the list entry itself, or null when no user matches.
	 */
	public static User findUser(ArrayList<User> pUsers) {
		User user = getUser();
		for (User u : pUsers) {
			if(user.facebookId.equals(u.facebookId))
				return u;
		}
		return null;
	}
	
	/**
	 * Returns the decoded bytes as a string in the platform default charset, or an empty string if
	 * the input is not valid Base64.
	 */
	public static String decode(String value){
		try {
			byte[] g = Base64.decode(value);
			return new String(g);
		} catch (Base64DecoderException e) {
		}
		return "";
	}

	public static boolean isGuestLoginMode() {
		LoginMode m = getLoginMode();
		return m == null ? false : LoginMode.GUEST.equals(m);
	}

	/**
	 * An empty stored value maps to LOGGED_OUT; any other text must match a LoginMode constant
	 * exactly, or valueOf throws IllegalArgumentException.
	 */
	public static LoginMode getLoginMode() {
		String mode = Gdx.app.getPreferences("PREFS_LINEUP").getString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
		return "".equals(mode) ? LoginMode.LOGGED_OUT : LoginMode.valueOf(mode);
	}

	public static boolean isValidEmailAddress(String email) {
	   String pat = ".+@.+\\.[a-z]+";
	   Pattern p = Pattern.compile(pat);
	   Matcher m = p.matcher(email);
	   return m.matches();
	}

	/**
	 * Uses the largest unit whose count is nonzero, working on absolute values so negative spans
	 * format like positive ones. For example, 90000 ms gives 90 seconds and 1 minute, so the
	 * minute branch yields "1" plus the singular minute text and the "ago" text; 30 days or more
	 * gives the long_time text.
	 */
	public static String convertMS(long ms) {
		String result;
        int seconds = Math.abs((int) TimeUnit.MILLISECONDS.toSeconds(ms));
        int minutes = Math.abs((int) TimeUnit.MILLISECONDS.toMinutes(ms));
        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(ms));
        int days = Math.abs((int) TimeUnit.MILLISECONDS.toDays(ms));
        if(seconds < 60 && minutes == 0){
        	String t = seconds > 1 ? getString("seconds") : getString("second");
        	result = seconds+" "+t+getString("ago");
        }
        else if(minutes < 60 && hours == 0){
        	String t = minutes > 1 ? getString("minutes") : getString("minute");
        	result = minutes+" "+t+getString("ago");
        }
        else if(hours < 24 && days == 0){
        	String t = hours > 1 ? getString("hours") : getString("hour");
        	result = hours+" "+t+getString("ago");
        }
        else if(days < 30){
        	String t = days > 1 ? getString("days") : getString("day");
        	result = days+" "+t+getString("ago");
        }
        else{
        	result = getString("long_time");
        }
		return result;
	}

	public static int convertMSToHours(long ms) {
        int hours = (int) TimeUnit.MILLISECONDS.toHours(ms);
        return Math.abs(hours);
	}
	
	/**
	 * Same unit selection as convertMS, but the texts end with the "left" string for countdowns.
	 */
	public static String convertMSLeft(long ms) {
		String result;
        int seconds = Math.abs((int) TimeUnit.MILLISECONDS.toSeconds(ms));
        int minutes = Math.abs((int) TimeUnit.MILLISECONDS.toMinutes(ms));
        int hours = Math.abs((int) TimeUnit.MILLISECONDS.toHours(ms));
        int days = Math.abs((int) TimeUnit.MILLISECONDS.toDays(ms));
        if(seconds < 60 && minutes == 0){
        	String t = seconds > 1 ? getString("seconds") : getString("second");
        	result = seconds+" "+t+getString("left");
        }
        else if(minutes < 60 && hours == 0){
        	String t = minutes > 1 ? getString("minutes") : getString("minute");
        	result = minutes+" "+t+getString("left");
        }
        else if(hours < 24 && days == 0){
        	String t = hours > 1 ? getString("hours") : getString("hour");
        	result = hours+" "+t+getString("left");
        }
        else if(days < 30){
        	String t = days > 1 ? getString("days") : getString("day");
        	result = days+" "+t+getString("left");
        }
        else{
        	result = Tools.getString("long_time_left");
        }
		return result;
	}

	/**
	 * Each round 1 to 8 maps to a fixed zero-based index in the loaded list, the last being 127,
	 * so the list needs at least 128 levels; any other round returns null.
	 */
	public static Level getMultiplayerLevel(ArrayList<Level> levelsLoaded, MultiplayerMatch pMatch) {
		Level level = null;
		switch (pMatch.round) {
		case 1:
			level = levelsLoaded.get(9);
			break;
		case 2:
			level = levelsLoaded.get(23);
			break;
		case 3:
			level = levelsLoaded.get(54);
			break;
		case 4:
			level = levelsLoaded.get(60);
			break;
		case 5:
			level = levelsLoaded.get(83);
			break;
		case 6:
			level = levelsLoaded.get(95);
			break;
		case 7:
			level = levelsLoaded.get(117);
			break;
		case 8:
			level = levelsLoaded.get(127);
			break;
		default:
			break;
		}
		return level;
	}

	public static boolean isUserGuest() {
		Profile prof = Profile.getProfile();
		return prof == null ? false : prof.emailId.contains("guest");
	}

	/**
	 * MathUtils.random(100) gives 0 to 100 inclusive; bands of 16 values each go to yellow, blue,
	 * green and magenta, 64 to 81 to purple, and 82 to 100 to the plain default.
	 */
	public static String getRandomAvatar() {
		int random = MathUtils.random(100);
		return random < 16 ? "default_yellow" : random < 32 ? "default_blue" : 
			random < 48 ? "default_green" : random < 64 ? "default_magenta" : random < 82 ? "default_purple" : "default";
	}

	/**
	 * A match expires 259200000 ms (72 hours) after its date; an unfinished expired match is
	 * marked finished, saved, then counted in both players' statistics.
	 */
	public static void checkForExpiredMatches(Profile profile, ArrayList<MultiplayerMatch> matches) {
		for(MultiplayerMatch match : matches){
			// With a date of 0, the deadline is 259200000, so any current time past that gives a
			// positive diff.
			long deadline = match.date + 259200000L;
			long diff = System.currentTimeMillis() - deadline;
			if(!match.finished && diff > 0){
				match.finished = true;
				JedisService.saveMultiplayerMatch(match);
				Tools.updatePlayersInformation(match);
			}
		}
	}

	public static void updatePlayersInformation(MultiplayerMatch pMatch) {
		Tools.updatePlayersInformation(pMatch, false);
	}
	
	/**
	 * Both profiles are reloaded from the store before counting, so the increments apply to the
	 * latest saved totals. Both played counts always rise by one, and then exactly one win or a
	 * tie for both players is added.
	 */
	public static void updatePlayersInformation(MultiplayerMatch pMatch, boolean expired) {
		Profile myProfile = Profile.toProfile(JedisService.getProfile(Profile.getProfile().emailId));
		Profile oppProfile = Profile.toProfile(JedisService.getProfile(pMatch.opponentProfile.emailId));
		myProfile.lang = getDefLanguage();
		myProfile.totalPlayed++;
		oppProfile.totalPlayed++;
		// On expiry the player whose turn it is loses.
		if(expired){
			if(pMatch.myTurn){
				oppProfile.totalWon++;
			}
			else{
				myProfile.totalWon++;
			}
		}
		else
		if(!"".equals(pMatch.resigned)){
			if(myProfile.emailId.equals(pMatch.resigned)){
				oppProfile.totalWon++;
			}
			else{
				myProfile.totalWon++;
			}
		}
		else
		if(pMatch.round == pMatch.objective && pMatch.opponentLastRound == pMatch.objective && pMatch.myLastRound == pMatch.objective){
			if(pMatch.myPoints > pMatch.opponentPoints){
				myProfile.totalWon++;
			}
			else
			if(pMatch.myPoints < pMatch.opponentPoints){
				oppProfile.totalWon++;
			}
			else{
				myProfile.totalTies++;
				oppProfile.totalTies++;
			}
		}
		else{
			if(pMatch.myTurn){
				oppProfile.totalWon++;
			}
			else{
				myProfile.totalWon++;
			}
		}

		// Only the local profile is saved on this device; both profiles are written to the remote
		// store.
		myProfile.saveLocal();
		myProfile.saveInRedis();
		oppProfile.saveInRedis();
	}

	/**
	 * Any language other than Spanish also resets the process-wide default locale to English, so
	 * later locale-dependent calls see English.
	 */
	public static String getDefLanguage() {
		String lang = Locale.getDefault().getLanguage();
		if(!"es".equals(lang)){
			Locale.setDefault(new Locale("en"));
			lang = "en";
		}
		return lang;
	}

	public static String getString(String value) {
		return ScreenManager.getLanguagesManager().getString(value);
	}
	
	public static String getString(String value, Object... args) {
		return ScreenManager.getLanguagesManager().getString(value, args);
	}
	
	/**
	 * Uses the cached drawable when one exists. Otherwise it fetches the picture on the calling
	 * thread, then crops it on the render thread through postRunnable, because textures must be
	 * created there.
	 */
	public static void loadFacebookImage(final String facebookId, final Image pImage, final ObjectMap<String, TextureRegionDrawable> imagesCache) {
		try {
			TextureRegionDrawable tr = null;
			if(imagesCache != null){
				tr = imagesCache.get(facebookId);
			}
			if(tr == null){
				String url = String.format("http://graph.facebook.com/%s/picture?type=large", facebookId);
				if(Tools.isIOS() || Tools.isDesktop()){
					url = String.format("http://res.cloudinary.com/YOUR_CLOUD_NAME/image/facebook/w_170,h_170,c_fill,g_face/%s.jpg", facebookId);
				}
				try {
					// iOS and desktop fetch a face-cropped 170x170 image instead of the large
					// picture used on other platforms.
					final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(url);
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							if(pixmap != null){
								// The crop is 65% of the image's current size, so a 100x100 image
								// gets a 65x65 region; the pixmap is disposed only after cropping
								// succeeds.
								TextureRegion tr = ImageUtils.getCroppedTextureRegion(pixmap, (int)(pImage.getWidth() * 0.65f), (int)(pImage.getHeight() * 0.65f));
								if(tr != null){
									pixmap.dispose();
									TextureRegionDrawable trd = new TextureRegionDrawable(tr);
									pImage.setDrawable(trd);
									if(imagesCache != null){
										imagesCache.put(facebookId, trd);
									}
								}
							}
						}
					});
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
			else{
				// A cache hit wraps the cached drawable in a new TextureRegionDrawable before
				// assigning it.
				pImage.setDrawable(new TextureRegionDrawable(tr));
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Returns up to 48 distinct ids of friends without a profile, joined by commas; a null list
	 * gives null and a list without candidates gives an empty string.
	 */
	public static String getNonLineupFriendsAsString(ArrayList<User> pFriends) {
		if(pFriends != null){
			String ids = "";
			ArrayList<String> values = new ArrayList<>();
			
			// solo se pueden elegir amigos sin perfil y con id distinto
			ArrayList<String> candidates = new ArrayList<>();
			// Counting distinct candidates first caps the limit, so the random loop below can
			// always find enough unused ids and ends; with 3 candidates the limit becomes 3.
			for(User u : pFriends){
				if(u.profile == null && !candidates.contains(u.facebookId))
					candidates.add(u.facebookId);
			}
			
			int limit = 48;
			int i = 0;
			if(candidates.size() <= limit){
				limit = candidates.size();
			}
			
			// Draws random indices from the full friend list and skips friends with a profile or
			// ids already taken until the limit is reached.
			while(i < limit){
				int rnd = MathUtils.random(pFriends.size() - 1);
				User user = pFriends.get(rnd);
				if(user.profile == null && !values.contains(user.facebookId)){
					ids += user.facebookId+",";
					values.add(user.facebookId);
					i++;
				}
			}
			// Removes the trailing comma, so "a,b," becomes "a,b".
			if(!"".equals(ids))
				ids = ids.substring(0, ids.lastIndexOf(","));
			return ids;
		}
		return null;
		
	}

	/**
	 * MathUtils.random(10) is inclusive, so one of the 11 keys def_name_0 to def_name_10 is used.
	 */
	public static String getNoName() {
		int rnd = MathUtils.random(10);
		String key = "def_name_"+rnd;
		return Tools.getString(key);
	}

	/**
	 * For finished matches the checks follow the same order as updatePlayersInformation:
	 * resignation, then points once all rounds are done, then a missed turn. Unfinished matches
	 * show the round text followed by the round number.
	 */
	public static String getEndText(MultiplayerMatch pMatch) {
		String endText;
		if(pMatch.finished){
			if(!"".equals(pMatch.resigned)){
				if(Profile.getProfile().emailId.equals(pMatch.resigned)){
					endText = Tools.getString("you_resigned");
				}
				else{
					endText = Tools.getString("rival_resigned", Tools.getFirstName(pMatch.opponentProfile.name));
				}
			}
			else
			if(pMatch.round == pMatch.objective && pMatch.opponentLastRound == pMatch.objective && pMatch.myLastRound == pMatch.objective){
				if(pMatch.myPoints > pMatch.opponentPoints){
					endText = Tools.getString("you_won");
				}
				else
				if(pMatch.myPoints < pMatch.opponentPoints){
					endText = Tools.getString("you_lost");
				}
				else{
						endText = Tools.getString("was_tie");
				}
			}
			else{
				if(pMatch.myTurn){
					endText = Tools.getString("you_didnt_play");
				}
				else{
					endText = Tools.getString("rival_didnt_play", Tools.getFirstName(pMatch.opponentProfile.name));
				}
			}			
			
		}
		else{
			endText = Tools.getString("round")+pMatch.round;
		}
		return endText;
	}

	/**
	 * keepAspectRatio() always returns true, so an ExtendViewport over the current baseline size
	 * is returned and the stretch branch is not reached.
	 */
	public static Viewport getViewport() {
		return Tools.keepAspectRatio() ? new ExtendViewport(Tools.getBaselineWidth(), Tools.getBaselineHeight()) : new StretchViewport(Tools.getBaselineWidth(), Tools.getBaselineHeight());
	}

}
