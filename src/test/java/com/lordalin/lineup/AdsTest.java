/*
 * Checks when ads appear during play. The test opens the first level, which loads one
 * interstitial. It steps back through the menus to see when the banner shows, then wins three
 * levels in a row by dragging each level's target across the board. The shared load and show
 * counters of the ad class are read before and after, so only changes made by this test count. The
 * private win and field helpers read the gameplay screen's private fields by reflection to find
 * the boxes to drag.
 */
package com.lordalin.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.math.Vector2;
import com.google.android.gms.ads.InterstitialAd;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.screens.GameplayScreen;
import com.lordalin.lineup.screens.MenuScreen;

/**
 * Ads: the banner shows with the gameplay modals, an interstitial is loaded when a level opens and
 * shown between levels.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void gameplayModalsShowTheBannerAndAnInterstitialShowsBetweenLevels() throws Exception {
		Device device = Device.start();
		device.waitFor(MenuScreen.class, 30);
		// Counters are read after the menu is up, so loads made at start-up are not counted.
		int loaded = InterstitialAd.loadedCount;
		int shown = InterstitialAd.shownCount;
		device.tap("play");
		device.tap("level_box_green");
		assertEquals(loaded + 1, InterstitialAd.loadedCount);
		// The first back leaves no banner. The second opens the modal that carries the sound
		// toggle, and only that modal brings the banner.
		device.back();
		assertFalse(device.bannerShown());
		device.back();
		assertTrue(device.print(), device.shows("modal_sound_on"));
		assertTrue(device.bannerShown());
		device.back();
		assertFalse(device.bannerShown());
		// Banner and win modal appear together after each of the three wins. The interstitial
		// count stays unchanged until the third next button is tapped.
		for (int level = 1; level <= 3; level++) {
			win(device);
			assertTrue(device.bannerShown());
			assertEquals(shown, InterstitialAd.shownCount);
			device.tap("btn_next");
			assertFalse(device.bannerShown());
		}
		assertEquals(shown + 1, InterstitialAd.shownCount);
		assertTrue(device.events().contains("interstitial ad shown"));
		assertTrue(device.print(), device.shows("\"Beginner - 4\""));
	}

	/** Drags the target sequence until the level is won, closing any help first. */
	@SuppressWarnings("unchecked")
	private static void win(Device pDevice) throws ReflectiveOperationException {
		// Ten drags at most, so a board that never wins fails the assertion on the level title
		// instead of looping forever.
		for (int drags = 0; drags < 10 && !pDevice.shows("btn_next"); drags++) {
			if (pDevice.shows("modal_button_ok")) {
				pDevice.tap("modal_button_ok");
			}
			List<Box> target = (List<Box>) field("sequenceRandom").get(pDevice.screen());
			Box[][] board = (Box[][]) field("mBoxMatrix").get(pDevice.screen());
			// An empty target means the sequence is not dealt yet, so the loop waits half a second
			// and tries again.
			if (target.isEmpty()) {
				pDevice.waitSeconds(0.5f);
				continue;
			}
			float[] points = new float[target.size() * 2];
			for (int i = 0; i < target.size(); i++) {
				// Each target box gives its row and column, and the point is taken from the box at
				// that cell of the board, not from the target row itself.
				Vector2 centre = Device.centre(pDevice.stage(), board[target.get(i).i][target.get(i).j]);
				points[2 * i] = centre.x;
				points[2 * i + 1] = centre.y;
			}
			pDevice.drag(points);
			pDevice.waitSeconds(1.5f);
		}
	}

	/**
	 * Looked up on the declared class, so the fields must be declared by that screen itself.
	 */
	private static Field field(String pName) throws NoSuchFieldException {
		Field field = GameplayScreen.class.getDeclaredField(pName);
		field.setAccessible(true);
		return field;
	}
}
