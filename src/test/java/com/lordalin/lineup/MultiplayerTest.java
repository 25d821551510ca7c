/*
 * Runs whole matches through the real screens on the device: lobby sections, the new-game lists,
 * rounds, resignation, rematch, deletion and the three-day limit. Each test empties Redis and
 * stores profiles. It creates matches through the store and then overwrites single hash fields to
 * set up a state. Before the game starts, the test writes the local player into the app's
 * preferences. Only after that does the test open the lobby from the menu. The see helper polls
 * the screen text, because saves and loads run behind the screens. The dragTheTarget helper finds
 * a winning path by searching the board's boxes.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.facebook.widget.WebDialog;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.BarNotif;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.FriendsScreen;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.screens.Board;
import com.lordalin.lineup.screens.MultiplayerGameplayScreen;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.AndroidXmlParser;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.ScreenManager;

import redis.clients.jedis.Jedis;

/**
 * Turn-based matches between two players kept in one Redis, played through the menu's multiplayer
 * button on the device; the local profile is switched between the players' turns.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {

	/**
	 * 24 × 60 × 60 × 1000 milliseconds, used to date matches back by whole days.
	 */
	private static final long DAY = 86400000L;

	private Jedis mRedis;
	private Device mDevice;
	private Profile mAlice;
	private Profile mBob;

	@Before
	public void players() {
		mRedis = new Jedis(Configuration.redisHost, Configuration.redisPort);
		mRedis.flushDB();
		mAlice = player("alice");
		mBob = player("bob");
	}

	@After
	public void close() {
		mRedis.close();
	}

	@Test
	public void lobbyListsTheMatchesBySectionAndTheRefreshReloadsThem() {
		// Three sections: the first match is still on the creator's turn. In the second, the
		// creator scored 30 in round 1 and the turn passed. The third is finished with 40 for the
		// local player against 20.
		match(mAlice, mBob);
		match(mAlice, player("carol"), "turn", "carol@mail.example", "cLastRound", "1", "cPoints", "30");
		match(player("dave"), mAlice, "finished", "1", "round", "3", "cLastRound", "3", "oLastRound", "3",
				"cPoints", "20", "oPoints", "40");
		startAs(mAlice);
		openLobby();
		see("\"Your turn\"", "\"bob\"", "\"Round 1\"", "\"Their turn\"", "\"carol\"", "\"30\"",
				"\"Finished games\"", "\"dave\"", "\"You won!\"", "\"40\"", "\"20\"");
		// A match created now shows 2 days left, and the stale test below shows 1 day for one
		// dated a day and an hour back. Both fit a three-day limit counted in whole days rounded
		// down.
		assertTrue(mDevice.shows("\"Your rival has 2 days left to play\""));
		match(player("eve"), mAlice);
		// A match created while the lobby is open only shows after the refresh.
		assertFalse(mDevice.shows("\"eve\""));
		mDevice.tap("refresh_icon");
		see("\"eve\"");
	}

	@Test
	public void newGameListsRecentPlayersAndCreatesTheMatchOnce() {
		// Fifty-five old entries with scores 0 to 54. The two live opponents get higher scores, so
		// they rank first.
		for (int i = 0; i < 55; i++) {
			mRedis.zadd("lineup_suggested_ids", i, "old" + i + "@mail.example");
		}
		mRedis.zadd("lineup_suggested_ids", 100, mBob.emailId);
		match(player("carol"), mAlice);
		mRedis.zadd("lineup_suggested_ids", 101, "carol@mail.example");
		startAs(mAlice);
		openLobby();
		mDevice.tap("\"New game\"");
		assertTrue(mDevice.waitFor(FriendsScreen.class, 5));
		see("\"bob\"", "\"carol\"");
		// 55 old entries plus the two opponents plus the local player joining make 58. Opening the
		// list trims the set to 50 and puts the local player at the highest score.
		assertEquals(50, (long) mRedis.zcard("lineup_suggested_ids"));
		assertEquals(0, (long) mRedis.zrevrank("lineup_suggested_ids", mAlice.emailId));
		tapRow("\"carol\"");
		// A pair with an unfinished match is refused with a message, and no second match opens.
		see("\"You already have a game with carol\"");
		tapRow("\"bob\"");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		see("\"Round 1 of 3\"", "\"alice\"", "\"bob\"");
		assertEquals("1", mRedis.hget("lineup_match_alice@mail.example_bob@mail.example", "round"));
		// The friends screen's picture loader ends with the screen.
		mDevice.waitSeconds(1);
		// Every live thread's stack is scanned. Because of startsWith, inner and anonymous classes
		// of the friends screen count too.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement call : thread.getStackTrace()) {
				assertFalse(call.toString(), call.getClassName().startsWith(FriendsScreen.class.getName()));
			}
		}
	}

	@Test
	public void facebookTabListsFriendsWhoPlayAndInvitesTheOthers() {
		Profile elena = player("elena");
		// The hash of Facebook ids maps this id to the email, which is how a Facebook friend is
		// matched to a stored profile.
		elena.facebookId = "100000000000002";
		JedisService.updateProfile(elena.emailId, elena.getJson());
		mRedis.hset("lineup_facebook_ids", elena.facebookId, elena.emailId);
		// No local player is written here, so the Facebook choice at the multiplayer button does
		// the login.
		mDevice = Device.start();
		mDevice.waitFor(MenuScreen.class, 30);
		mDevice.tap("multiplayer");
		mDevice.tap("\"Facebook\"");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		mDevice.tap("\"New game\"");
		mDevice.waitFor(FriendsScreen.class, 5);
		mDevice.tap("btn");
		see("\"Friends who play\"", "\"elena\"", "\"Invite to play\"", "\"Ana Dumitru\"", "\"Radu Stan\"");
		tapRow("\"Ana Dumitru\"");
		assertEquals("100000000000004", WebDialog.lastRequest.getString("to"));
		mDevice.tap("\"Invite all\"");
		// Invite all sends one request with the three ids comma-separated in its to field.
		assertEquals(3, WebDialog.lastRequest.getString("to").split(",").length);
		assertEquals("apprequests", WebDialog.lastRequest.getString("action"));
		// A friend who already plays opens a match directly, as a suggested player does.
		tapRow("\"elena\"");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
	}

	@Test
	public void aRoundIsScoredSavedAndPassedToTheOpponentWithANotice() {
		String key = match(mAlice, mBob);
		startAs(mAlice);
		openLobby();
		see("\"bob\"");
		mDevice.tap("lobby_row");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		// The second lets the board be dealt before the target is read.
		mDevice.waitSeconds(1);
		dragTheTarget(mDevice);
		see("\"10\"");
		mDevice.back();
		mDevice.tap("modal_button_ok");
		see("\"You scored 10 points\"", "\"Now it is bob's turn\"");
		// After the creator's first move, the round stays 1 and the turn moves to the opponent.
		// The creator's points and last round are updated.
		Map<String, String> match = mRedis.hgetAll(key);
		assertEquals("bob@mail.example", match.get("turn"));
		assertEquals("10", match.get("cPoints"));
		assertEquals("1", match.get("cLastRound"));
		assertEquals("1", match.get("round"));
		// Notices are pushed on a list per recipient, and rpop reads the oldest of them.
		BarNotif notice = BarNotif.toNotification(mRedis.rpop("lineup_queue_bob@mail.example"));
		assertEquals(key, notice.key);
		assertEquals("New game!", notice.title);
		mDevice.tap("btn_ok_green");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		see("\"Their turn\"", "\"bob\"");
		// Carol played round 1 first: this move passes round 2 to her.
		String second = match(player("carol"), mAlice, "cLastRound", "1", "turn", "alice@mail.example");
		mDevice.tap("refresh_icon");
		tapRow("\"carol\"");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		mDevice.waitSeconds(1);
		dragTheTarget(mDevice);
		mDevice.back();
		mDevice.tap("modal_button_ok");
		see("\"Now it is carol's turn\"");
		// Here the local player is the opponent. With both last rounds at 1, this move advances
		// the round to 2.
		assertEquals("2", mRedis.hget(second, "round"));
		assertEquals("alice played. Round 2 is waiting for you.",
				BarNotif.toNotification(mRedis.rpop("lineup_queue_carol@mail.example")).body);
	}

	@Test
	public void aDragPastAShorterTargetInAWildcardRoundCostsPoints() {
		// Round 7 deals targets of 2 to 7 boxes on six rows of six, with wildcards.
		playRound(7);
		// Taps and waits until the dealt target is shorter than the seven-box maximum, so that a
		// path one box longer can be drawn.
		while (Board.target(mDevice).size() == 7) {
			Vector2 box = Device.centre(mDevice.stage(), Board.box(mDevice, 0, 0));
			mDevice.tap(box.x, box.y);
			mDevice.waitSeconds(1);
		}
		int length = Board.target(mDevice).size() + 1;
		float[] points = new float[length * 2];
		for (int k = 0; k < length; k++) {
			// Along the rows, turning down at each end.
			int i = k / 6;
			Vector2 centre = Device.centre(mDevice.stage(), Board.box(mDevice, i, i % 2 == 0 ? k % 6 : 5 - k % 6));
			points[2 * k] = centre.x;
			points[2 * k + 1] = centre.y;
		}
		// Draining the sounds here leaves only those caused by the drag for the check below.
		mDevice.sounds();
		mDevice.drag(points);
		mDevice.waitSeconds(0.5f);
		assertTrue(mDevice.sounds().contains("lose_life"));
		assertTrue(mDevice.screen() instanceof MultiplayerGameplayScreen);
	}

	@Test
	public void aTapOnTheTargetRowDoesNotFreezeAColourChangeRound() {
		// Round 4 recolours the dragged boxes on 50 of 101 rolls: the roll after the tap hits.
		playRound(4);
		Board.nextRollBelow(50);
		Vector2 first = Device.centre(mDevice.stage(), Board.target(mDevice).get(0));
		mDevice.tap(first.x, first.y);
		mDevice.waitSeconds(1);
		dragTheTarget(mDevice);
		assertEquals(40, Board.score(mDevice));
	}

	@Test
	public void aBoardWithMoreRowsThanColumnsIsDealtAndPlayed() {
		String key = match(mAlice, mBob);
		startAs(mAlice);
		// Round 3's level on five rows of four boxes.
		Level level = new AndroidXmlParser().parseLevels().get(54);
		level.rows = 5;
		// Pushed directly on the screen manager, so the changed level is played instead of the one
		// the lobby would pick.
		ScreenManager.getInstance().pushScreen(
				new MultiplayerGameplayScreen(level, JedisService.getMultiplayerMatch(key, mAlice.emailId), false));
		mDevice.waitSeconds(1);
		dragTheTarget(mDevice);
		assertEquals(10, Board.score(mDevice));
	}

	@Test
	public void theLastRoundEndsTheMatchCountsItForBothAndRematchStartsANewOne() {
		// Last of three rounds: the opponent has played it, and the creator has 20 points against
		// 25 with only this round left.
		String key = match(mAlice, mBob, "round", "3", "cLastRound", "2", "oLastRound", "3", "cPoints", "20",
				"oPoints", "25", "turn", "alice@mail.example");
		startAs(mAlice);
		openLobby();
		see("\"Round 3\"");
		mDevice.tap("lobby_row");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		// Nothing dragged: the time runs out and the round scores 0.
		mDevice.waitSeconds(62);
		see("\"You lost\"", "\"20\"", "\"25\"");
		assertEquals("1", mRedis.hget(key, "finished"));
		assertEquals("alice played the last round. See who won!",
				BarNotif.toNotification(mRedis.rpop("lineup_queue_bob@mail.example")).body);
		// Stats are written behind the screen, hence the polling. The loser gets played 1 with no
		// win, and the winner gets played 1 and won 1.
		waitForStats(mAlice, 1, 0, 0);
		waitForStats(mBob, 1, 1, 0);
		mDevice.tap("btn_ok_gray");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		see("\"Finished games\"", "\"You lost\"");
		mDevice.tap("lobby_row");
		// The rematch reuses the same key, resetting finished and round instead of creating a
		// second record.
		mDevice.tap("btn_rematch");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		see("\"Round 1 of 3\"");
		assertEquals("0", mRedis.hget(key, "finished"));
		assertEquals("1", mRedis.hget(key, "round"));
	}

	@Test
	public void theirTurnRowShowsTheWaitingModalAndResigningLetsTheOpponentWin() {
		// The opponent, now local, has played round 1 for 10 points, and it is the creator's turn.
		String key = match(mBob, mAlice, "turn", "bob@mail.example", "oLastRound", "1", "oPoints", "10");
		startAs(mAlice);
		openLobby();
		see("\"Their turn\"");
		mDevice.tap("lobby_row");
		see("\"Now it is bob's turn\"", "\"You scored 10 points\"");
		mDevice.tap("resign");
		see("\"Do you want to resign this game?\"");
		mDevice.tap("modal_button_ok");
		see("\"Finished games\"", "\"You resigned\"");
		// The resigned field holds the email of the player who resigned.
		assertEquals("alice@mail.example", mRedis.hget(key, "resigned"));
		waitForStats(mBob, 1, 1, 0);
		waitForStats(mAlice, 1, 0, 0);
	}

	@Test
	public void tappingTheOpponentsAvatarInARoundShowsTheirStats() {
		mBob.totalPlayed = 4;
		mBob.totalWon = 3;
		JedisService.updateProfile(mBob.emailId, mBob.getJson());
		match(mAlice, mBob);
		startAs(mAlice);
		openLobby();
		see("\"bob\"");
		mDevice.tap("lobby_row");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		List<Actor> frames = mDevice.find("gameplay_frame_avatar");
		// The last avatar frame found is taken as the opponent's.
		Vector2 opponent = Device.centre(mDevice.stage(), frames.get(frames.size() - 1));
		mDevice.tap(opponent.x, opponent.y);
		// 3 wins out of 4 played shows as 75%.
		see("\"Wins\"", "\"3\"", "\"4\"", "\"75%\"");
	}

	@Test
	public void finishedMatchesAreDeletedByTheSectionTrashAndByTheModalTrash() {
		String first = match(mAlice, mBob, "finished", "1");
		String second = match(mAlice, player("carol"), "finished", "1");
		startAs(mAlice);
		openLobby();
		tapRow("\"carol\"");
		// The trash inside a finished row's modal deletes only that match.
		mDevice.tap("btn_trash");
		see("\"bob\"");
		assertFalse(mDevice.shows("\"carol\""));
		mDevice.tap("trash");
		see("\"Delete all finished games?\"");
		mDevice.tap("modal_button_ok");
		mDevice.waitSeconds(1);
		assertFalse(mDevice.shows("\"Finished games\""));
		assertFalse(mRedis.exists(first) || mRedis.exists(second));
		// Deleting all finished matches also empties the opponents' match sets.
		assertEquals(0, (long) mRedis.scard("lineup_user_matches_bob@mail.example"));
	}

	@Test
	public void aMatchWithNoMoveForThreeDaysEndsAtTheMenuAndTheLateOneLoses() {
		long now = System.currentTimeMillis();
		// Waiting on the opponent for three days and a minute, so the expiry ends it against them.
		String late = match(mAlice, mBob, "turn", "bob@mail.example", "cLastRound", "1", "date", "" + (now - 3 * DAY - 60000));
		// Already finished and older still, so its stats are not counted again.
		match(mAlice, player("carol"), "finished", "1", "date", "" + (now - 5 * DAY));
		// A day and an hour old with both sides at round 1, so it stays open.
		match(mAlice, player("dave"), "cLastRound", "1", "oLastRound", "1", "round", "2", "date", "" + (now - DAY - 3600000));
		startAs(mAlice);
		// Expiry runs once the menu is up, before the lobby is opened: the player whose turn it
		// was loses.
		waitForStats(mAlice, 1, 1, 0);
		waitForStats(mBob, 1, 0, 0);
		assertEquals("1", mRedis.hget(late, "finished"));
		openLobby();
		see("\"bob did not play in time\"", "\"You have 1 day left to play\"");
		assertEquals(0, Profile.toProfile(JedisService.getProfile("carol@mail.example")).totalPlayed);
	}

	@Test
	public void theMenuBadgeCountsTheMatchesWaitingForThePlayer() {
		match(mAlice, mBob);
		match(player("carol"), mAlice, "turn", "alice@mail.example", "cLastRound", "1");
		match(mAlice, player("dave"), "turn", "dave@mail.example");
		startAs(mAlice);
		mDevice.waitSeconds(1);
		// Two matches wait for the local player: the one it created, still on the creator's turn,
		// and the one whose turn was set to it. The third waits on its opponent.
		assertTrue(mDevice.print(), mDevice.shows("\"2\""));
	}

	/** A profile stored in Redis, as its player's login stores it. */
	private static Profile player(String pName) {
		Profile profile = new Profile();
		profile.name = pName;
		profile.emailId = pName + "@mail.example";
		profile.avatar = "default";
		profile.facebookId = "";
		profile.gender = "MALE";
		profile.lang = "en";
		// Stored under the email so the lobby and the stats checks can read it back.
		JedisService.updateProfile(profile.emailId, profile.getJson());
		return profile;
	}

	/** The local player, kept as a Google login keeps it. */
	static void playAs(Profile pProfile) {
		// These are the preferences the game reads at start, so this must run before Device.start,
		// as startAs does.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE).edit()
				.putString("prefs_profile", pProfile.getJson()).putString("prefs_login_mode", "GOOGLE_PLAY_SERVICES")
				.putBoolean("prefs_logged_in", true).commit();
	}

	private void startAs(Profile pProfile) {
		playAs(pProfile);
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
	}

	/** A new match, with the given fields then set; returns its key. */
	private String match(Profile pCreator, Profile pOpponent, String... pFields) {
		assertTrue(JedisService.createMultiplayerMatch(pCreator, pOpponent));
		// Built the same way the store keys a match, with the creator first.
		String key = "lineup_match_" + pCreator.emailId + "_" + pOpponent.emailId;
		// Fields come as name and value pairs; an odd count ends in an index error.
		for (int i = 0; i < pFields.length; i += 2) {
			mRedis.hset(key, pFields[i], pFields[i + 1]);
		}
		return key;
	}

	private void openLobby() {
		mDevice.tap("multiplayer");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
	}

	/** Waits up to 10 seconds until all of those show. */
	private void see(String... pShown) {
		for (String shown : pShown) {
			// 100 tries 0.1 seconds apart give the 10 seconds, and each text gets its own wait.
			for (int i = 0; i < 100 && !mDevice.shows(shown); i++) {
				mDevice.waitSeconds(0.1f);
			}
			assertTrue(shown + "\n" + mDevice.print(), mDevice.shows(shown));
		}
	}

	private void tapRow(String pName) {
		see(pName);
		// The first actor showing that text is taken as the row's name.
		Vector2 name = Device.centre(mDevice.stage(), mDevice.find(pName).get(0));
		mDevice.tap(name.x, name.y);
	}

	private void waitForStats(Profile pProfile, int pPlayed, int pWon, int pTies) {
		Profile stored = null;
		// 50 reads 0.1 seconds apart, five seconds in all.
		for (int i = 0; i < 50; i++) {
			stored = Profile.toProfile(JedisService.getProfile(pProfile.emailId));
			if (stored.totalPlayed == pPlayed && stored.totalWon == pWon && stored.totalTies == pTies) {
				return;
			}
			mDevice.waitSeconds(0.1f);
		}
		// The counts are compared as one played/won/ties string, so a failure shows all three.
		assertEquals(pProfile.name, pPlayed + "/" + pWon + "/" + pTies,
				stored.totalPlayed + "/" + stored.totalWon + "/" + stored.totalTies);
	}

	/** Alice's turn in that round of a match of eight rounds, opened from the lobby. */
	private void playRound(int pRound) {
		// Both sides are set as having played every earlier round, so the match opens on this
		// round with the creator to move.
		match(mAlice, mBob, "round", "" + pRound, "objective", "8", "cLastRound", "" + (pRound - 1),
				"oLastRound", "" + (pRound - 1));
		startAs(mAlice);
		openLobby();
		mDevice.tap("lobby_row");
		assertTrue(mDevice.waitFor(MultiplayerGameplayScreen.class, 5));
		mDevice.waitSeconds(1);
	}

	/** Drags across the board a path of the target's colours. */
	static void dragTheTarget(Device pDevice) {
		List<Box> target = new ArrayList<Box>();
		List<Box> board = new ArrayList<Box>();
		boxes(pDevice.stage().getRoot(), target, board);
		List<Box> path = path(target, board, new ArrayList<Box>());
		assertNotNull(target + " on " + board, path);
		float[] points = new float[path.size() * 2];
		for (int i = 0; i < path.size(); i++) {
			Vector2 centre = Device.centre(pDevice.stage(), path.get(i));
			points[i * 2] = centre.x;
			points[i * 2 + 1] = centre.y;
		}
		pDevice.drag(points);
	}

	/**
	 * Recurses through the actor tree. Boxes flagged as sequence form the target row, and all
	 * other boxes count as board boxes.
	 */
	private static void boxes(Group pGroup, List<Box> pTarget, List<Box> pBoard) {
		for (Actor actor : pGroup.getChildren()) {
			if (actor instanceof Box) {
				(((Box) actor).sequence ? pTarget : pBoard).add((Box) actor);
			} else if (actor instanceof Group) {
				boxes((Group) actor, pTarget, pBoard);
			}
		}
	}

	/**
	 * Depth-first search with backtracking. The next box must have the colour of the next target
	 * box and lie one row or one column from the last box added. The search returns the path once
	 * it is as long as the target, or null when no choice works.
	 */
	private static List<Box> path(List<Box> pTarget, List<Box> pBoard, List<Box> pPath) {
		if (pPath.size() == pTarget.size()) {
			return pPath;
		}
		Box last = pPath.isEmpty() ? null : pPath.get(pPath.size() - 1);
		for (Box box : pBoard) {
			if (box.colorBox == pTarget.get(pPath.size()).colorBox
					&& (last == null || Math.abs(box.i - last.i) + Math.abs(box.j - last.j) == 1)) {
				pPath.add(box);
				if (path(pTarget, pBoard, pPath) != null) {
					return pPath;
				}
				// Undoes the failed choice so the next box can be tried at the same position.
				pPath.remove(pPath.size() - 1);
			}
		}
		return null;
	}
}
