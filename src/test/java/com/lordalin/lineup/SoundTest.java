/*
 * Checks the three-state sound cycle through both the menu button and the pause modal's button.
 * After each tap it reads the button shown, the sounds_state preference and Device's effect
 * counter. Effects are counted from a snapshot taken before the first tap.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.screens.GameplayScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.utils.SoundsPlayer;

/**
 * The sound button: ON, FX, OFF, ON, saved in sounds_state; music in ON only, effects in ON and FX.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/** The player keeps the state in memory, which outlives the preferences of a test. */
	@After
	public void soundOn() {
		SoundsPlayer.getInstance().saveState(SoundsPlayer.SoundsState.ON);
	}

	@Test
	public void menuButtonCyclesTheStateMusicPlaysInOnOnlyAndEffectsInOnAndFx() {
		Device device = Device.start();
		device.waitFor(MenuScreen.class, 30);
		assertTrue(device.musicPlaying());
		// Effects follow the state before the tap: ON→FX adds 1, FX→OFF adds 1 and OFF→ON adds 0,
		// giving +1, +2, +2.
		int effects = device.effectsPlayed();
		device.tap("menu_sound_on");
		assertState(device, "menu_sound_fx", "FX", effects + 1);
		assertFalse(device.musicPlaying());
		device.tap("menu_sound_fx");
		assertState(device, "menu_sound_off", "OFF", effects + 2);
		assertFalse(device.musicPlaying());
		device.tap("menu_sound_off");
		assertState(device, "menu_sound_on", "ON", effects + 2);
		assertTrue(device.musicPlaying());
	}

	@Test
	public void gameplayModalButtonCyclesTheSameStateAndTheMenuShowsIt() {
		Device device = Device.start();
		device.waitFor(MenuScreen.class, 30);
		device.tap("play");
		device.tap("level_box_green");
		assertTrue(device.screen() instanceof GameplayScreen);
		// Two backs from the level open the pause modal with its sound button.
		device.back();
		device.back();
		int effects = device.effectsPlayed();
		device.tap("modal_sound_on");
		assertState(device, "modal_sound_fx", "FX", effects + 1);
		device.tap("modal_sound_fx");
		assertState(device, "modal_sound_off", "OFF", effects + 2);
		device.tap("modal_sound_off");
		device.tap("modal_sound_on");
		// OFF→ON adds nothing and ON→FX adds one, so the total is 3.
		assertState(device, "modal_sound_fx", "FX", effects + 3);
		device.tap("btn_menu");
		device.back();
		// The menu reads the same stored FX state, and music stays off.
		assertTrue(device.print(), device.shows("menu_sound_fx"));
		assertFalse(device.musicPlaying());
	}

	private static void assertState(Device pDevice, String pButton, String pState, int pEffects) {
		assertTrue(pDevice.print(), pDevice.shows(pButton));
		assertEquals(pState, Device.prefs().getString("sounds_state", null));
		assertEquals(pEffects, pDevice.effectsPlayed());
	}
}
