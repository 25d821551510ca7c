/*
 * Robolectric tests that drive the game through a Device from Online.menu, open the friends'
 * scores screen and check the layout by comparing the screen y of actors found by their text.
 * scores() logs in through Online.facebook, goes back to the menu, taps the Facebook button and
 * waits for ScoresScreen. rowY reads the first match of a text and barY the last, so the same
 * number can be told apart in the list and in the player's bar. The won-level test builds its drag
 * with path(), extend() and boxes(), a depth-first search over board cells for adjacent boxes
 * whose colours follow the target.
 */
package com.lordalin.lineup.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.screens.GameplayScreen;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.screens.MenuScreen;
import com.lordalin.lineup.screens.ScoresScreen;

import redis.clients.jedis.Jedis;

/**
 * The friends' scores behind the menu's Facebook button, and a won level's gain sent to Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	/**
	 * Opened in start and closed in end, once per test.
	 */
	private Jedis mRedis;
	/**
	 * Set by each test from Online.menu; the helpers read it, so they may only run after that
	 * assignment.
	 */
	private Device mDevice;

	@Before
	public void start() {
		mRedis = Online.redis();
	}

	@After
	public void end() {
		// Runs after every test, including those that first passed their own strings to
		// Online.graph.
		Online.sampleGraph();
		mRedis.close();
	}

	@Test
	public void theFacebookButtonOpensThePageThenWithASessionTheScoresByRank() {
		mDevice = Online.menu();
		mDevice.tap("facebook");
		assertTrue(mDevice.events().contains("opened http://www.facebook.com/examplegame"));
		scores();
		// Each rank is paired with its row by equal screen y within 8 pixels; rowY takes the first
		// match, so this "3" is the list's rank rather than the bar's position.
		assertEquals(rowY("\"1\""), rowY("\"Elena Popescu\""), 8);
		assertEquals(rowY("\"2\""), rowY("\"Ana Dumitru\""), 8);
		assertEquals(rowY("\"3\""), rowY("\"Alin Marin Lord\""), 8);
		assertEquals(rowY("\"4\""), rowY("\"980\""), 8);
		assertTrue(mDevice.shows("\"Alin L.\""));
		// barY takes the last match, so this "3" is the bar's position even though rank 3 also
		// shows in the list above.
		assertEquals(barY("\"Position:\""), barY("\"3\""), 2);
		assertEquals(barY("\"Score:\""), barY("\"1250\""), 2);
	}

	@Test
	public void aPlayerWithoutAScoreSeesADash() throws IOException {
		// After this call the player's bar is expected to show "-" in place of a score.
		Online.graph("{\"user\": \"" + Online.ME + "\", \"score\": 1250},", "");
		mDevice = Online.menu();
		scores();
		assertTrue(mDevice.shows("\"Mihai Ionescu\""));
		assertEquals(barY("\"Score:\""), barY("\"-\""), 2);
	}

	@Test
	public void aFailedScoresRequestClosesTheLoadingModalAndTellsOfIt() throws IOException {
		Online.graph("\"appId\": \"YOUR_FACEBOOK_APP_ID\"", "\"appId\": \"100\"");
		mDevice = Online.menu();
		scores();
		// The stage print is the failure message, so a missing text shows what was on screen
		// instead.
		assertTrue(mDevice.print(), mDevice.shows("\"Something went wrong. Please try again.\""));
		// The loading modal must be gone, not just covered by the error text.
		assertFalse(mDevice.shows("loading_bkg"));
	}

	/**
	 * Level 1 won through the board: the gain is added to the Facebook score, seen after a new start
	 * where the multiplayer button opens the session again.
	 */
	@Test
	public void aWonLevelAddsItsPointsToTheFacebookScore() throws IOException {
		Online.graph("", "");
		mDevice = Online.menu();
		Online.facebook(mDevice);
		mDevice.back();
		mDevice.tap("play");
		// The first actor labelled "1" is level 1's tile, tapped at its stage centre.
		Vector2 first = Device.centre(mDevice.stage(), mDevice.find("\"1\"").get(0));
		mDevice.tap(first.x, first.y);
		assertTrue(mDevice.waitFor(GameplayScreen.class, 5));
		// Closes the help modal the level opens with, before any drag.
		mDevice.tap("modal_button_ok");
		// Up to ten drags, each followed by 3 seconds, stopping at the first nonzero stored points
		// for level 1; the loop needs the value to read 0 until the win stores it.
		for (int i = 0; i < 10 && Online.prefs().getInteger("prefs_level_points_1") == 0; i++) {
			mDevice.drag(path());
			mDevice.waitSeconds(3);
		}
		// The gain the Facebook score must grow by: 90 points here would make the bar show 1250 +
		// 90 = 1340.
		int points = Online.prefs().getInteger("prefs_level_points_1");
		assertTrue(points > 0);
		mDevice.waitSeconds(1);
		// A new device from Online.menu, so the expected score has to come back from Facebook
		// rather than from this run's screens.
		mDevice = Online.menu();
		// The lobby opens the session again; back then returns to the menu for the Facebook
		// button.
		mDevice.tap("multiplayer");
		assertTrue(mDevice.waitFor(LobbyScreen.class, 5));
		mDevice.back();
		mDevice.tap("facebook");
		assertTrue(mDevice.waitFor(ScoresScreen.class, 5));
		mDevice.waitSeconds(1);
		assertEquals(mDevice.print(), barY("\"Score:\""), barY("\"" + (1250 + points) + "\""), 2);
	}

	/** Logs in with Facebook, back to the menu, and its Facebook button. */
	private void scores() {
		Online.facebook(mDevice);
		mDevice.back();
		// Confirms that back left the login and reached the menu before the button is tapped.
		assertTrue(mDevice.screen() instanceof MenuScreen);
		mDevice.tap("facebook");
		assertTrue(mDevice.waitFor(ScoresScreen.class, 5));
		// One second for the scores to arrive and lay out after the screen shows.
		mDevice.waitSeconds(1);
	}

	/** Screen y of the first actor shown with that text: in the list. */
	private float rowY(String pText) {
		List<Actor> found = mDevice.find(pText);
		// Fails with the text sought and a stage print rather than an index error on get(0).
		assertTrue(pText + "\n" + mDevice.print(), !found.isEmpty());
		return Device.centre(mDevice.stage(), found.get(0)).y;
	}

	/** Screen y of the last actor shown with that text: in the player's bar. */
	private float barY(String pText) {
		List<Actor> found = mDevice.find(pText);
		assertTrue(pText + "\n" + mDevice.print(), !found.isEmpty());
		return Device.centre(mDevice.stage(), found.get(found.size() - 1)).y;
	}

	/** Screen points through board boxes whose colours copy the target, left to right. */
	private float[] path() {
		List<Box> target = new ArrayList<Box>();
		List<Box> board = new ArrayList<Box>();
		boxes(mDevice.stage().getRoot(), target, board);
		// Sorted by stage x, so target entry k holds the k-th colour from the left, which is what
		// extend matches path cell k against.
		target.sort(Comparator.comparingDouble(pBox -> pBox.localToStageCoordinates(new Vector2()).x));
		List<Box> path = new ArrayList<Box>();
		// Each board box is tried as the first cell; if none extends to a full path, path stays
		// empty and the size assertion below fails with a stage print.
		for (Box first : board) {
			if (extend(path, first, target, board)) {
				break;
			}
		}
		assertEquals(mDevice.print(), target.size(), path.size());
		// Two floats per cell, x then y, the form drag takes: three cells give six values.
		float[] points = new float[path.size() * 2];
		for (int i = 0; i < path.size(); i++) {
			Vector2 centre = Device.centre(mDevice.stage(), path.get(i));
			points[2 * i] = centre.x;
			points[2 * i + 1] = centre.y;
		}
		return points;
	}

	/**
	 * Adds pBox as the next cell only if it has the colour of the target entry at the path's
	 * current length, is not already in the path and is one row or one column from the last cell;
	 * it then tries every board box as the following cell and, on a dead end, removes pBox and
	 * returns false with the path as it was.
	 */
	private static boolean extend(List<Box> pPath, Box pBox, List<Box> pTarget, List<Box> pBoard) {
		Box last = pPath.isEmpty() ? null : pPath.get(pPath.size() - 1);
		// Adjacency is a taxicab distance of 1: from (1,1), cell (1,2) gives 0 + 1 = 1 and is
		// taken, while the diagonal (2,2) gives 2 and is refused.
		if (pBox.colorBox != pTarget.get(pPath.size()).colorBox || pPath.contains(pBox)
				|| last != null && Math.abs(last.i - pBox.i) + Math.abs(last.j - pBox.j) != 1) {
			return false;
		}
		pPath.add(pBox);
		for (Box next : pBoard) {
			// The length check comes first, so once the last cell is added no further recursion
			// runs and true unwinds through every caller with the path kept.
			if (pPath.size() == pTarget.size() || extend(pPath, next, pTarget, pBoard)) {
				return true;
			}
		}
		// Backtracks, so the caller's next candidate starts from the shorter path.
		pPath.remove(pPath.size() - 1);
		return false;
	}

	private static void boxes(Group pGroup, List<Box> pTarget, List<Box> pBoard) {
		for (Actor actor : pGroup.getChildren()) {
			// Hidden boxes are left out of both lists.
			if (actor instanceof Box && actor.isVisible()) {
				// A target box already marked (correct) belongs to the copied target, on its way out.
				if (!((Box) actor).sequence) {
					pBoard.add((Box) actor);
				} else if (((Box) actor).group.getChildren().size == 1) {
					pTarget.add((Box) actor);
				}
			} else if (actor instanceof Group) {
				boxes((Group) actor, pTarget, pBoard);
			}
		}
	}
}
