/*
 * Logs in through Online, opens the profile from the lobby, and edits it by tapping and typing.
 * Results are checked in both the local Profile and Redis's lineup_profiles after leaving with
 * back. The bar that typing raises must be waited out before tapping the top buttons.
 */
package com.lordalin.lineup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.widget.WebDialog;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.screens.ProfileScreen;
import com.lordalin.lineup.utils.ScreenManager;

import redis.clients.jedis.Jedis;

/**
 * The profile, opened from the lobby: stats from Redis, the name, the notifications switch, the
 * Facebook invitations and Logout.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	private static final String EMAIL = "player@gmail.com";

	private Jedis mRedis;
	private Device mDevice;

	@Before
	public void start() {
		mRedis = Online.redis();
		mDevice = Online.menu();
	}

	@After
	public void end() {
		mRedis.close();
	}

	@Test
	public void itShowsTheStatsFromRedisAndSavesANameAndTheSwitchLeftWithBack() {
		Online.google(mDevice, EMAIL);
		Profile stored = Online.stored(mRedis, EMAIL);
		stored.totalWon = 7;
		// Stats changed in Redis after login, so a "7" on the profile shows they are read when the
		// profile opens.
		mRedis.hset("lineup_profiles", EMAIL, stored.getJson());
		mDevice.tap("profile");
		assertTrue(mDevice.print(), mDevice.shows("\"7\""));
		// Seven backspaces clear the six-letter name "player" with one to spare.
		rename("\b\b\b\b\b\b\bNew Name");
		waitForTheBar();
		// The "On" switch is stored as prefs_notifications true.
		mDevice.tap("\"On\"");
		mDevice.tap("back");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 1));
		// Gives the save time to land before reading it back.
		mDevice.waitSeconds(1);
		assertEquals("New Name", Online.local().name);
		assertEquals("New Name", Online.stored(mRedis, EMAIL).name);
		assertEquals(7, Online.local().totalWon);
		assertTrue(Online.prefs().getBoolean("prefs_notifications"));
	}

	/** Five to twenty characters: shorter is refused, longer is cut. */
	@Test
	public void aNameIsKeptOnlyFromFiveCharactersAndCutAtTwenty() {
		Online.google(mDevice, EMAIL);
		mDevice.tap("profile");
		// "Abcd" has four characters, below five, so the name stays "player".
		rename("\b\b\b\b\b\b\bAbcd");
		waitForTheBar();
		mDevice.tap("back");
		mDevice.waitSeconds(1);
		assertEquals("player", Online.stored(mRedis, EMAIL).name);
		mDevice.tap("profile");
		// The 26 letters are cut to the first 20, "ABCDEFGHIJKLMNOPQRST".
		rename("\b\b\b\b\b\b\bABCDEFGHIJKLMNOPQRSTUVWXYZ");
		// With the keyboard up, BACK only takes the focus off the field; the next one leaves.
		mDevice.back();
		assertTrue(mDevice.screen() instanceof ProfileScreen);
		mDevice.back();
		assertTrue(mDevice.waitFor(LobbyScreen.class, 1));
		mDevice.waitSeconds(1);
		assertEquals("ABCDEFGHIJKLMNOPQRST", Online.stored(mRedis, EMAIL).name);
	}

	@Test
	public void aFacebookPlayerKeepsTheNameAndInvitesTheFriendsWhoDoNotPlay() {
		// Friend 100000000000002 maps to a stored profile and so counts as playing; the three
		// others stay in the invitation.
		mRedis.hset("lineup_facebook_ids", "100000000000002", "elena.popescu@facebook.com");
		mRedis.hset("lineup_profiles", "elena.popescu@facebook.com", "{\"emailId\":\"elena.popescu@facebook.com\",\"name\":\"Elena P.\"}");
		Online.facebook(mDevice);
		mDevice.tap("profile");
		rename("xyz");
		assertTrue(mDevice.print(), mDevice.shows("\"Facebook names cannot be changed\""));
		assertTrue(mDevice.shows("\"Alin L.\""));
		waitForTheBar();
		// Cleared so the assertion reads only the request made by this tap.
		WebDialog.lastRequest = null;
		mDevice.tap("fb_invite");
		assertEquals("apprequests", WebDialog.lastRequest.getString("action"));
		// Compared as sets, so the order of ids in "to" does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("100000000000003", "100000000000004", "100000000000005")),
				new HashSet<String>(Arrays.asList(WebDialog.lastRequest.getString("to").split(","))));
	}

	@Test
	public void logoutReturnsToTheMenuAndForAFacebookPlayerClosesTheSessionAndDropsTheId() {
		Online.facebook(mDevice);
		mDevice.tap("profile");
		mDevice.tap("\"Logout\"");
		assertTrue(mDevice.waitFor(MenuScreen.class, 5));
		assertTrue(mDevice.print(), mDevice.shows("\"You have logged out\""));
		assertEquals("LOGGED_OUT", Online.prefs().getString("prefs_login_mode"));
		assertFalse(ScreenManager.getFacebook().isSessionValid());
		// Logout removes the id mapping and leaves the stored Facebook id empty.
		assertFalse(mRedis.hexists("lineup_facebook_ids", Online.ME));
		assertEquals("", Online.prefs().getString("prefs_facebook_id"));
		mDevice.tap("multiplayer");
		assertTrue(mDevice.shows("modal_body_login"));
	}

	/** Taps the end of the name field, then types. */
	private void rename(String pKeys) {
		assertTrue(mDevice.screen() instanceof ProfileScreen);
		mDevice.tap(400, 150);
		mDevice.type(pKeys);
	}

	/** Waits until the bar that typing raises leaves: it covers the top buttons. */
	private void waitForTheBar() {
		// Waits up to 100 × 0.1 s, about 10 s, and goes on even if the bar is still there.
		for (int i = 0; i < 100 && mDevice.shows("notifications_bar"); i++) {
			mDevice.waitSeconds(0.1f);
		}
	}
}
