/*
 * Robolectric tests that open levels through the menu and level list, then play them with the
 * Board helper's drags and taps and read back the score, hearts, countdown, goal text, sounds and
 * the PREFS_LINEUP preferences the game saves to. open() seeds the last level and the completion
 * of the one before before Device.start, so the list opens on that level's page with its tile
 * unlocked, and Board.next then waits for a first target. A few tests build a screen, modal or
 * model object directly instead, and one wraps the pause modal's close callback through reflection
 * to count resumes.
 */
package com.lordalin.lineup.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.SharedPreferences;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.RectActor;
import com.lordalin.lineup.model.WinActor;
import com.lordalin.lineup.screens.modals.GameplayModal;
import com.lordalin.lineup.screens.modals.HelpModal;
import com.lordalin.lineup.utils.AndroidXmlParser;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.ScreenManager;

/**
 * A level from the level list: its help, copying targets to a win, wrong drags to a loss, the
 * countdown, pause and reload, and the next level.
 */
@RunWith(RobolectricTestRunner.class)
public class GameplayScreenTest {

	/**
	 * Set by open or by a test's own Device.start; every helper reads it.
	 */
	private Device mDevice;

	/**
	 * The tests both seed and check the game's saved progress through this file.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE);
	}

	/** Opens that level from the level list, the one before it completed so that it is unlocked. */
	private void open(int pLevel) {
		// commit writes synchronously, so the values are stored before the game starts: open(33)
		// sets the last level to 33 and marks 32 completed.
		prefs().edit().putInt("prefs_last_level_made", pLevel).putBoolean("prefs_level_made_" + (pLevel - 1), true).commit();
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		mDevice.tap("play");
		// Tiles are labelled by place on a page of 32: level 33 gives "1", level 32 gives "32" and
		// level 128 gives (127 % 32) + 1 = 32.
		mDevice.tap("\"" + ((pLevel - 1) % 32 + 1) + "\"");
		// An empty old list lets any target that comes in end the wait.
		Board.next(mDevice, new ArrayList<Box>());
	}

	private boolean shows(String pText) {
		return mDevice.shows("\"" + pText + "\"");
	}

	/** The hearts shown once they have faded (0.5 s). */
	private int hearts() {
		mDevice.waitSeconds(0.5f);
		return mDevice.find("heart").size();
	}

	private void tapBoard() {
		// A tap on the top-left cell is a one-cell drag that copies no target.
		Vector2 box = Board.centre(mDevice, Board.box(mDevice, 0, 0));
		List<Box> target = Board.target(mDevice);
		mDevice.tap(box.x, box.y);
		Board.next(mDevice, target);
	}

	private boolean winShows() {
		for (Actor actor : mDevice.stage().getActors()) {
			if (actor instanceof WinActor) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theHelpShowsFirstWithItsAnimatedPreviewAndOkStartsTheGame() {
		open(1);
		assertTrue(shows("How to play"));
		assertTrue(shows("Line them up"));
		assertTrue(shows("Drag your finger over adjacent boxes to repeat the colour sequence shown at the top."));
		// While the help is up no target has come in.
		assertTrue(Board.target(mDevice).isEmpty());
		Set<Vector2> hand = new HashSet<Vector2>();
		// Eight samples 0.25 s apart, 2 s in all; since Vector2 compares by value, more than one
		// entry in the set means the hand moved.
		for (int k = 0; k < 8; k++) {
			// The hand fades between its moves.
			for (Actor shown : mDevice.find("hand")) {
				hand.add(Board.centre(mDevice, shown));
			}
			mDevice.waitSeconds(0.25f);
		}
		assertTrue(hand.size() > 1);
		mDevice.tap("modal_button_ok");
		Board.next(mDevice, new ArrayList<Box>());
		assertFalse(shows("How to play"));
		assertEquals(3, Board.target(mDevice).size());
		assertTrue(shows("Goal  0 / 3"));
	}

	/**
	 * Help pages one after another on one modal, as levels opened with Next show them: each page
	 * closed leaves nothing running, and the next shows the 3x3 matrix in place and in its colors,
	 * with only its own preview, copied from the middle row.
	 */
	@Test
	public void aClosedHelpPageLeavesTheNextPageItsOwnMatrixAndPreview() {
		open(2);
		// A second help modal on the level's stage, found again through its name so its boxes can
		// be read.
		HelpModal help = new HelpModal(mDevice.stage());
		help.setName("help_test");
		Group group = mDevice.stage().getRoot().findActor("help_test");
		// The corner box's centre before any page, to check later that the matrix is put back in
		// place.
		Vector2 corner = Board.centre(mDevice, group.findActor("Box 00"));
		// Pages are closed at once or after different waits, so each close happens at some other
		// point of an animation.
		help.animateFourTimesFour("", "");
		help.close();
		help.animateFourTimesFour("", "");
		help.close();
		help.animateWildcard("", "");
		mDevice.waitSeconds(1.5f);
		help.close();
		help.animateColorChanging("", "");
		mDevice.waitSeconds(2.5f);
		help.close();
		help.animateColorChanging("", "");
		mDevice.waitSeconds(1.25f);
		help.close();
		help.animateSequenceDisappear("", "");
		mDevice.waitSeconds(1);
		help.close();
		help.animateBending("", "");
		help.close();
		// Two more seconds for anything a close left running to still hold an action.
		mDevice.waitSeconds(2);
		assertFalse(acting(group));
		help.animateInitial("", "");
		assertEquals(corner.x, Board.centre(mDevice, group.findActor("Box 00")).x, 0.5f);
		assertEquals(corner.y, Board.centre(mDevice, group.findActor("Box 00")).y, 0.5f);
		List<Box> matrix = new ArrayList<Box>();
		List<Box> preview = new ArrayList<Box>();
		shown(group, matrix, preview);
		assertEquals(9, matrix.size());
		for (Box box : matrix) {
			// Matrix colours follow ColorBox order row by row: the box at row 1, column 2 should
			// hold values()[1 * 3 + 2], the sixth colour.
			ColorBox loaded = ColorBox.values()[box.i * 3 + box.j];
			assertEquals(loaded, box.colorBox);
			assertSame(AssetsHandler.findRegion("box_" + loaded.toString().toLowerCase()), ((TextureRegionDrawable) box.getDrawable()).getRegion());
		}
		assertEquals(3, preview.size());
		for (int j = 0; j < 3; j++) {
			// The preview copies the middle row, so its three boxes hold colours 3, 4 and 5 in
			// order.
			assertEquals(ColorBox.values()[3 + j], preview.get(j).colorBox);
		}
	}

	/** The matrix and preview boxes shown, each in full, the preview in its left-to-right order. */
	private static void shown(Group pGroup, List<Box> pMatrix, List<Box> pPreview) {
		for (Actor actor : pGroup.getChildren()) {
			// Only visible, fully opaque actors count, so boxes faded out by a closed page are
			// left out, and hidden or faded groups are not entered.
			if (actor.isVisible() && actor.getColor().a == 1) {
				if (actor instanceof Box) {
					(actor.getScaleX() == 0.5f ? pMatrix : pPreview).add((Box) actor);
				} else if (actor instanceof Group) {
					shown((Group) actor, pMatrix, pPreview);
				}
			}
		}
	}

	/**
	 * True as soon as this actor or any descendant, searched depth first, holds an action.
	 */
	private static boolean acting(Actor pActor) {
		if (pActor.getActions().size > 0) {
			return true;
		}
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				if (acting(child)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void copyingTargetsScoresToAWinThatAnimatesAndSavesTheLevelAndItsBest() {
		// A stored best of 30 lets the win's 90 count as a new record.
		prefs().edit().putInt("prefs_level_points_1", 30).commit();
		open(1);
		mDevice.tap(60, 600);
		Board.next(mDevice, new ArrayList<Box>());
		// The sounds() call before the drag lets the later read be checked from its start for this
		// drag's sounds.
		mDevice.sounds();
		Board.play(mDevice);
		// One copied target of level 1 is worth 30, so three give the 90 checked on the win.
		assertEquals(30, Board.score(mDevice));
		assertTrue(shows("Goal  1 / 3"));
		// One drag_over for each of the three cells.
		assertTrue(mDevice.sounds().subList(0, 3).stream().allMatch("drag_over"::equals));
		Board.play(mDevice);
		Board.play(mDevice);
		assertTrue(shows("You win!"));
		assertTrue(shows("90"));
		// The earlier best of 30 also shows beside the new 90.
		assertTrue(shows("30"));
		assertTrue(mDevice.shows("new_record"));
		assertTrue(winShows());
		assertTrue(mDevice.sounds().contains("win_game"));
		assertTrue(prefs().getBoolean("prefs_level_made_1", false));
		assertEquals(90, prefs().getInt("prefs_level_points_1", 0));
		// Reload from the win modal restarts the level with score and goal at zero.
		mDevice.tap("btn_reload");
		assertFalse(shows("You win!"));
		assertFalse(winShows());
		assertTrue(shows("Goal  0 / 3"));
		assertEquals(0, Board.score(mDevice));
	}

	@Test
	public void wrongDragsCostAHeartAndFiftyPointsAndTheThirdLosesSavingNothing() {
		open(1);
		// Back closes the level's help, as in the Next test.
		mDevice.back();
		Board.next(mDevice, new ArrayList<Box>());
		// One target copied first makes the score 30, so the wrong tap's 50 takes it to 30 - 50,
		// shown as 0.
		Board.play(mDevice);
		mDevice.sounds();
		tapBoard();
		assertEquals(2, hearts());
		assertEquals(0, Board.score(mDevice));
		assertTrue(mDevice.sounds().contains("lose_life"));
		tapBoard();
		// The third wrong drag leaves no hearts and ends the level.
		tapBoard();
		assertEquals(0, hearts());
		assertTrue(shows("You lose"));
		assertFalse(mDevice.shows("btn_next"));
		assertTrue(mDevice.sounds().contains("lose_game"));
		// A loss stores neither the completion nor the points.
		assertFalse(prefs().contains("prefs_level_made_1"));
		assertFalse(prefs().contains("prefs_level_points_1"));
	}

	@Test
	public void theCountdownRunsAndAtZeroTheTargetCountsAsMissed() {
		open(32);
		// Level 32 starts its countdown at 16.
		assertEquals("16", Board.timer(mDevice));
		Board.play(mDevice);
		int score = Board.score(mDevice);
		// Checked as a range, above 100 and at most 160, rather than one value.
		assertTrue(score + "", score > 100 && score <= 160);
		mDevice.waitSeconds(3);
		// At least two seconds have passed on the countdown.
		assertTrue(Integer.parseInt(Board.timer(mDevice)) <= 14);
		mDevice.sounds();
		List<Box> target = Board.target(mDevice);
		// The body is empty because hearts() itself waits 0.5 s, so this waits up to 40 × 0.5 = 20
		// s for the timeout to cost a heart.
		for (int k = 0; k < 40 && hearts() == 3; k++) {
		}
		Board.next(mDevice, target);
		mDevice.waitSeconds(0.5f);
		List<String> sounds = mDevice.sounds();
		// indexOf gives -1 when a sound is missing, so a timeout with no lose_life after it also
		// fails.
		assertTrue(sounds.toString(), sounds.indexOf("timeout") >= 0 && sounds.indexOf("timeout") < sounds.indexOf("lose_life"));
		assertEquals(2, hearts());
		// The missed target costs the same 50 points as a wrong drag.
		assertEquals(score - 50, Board.score(mDevice));
		assertTrue(shows("Goal  1 / 7"));
		// The countdown starts again for the next target.
		assertTrue(Integer.parseInt(Board.timer(mDevice)) >= 14);
	}

	@Test
	public void pauseHoldsTheCountdownAndReloadRestartsTheLevel() throws Exception {
		open(32);
		Board.play(mDevice);
		mDevice.tap("pause");
		// The title shows twice while paused, once with the pause modal up.
		assertEquals(2, mDevice.find("\"Beginner - 32\"").size());
		String held = Board.timer(mDevice);
		mDevice.waitSeconds(2);
		// No time passes on the countdown while paused.
		assertEquals(held, Board.timer(mDevice));
		// The pause modal's close callback is wrapped, so the tap on modal_close can be counted
		// while the wrapper still calls the original and resumes the game.
		Field field = GameplayScreen.class.getDeclaredField("mGameplayModal");
		field.setAccessible(true);
		final GameplayModal pause = (GameplayModal) field.get(mDevice.screen());
		final Callback<Object> resume = pause.closeCallback;
		final int[] resumed = new int[1];
		pause.closeCallback = (Object pValue) -> {
			resumed[0]++;
			resume.onCallback(pValue);
		};
		mDevice.tap("modal_close");
		assertEquals(1, resumed[0]);
		mDevice.waitSeconds(2.5f);
		assertTrue(Integer.parseInt(Board.timer(mDevice)) < Integer.parseInt(held));
		tapBoard();
		mDevice.sounds();
		// The reload button restarts mid-level: refresh sound, score 0, three hearts and the goal
		// at zero.
		mDevice.tap("reload");
		mDevice.waitSeconds(0.5f);
		assertTrue(mDevice.sounds().contains("refresh"));
		assertEquals(0, Board.score(mDevice));
		assertEquals(3, hearts());
		assertTrue(shows("Goal  0 / 7"));
		Board.play(mDevice);
		// Back opens the pause modal, a second back closes it and a third opens it again for its
		// reload and menu buttons.
		mDevice.back();
		assertTrue(mDevice.shows("modal_close"));
		mDevice.back();
		assertFalse(mDevice.shows("modal_close"));
		mDevice.back();
		mDevice.tap("btn_reload");
		assertFalse(mDevice.shows("modal_close"));
		assertTrue(shows("Goal  0 / 7"));
		mDevice.back();
		mDevice.tap("btn_menu");
		assertTrue(mDevice.screen() instanceof LevelsScreen);
	}

	@Test
	public void nextOpensTheFollowingLevelInPlaceWithItsHelp() {
		open(6);
		// Level 6 takes six copied targets to win.
		for (int k = 0; k < 6; k++) {
			Board.play(mDevice);
		}
		assertTrue(shows("You win!"));
		assertFalse(mDevice.shows("new_record"));
		Screen screen = mDevice.screen();
		mDevice.tap("btn_next");
		// Next keeps the same GameplayScreen instance and loads level 7 into it.
		assertSame(screen, mDevice.screen());
		assertTrue(shows("Beginner - 7"));
		assertTrue(shows("Turn the corner"));
		mDevice.back();
		Board.next(mDevice, new ArrayList<Box>());
		assertTrue(shows("Goal  0 / 4"));
		assertEquals(3, Board.target(mDevice).size());
	}

	@Test
	public void nextAfterTheLastLevelOfAGroupOpensTheListAtTheNextPage() {
		open(32);
		// Level 32 takes seven targets, the last of its page.
		for (int k = 0; k < 7; k++) {
			Board.play(mDevice);
		}
		mDevice.tap("btn_next");
		assertTrue(mDevice.screen() instanceof LevelsScreen);
		assertTrue(shows("Intermediate"));
		// The saved last level moves on to 33 though level 33 was never opened.
		assertEquals(33, prefs().getInt("prefs_last_level_made", 0));
	}

	@Test
	public void nextAfterLevel128OpensTheList() {
		open(128);
		// Level 128 takes fifteen targets.
		for (int k = 0; k < 15; k++) {
			Board.play(mDevice);
		}
		mDevice.tap("btn_next");
		assertTrue(mDevice.screen() instanceof LevelsScreen);
		assertTrue(shows("Expert"));
	}

	@Test
	public void aTapOnTheTargetRowCostsAHeartButDoesNotFreezeAColourChangeLevel() {
		open(36);
		mDevice.back();
		Board.next(mDevice, new ArrayList<Box>());
		// The colour-change roll after the tap hits (level 36 recolours on 30 of 101).
		Board.nextRollBelow(30);
		Vector2 target = Board.centre(mDevice, Board.target(mDevice).get(0));
		List<Box> old = Board.target(mDevice);
		// A tap on the first target box rather than on the board.
		mDevice.tap(target.x, target.y);
		Board.next(mDevice, old);
		assertEquals(2, hearts());
		// Play goes on: the next copy still counts toward the goal.
		Board.play(mDevice);
		assertTrue(shows("Goal  1 / 6"));
	}

	@Test
	public void aDragPastAShorterTargetOnAWildcardLevelCostsAHeart() {
		open(47);
		// Reloads until the target is shorter than five, leaving room for a cell past it.
		while (Board.target(mDevice).size() == 5) {
			List<Box> old = Board.target(mDevice);
			mDevice.tap("reload");
			Board.next(mDevice, old);
		}
		float[] copy = Board.copy(mDevice);
		Box last = Board.target(mDevice).get(Board.target(mDevice).size() - 1);
		// The board cell one row above the last target cell's position, or the row below when that
		// cell is in row 0: (0,2) gives (1,2), and (3,1) gives (2,1).
		Vector2 beyond = Board.centre(mDevice, Board.box(mDevice, last.i == 0 ? 1 : last.i - 1, last.j));
		// The copy of the target with two more floats for that extra cell.
		float[] drag = java.util.Arrays.copyOf(copy, copy.length + 2);
		drag[copy.length] = beyond.x;
		drag[copy.length + 1] = beyond.y;
		mDevice.drag(drag);
		assertEquals(2, hearts());
		assertTrue(mDevice.screen() instanceof GameplayScreen);
	}

	@Test
	public void aBoardWithMoreRowsThanColumnsIsDealtAndPlayed() {
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		ArrayList<Level> levels = new AndroidXmlParser().parseLevels();
		// Level 2 on three rows of two boxes.
		Level level = levels.get(1);
		level.cols = 2;
		// Pushed straight onto the screen manager, bypassing the level list.
		ScreenManager.getInstance().pushScreen(new GameplayScreen(levels, level));
		Board.next(mDevice, new ArrayList<Box>());
		Board.play(mDevice);
		assertTrue(mDevice.print(), shows("Goal  1 / 4"));
	}

	@Test
	public void aColourIsFoundInAnyColumnOfAGridWiderThanItIsHigh() {
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		// One row of three boxes, RED in its last column.
		Box[][] grid = { { new Box(ColorBox.BLUE, 0, 0, 1), new Box(ColorBox.GREEN, 0, 1, 1), new Box(ColorBox.RED, 0, 2, 1) } };
		assertTrue(ColorBox.existsInMatrix(ColorBox.RED, grid));
	}

	@Test
	public void twoBarsKeepTheirOwnWidths() {
		mDevice = Device.start();
		assertTrue(mDevice.waitFor(MenuScreen.class, 30));
		RectActor wide = RectActor.getInstance(300, 20);
		RectActor narrow = RectActor.getInstance(100, 10);
		assertEquals(300, wide.getWidth(), 0);
		// The wide bar keeps 300 as its initial width after the narrow one is made.
		assertEquals(300, wide.getInitialWidth(), 0);
		assertEquals(100, narrow.getWidth(), 0);
	}
}
