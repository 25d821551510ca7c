/*
 * Tests the match record in Redis that the lobby and rounds read and write. Each test empties the
 * database and then has mAnn create a match against mBen. It then checks the record only through
 * the store's methods and raw hash fields. The c-prefixed fields hold the creator's side and the
 * o-prefixed fields the opponent's; a match fetched for mAnn reads cPoints as its own points. The
 * local profile is set to mBen after the game starts, because the store builds keys with the local
 * player when the other side created the match.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.Configuration;

import redis.clients.jedis.Jedis;

/**
 * The rules of the shared match record the lobby, the rounds and the expiry rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchStoreTest {

	/**
	 * Key order is creator then opponent. Keys in the reverse order are other matches, which is
	 * what the refusal test checks for.
	 */
	private static final String KEY = "lineup_match_ann@mail.example_ben@mail.example";

	private Jedis mRedis;
	private Profile mAnn;
	private Profile mBen;

	@Before
	public void annChallengesBen() {
		// The whole database is flushed, so every test starts with only the match and profile made
		// here.
		mRedis = new Jedis(Configuration.redisHost, Configuration.redisPort);
		mRedis.flushDB();
		mAnn = profile("ann");
		mBen = profile("ben");
		JedisService.updateProfile(mAnn.emailId, mAnn.getJson());
		assertTrue(JedisService.createMultiplayerMatch(mAnn, mBen));
		// A match's key is built with the local player when the opponent created it: Ben plays here.
		Device.start();
		MultiplayerTest.playAs(mBen);
	}

	@After
	public void close() {
		mRedis.close();
	}

	@Test
	public void aSecondMatchIsRefusedUnderEitherOrderUntilTheFirstIsFinished() {
		mRedis.hset(KEY, "cPoints", "30");
		// While the first match is unfinished, creation is refused in both orders. The refusal
		// leaves the stored points as they were and creates no reversed key.
		assertFalse(JedisService.createMultiplayerMatch(mBen, mAnn));
		assertFalse(JedisService.createMultiplayerMatch(mAnn, mBen));
		assertEquals("30", mRedis.hget(KEY, "cPoints"));
		assertFalse(mRedis.exists("lineup_match_ben@mail.example_ann@mail.example"));
		// Once the record is marked finished, the same pair may create again.
		mRedis.hset(KEY, "finished", "1");
		assertTrue(JedisService.createMultiplayerMatch(mBen, mAnn));
	}

	@Test
	public void eachPlayerSeesTheMatchFromTheirSide() {
		mRedis.hset(KEY, "cPoints", "30");
		MultiplayerMatch ann = JedisService.getMultiplayerMatch(KEY, mAnn.emailId);
		MultiplayerMatch ben = JedisService.getMultiplayerMatch(KEY, mBen.emailId);
		// A new match starts on the creator's turn.
		assertTrue(ann.myTurn && !ben.myTurn);
		assertEquals(30, ann.myPoints);
		assertEquals(30, ben.opponentPoints);
		// Before a player has played any round, their last round reads -1.
		assertEquals(-1, ben.myLastRound);
		assertEquals("ann", ben.opponentProfile.name);
		assertEquals("", ben.resigned);
		// Ben's profile is not stored: a stand-in with his email.
		assertEquals("ben@mail.example", ann.opponentProfile.emailId);
		assertEquals("", ann.opponentProfile.facebookId);
		assertEquals("default", ann.opponentProfile.avatar);
		// An email that is neither side of the key gets null, not a view of the match.
		assertNull(JedisService.getMultiplayerMatch(KEY, "carl@mail.example"));
	}

	/**
	 * A stale copy fetched before mAnn's save still writes only mBen's side. A finished or
	 * resigned state it sets stays even when a later save sends finished false.
	 */
	@Test
	public void aSaveWritesOnlyTheSaversSideAndNeverUnfinishes() {
		MultiplayerMatch stale = JedisService.getMultiplayerMatch(KEY, mBen.emailId);
		MultiplayerMatch ann = JedisService.getMultiplayerMatch(KEY, mAnn.emailId);
		ann.myPoints = 20;
		ann.myLastRound = 1;
		ann.myTurn = false;
		assertTrue(JedisService.saveMultiplayerMatch(ann));
		stale.finished = true;
		stale.resigned = mBen.emailId;
		assertTrue(JedisService.saveMultiplayerMatch(stale));
		ann.finished = false;
		assertTrue(JedisService.saveMultiplayerMatch(ann));
		MultiplayerMatch ben = JedisService.getMultiplayerMatch(KEY, mBen.emailId);
		assertEquals(20, ben.opponentPoints);
		assertEquals(1, ben.opponentLastRound);
		assertTrue(ben.finished);
		assertEquals(mBen.emailId, ben.resigned);
		// Each save stamps the record with the current time.
		assertTrue(System.currentTimeMillis() - ben.date < 5000);
	}

	@Test
	public void aDeletedMatchIsGoneForBothAndCannotBeSaved() {
		MultiplayerMatch ann = JedisService.getMultiplayerMatch(KEY, mAnn.emailId);
		JedisService.deleteMultiplayerMatch(JedisService.getMultiplayerMatch(KEY, mBen.emailId));
		assertFalse(JedisService.saveMultiplayerMatch(ann));
		assertFalse(mRedis.exists(KEY));
		assertTrue(JedisService.getAllMultiplayerMatches(mAnn.emailId).isEmpty());
		assertFalse(mRedis.exists("lineup_user_matches_ben@mail.example"));
	}

	@Test
	public void aKeyWhoseRecordIsGoneLeavesThePlayersList() {
		mRedis.del(KEY);
		assertTrue(JedisService.getAllMultiplayerMatches(mBen.emailId).isEmpty());
		assertFalse(mRedis.sismember("lineup_user_matches_ben@mail.example", KEY));
	}

	private static Profile profile(String pName) {
		Profile profile = new Profile();
		profile.name = pName;
		profile.emailId = pName + "@mail.example";
		return profile;
	}
}
