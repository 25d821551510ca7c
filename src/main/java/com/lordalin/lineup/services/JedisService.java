package com.lordalin.lineup.services;

import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.model.User;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

/**
 * Static, blocking access to the Redis server. Every call catches its own failures and returns a
 * safe value (null, false or an empty list).
 *
 * A match is one hash at lineup_match_&lt;creator&gt;_&lt;opponent&gt;, shared by both players, with
 * the fields c, o (emails), round, objective, date (ms), turn (email of the player to move),
 * finished (0/1), resigned ("" or an email), and cPoints, cLastRound, cLastPoints and the same
 * with the o prefix for each side. The key itself is never parsed, since emails may hold "_".
 */
public class JedisService {

	private static final String PROFILES = "lineup_profiles";

	private static final String FACEBOOK_IDS = "lineup_facebook_ids";

	private static final String MATCH_PREFIX = "lineup_match_";

	private static final String USER_MATCHES_PREFIX = "lineup_user_matches_";

	private static final String QUEUE_PREFIX = "lineup_queue_";

	/** Rounds in a new match; Tools.getMultiplayerLevel covers rounds 1 to 8. */
	private static final int OBJECTIVE = 3;

	private static JedisPool pool;

	/**
	 * Built on first use, so the settings can be changed before any call.
	 */
	private static synchronized JedisPool getPool() {
		if (pool == null) {
			pool = new JedisPool(Configuration.redisHost, Configuration.redisPort);
		}
		return pool;
	}

	/**
	 * Logging must never throw: the background service runs without a libGDX application.
	 */
	private static void log(String pWhere, Exception pException) {
		try {
			LogUtil.e("JedisService." + pWhere + ": " + pException);
		} catch (Throwable t) {
		}
	}

	public static void hset(String pKey, String pField, String pValue) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.hset(pKey, pField, pValue);
		} catch (Exception e) {
			log("hset", e);
		}
	}

	public static void hdel(String pKey, String pField) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.hdel(pKey, pField);
		} catch (Exception e) {
			log("hdel", e);
		}
	}

	public static void deleteKey(String pKey) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.del(pKey);
		} catch (Exception e) {
			log("deleteKey", e);
		}
	}

	public static void lpush(String pKey, String pValue) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.lpush(pKey, pValue);
		} catch (Exception e) {
			log("lpush", e);
		}
	}

	/**
	 * Returns the new value, or null on failure.
	 */
	public static Long incr(String pKey) {
		try (Jedis jedis = getPool().getResource()) {
			return jedis.incr(pKey);
		} catch (Exception e) {
			log("incr", e);
			return null;
		}
	}

	public static void addToOrderedSet(String pKey, double pScore, String pMember) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.zadd(pKey, pScore, pMember);
		} catch (Exception e) {
			log("addToOrderedSet", e);
		}
	}

	/**
	 * Returns 0 on failure.
	 */
	public static long getSortedSetLength(String pKey) {
		try (Jedis jedis = getPool().getResource()) {
			return jedis.zcard(pKey);
		} catch (Exception e) {
			log("getSortedSetLength", e);
			return 0;
		}
	}

	/**
	 * Removes the members ranked pStart to pStop, lowest score first.
	 */
	public static void trimOrderedSet(String pKey, long pStart, long pStop) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.zremrangeByRank(pKey, pStart, pStop);
		} catch (Exception e) {
			log("trimOrderedSet", e);
		}
	}

	public static void zrem(String pKey, String pMember) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.zrem(pKey, pMember);
		} catch (Exception e) {
			log("zrem", e);
		}
	}

	/**
	 * Profile JSON stored for the email, or null when absent or on failure.
	 */
	public static String getProfile(String pEmail) {
		try (Jedis jedis = getPool().getResource()) {
			return jedis.hget(PROFILES, pEmail);
		} catch (Exception e) {
			log("getProfile", e);
			return null;
		}
	}

	public static void updateProfile(String pEmail, String pJson) {
		hset(PROFILES, pEmail, pJson);
	}

	/**
	 * Waits up to pTimeoutSeconds for the oldest notice queued for the email. Returns it, or null
	 * on timeout or failure.
	 */
	public static String popNotification(String pEmail, int pTimeoutSeconds) {
		try (Jedis jedis = getPool().getResource()) {
			List<String> popped = jedis.brpop(pTimeoutSeconds, QUEUE_PREFIX + pEmail);
			return popped == null || popped.size() < 2 ? null : popped.get(1);
		} catch (Exception e) {
			log("popNotification", e);
			return null;
		}
	}

	/**
	 * Fills the profile of each user whose Facebook id belongs to a player. Returns the same list
	 * (an empty one for null).
	 */
	public static ArrayList<User> getFacebookUsers(ArrayList<User> pUsers) {
		if (pUsers == null) {
			return new ArrayList<User>();
		}
		try (Jedis jedis = getPool().getResource()) {
			for (User user : pUsers) {
				if (user.facebookId == null) {
					continue;
				}
				String email = jedis.hget(FACEBOOK_IDS, user.facebookId);
				if (email != null) {
					user.profile = toProfile(jedis.hget(PROFILES, email));
				}
			}
		} catch (Exception e) {
			log("getFacebookUsers", e);
		}
		return pUsers;
	}

	/**
	 * Up to pCount players from the sorted set, newest first, leaving out pExcludeEmail and those
	 * without a profile.
	 */
	public static ArrayList<User> getSuggestedPlayersList(String pKey, String pExcludeEmail, int pCount) {
		ArrayList<User> users = new ArrayList<User>();
		try (Jedis jedis = getPool().getResource()) {
			for (String email : jedis.zrevrange(pKey, 0, -1)) {
				if (users.size() >= pCount) {
					break;
				}
				if (email.equals(pExcludeEmail)) {
					continue;
				}
				Profile profile = toProfile(jedis.hget(PROFILES, email));
				if (profile == null) {
					continue;
				}
				User user = new User(profile.name, profile.facebookId, 0);
				user.profile = profile;
				users.add(user);
			}
		} catch (Exception e) {
			log("getSuggestedPlayersList", e);
		}
		return users;
	}

	/**
	 * The record's key, built from the creator and the other player (the local player when the
	 * opponent is the creator).
	 */
	public static String getMatchKey(MultiplayerMatch pMatch) {
		String other = pMatch.opponentProfile.emailId;
		String second = pMatch.creator.equals(other) ? Profile.getProfile().emailId : other;
		return MATCH_PREFIX + pMatch.creator + "_" + second;
	}

	/**
	 * Starts lineup_match_&lt;me&gt;_&lt;opponent&gt; with the creator to move. Refuses while an
	 * unfinished match exists under either order of the emails.
	 */
	public static boolean createMultiplayerMatch(Profile pMe, Profile pOpponent) {
		String me = pMe.emailId;
		String opponent = pOpponent.emailId;
		String key = MATCH_PREFIX + me + "_" + opponent;
		String invertedKey = MATCH_PREFIX + opponent + "_" + me;
		try (Jedis jedis = getPool().getResource()) {
			jedis.watch(key, invertedKey);
			if (isUnfinished(jedis, key) || isUnfinished(jedis, invertedKey)) {
				jedis.unwatch();
				return false;
			}
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("c", me);
			fields.put("o", opponent);
			fields.put("round", "1");
			fields.put("objective", String.valueOf(OBJECTIVE));
			fields.put("date", String.valueOf(System.currentTimeMillis()));
			fields.put("turn", me);
			fields.put("finished", "0");
			fields.put("resigned", "");
			for (String side : new String[] { "c", "o" }) {
				fields.put(side + "Points", "0");
				fields.put(side + "LastRound", "-1");
				fields.put(side + "LastPoints", "0");
			}
			Transaction t = jedis.multi();
			t.hset(key, fields);
			t.sadd(USER_MATCHES_PREFIX + me, key);
			t.sadd(USER_MATCHES_PREFIX + opponent, key);
			return t.exec() != null;
		} catch (Exception e) {
			log("createMultiplayerMatch", e);
			return false;
		}
	}

	private static boolean isUnfinished(Jedis pJedis, String pKey) {
		String finished = pJedis.hget(pKey, "finished");
		return finished != null && !"1".equals(finished);
	}

	/**
	 * The match at pKey seen by pEmail, or null when absent, when pEmail is not one of its players
	 * or on failure.
	 */
	public static MultiplayerMatch getMultiplayerMatch(String pKey, String pEmail) {
		try (Jedis jedis = getPool().getResource()) {
			return readMatch(jedis, pKey, pEmail);
		} catch (Exception e) {
			log("getMultiplayerMatch", e);
			return null;
		}
	}

	private static MultiplayerMatch readMatch(Jedis pJedis, String pKey, String pEmail) {
		Map<String, String> h = pJedis.hgetAll(pKey);
		String creator = h.get("c");
		String other;
		String mine, theirs;
		if (pEmail == null || h.isEmpty()) {
			return null;
		} else if (pEmail.equals(creator)) {
			other = h.get("o");
			mine = "c";
			theirs = "o";
		} else if (pEmail.equals(h.get("o"))) {
			other = creator;
			mine = "o";
			theirs = "c";
		} else {
			return null;
		}
		MultiplayerMatch match = new MultiplayerMatch();
		match.creator = creator;
		match.round = Integer.parseInt(h.get("round"));
		match.objective = Integer.parseInt(h.get("objective"));
		match.date = Long.parseLong(h.get("date"));
		match.myTurn = pEmail.equals(h.get("turn"));
		match.finished = "1".equals(h.get("finished"));
		match.resigned = h.get("resigned") == null ? "" : h.get("resigned");
		match.myPoints = Integer.parseInt(h.get(mine + "Points"));
		match.myLastRound = Integer.parseInt(h.get(mine + "LastRound"));
		match.myLastPoints = Integer.parseInt(h.get(mine + "LastPoints"));
		match.opponentPoints = Integer.parseInt(h.get(theirs + "Points"));
		match.opponentLastRound = Integer.parseInt(h.get(theirs + "LastRound"));
		match.opponentLastPoints = Integer.parseInt(h.get(theirs + "LastPoints"));
		Profile profile = toProfile(pJedis.hget(PROFILES, other));
		if (profile == null) {
			profile = new Profile();
			profile.emailId = other;
			profile.name = other.contains("@") ? other.substring(0, other.indexOf('@')) : other;
			profile.avatar = "default";
			profile.facebookId = "";
		}
		match.opponentProfile = profile;
		return match;
	}

	/**
	 * Profile.toProfile with a non-null facebookId and a usable avatar; null for a missing JSON.
	 */
	private static Profile toProfile(String pJson) {
		Profile profile = pJson == null ? null : Profile.toProfile(pJson);
		if (profile != null) {
			if (profile.facebookId == null) {
				profile.facebookId = "";
			}
			if (profile.avatar == null || "".equals(profile.avatar)) {
				profile.avatar = "default";
			}
		}
		return profile;
	}

	/**
	 * Every match the email takes part in, seen from that side. Keys whose record is gone are
	 * dropped from the player's set. Never null.
	 */
	public static ArrayList<MultiplayerMatch> getAllMultiplayerMatches(String pEmail) {
		ArrayList<MultiplayerMatch> matches = new ArrayList<MultiplayerMatch>();
		try (Jedis jedis = getPool().getResource()) {
			String setKey = USER_MATCHES_PREFIX + pEmail;
			for (String key : jedis.smembers(setKey)) {
				MultiplayerMatch match = readMatch(jedis, key, pEmail);
				if (match != null) {
					matches.add(match);
				} else if (!jedis.exists(key)) {
					jedis.srem(setKey, key);
				}
			}
		} catch (Exception e) {
			log("getAllMultiplayerMatches", e);
		}
		return matches;
	}

	/**
	 * Writes the saver's side (points, last round, last points) and the shared round, turn,
	 * finished and resigned, and stamps the date. finished and resigned are only ever set, never
	 * cleared. Returns false when the match is gone or on failure.
	 */
	public static boolean saveMultiplayerMatch(MultiplayerMatch pMatch) {
		try (Jedis jedis = getPool().getResource()) {
			String key = getMatchKey(pMatch);
			jedis.watch(key);
			List<String> players = jedis.hmget(key, "c", "o");
			if (players.get(0) == null || players.get(1) == null) {
				jedis.unwatch();
				return false;
			}
			String other = pMatch.opponentProfile.emailId;
			boolean saverIsCreator = !players.get(0).equals(other);
			String side = saverIsCreator ? "c" : "o";
			String saver = players.get(saverIsCreator ? 0 : 1);
			long now = System.currentTimeMillis();
			Map<String, String> fields = new HashMap<String, String>();
			fields.put(side + "Points", String.valueOf(pMatch.myPoints));
			fields.put(side + "LastRound", String.valueOf(pMatch.myLastRound));
			fields.put(side + "LastPoints", String.valueOf(pMatch.myLastPoints));
			fields.put("round", String.valueOf(pMatch.round));
			fields.put("turn", pMatch.myTurn ? saver : other);
			fields.put("date", String.valueOf(now));
			if (pMatch.finished) {
				fields.put("finished", "1");
			}
			if (pMatch.resigned != null && !"".equals(pMatch.resigned)) {
				fields.put("resigned", pMatch.resigned);
			}
			Transaction t = jedis.multi();
			t.hset(key, fields);
			if (t.exec() == null) {
				return false;
			}
			pMatch.date = now;
			return true;
		} catch (Exception e) {
			log("saveMultiplayerMatch", e);
			return false;
		}
	}

	/**
	 * Deletes the match for both players: the record and its key in both players' sets.
	 */
	public static void deleteMultiplayerMatch(MultiplayerMatch pMatch) {
		try (Jedis jedis = getPool().getResource()) {
			String key = getMatchKey(pMatch);
			List<String> players = jedis.hmget(key, "c", "o");
			String creator = players.get(0) != null ? players.get(0) : pMatch.creator;
			String opponent = players.get(1) != null ? players.get(1) : pMatch.opponentProfile.emailId;
			jedis.del(key);
			jedis.srem(USER_MATCHES_PREFIX + creator, key);
			jedis.srem(USER_MATCHES_PREFIX + opponent, key);
		} catch (Exception e) {
			log("deleteMultiplayerMatch", e);
		}
	}

}
