package com.lordalin.lineup.screens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.RandomXS128;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.lordalin.lineup.device.Device;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.ui.ScoreLabel;

/**
 * Test helper: reads the Box actors the gameplay screen shows, as a player reads the screen, to plan
 * drags in screen pixels.
 */
public final class Board {

	private Board() {
	}

	/** The target row's boxes shown, left to right, once they have come in (not while they slide). */
	public static List<Box> target(Device pDevice) {
		List<Box> target = boxes(pDevice.stage(), true);
		target.removeIf((Box pBox) -> pBox.group.getActions().size > 0);
		target.sort(Comparator.comparing((Box pBox) -> centre(pDevice, pBox).x));
		return target;
	}

	/** The drag through the board boxes whose colours copy the target, a point for each cell. */
	static float[] copy(Device pDevice) {
		List<Box> target = target(pDevice);
		float[] points = new float[target.size() * 2];
		for (int k = 0; k < target.size(); k++) {
			Vector2 centre = centre(pDevice, box(pDevice, target.get(k).i, target.get(k).j));
			points[2 * k] = centre.x;
			points[2 * k + 1] = centre.y;
		}
		return points;
	}

	/** The board box at row i, column j. */
	public static Box box(Device pDevice, int pI, int pJ) {
		for (Box box : boxes(pDevice.stage(), false)) {
			if (box.i == pI && box.j == pJ) {
				return box;
			}
		}
		throw new IllegalStateException("no board box " + pI + "," + pJ + "\n" + pDevice.print());
	}

	static Vector2 centre(Device pDevice, Actor pActor) {
		return Device.centre(pDevice.stage(), pActor);
	}

	/** Plays the shown target by copying it, then waits for the next one. */
	static void play(Device pDevice) {
		List<Box> target = target(pDevice);
		pDevice.drag(copy(pDevice));
		next(pDevice, target);
	}

	/** Draws frames until a target other than pOld has come in, or a modal shows. */
	static void next(Device pDevice, List<Box> pOld) {
		for (int k = 0; k < 50 && !pDevice.shows("btn_menu"); k++) {
			List<Box> target = target(pDevice);
			if (!target.isEmpty() && target.stream().noneMatch((Box pBox) -> pOld.stream().anyMatch((Box pOldBox) -> pOldBox == pBox))) {
				return;
			}
			pDevice.waitSeconds(0.1f);
		}
	}

	/** The number the countdown shows beside the timer. */
	static String timer(Device pDevice) {
		Vector2 timer = centre(pDevice, pDevice.find("timer").get(0));
		for (Actor actor : pDevice.stage().getActors()) {
			if (actor instanceof Label && centre(pDevice, actor).dst(timer) < 10) {
				return ((Label) actor).getText().toString();
			}
		}
		throw new IllegalStateException("no countdown\n" + pDevice.print());
	}

	/** The score the top of the screen shows, once it has stopped counting. */
	public static int score(Device pDevice) {
		for (Actor actor : pDevice.stage().getActors()) {
			if (actor instanceof ScoreLabel) {
				String shown;
				do {
					shown = ((ScoreLabel) actor).getText().toString();
					pDevice.waitSeconds(0.2f);
				} while (!shown.equals(((ScoreLabel) actor).getText().toString()));
				return Integer.parseInt(shown);
			}
		}
		throw new IllegalStateException("no score\n" + pDevice.print());
	}

	/** Seeds the game's random numbers so that its next roll out of 101 falls below pLimit. */
	public static void nextRollBelow(int pLimit) {
		RandomXS128 roll = new RandomXS128();
		long seed = 0;
		do {
			roll.setSeed(++seed);
		} while (roll.nextInt(101) >= pLimit);
		MathUtils.random.setSeed(seed);
	}

	private static List<Box> boxes(Stage pStage, boolean pSequence) {
		List<Box> boxes = new ArrayList<Box>();
		collect(pStage.getRoot(), pSequence, boxes);
		return boxes;
	}

	private static void collect(Actor pActor, boolean pSequence, List<Box> pBoxes) {
		if (!pActor.isVisible()) {
			return;
		}
		if (pActor instanceof Box && ((Box) pActor).sequence == pSequence) {
			pBoxes.add((Box) pActor);
		}
		if (pActor instanceof Group) {
			for (Actor child : ((Group) pActor).getChildren()) {
				collect(child, pSequence, pBoxes);
			}
		}
	}
}
