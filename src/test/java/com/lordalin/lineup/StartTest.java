/*
 * Each test starts a fresh game in start() without waiting. A test therefore sees the splash first
 * and waits for the menu itself when it needs it.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.screens.SplashScreen;

/**
 * The start: splash while the assets load, then the menu; BACK and the exit modal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Device mDevice;

	@Before
	public void start() {
		mDevice = Device.start();
	}

	@Test
	public void splashThenMenuWithItsButtons() {
		// Checked right after the start, while the splash is still up.
		assertTrue(mDevice.screen() instanceof SplashScreen);
		assertTrue(mDevice.shows("splash_lordalin"));
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		for (String button : new String[] { "logo", "play", "facebook", "menu_sound_on", "remove_ads" }) {
			assertTrue(button + "\n" + mDevice.print(), mDevice.shows(button));
		}
	}

	@Test
	public void backShowsTheExitModalWhoseCancelClosesItAndOkEndsTheGame() {
		mDevice.waitFor(MenuScreen.class, 30);
		mDevice.back();
		assertTrue(mDevice.shows("\"Do you want to leave the game?\""));
		mDevice.tap("modal_button_cancel");
		assertFalse(mDevice.shows("modal_body"));
		// Cancel only closes the modal; the game keeps running.
		assertFalse(mDevice.ended());
		mDevice.back();
		mDevice.tap("modal_button_ok");
		assertTrue(mDevice.ended());
	}

	@Test
	public void backOnTheSplashEndsTheGame() {
		// BACK on the splash ends the game at once, without the exit modal.
		mDevice.back();
		assertTrue(mDevice.ended());
	}
}
