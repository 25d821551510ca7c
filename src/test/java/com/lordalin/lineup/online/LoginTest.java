/*
 * Exercises the login modal's three buttons against an emptied Redis, with Online starting the
 * game and driving the taps. Assertions read the local profile, the stored profile in
 * lineup_profiles, and prefs_login_mode. Guest numbers come from the lineup_identifier counter.
 * Tests seed that counter, or set it to a bad value, to steer the outcome. logout() goes through
 * the lobby's profile screen and expects the menu within 5 s.
 */
package com.lordalin.lineup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

import redis.clients.jedis.Jedis;

/**
 * The menu's multiplayer button and the three ways in: guest, Google account and Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Jedis mRedis;
	private Device mDevice;

	@Before
	public void start() {
		// The database is emptied, so each test starts with no profiles and no counter.
		mRedis = Online.redis();
		mDevice = Online.menu();
	}

	@After
	public void end() {
		mRedis.close();
	}

	@Test
	public void loggedOutTheMultiplayerButtonOpensTheLoginModal() {
		mDevice.tap("multiplayer");
		for (String shown : new String[] { "modal_body_login", "\"Facebook\"", "\"Google\"", "\"Guest\"", "modal_close" }) {
			assertTrue(shown + "\n" + mDevice.print(), mDevice.shows(shown));
		}
		mDevice.tap("modal_close");
		assertFalse(mDevice.shows("modal_body_login"));
		assertTrue(mDevice.screen() instanceof MenuScreen);
		// With the network off, the Guest tap ends in a message on the menu and no login.
		mDevice.network(false);
		mDevice.tap("multiplayer");
		mDevice.tap("\"Guest\"");
		assertTrue(mDevice.print(), mDevice.shows("\"No internet connection\""));
		assertFalse(mDevice.shows("modal_body_login"));
		assertTrue(mDevice.screen() instanceof MenuScreen);
	}

	@Test
	public void aNewGuestGetsTheNextNumberAProfileAndTheLobbyWithAOneTimeWarning() {
		mRedis.set("lineup_identifier", "41");
		Online.login(mDevice, "Guest");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 10));
		assertTrue(mDevice.print(), mDevice.shows("\"Guest mode\""));
		assertEquals("guest_42@lineup.com", Online.local().emailId);
		assertEquals(Online.local().name, Online.stored(mRedis, "guest_42@lineup.com").name);
		assertEquals("GUEST", Online.prefs().getString("prefs_login_mode"));
		mDevice.tap("modal_button_ok");
		// After going back to the menu, the still logged-in guest goes straight to the lobby, and
		// the warning is not shown a second time.
		mDevice.back();
		mDevice.tap("multiplayer");
		assertTrue(mDevice.screen() instanceof LobbyScreen);
		assertFalse(mDevice.shows("\"Guest mode\""));
	}

	@Test
	public void aReturningGuestKeepsTheAccountWhoseDataGoesWhenAnotherAccountLogsIn() {
		Online.login(mDevice, "Guest");
		mDevice.waitFor(LobbyScreen.class, 10);
		// A match set for guest 1, so the test can check that it is deleted later.
		mRedis.sadd("lineup_user_matches_guest_1@lineup.com", "lineup_match_x");
		logout();
		Online.login(mDevice, "Guest");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 10));
		// From an empty database the first guest got 1; returning keeps guest_1 and takes no new
		// number.
		assertEquals("guest_1@lineup.com", Online.local().emailId);
		assertEquals("1", mRedis.get("lineup_identifier"));
		logout();
		Online.google(mDevice, "player@gmail.com");
		assertEquals("player@gmail.com", Online.local().emailId);
		// Logging in with another account removes the guest's profile and its match set.
		assertFalse(mRedis.hexists("lineup_profiles", "guest_1@lineup.com"));
		assertFalse(mRedis.exists("lineup_user_matches_guest_1@lineup.com"));
	}

	/** A Google account that played before gets its stored profile back. */
	@Test
	public void aGoogleAccountLoadsItsStoredProfile() {
		Profile stored = new Profile();
		stored.emailId = "player@gmail.com";
		stored.name = "Stored Player";
		stored.avatar = "default_blue";
		stored.totalWon = 3;
		// Written straight to Redis, so the login must find this profile instead of creating one.
		mRedis.hset("lineup_profiles", stored.emailId, stored.getJson());
		Online.google(mDevice, "player@gmail.com");
		assertEquals("Stored Player", Online.local().name);
		assertEquals(3, Online.local().totalWon);
		assertEquals("GOOGLE_PLAY_SERVICES", Online.prefs().getString("prefs_login_mode"));
	}

	/** A cancel is no login, not even after a guest session in the same run. */
	@Test
	public void aCancelledChooserLeavesThePlayerLoggedOutOnTheMenu() {
		Online.login(mDevice, "Guest");
		mDevice.waitFor(LobbyScreen.class, 10);
		logout();
		// A null account cancels the chooser, and Online.google() then skips waiting for the
		// lobby.
		Online.google(mDevice, null);
		mDevice.waitSeconds(1);
		assertLoggedOutOnTheMenu();
		assertEquals("LOGGED_OUT", Online.prefs().getString("prefs_login_mode"));
	}

	private void assertLoggedOutOnTheMenu() {
		assertTrue(mDevice.print(), mDevice.screen() instanceof MenuScreen);
		assertFalse(mDevice.shows("loading_bkg"));
		assertEquals(LoginMode.LOGGED_OUT, Tools.getLoginMode());
	}

	/** A server that fails during a login closes the loading modal and leaves the player logged out. */
	@Test
	public void aFailedLoginClosesTheLoadingModal() {
		// "{" cannot be parsed as a profile, so the Google login fails.
		mRedis.hset("lineup_profiles", "player@gmail.com", "{");
		Online.login(mDevice, "Google");
		mDevice.waitSeconds(1.5f);
		mDevice.account("player@gmail.com");
		mDevice.waitSeconds(2);
		assertLoggedOutOnTheMenu();
		// A counter that is not a number makes the guest login fail.
		mRedis.set("lineup_identifier", "not a number");
		Online.login(mDevice, "Guest");
		mDevice.waitSeconds(2);
		assertLoggedOutOnTheMenu();
	}

	/** A quiet reopen without a stored token leaves the next Facebook login whole. */
	@Test
	public void facebookLogsInAfterAQuietReopenWithoutAToken() {
		ScreenManager.getFacebook().openSession();
		Online.facebook(mDevice);
	}

	@Test
	public void facebookOpensTheSessionAndMapsTheIdToTheProfile() {
		Online.facebook(mDevice);
		assertTrue(ScreenManager.getFacebook().isSessionValid());
		Profile profile = Online.stored(mRedis, "alin.lord@facebook.com");
		// ME is the Facebook id the login maps to the profile.
		assertEquals(Online.ME, profile.facebookId);
		assertEquals("Alin L.", profile.name);
		assertEquals("MALE", profile.gender);
		assertEquals(Online.ME, Online.local().facebookId);
		// The id maps back to the email, which ProfileTest's logout expects to be removed.
		assertEquals("alin.lord@facebook.com", mRedis.hget("lineup_facebook_ids", Online.ME));
		assertEquals("FACEBOOK", Online.prefs().getString("prefs_login_mode"));
	}

	/** From the lobby (after the guest warning): the profile's Logout. */
	private void logout() {
		// The guest warning covers the lobby on first entry, so it is dismissed before tapping the
		// profile.
		if (mDevice.shows("\"Guest mode\"")) {
			mDevice.tap("modal_button_ok");
		}
		mDevice.tap("profile");
		mDevice.tap("\"Logout\"");
		assertTrue(mDevice.waitFor(MenuScreen.class, 5));
	}
}
