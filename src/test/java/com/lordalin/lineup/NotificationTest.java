/*
 * Tests the notification server round trip at game start. Each test writes a signal file for a
 * local server and launches the game, waiting for the server's reply before the menu. The device
 * data the game posted and the preferences and modals the signals produce are then checked.
 * Relaunching within one test shows how each modal is remembered by its hash. It also shows that a
 * modal's cancel options either close it or end the game.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.notification.NotificationServer;
import com.lordalin.lineup.screens.MenuScreen;

/**
 * Server messages: at start the device data goes to the notification server; the menu shows each
 * modal signal once per hash and applies each pref signal.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private File mSignal;
	private NotificationServer mServer;
	private Device mDevice;

	@Before
	public void server() throws IOException {
		// A temporary file holds the signals the server returns. Each test rewrites it before
		// launching.
		mSignal = File.createTempFile("signal", ".json");
		mServer = NotificationServer.start(mSignal);
	}

	@After
	public void stop() {
		// The server is stopped before its file is deleted.
		mServer.stop();
		mSignal.delete();
	}

	@Test
	public void theDeviceDataIsPostedTheModalShowsOnceAndItsLinkOpensThePrefsApply() throws IOException {
		// One modal and three preferences, one of each value type the pref signal takes.
		signal(modal("news_1", "not_again"),
				"{\"type\":\"pref\",\"key\":\"prefs_a\",\"var\":\"int\",\"value\":7}",
				"{\"type\":\"pref\",\"key\":\"prefs_b\",\"var\":\"bool\",\"value\":true}",
				"{\"type\":\"pref\",\"key\":\"prefs_c\",\"var\":\"str\",\"value\":\"x\"}");
		launch();
		Map<String, String> post = mServer.lastPost();
		assertEquals("com.lordalin.lineup", post.get("app_package"));
		assertEquals("google_play", post.get("provider"));
		assertEquals("Android", post.get("platform"));
		assertEquals("1", post.get("run_count"));
		// Only the length of the hash is checked, not its value.
		assertEquals(32, post.get("hash").length());
		assertEquals(7, Device.prefs().getInt("prefs_a", 0));
		assertTrue(Device.prefs().getBoolean("prefs_b", false));
		assertEquals("x", Device.prefs().getString("prefs_c", null));
		assertTrue(mDevice.print(), mDevice.shows("\"Title news_1\""));
		// Drains earlier events, so the next read shows only what the OK tap caused.
		mDevice.events();
		mDevice.tap("modal_button_ok");
		assertTrue(mDevice.events().contains("opened https://lineup.example/news"));
		assertFalse(mDevice.shows("modal_body"));
		// The second run counts 2 and shows no modal, because this hash was already shown.
		launch();
		assertEquals("2", mServer.lastPost().get("run_count"));
		assertFalse(mDevice.shows("modal_body"));
	}

	@Test
	public void oneModalAtATimeCancelClosesItAndTheCancelableOptionEndsTheGame() throws IOException {
		signal(modal("a", "cancel"), modal("b", "cancelable"));
		launch();
		assertTrue(mDevice.shows("\"Title a\""));
		// Only one modal shows at a time, the first in the signal list.
		assertFalse(mDevice.print(), mDevice.shows("\"Title b\""));
		mDevice.tap("modal_button_cancel");
		assertFalse(mDevice.shows("modal_body"));
		launch();
		// Modal a was shown on the last launch, so b comes up now.
		assertTrue(mDevice.shows("\"Title b\""));
		mDevice.tap("modal_button_cancel");
		assertTrue(mDevice.ended());
	}

	/** A modal whose OK opens a page and whose cancel option is given. */
	private static String modal(String pHash, String pCancel) {
		// Option list: a link type with its page first, then an option of the given type.
		return "{\"type\":\"modal\",\"hash\":\"" + pHash + "\",\"title\":\"Title " + pHash
				+ "\",\"body\":\"Body\",\"option\":[{\"type\":\"link\",\"href\":\"https://lineup.example/news\"},"
				+ "{\"type\":\"" + pCancel + "\"}]}";
	}

	private void signal(String... pSignals) throws IOException {
		// Wraps the signals in one array under a signal key and writes the file as UTF-8.
		Files.write(mSignal.toPath(), ("{\"signal\":[" + String.join(",", pSignals) + "]}").getBytes("UTF-8"));
	}

	/** Closes the running game, if any, and starts it again; the reply comes before the menu. */
	private void launch() {
		// The previous game is closed first, so each launch counts as a new run.
		if (mDevice != null) {
			mDevice.close();
		}
		mDevice = Device.start();
		assertTrue(mDevice.waitForNotificationReply(10));
		mDevice.waitFor(MenuScreen.class, 30);
		mDevice.waitSeconds(0.5f);
	}
}
