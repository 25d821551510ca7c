/*
 * Robolectric tests of the level list: play() seeds PREFS_LINEUP with the last level played and
 * the completed levels, starts the game and taps Play. assertPage identifies the current page by
 * its title, its page dot in the _over form and the count of unlocked and locked tiles in that
 * page's colour, while drags turn pages and taps open levels.
 */
package com.lordalin.lineup.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordalin.lineup.device.Device;

/**
 * The level list behind the menu's Play: four coloured pages of 32 levels that swipe and fling,
 * opening at the last level played, with the levels after the completed ones unlocked.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelsScreenTest {

	private Device mDevice;

	/** Starts the game with that level played last and those completed, and taps Play. */
	private void play(int pLastPlayed, int... pCompleted) {
		// Committed before Device.start, so the list reads these values when it opens.
		SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE).edit();
		prefs.putInt("prefs_last_level_made", pLastPlayed);
		for (int level : pCompleted) {
			prefs.putBoolean("prefs_level_made_" + level, true);
		}
		prefs.commit();
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		mDevice.tap("play");
	}

	private void assertPage(String pTitle, String pColour) {
		String print = mDevice.print();
		assertTrue(print, mDevice.screen() instanceof LevelsScreen);
		assertTrue(print, mDevice.shows("\"" + pTitle + "\""));
		// The current page's dot shows only in its _over form, never plain.
		assertEquals(print, 1, mDevice.find("dot_" + pColour + "_over").size());
		assertEquals(print, 0, mDevice.find("dot_" + pColour).size());
		// With nothing completed on the page, only its first level is unlocked and the other 31
		// are locked.
		assertEquals(print, 1, mDevice.find("level_box_" + pColour).size());
		assertEquals(print, 31, mDevice.find("level_box_" + pColour + "_locked").size());
	}

	@Test
	public void playShowsFourColouredPagesThatSwipeAndFlingAndBackReturnsToTheMenu() {
		play(1);
		assertPage("Beginner", "green");
		// A long drag from right to left turns to the next page.
		mDevice.drag(440, 400, 340, 400, 240, 400, 140, 400, 40, 400);
		assertPage("Intermediate", "blue");
		// A short 60-pixel drag also turns a page.
		mDevice.drag(300, 400, 240, 400);
		assertPage("Advanced", "purple");
		mDevice.drag(300, 400, 240, 400);
		assertPage("Expert", "magenta");
		mDevice.drag(300, 400, 240, 400);
		// At the last page a further drag leaves the list on Expert.
		assertPage("Expert", "magenta");
		// A drag from left to right turns back one page.
		mDevice.drag(40, 400, 240, 400, 440, 400);
		assertPage("Advanced", "purple");
		mDevice.back();
		assertTrue(mDevice.screen() instanceof MenuScreen);
	}

	@Test
	public void theListOpensAtTheLastLevelPlayedAndOnlyUnlockedLevelsOpen() {
		play(40, 40);
		// Level 33 opens as the first of its page, 40 as completed, 41 and 42 as following it.
		assertTrue(mDevice.shows("\"Intermediate\""));
		assertEquals(4, mDevice.find("level_box_blue").size());
		// Tiles 11 and 7 on this page, levels 43 and 39, are locked, so these taps leave the list
		// shown.
		mDevice.tap("\"11\"");
		mDevice.tap("\"7\"");
		assertTrue(mDevice.screen() instanceof LevelsScreen);
		mDevice.tap("\"10\"");
		assertTrue(mDevice.print(), mDevice.shows("\"Intermediate - 10\""));
		// Opening tile 10 saves level 32 + 10 = 42 as the last level played.
		assertEquals(42, RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE).getInt("prefs_last_level_made", 0));
		mDevice.back();
		// The menu button in the pause modal returns to the list on the page of the level just
		// opened.
		mDevice.tap("btn_menu");
		assertTrue(mDevice.shows("\"Intermediate\""));
		assertFalse(mDevice.shows("level_box_green"));
		mDevice.back();
		assertTrue(mDevice.screen() instanceof MenuScreen);
	}
}
