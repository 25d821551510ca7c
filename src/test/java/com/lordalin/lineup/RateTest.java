/*
 * Launches the game several times in one test, closing the previous Device each time. The launch
 * count and rate settings live in shared preferences and carry from launch to launch. The tests
 * set prefs_counter_played directly to jump to a given launch.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.screens.MenuScreen;

/**
 * The rate prompt on every third launch: OK opens the store and stops it, cancel counts toward its
 * limit of two.
 */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

	private static final String PROMPT = "\"Do you like LineUp!?\"";

	@Test
	public void theThirdLaunchAsksToRateAndOkOpensTheStoreAndStopsThePrompt() {
		assertFalse(launch().shows(PROMPT));
		assertFalse(launch().shows(PROMPT));
		Device device = launch();
		assertTrue(device.print(), device.shows("\"Please rate it on Google Play. Thank you!\""));
		device.events();
		device.tap("modal_button_ok");
		assertTrue(device.events().contains("opened market://details?id=com.lordalin.lineup"));
		assertFalse(device.shows(PROMPT));
		assertFalse(Device.prefs().getBoolean("prefs_show_rate_message", true));
		// Makes the next launch the sixth, which is a prompt launch by count, so only the stored
		// OK keeps the prompt away.
		Device.prefs().edit().putInt("prefs_counter_played", 5).commit();
		assertFalse(launch().shows(PROMPT));
	}

	@Test
	public void onlyThePromptsOwnCancelCountsAndTheLimitHolds() {
		Device.prefs().edit().putInt("prefs_counter_played", 2).commit();
		Device device = launch();
		device.tap("modal_close");
		device.back();
		assertTrue(device.shows("\"Do you want to leave the game?\""));
		device.tap("modal_button_cancel");
		// Both the prompt's close and the exit modal's cancel happened, yet the limit is 1, so the
		// exit modal's cancel is not counted.
		assertEquals(1, Device.prefs().getInt("prefs_show_rate_message_limit", 0));
		Device.prefs().edit().putInt("prefs_counter_played", 5).commit();
		device = launch();
		assertTrue(device.shows(PROMPT));
		device.tap("modal_button_cancel");
		// The second cancel reaches the limit of two, so the ninth launch shows nothing.
		Device.prefs().edit().putInt("prefs_counter_played", 8).commit();
		assertFalse(launch().shows(PROMPT));
	}

	private Device mDevice;

	/** Closes the running game, if any, and starts it again up to its menu. */
	private Device launch() {
		// The previous game is closed before another starts.
		if (mDevice != null) {
			mDevice.close();
		}
		mDevice = Device.start();
		mDevice.waitFor(MenuScreen.class, 30);
		return mDevice;
	}
}
