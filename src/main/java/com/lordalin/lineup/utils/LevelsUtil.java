package com.lordalin.lineup.utils;

import com.badlogic.gdx.math.MathUtils;
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Level helpers for the gameplay screens: the board scale, the level that follows another, and the
 * random targets the player traces on the board.
 */
public class LevelsUtil {

	/** Board group size, inner margin and total gap between boxes, in hidef pixels (GameplayScreen). */
	private static final float BOARD_WIDTH = 691, BOARD_HEIGHT = 687, BOARD_MARGIN = 20, BOARD_SEPARATION = 30;

	/** Side of the square "box_*" regions in hidef pixels. */
	private static final float BOX_REGION = 200;

	/** Random walks tried before the board is recoloured to make the target usable. */
	private static final int PATH_TRIES = 40;

	/** Row and column steps of the directions up, down, left and right; d / 2 is the axis. */
	private static final int[] DI = { -1, 1, 0, 0 };
	private static final int[] DJ = { 0, 0, -1, 1 };

	/** Colours of the last target handed out, so the next one differs from it. */
	private static ColorBox[] lastPattern;

	/**
	 * The scale that fits the level's boxes in the board group, laid out as loadMatrix does: a
	 * 20 px margin, then the boxes separated by 30 / rows. For example, 4 rows give
	 * (647 - 3 * 7.5) / (4 * 200) = 0.78. The same at every density, since every term is scaled.
	 */
	public static float getScale(Level pLevel) {
		int rows = Math.max(1, pLevel.rows);
		int side = Math.max(rows, pLevel.cols);
		float separation = Tools.getScreenPixels(BOARD_SEPARATION) / rows;
		float room = Math.min(Tools.getScreenPixels(BOARD_WIDTH), Tools.getScreenPixels(BOARD_HEIGHT)) - 2 * Tools.getScreenPixels(BOARD_MARGIN);
		return (room - (side - 1) * separation) / (side * Tools.getScreenPixels(BOX_REGION));
	}

	/**
	 * The level after pLevel in the list (matched by number), or null after the last one.
	 */
	public static Level getNextLevel(ArrayList<Level> pLevels, Level pLevel) {
		if (pLevels == null || pLevel == null) {
			return null;
		}
		for (int k = 0; k < pLevels.size() - 1; k++) {
			if (pLevels.get(k).number == pLevel.number) {
				return pLevels.get(k + 1);
			}
		}
		return null;
	}

	/**
	 * A target in one row or one column. Without sequenceRepeats it runs one way, so it is at most a
	 * board side long; with it, it may turn back over the boxes it passed.
	 */
	public static ArrayList<Box> getLinearSequence(Box[][] pMatrix, Level pLevel) {
		return getSequence(pMatrix, pLevel, true);
	}

	/**
	 * A target with one to sequenceBends changes of direction (turning back counts as one, and only
	 * happens with sequenceRepeats).
	 */
	public static ArrayList<Box> getBendingSequence(Box[][] pMatrix, Level pLevel) {
		return getSequence(pMatrix, pLevel, false);
	}

	/**
	 * Tries random walks until one has the full length and a usable colour pattern (different from
	 * the last target, and with a repeated colour when wildcard is 100), keeping the longest. If
	 * none is usable, board boxes on the path are recoloured (the screens repaint the board after
	 * every new target), so loadRandomSequence never has to deal forever. The returned boxes are
	 * copies carrying colorBox, i and j.
	 */
	private static ArrayList<Box> getSequence(Box[][] pMatrix, Level pLevel, boolean pLinear) {
		int max = Math.max(1, pLevel.maxSequencesLength);
		int length = pLevel.maxSequencesLengthVariable ? MathUtils.random(Math.min(2, max), max) : max;
		int bends = pLinear ? 0 : Math.max(1, pLevel.sequenceBends);

		ArrayList<int[]> best = null;
		boolean bestUsable = false;
		for (int k = 0; k < PATH_TRIES && !(bestUsable && best.size() == length); k++) {
			ArrayList<int[]> path = walk(pMatrix.length, pMatrix[0].length, length, pLinear, bends, pLevel.sequenceRepeats);
			boolean usable = isUsable(getPattern(pMatrix, path), pLevel);
			if (best == null || path.size() > best.size() || (path.size() == best.size() && usable && !bestUsable)) {
				best = path;
				bestUsable = usable;
			}
		}
		if (!bestUsable) {
			recolour(pMatrix, best, pLevel);
		}

		lastPattern = getPattern(pMatrix, best);
		ArrayList<Box> sequence = new ArrayList<Box>();
		for (int[] cell : best) {
			sequence.add(new Box(pMatrix[cell[0]][cell[1]].colorBox, cell[0], cell[1], 1));
		}
		return sequence;
	}

	/**
	 * One random walk of at most pLength cells from a random cell, each step to an orthogonal
	 * neighbour. A linear walk keeps the axis of its first step. Otherwise a change of direction is a
	 * bend, allowed up to pBends and aimed at a random count from 1 to pBends. Visited cells are
	 * entered again only with pRepeats. The walk stops early when no step is allowed.
	 */
	private static ArrayList<int[]> walk(int pRows, int pCols, int pLength, boolean pLinear, int pBends, boolean pRepeats) {
		ArrayList<int[]> path = new ArrayList<int[]>();
		boolean[][] visited = new boolean[pRows][pCols];
		int i = MathUtils.random(pRows - 1);
		int j = MathUtils.random(pCols - 1);
		path.add(new int[] { i, j });
		visited[i][j] = true;

		int direction = -1;
		int bends = 0;
		int wantedBends = pBends > 0 ? MathUtils.random(1, pBends) : 0;
		int[] turns = new int[4];

		while (path.size() < pLength) {
			int turnsCount = 0;
			int straight = -1;
			for (int d = 0; d < 4; d++) {
				int ni = i + DI[d];
				int nj = j + DJ[d];
				if (ni < 0 || nj < 0 || ni >= pRows || nj >= pCols || (visited[ni][nj] && !pRepeats)) {
					continue;
				}
				if (d == direction) {
					straight = d;
				} else if (direction < 0 || (pLinear ? d / 2 == direction / 2 : bends < pBends)) {
					turns[turnsCount++] = d;
				}
			}

			boolean wantTurn;
			if (pLinear) {
				wantTurn = MathUtils.randomBoolean(0.3f);
			} else {
				wantTurn = bends < wantedBends && MathUtils.random() < (wantedBends - bends) / (float) (pLength - path.size());
			}

			int next;
			if (turnsCount > 0 && (wantTurn || straight < 0)) {
				next = turns[MathUtils.random(turnsCount - 1)];
			} else if (straight >= 0) {
				next = straight;
			} else {
				break;
			}

			if (!pLinear && direction >= 0 && next != direction) {
				bends++;
			}
			direction = next;
			i += DI[next];
			j += DJ[next];
			visited[i][j] = true;
			path.add(new int[] { i, j });
		}
		return path;
	}

	private static ColorBox[] getPattern(Box[][] pMatrix, ArrayList<int[]> pPath) {
		ColorBox[] pattern = new ColorBox[pPath.size()];
		for (int k = 0; k < pattern.length; k++) {
			pattern[k] = pMatrix[pPath.get(k)[0]][pPath.get(k)[1]].colorBox;
		}
		return pattern;
	}

	private static boolean isUsable(ColorBox[] pPattern, Level pLevel) {
		return !Arrays.equals(pPattern, lastPattern) && (pLevel.wildcard < 100 || hasRepeat(pPattern));
	}

	private static boolean hasRepeat(ColorBox[] pPattern) {
		for (int a = 0; a < pPattern.length; a++) {
			for (int b = a + 1; b < pPattern.length; b++) {
				if (pPattern[a] == pPattern[b]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Makes the path's colours usable by recolouring its board boxes, only with colours already on
	 * the board where possible (so small boards keep a free colour for changeMatrix). For wildcard 100,
	 * a later box takes an earlier box's colour. Then, if the pattern equals the last one, one box
	 * takes another path box's colour, or, when the path has a single colour, every path box takes
	 * another colour.
	 */
	private static void recolour(Box[][] pMatrix, ArrayList<int[]> pPath, Level pLevel) {
		int size = pPath.size();
		if (pLevel.wildcard >= 100 && size >= 2 && !hasRepeat(getPattern(pMatrix, pPath))) {
			int a = MathUtils.random(size - 2);
			int b = MathUtils.random(a + 1, size - 1);
			getBox(pMatrix, pPath.get(b)).colorBox = getBox(pMatrix, pPath.get(a)).colorBox;
		}
		if (!Arrays.equals(getPattern(pMatrix, pPath), lastPattern)) {
			return;
		}

		Box box = getBox(pMatrix, pPath.get(MathUtils.random(size - 1)));
		ArrayList<ColorBox> others = new ArrayList<ColorBox>();
		for (int[] cell : pPath) {
			if (getBox(pMatrix, cell).colorBox != box.colorBox) {
				others.add(getBox(pMatrix, cell).colorBox);
			}
		}
		if (!others.isEmpty()) {
			box.colorBox = others.get(MathUtils.random(others.size() - 1));
			return;
		}

		for (Box[] row : pMatrix) {
			for (Box b : row) {
				if (b.colorBox != box.colorBox) {
					others.add(b.colorBox);
				}
			}
		}
		ColorBox colour = others.isEmpty() ? ColorBox.getRandomColor(pLevel, box.colorBox) : others.get(MathUtils.random(others.size() - 1));
		for (int[] cell : pPath) {
			getBox(pMatrix, cell).colorBox = colour;
		}
	}

	private static Box getBox(Box[][] pMatrix, int[] pCell) {
		return pMatrix[pCell[0]][pCell[1]];
	}
}
