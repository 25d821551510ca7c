package com.lordalin.lineup.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.TimeUtils;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Tools;

/**
 * Pages laid side by side, one pane width apart, shown one at a time. A horizontal drag moves them
 * with the finger; on release the pane goes one page on when the drag passed half a page or the
 * finger was flung faster than the fling speed, and animates there at the set speed. Once a drag
 * starts, the touch is taken from the buttons inside, so only a touch that stays within a small
 * square is a tap on them.
 */
public class HorizontalSlidingPane extends Group {

	/** How far a touch may move, in hidef pixels, and still be a tap. */
	private static final float TAP_SQUARE = 20;

	/** How far back, in nanoseconds, the finger's moves count for the fling velocity. */
	private static final long VELOCITY_WINDOW = 100000000L;

	private static final int SAMPLES = 10;

	private Callback<Integer> mOnSectionChanged;
	private Group mContent;
	private float mSectionWidth;
	private int mSectionsCount;
	private float mSpeed = 2500;
	private float mFlingSpeed = 500;
	private float mTapSquareSize;

	/** 0-based page the pane shows or is animating to. */
	private int mTargetSection;

	/** 1-based page last reported through mOnSectionChanged. */
	private int mNotifiedSection = 1;

	private boolean mTouching;
	private boolean mDragging;
	private float mTouchStartX;
	private float mContentStartX;

	/** Recent finger positions (stage x) and their times, oldest first. */
	private float[] mSampleX = new float[SAMPLES];
	private long[] mSampleTime = new long[SAMPLES];
	private int mSamplesCount;

	private Vector2 mTmp = new Vector2();

	public HorizontalSlidingPane(float pWidth, float pHeight, Callback<Integer> pOnSectionChanged) {
		mOnSectionChanged = pOnSectionChanged;
		mSectionWidth = pWidth;
		mTapSquareSize = Tools.getScreenPixels(TAP_SQUARE);
		setSize(pWidth, pHeight);
		mContent = new Group();
		addActor(mContent);
		addListener(new PaneListener());
	}

	/**
	 * Speed of the move to a page, in stage units per second.
	 */
	public void setSpeed(float pSpeed) {
		mSpeed = pSpeed;
	}

	/**
	 * Finger speed, in stage units per second, above which a release moves one page on.
	 */
	public void setFlingSpeed(float pFlingSpeed) {
		mFlingSpeed = pFlingSpeed;
	}

	/**
	 * Adds a page after the last one.
	 */
	public void addWidget(Actor pWidget) {
		pWidget.setX(mSectionsCount * mSectionWidth);
		mContent.addActor(pWidget);
		mSectionsCount++;
	}

	public int getSectionsCount() {
		return mSectionsCount;
	}

	/**
	 * Shows the page of that 0-based index at once.
	 */
	public void setDirectSection(int pIndex) {
		mTargetSection = clampSection(pIndex);
		mContent.setX(-mTargetSection * mSectionWidth);
		notifySection();
	}

	/**
	 * The 1-based page nearest to the current position, so it follows the finger during a drag.
	 */
	public int calculateCurrentSection() {
		return clampSection(MathUtils.round(getPosition())) + 1;
	}

	@Override
	public void act(float pDelta) {
		super.act(pDelta);
		if (mTouching) {
			return;
		}
		float target = -mTargetSection * mSectionWidth;
		float x = mContent.getX();
		if (x != target) {
			float step = mSpeed * pDelta;
			if (Math.abs(target - x) <= step) {
				mContent.setX(target);
				notifySection();
			} else {
				mContent.setX(x + Math.signum(target - x) * step);
			}
		}
	}

	/**
	 * Besides its pages, the pane takes the touches anywhere on the stage that no other actor
	 * takes, so a swipe can start at the screen's edge even though the pane is offset in its parent.
	 */
	@Override
	public Actor hit(float pX, float pY, boolean pTouchable) {
		Actor hit = super.hit(pX, pY, pTouchable);
		Stage stage = getStage();
		if (hit == null && stage != null && isVisible() && (!pTouchable || getTouchable() == Touchable.enabled)) {
			Vector2 point = localToStageCoordinates(mTmp.set(pX, pY));
			if (point.x >= 0 && point.x < stage.getWidth() && point.y >= 0 && point.y < stage.getHeight()) {
				hit = this;
			}
		}
		return hit;
	}

	/**
	 * Fractional 0-based page at the current position.
	 */
	private float getPosition() {
		return mSectionWidth > 0 ? -mContent.getX() / mSectionWidth : 0;
	}

	private int clampSection(int pIndex) {
		return MathUtils.clamp(pIndex, 0, Math.max(0, mSectionsCount - 1));
	}

	private void notifySection() {
		int section = mTargetSection + 1;
		if (section != mNotifiedSection) {
			mNotifiedSection = section;
			if (mOnSectionChanged != null) {
				mOnSectionChanged.onCallback(section);
			}
		}
	}

	private void addSample(float pX) {
		if (mSamplesCount == SAMPLES) {
			System.arraycopy(mSampleX, 1, mSampleX, 0, SAMPLES - 1);
			System.arraycopy(mSampleTime, 1, mSampleTime, 0, SAMPLES - 1);
			mSamplesCount--;
		}
		mSampleX[mSamplesCount] = pX;
		mSampleTime[mSamplesCount] = TimeUtils.nanoTime();
		mSamplesCount++;
	}

	/**
	 * Finger velocity over the last VELOCITY_WINDOW, in stage units per second; 0 if it rested.
	 */
	private float getVelocity() {
		int last = mSamplesCount - 1;
		int first = last;
		long now = TimeUtils.nanoTime();
		while (first > 0 && now - mSampleTime[first - 1] <= VELOCITY_WINDOW) {
			first--;
		}
		long time = mSampleTime[last] - mSampleTime[first];
		if (first == last || now - mSampleTime[last] > VELOCITY_WINDOW) {
			return 0;
		}
		return (mSampleX[last] - mSampleX[first]) / Math.max(time, 1000000L) * 1000000000L;
	}

	/**
	 * Gets every touch that starts on the pane or inside its pages (events bubble up to it).
	 */
	private class PaneListener extends InputListener {

		@Override
		public boolean touchDown(InputEvent pEvent, float pX, float pY, int pPointer, int pButton) {
			if (pPointer != 0 || mTouching) {
				return false;
			}
			mTouching = true;
			mDragging = false;
			mTouchStartX = pEvent.getStageX();
			mContentStartX = mContent.getX();
			mSamplesCount = 0;
			addSample(mTouchStartX);
			return true;
		}

		@Override
		public void touchDragged(InputEvent pEvent, float pX, float pY, int pPointer) {
			if (pPointer != 0 || !mTouching) {
				return;
			}
			float dx = pEvent.getStageX() - mTouchStartX;
			if (!mDragging && Math.abs(dx) > mTapSquareSize) {
				mDragging = true;
				// From here on it is a swipe: the buttons under the finger lose the touch, so
				// releasing over one does not click it.
				if (getStage() != null) {
					getStage().cancelTouchFocusExcept(this, HorizontalSlidingPane.this);
				}
			}
			if (mDragging) {
				float min = -Math.max(0, mSectionsCount - 1) * mSectionWidth;
				mContent.setX(MathUtils.clamp(mContentStartX + dx, min, 0));
				addSample(pEvent.getStageX());
			}
		}

		@Override
		public void touchUp(InputEvent pEvent, float pX, float pY, int pPointer, int pButton) {
			if (pPointer != 0 || !mTouching) {
				return;
			}
			mTouching = false;
			if (!mDragging) {
				return;
			}
			mDragging = false;

			float position = getPosition();
			float velocity = pEvent.isTouchFocusCancel() ? 0 : getVelocity();
			int target;
			if (Math.abs(velocity) > mFlingSpeed) {
				// A flick to the left shows the next page, to the right the previous one.
				target = velocity < 0 ? (int) Math.ceil(position) : (int) Math.floor(position);
			} else {
				target = MathUtils.round(position);
			}
			mTargetSection = clampSection(target);
		}
	}
}
