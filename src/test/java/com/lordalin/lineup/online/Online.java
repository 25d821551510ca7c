package com.lordalin.lineup.online;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.utils.Configuration;

import redis.clients.jedis.Jedis;

/**
 * What the online tests share: an empty Redis, a fresh copy of the Facebook graph (scores posted to
 * it stay in that copy), the game on the menu, and the player's ways into the lobby as they tap
 * them.
 */
final class Online {

	static final String GRAPH = "lineup.facebook.graph";

	static final String ME = "100000000000001";

	private Online() {
	}

	/** Empties the database and returns a connection to it. */
	static Jedis redis() {
		Jedis jedis = new Jedis(Configuration.redisHost, Configuration.redisPort);
		jedis.flushDB();
		return jedis;
	}

	/** Points the Facebook stand-in at a fresh copy of the sample graph, with pFrom replaced by pTo. */
	static void graph(String pFrom, String pTo) throws IOException {
		File copy = File.createTempFile("graph", ".json");
		copy.deleteOnExit();
		String json = new String(Files.readAllBytes(new File("stubs/facebook/graph.json").toPath()), "UTF-8");
		Files.write(copy.toPath(), json.replace(pFrom, pTo).getBytes("UTF-8"));
		System.setProperty(GRAPH, copy.getPath());
	}

	static void sampleGraph() {
		System.setProperty(GRAPH, "stubs/facebook/graph.json");
	}

	/** Starts the game and waits for its menu. */
	static Device menu() {
		Device device = Device.start();
		assertTrue(device.waitFor(MenuScreen.class, 30));
		return device;
	}

	/** Multiplayer, then one of the login modal's buttons. */
	static void login(Device pDevice, String pButton) {
		pDevice.tap("multiplayer");
		pDevice.tap("\"" + pButton + "\"");
	}

	static void facebook(Device pDevice) {
		login(pDevice, "Facebook");
		assertTrue(pDevice.print(), pDevice.waitFor(LobbyScreen.class, 10));
	}

	static void google(Device pDevice, String pAccount) {
		login(pDevice, "Google");
		pDevice.waitSeconds(1.5f);
		assertTrue(pDevice.events().contains("account chooser open"));
		pDevice.account(pAccount);
		if (pAccount != null) {
			assertTrue(pDevice.print(), pDevice.waitFor(LobbyScreen.class, 10));
		}
	}

	static Preferences prefs() {
		return Gdx.app.getPreferences("PREFS_LINEUP");
	}

	static Profile local() {
		return Profile.getProfile();
	}

	static Profile stored(Jedis pRedis, String pEmail) {
		return Profile.toProfile(pRedis.hget("lineup_profiles", pEmail));
	}
}
