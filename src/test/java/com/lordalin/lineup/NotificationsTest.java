/*
 * Drives the game's notification path end to end under Robolectric. Setup writes the profiles and
 * a match straight into Redis, then each test starts the game through Device. moves() plays the
 * opponent's side: it saves the match and pushes a BarNotif as JSON onto Bob's queue list. The
 * tests then poll the device for screen text through see() and for posted notifications through
 * waitForNotification(). These polls are bounded loops of 0.1-second waits, so a missing reaction
 * fails by timeout instead of hanging. Order matters: match() needs mBob set, and moves() needs a
 * match already created for that opponent.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.BarNotif;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.screens.MultiplayerGameplayScreen;
import com.lordalin.lineup.service.AndroidLineUpService;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Configuration;

import redis.clients.jedis.Jedis;

/**
 * Bob waits for Alice's move on his phone; her phone is Redis: it saves her round and queues the
 * notice, which Bob's background service takes. Bob is named after each test, as the service of the
 * test before may still wait on his queue.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	/**
	 * Gives the running method's name, which becomes Bob's name and so his own queue key.
	 */
	@Rule
	public TestName mTest = new TestName();

	private Jedis mRedis;
	private Device mDevice;
	private Profile mBob;

	@Before
	public void bobWaitsForAlice() {
		// Redis must be reachable at the configured host and port.
		mRedis = new Jedis(Configuration.redisHost, Configuration.redisPort);
		// Emptying the database before every test keeps profiles, matches and queues from one test
		// out of the next.
		mRedis.flushDB();
		// Bob must exist before match(), which reads mBob for the key and the second player.
		mBob = player(mTest.getMethodName());
		match(player("alice"));
		MultiplayerTest.playAs(mBob);
	}

	@After
	public void close() {
		mRedis.close();
	}

	@Test
	public void inTheGameANoticeUpdatesTheMenuBadgeAndReloadsTheLobby() {
		// A second match lets a later notice from carol change the lobby after alice's has been
		// seen.
		String carol = match(player("carol"));
		start(true);
		moves("alice");
		// With alice's notice taken in the foreground, the menu badge counts one match.
		see("\"1\"");
		mDevice.tap("multiplayer");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		see("\"Their turn\"");
		moves("carol");
		// Polls up to 100 × 0.1 s, about 10 s, for the lobby to reload once carol's notice
		// arrives.
		for (int i = 0; i < 100 && mDevice.shows("\"Their turn\""); i++) {
			mDevice.waitSeconds(0.1f);
		}
		assertFalse(mDevice.print(), mDevice.shows("\"Their turn\""));
		// In the foreground the notices change the screens but post no system notification.
		assertTrue(mDevice.notifications().isEmpty());
	}

	@Test
	public void inTheBackgroundANotificationIsPostedWhoseTapOpensTheMatch() {
		start(true);
		mDevice.tap("multiplayer");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		// With the app sent home, the background service has to post a system notification
		// instead.
		mDevice.home();
		moves("alice");
		Notification notification = waitForNotification();
		assertEquals("Your turn!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The tap brings the game up again and hands back a new Device, which replaces the old one
		// for the rest of the test.
		mDevice = mDevice.tapNotification();
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 10));
		see("\"Are you ready?\"", "\"Round 1 of 3\"");
		assertTrue(mDevice.notifications().isEmpty());
		// The lobby in front was shown again, not opened twice.
		assertEquals(3, ScreenManager.getInstance().mScreens.size());
		mDevice.tap("modal_button_ok");
		mDevice.waitSeconds(1);
		MultiplayerTest.dragTheTarget(mDevice);
		see("\"10\"");
		// Cancelling the quit goes on with the round.
		mDevice.back();
		mDevice.tap("modal_button_cancel");
		mDevice.waitSeconds(1);
		assertTrue(mDevice.print(), mDevice.shows("\"10\""));
	}

	@Test
	public void aTapAfterTheGameEndedStartsItAtTheMatch() {
		start(true);
		// Ending the game first means the notification tap has to start it from nothing; the
		// 30-second wait covers the splash.
		mDevice.back();
		mDevice.tap("modal_button_ok");
		assertTrue(mDevice.ended());
		moves("alice");
		waitForNotification();
		mDevice = mDevice.tapNotification();
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 30));
		see("\"Are you ready?\"");
	}

	@Test
	public void withNotificationsOffTheNoticeIsTakenButNothingIsPosted() {
		start(false);
		mDevice.home();
		moves("alice");
		// Polls up to 200 × 0.1 s, about 20 s; the key disappears once its only entry is popped,
		// which shows the service took the notice.
		for (int i = 0; i < 200 && mRedis.exists("lineup_queue_" + mBob.emailId); i++) {
			mDevice.waitSeconds(0.1f);
		}
		assertFalse(mRedis.exists("lineup_queue_" + mBob.emailId));
		// The extra second gives a late notification time to appear before asserting there is
		// none.
		mDevice.waitSeconds(1);
		assertTrue(mDevice.notifications().isEmpty());
	}

	@Test
	public void afterABootTheReceiverStartsTheService() {
		start(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it must be idled before the receiver
		// has run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(AndroidLineUpService.class.getName(), started.getComponent().getClassName());
	}

	private static Profile player(String pName) {
		Profile profile = new Profile();
		profile.name = pName;
		profile.emailId = pName + "@mail.example";
		profile.avatar = "default";
		profile.facebookId = "";
		profile.lang = "en";
		JedisService.updateProfile(profile.emailId, profile.getJson());
		return profile;
	}

	/** The opponent's new match against Bob, who waits for the first round. */
	private String match(Profile pCreator) {
		assertTrue(JedisService.createMultiplayerMatch(pCreator, mBob));
		return "lineup_match_" + pCreator.emailId + "_" + mBob.emailId;
	}

	private void start(boolean pNotifications) {
		// commit() writes synchronously, so the value is there before Device.start() reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE).edit()
				.putBoolean("prefs_notifications", pNotifications).commit();
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
	}

	/** The opponent's phone ends round 1: it saves the match from that side and queues the notice. */
	private void moves(String pOpponent) {
		String key = "lineup_match_" + pOpponent + "@mail.example_" + mBob.emailId;
		// The second argument is the opponent's email, so the match is loaded from the opponent's
		// side.
		MultiplayerMatch match = JedisService.getMultiplayerMatch(key, pOpponent + "@mail.example");
		// Round 1 is finished with 30 points and the turn passes to Bob.
		match.myLastRound = 1;
		match.myPoints = 30;
		match.myTurn = false;
		assertTrue(JedisService.saveMultiplayerMatch(match));
		BarNotif notice = new BarNotif();
		notice.title = "Your turn!";
		notice.body = pOpponent + " played. Round 1 is waiting for you.";
		notice.key = key;
		notice.facebookId = "";
		JedisService.lpush("lineup_queue_" + mBob.emailId, notice.getJson());
	}

	private Notification waitForNotification() {
		// Waits up to 300 × 0.1 s, about 30 s, and then returns the first notification posted.
		for (int i = 0; i < 300 && mDevice.notifications().isEmpty(); i++) {
			mDevice.waitSeconds(0.1f);
		}
		assertFalse("no notification", mDevice.notifications().isEmpty());
		return mDevice.notifications().get(0);
	}

	/**
	 * Waits up to 20 s for each text in turn; on failure the message includes the printed screen.
	 */
	private void see(String... pShown) {
		for (String shown : pShown) {
			for (int i = 0; i < 200 && !mDevice.shows(shown); i++) {
				mDevice.waitSeconds(0.1f);
			}
			assertTrue(shown + "\n" + mDevice.print(), mDevice.shows(shown));
		}
	}
}
