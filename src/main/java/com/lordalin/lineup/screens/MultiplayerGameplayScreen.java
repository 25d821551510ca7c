/*
 * Runs one timed round of a two-player color-matching match. A grid of colored boxes is built, a
 * target color sequence drops onto a stripe above it, and the player drags across neighbouring
 * boxes in a row or column to copy that sequence. Touch events reach doDrag for each hit box and
 * doDragStop on release; doDragStop scores the attempt, then either recolors the dragged boxes or
 * deals a new target through loadGame. A libGDX Timer counts mTime down from 60. When it reaches
 * zero, or the player confirms quitting, updateMultiplayerMatch saves the round on a background
 * thread and posts the result modal back to the render thread.
 */
package com.lordalin.lineup.screens;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.model.BarNotif;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.modals.EndOfMatchModal;
import com.lordalin.lineup.screens.modals.EndOfRoundModal;
import com.lordalin.lineup.screens.modals.GenericModal;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.UserInfoModal;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.ui.ScoreLabel;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.LevelsUtil;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class MultiplayerGameplayScreen implements Screen, InputProcessor {

	/**
	 * Points for an exact match before the round multiplier; a miss costs 5 instead, also
	 * multiplied by the round (see getGainedSum).
	 */
	private static final int BASE_POINTS = 10;
	
	/**
	 * Static, so every instance shares it; the constructor and loadMatrix both recompute it from
	 * the box texture height times SCALE.
	 */
	private static float BOX_SIZE;
	private static float SCALE;
	/**
	 * Direction codes produced by getDirection and consumed by createNinePatch. getDirection
	 * returns LEFT for a one-box run, so a lone box is sized as a leftward run of length one.
	 */
	private static final int LEFT = -1;
	private static final int RIGHT = 1;
	private static final int DOWN = 2;
	private static final int TOP = 3;
	/**
	 * Duration in seconds of the slides that bring target boxes in and take them out.
	 */
	private static float SPEED = .3f;

	/**
	 * Set once fadeOutSequence has hidden the target, so wrong markers added afterwards use the
	 * white icon.
	 */
	protected boolean mSequenceFaded;
	/**
	 * Last box accepted into the current drag; the next box must share its row or column and sit
	 * directly next to it.
	 */
	protected Box mLastBoxDragged;
	
	/**
	 * Holds the highlight images drawn under the dragged boxes; it is rebuilt from mDragMap each
	 * time a box is accepted.
	 */
	private Group mDragsGroup;
	private Group mTopGroup;
	/**
	 * Seconds left in the round. The timer task decrements it, doDragStop only scores while it is
	 * positive or the level is untimed, and updateCircles keys off exact multiples of 15.
	 */
	private int mTime;
	private ImageButton mBtnBack;
	private float mSequenceScale;
	private Label.LabelStyle mLblStyleYellowBold;
	private Label.LabelStyle mLblStyleWhiteBold;
	private Label.LabelStyle mLblStyleWhiteSmall;
	private Image mStripe;
	private Image mTimerOne;
	private Image mTimerTwo;
	private Image mTimerThree;
	private Image mTimerFour;
	private Image mUserImage;
	private Label labelTimer;
	private ScoreLabel mScoreLabel;
	
	/**
	 * Counts repeated colors placed by getRandomBox on grids with fewer than 4 columns, capped at
	 * mLevel.colorRepetitions.
	 */
	private int mColorReps;
	private Timer mTimer;
	private Stage mStage;
	private Group mGroupMatrix;
	/**
	 * Scaled copies of the target shown on the stripe, index-aligned with sequenceRandom and with
	 * the drag positions in sequenceDragged.
	 */
	private ArrayList<Box> auxBoxes;
	/**
	 * Boxes accepted during the current drag, in order. A box can appear more than once because
	 * doDrag only rejects an immediate repeat of the last box.
	 */
	private ArrayList<Box> sequenceDragged;
	private ArrayList<Box> sequenceRandom;
	/**
	 * Previous target, kept so loadRandomSequence never deals the same color order twice in a row.
	 */
	private ArrayList<Box> lastSequenceRandom;
	private Box[][] mBoxMatrix;
	private Level mLevel;
	private boolean mWarning;
	/**
	 * When true, doDrag accepts nothing and doDragStop only clears the flag.
	 */
	private boolean mIgnoreDrag;
	/**
	 * True while changeMatrix's recolor animation runs; the touch handlers and doDrag ignore input
	 * until its end action clears it.
	 */
	private boolean mFading;
	private Actor mActorDragged;
	
	private GenericModal mGenericModal;
	private EndOfMatchModal mEndOfMatchModal;
	private EndOfRoundModal mEndOfRoundModal;
	private LoadingModal mLoadingModal;
	private MultiplayerMatch mMatch;
	private Profile mProfile;
	private Image mOpponentsImage;
	private UserInfoModal mOpponentInfoModal;
	private UserInfoModal mUserInfoModal;
	private NinePatch mDragNinePatch;
	/**
	 * Splits the drag into straight runs keyed by mIndexDrag, and each entry becomes one
	 * highlight. Insertion order is kept, so highlights are created in drag order.
	 */
	private LinkedHashMap<Integer,ArrayList<Box>> mDragMap = new LinkedHashMap<Integer, ArrayList<Box>>();
	private int mIndexDrag = 0;
	
	/**
	 * Builds every HUD actor once and positions it relative to the stripe and the top bar, then
	 * calls initGame; warning decides whether a ready modal gates the timer.
	 */
	public MultiplayerGameplayScreen(Level pLevel, MultiplayerMatch pMatch, boolean warning) {
		mLevel = pLevel;
		mWarning = warning;
		mMatch = pMatch;
		
		mStage = new Stage(Tools.getViewport());

		// SCALE must be set first because BOX_SIZE and the nine-patch padding below both multiply
		// by it.
		SCALE = LevelsUtil.getScale(mLevel); 
		BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		sequenceDragged = new ArrayList<Box>();
		sequenceRandom = new ArrayList<Box>();
		lastSequenceRandom = new ArrayList<Box>();
		mProfile = Profile.getProfile();
		auxBoxes = new ArrayList<Box>();

		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika_med");
		this.mLblStyleWhiteBold = new Label.LabelStyle(bmpFont, Color.WHITE);
		this.mLblStyleYellowBold = new Label.LabelStyle(bmpFont, new Color(1, 240f/255f, 0, 1));
		
		BitmapFont bmpFontSmall = AssetsHandler.findBitmapFont("klavika_small");
		this.mLblStyleWhiteSmall = new Label.LabelStyle(bmpFontSmall, Color.WHITE);
		
		BitmapFont bmpFontReg = AssetsHandler.findBitmapFont("klavika");
		Label.LabelStyle lblStyleReg = new Label.LabelStyle(bmpFontReg, Color.WHITE);

		this.mDragsGroup = new Group();

		Image topBkg = new Image(AssetsHandler.findRegion("multi_box"));
		topBkg.setTouchable(Touchable.disabled);

		this.mTopGroup = new Group();
		this.mTopGroup.setPosition(
				mStage.getWidth()/2 - topBkg.getWidth()/2, 
				mStage.getHeight() - topBkg.getHeight() - Tools.getScreenPixels(30));
		mTopGroup.setWidth(topBkg.getWidth());
		mTopGroup.setHeight(topBkg.getHeight());
		
		this.mTopGroup.addActor(topBkg);
		
		this.mBtnBack = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("back")), 
				new TextureRegionDrawable(AssetsHandler.findRegion("back_over")));
		mBtnBack.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(20));
		mBtnBack.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				showQuitModal();
			};
		});

		if(Tools.isAndroid()){
			mBtnBack.setVisible(false);
		}
		
		mSequenceScale = .27f;
		
		mStripe = new Image(AssetsHandler.findRegion("stripe"));
		mStripe.setPosition(
				this.mStage.getWidth() / 2 - mStripe.getWidth()/2,
				mTopGroup.getY() - Tools.getScreenPixels(160));
		
		TextureAtlas.AtlasRegion regOne = AssetsHandler.findRegion("timer_a");
		TextureAtlas.AtlasRegion regTwo = AssetsHandler.findRegion("timer_b");
		TextureAtlas.AtlasRegion regThree = AssetsHandler.findRegion("timer_c");
		
		this.mTimerOne = new Image(regOne);
		this.mTimerTwo = new Image(regTwo);
		this.mTimerThree = new Image(regThree);
		this.mTimerFour = new Image(AssetsHandler.findRegion("timer_d"));
		
		Image timer = new Image(AssetsHandler.findRegion("timer"));
		timer.setPosition(
				mStripe.getX() + mStripe.getWidth() - timer.getWidth(), 
				mStripe.getY() + Tools.getScreenPixels(30));
		
		// Shows 60 to match mTime, which is set further down; startTimer rewrites the text.
		labelTimer = new Label(String.valueOf(60), lblStyleReg);
		labelTimer.setAlignment(Align.center, Align.center);
		labelTimer.setBounds(
				timer.getX(), 
				timer.getY() - Tools.getScreenPixels(7), 
				timer.getWidth(), 
				timer.getHeight());
		
		// The three arc images add their atlas region offsets so the trimmed regions land where
		// they sat in the full timer art; the fourth is placed at the timer origin with no offset.
		this.mTimerOne.setPosition(
				regOne.offsetX + timer.getX(), 
				regOne.offsetY + timer.getY());
		this.mTimerTwo.setPosition(
				regTwo.offsetX + timer.getX(), 
				regTwo.offsetY + timer.getY());
		this.mTimerThree.setPosition(
				regThree.offsetX + timer.getX(), 
				regThree.offsetY + timer.getY());
		this.mTimerFour.setPosition(
				timer.getX(), 
				timer.getY());
		
		mLevel.currentScore = 0;

		Label scoreLabelStatic = new Label(
				ScreenManager.getLanguagesManager().getString("score"), mLblStyleYellowBold);
		
		scoreLabelStatic.setPosition(
				mStripe.getX() + mStripe.getWidth() / 2 - scoreLabelStatic.getWidth() + Tools.getScreenPixels(20), 
				mStripe.getY() - scoreLabelStatic.getHeight() - Tools.getScreenPixels(20));
		
		mScoreLabel = new ScoreLabel(mLevel.currentScore, mLblStyleYellowBold);
		mScoreLabel.setPosition(
				scoreLabelStatic.getX() + scoreLabelStatic.getWidth() + Tools.getScreenPixels(20), 
				scoreLabelStatic.getY());
		
		// The nine-patch corner padding scales with the level so highlight corners match the box
		// size; loadMatrix rebuilds the same patch.
		int pad = (int) (Tools.getScreenPixels(108)*SCALE);
		this.mDragNinePatch = new NinePatch(
				AssetsHandler.findRegion("drag_over_" + mLevel.levelEnum.toString().toLowerCase()), 
				pad, pad, pad, pad);
		
		mGroupMatrix = new Group();
		mGroupMatrix.setWidth(Tools.getScreenPixels(691));
		mGroupMatrix.setHeight(Tools.getScreenPixels(687));

		mGroupMatrix.setPosition(
				mStage.getWidth()/2 - mGroupMatrix.getWidth()/2, 
				mStripe.getY() - mGroupMatrix.getHeight() - Tools.getScreenPixels(120));
		
		mStage.addActor(mTopGroup);
		mStage.addActor(mBtnBack);		
		mStage.addActor(mStripe);
		mStage.addActor(timer);
		mStage.addActor(mTimerOne);
		mStage.addActor(mTimerTwo);
		mStage.addActor(mTimerThree);
		mStage.addActor(mTimerFour);
		mStage.addActor(labelTimer);
		mStage.addActor(mGroupMatrix);
		mStage.addActor(mScoreLabel);
		mStage.addActor(scoreLabelStatic);
		
		this.mTime = 60;
		
		this.mScoreLabel.setTouchable(Touchable.disabled);
		scoreLabelStatic.setTouchable(Touchable.disabled);
		// Sent to the back so the matrix, modals and dropping target boxes draw over the score
		// text.
		this.mScoreLabel.toBack();
		scoreLabelStatic.toBack();
		
		this.mEndOfRoundModal = new EndOfRoundModal(mStage, mMatch.opponentProfile);
		this.mEndOfMatchModal = new EndOfMatchModal(mStage, mMatch.opponentProfile);
		this.mLoadingModal = new LoadingModal(mStage);
		this.mGenericModal = new GenericModal(mStage);
		this.mOpponentInfoModal = new UserInfoModal(mStage, mMatch.opponentProfile);
		this.mUserInfoModal = new UserInfoModal(mStage, mProfile);
		
		// Runs before initGame because initGame can show mGenericModal and start play at once, and
		// the top bar should already be complete by then.
		setupTopBarInformation();
		
		initGame();
	}

	/**
	 * Fills the top bar with both avatars, names, match points and the round counter. The frame
	 * images sit above the avatar images and receive the clicks, because the avatars are set
	 * untouchable.
	 */
	private void setupTopBarInformation(){
		
		//******************** OPPONENT
		final Image opponentsImageOver = new Image(AssetsHandler.findRegion("gameplay_frame_avatar"));
		opponentsImageOver.setPosition(
				mTopGroup.getWidth()-opponentsImageOver.getWidth()-Tools.getScreenPixels(30), 
				mTopGroup.getHeight()/2-opponentsImageOver.getHeight()/2+Tools.getScreenPixels(10));
		opponentsImageOver.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mOpponentInfoModal.show();
				// Passes the avatar's current drawable, so the modal shows the Facebook picture
				// once loadFacebookAvatars has swapped it in.
				mOpponentInfoModal.updateAvatar((TextureRegionDrawable) mOpponentsImage.getDrawable());
				mOpponentInfoModal.toFront();
			};
		});

		//******************** USER
		Image userImageOver = new Image(AssetsHandler.findRegion("gameplay_frame_avatar"));
		userImageOver.setPosition(
				Tools.getScreenPixels(30), 
				opponentsImageOver.getY());
		userImageOver.addListener(new ClickListener(){
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				mUserInfoModal.show();
				mUserInfoModal.updateAvatar((TextureRegionDrawable) mUserImage.getDrawable());
				mUserInfoModal.toFront();
			};
		});
		
		//OPPONENTS IMAGE
		this.mOpponentsImage = new Image(AssetsHandler.findRegion(mMatch.opponentProfile.avatar));
		mOpponentsImage.setPosition(
				opponentsImageOver.getX() + opponentsImageOver.getWidth()/2 - mOpponentsImage.getWidth()/2, 
				opponentsImageOver.getY() + opponentsImageOver.getHeight()/2 - mOpponentsImage.getHeight()/2);
		mOpponentsImage.setTouchable(Touchable.disabled);

		this.mUserImage = new Image(AssetsHandler.findRegion(mProfile.avatar));
		mUserImage.setPosition(
				userImageOver.getX() + userImageOver.getWidth() / 2 - mUserImage.getWidth() / 2,
				userImageOver.getY() + userImageOver.getHeight() / 2 - mUserImage.getHeight() / 2);
		mUserImage.setTouchable(Touchable.disabled);
		
		Label userName = new Label(mProfile.name, mLblStyleWhiteSmall);
		userName.setFontScale(1.2f);
		userName.setPosition(
				userImageOver.getX() + Tools.getScreenPixels(5), 
				Tools.getScreenPixels(15));

		Label oppName = new Label(mMatch.opponentProfile.name, mLblStyleWhiteSmall);
		oppName.setFontScale(1.2f);
		oppName.setAlignment(Align.right);
		oppName.setWrap(true);
		// The label spans the full group width with right alignment, so the name ends near the
		// right edge; the negative x pulls that edge in from the frame.
		oppName.setBounds(-Tools.getScreenPixels(40), 
				Tools.getScreenPixels(15), 
				mTopGroup.getWidth(), 
				oppName.getHeight());
		
		Label userScore = new Label(String.valueOf(mMatch.myPoints), mLblStyleYellowBold);
		userScore.setPosition(
				userImageOver.getX() + userImageOver.getWidth() + Tools.getScreenPixels(20), 
				mTopGroup.getHeight() / 2 - userScore.getHeight() / 2);

		Label oppScore = new Label(String.valueOf(mMatch.opponentPoints), mLblStyleYellowBold);
		oppScore.setAlignment(Align.right);
		oppScore.setWrap(true);
		oppScore.setBounds(-Tools.getScreenPixels(181), userScore.getY(), mTopGroup.getWidth(), oppScore.getHeight());
		
		Label roundLabel = new Label(
				Tools.getString("round") + mMatch.round + " " + 
				Tools.getString("of") + " " + 
				mMatch.objective, mLblStyleWhiteBold);
		roundLabel.setFontScale(.7f);
		// The 0.7 factors mirror the font scale set above when centering the label horizontally
		// and offsetting it from the top.
		roundLabel.setPosition(mTopGroup.getWidth()/2 - (roundLabel.getWidth()*.7f)/2, mTopGroup.getHeight()-roundLabel.getHeight()*.7f-Tools.getScreenPixels(20));
		
		Image sep = new Image(AssetsHandler.findRegion("vertical_separator"));
		sep.setScaleY(1.4f);
		sep.setPosition(
				mTopGroup.getWidth()/2-sep.getWidth()/2, 
				mTopGroup.getHeight()/2-(sep.getHeight()*1.2f)/2 - Tools.getScreenPixels(25));
		
		mTopGroup.addActor(sep);
		mTopGroup.addActor(mUserImage);
		mTopGroup.addActor(userImageOver);
		mTopGroup.addActor(userName);
		mTopGroup.addActor(userScore);
		mTopGroup.addActor(mOpponentsImage);
		mTopGroup.addActor(opponentsImageOver);
		mTopGroup.addActor(oppName);
		mTopGroup.addActor(oppScore);
		mTopGroup.addActor(roundLabel);
		
		// Re-adding a group that is already on the stage moves it to the end of the draw order,
		// which puts it above the matrix and stripe.
		mStage.addActor(mTopGroup);
		
		mTopGroup.toFront();
		
		loadFacebookAvatars();
	}
	
	/**
	 * Each Facebook picture is fetched on its own thread so the download does not stall rendering;
	 * resume calls this again after a normal pause.
	 */
	private void loadFacebookAvatars(){
		//OPPONENTS AVATAR
		if(mMatch.opponentProfile.hasFacebook()){
			Thread t = new Thread(){
				public void run() {
					Tools.loadFacebookImage(mMatch.opponentProfile.facebookId, mOpponentsImage, null);
				};
			};
			
			t.start();
		}
		
		//USERS AVATAR
		if(mProfile.hasFacebook()){
			Thread t = new Thread(){
				public void run() {
					Tools.loadFacebookImage(mProfile.facebookId, mUserImage, null);
				};
			};
			
			t.start();
		}
	}
	
	/**
	 * Takes a box into the drag only if it is a matrix Box rather than a target copy, the drag is
	 * not full, and it is the orthogonal neighbour of the last accepted box. For example, after
	 * (2,1), both (2,2) and (1,1) are taken; (2,3) is refused for being two columns away, and
	 * (3,2) for differing in both row and column.
	 */
	protected void doDrag(Actor actor) {
		// Stored even when the hit is refused, so doDragStop can tell a release over a box from
		// one elsewhere.
		mActorDragged = actor;
		if (actor != null && actor instanceof Box){
			if(!mIgnoreDrag) {
				if(mFading){
					return;
				}
				Box box = (Box) actor;
				if(!box.sequence) {
					if (sequenceDragged.size() < mLevel.maxSequencesLength) {
						// touchDragged reports the same box many times, and those repeats are
						// dropped here; stepping back onto an earlier box is still accepted.
						if(mLastBoxDragged == null || !box.equals(mLastBoxDragged)){
							if(mLastBoxDragged == null || box.i == mLastBoxDragged.i || box.j == mLastBoxDragged.j){
								if(mLastBoxDragged != null){
									int diffRow = Math.abs(box.i - mLastBoxDragged.i);
									int diffCol = Math.abs(box.j - mLastBoxDragged.j);

									if(diffCol >= 2 || diffRow >= 2) {
										return;
									}
								}

								// The box is added before updateNinePatch, because hasBended and
								// countBoxAppearances must see it, and before
								// updateSequenceDragged, which uses the new size to pick the
								// target slot.
								sequenceDragged.add(box);
								updateNinePatch(box);
								updateSequenceDragged(box);
								mLastBoxDragged = box;
							}
						}
					}
				}
			} 
		}
	}
	
	/**
	 * Redraws one highlight per straight run. A new run starts when the last three boxes turn a
	 * corner or the new box was visited before, and it begins with the previous box so highlights
	 * overlap at the corner. For the drag (0,0),(0,1),(1,1), the third box bends, giving run 0 =
	 * {(0,0),(0,1)} and run 1 = {(0,1),(1,1)}.
	 */
	private void updateNinePatch(Box box){
		mDragsGroup.clear();

		boolean hasBended = hasBended();
		boolean isRepeated = countBoxAppearances(box) > 1 ? true : false;
		if(hasBended || isRepeated){
			mIndexDrag++;
			ArrayList<Box> boxes = new ArrayList<Box>();
			
			if(sequenceDragged.size() > 1){
				boxes.add(sequenceDragged.get(sequenceDragged.size()-2));
			}
			
			boxes.add(box);
			mDragMap.put(mIndexDrag, boxes);

		} else {
			ArrayList<Box> boxes = mDragMap.get(mIndexDrag);
			if(boxes == null){
				boxes = new ArrayList<Box>();
			}
			boxes.add(box);
			mDragMap.put(mIndexDrag, boxes);
		}
		
		Set<Integer> keys = mDragMap.keySet();
		for (Integer key : keys) {
			ArrayList<Box> boxes = mDragMap.get(key);
			createNinePatch(boxes);
		}
		
		// The group is detached and re-added to mGroupMatrix, fadeIn(0) undoes the alpha left by
		// changeMatrix's fade-out, and toBack keeps the highlights under the boxes.
		mDragsGroup.remove();
		mDragsGroup.addAction(fadeIn(0));
		mGroupMatrix.addActor(mDragsGroup);
		mDragsGroup.toBack();
	}
	
	/**
	 * Sizes one highlight to cover a run of max-min+1 cells, starting half a gap before the first
	 * box. LEFT and DOWN runs grow toward smaller x or y, so the image is shifted back by length-1
	 * cells. With BOX_SIZE 100 and a gap of 10, a three-box run is 330 long.
	 */
	private void createNinePatch(ArrayList<Box> boxes){
		// Same gap formula as loadMatrix, so highlight cells line up with the box grid.
		float separation = Tools.getScreenPixels(30) / mLevel.rows;
		
		int minIndex = getMinIndex(boxes);
		int maxIndex = getMaxIndex(boxes);

		int length = Math.abs(minIndex - maxIndex) + 1;
		
		Box firstBox = boxes.get(0);
		int direction = getDirection(boxes);
		
		Image dragImage = new Image(mDragNinePatch);
		dragImage.setPosition(firstBox.getX()-separation/2, firstBox.getY()-separation/2);
		
		switch (direction) {
		case LEFT:
			dragImage.setWidth(length * (BOX_SIZE + separation));
			dragImage.setX(dragImage.getX() - (length-1) * (BOX_SIZE + separation));
			break;
		case RIGHT:
			dragImage.setWidth(length * (BOX_SIZE + separation));
			break;
		case DOWN:
			dragImage.setHeight(length * (BOX_SIZE + separation));
			dragImage.setY(dragImage.getY() - (length-1) * (BOX_SIZE + separation));
			break;
		case TOP:
			dragImage.setHeight(length * (BOX_SIZE + separation));
			break;
		}
		
		mDragsGroup.addActor(dragImage);
	}
	
	/**
	 * Decides the direction from the last two boxes only. Row index i grows downward on screen,
	 * because loadMatrix lowers posY for each row, so a smaller i means TOP.
	 */
	private int getDirection(ArrayList<Box> boxes) {
		int direction = LEFT;
		if (boxes.size() != 1) {
			Box lastBox = boxes.get(boxes.size() - 1);
			Box prevBox = boxes.get(boxes.size() - 2);

			if (prevBox.j == lastBox.j) { // VERTICAL
				direction = (lastBox.i < prevBox.i) ? TOP : DOWN;
			} else { // HORIZONTAL
				direction = (lastBox.j > prevBox.j) ? RIGHT : LEFT;
			}
		}
		
		return direction;
	}
	
	/**
	 * Reads column indices for a horizontal run and row indices otherwise; -1 marks unset, since
	 * grid indices are never negative.
	 */
	private int getMinIndex(ArrayList<Box> boxes){
		boolean isHorizontal = isSeqHorizontal(boxes);
		int minIndex = -1;
		
		for (Box box : boxes) {
			int actualIndex = isHorizontal ? box.j : box.i;
			if(actualIndex < minIndex || minIndex == -1){
				minIndex = actualIndex;
			}
		}
		return minIndex;
	}
	
	private int getMaxIndex(ArrayList<Box> boxes){
		boolean isHorizontal = isSeqHorizontal(boxes);
		int maxIndex = -1;
		
		for (Box box : boxes) {
			int actualIndex = isHorizontal ? box.j : box.i;
			if(actualIndex > maxIndex || maxIndex == -1){
				maxIndex = actualIndex;
			}
		}
		return maxIndex;
	}
	
	/**
	 * True when every box shares the first box's row; a one-box run counts as horizontal.
	 */
	private boolean isSeqHorizontal(ArrayList<Box> boxes){
		boolean isHorizontal = true;
		int lastIndex = -1;
		
		for (Box box : boxes) {
			if(lastIndex == -1){
				lastIndex = box.i;
				continue;
			} else {
				if(lastIndex != box.i){
					isHorizontal = false;
					break;
				} 
				lastIndex = box.i;
			}
		}
		return isHorizontal;
	}
	
	/**
	 * Counts matches over the whole drag with Box.equals. The box just added counts once, so a
	 * result above 1 means a revisit.
	 */
	private int countBoxAppearances(Box pBox){
		int ct = 0;
		for (Box box : sequenceDragged) {
			if(pBox.equals(box)){
				ct++;
			}
		}
		return ct;
	}
	
	/**
	 * Compares the newest box with the one two steps back; if they share neither row nor column,
	 * the middle box is a corner.
	 */
	private boolean hasBended() {
		boolean bended = false;
		
		if (sequenceDragged.size() > 2) {
			Box lastBox = sequenceDragged.get(sequenceDragged.size() - 1);
			Box prevBox = sequenceDragged.get(sequenceDragged.size() - 3);

			if (prevBox.j != lastBox.j && prevBox.i != lastBox.i) {
				bended = true;
			}
		}
		
		return bended;
	}
	
	/**
	 * An attempt ends when the release follows a box hit or a non-empty drag, time remains (or the
	 * level's time is not positive), and drags are not ignored. The attempt is then scored, and
	 * with colorChanges percent chance the dragged boxes are recolored; otherwise a new target is
	 * dealt.
	 */
	protected void doDragStop() {
		if(((mActorDragged != null && mActorDragged instanceof Box) || !sequenceDragged.isEmpty())
				&& (mTime > 0 || mLevel.time <= 0) && !mIgnoreDrag) {
			mDragMap.clear();
			mIndexDrag = 0;
			Tools.stopSound("timeout");
			
			// Resets the bend flag of every box
			for (int i = 0; i < mLevel.rows; i++) {
				for (int j = 0; j < mLevel.cols; j++) {
					Box b = mBoxMatrix[i][j];
					b.hasBended = false;
				}
			}

			// Must be read now, because loadGame clears sequenceDragged; changeMatrix still needs
			// the list, and its end action is what clears it.
			boolean exact = isExactSequence();
			mLastBoxDragged = null;
			mActorDragged = null;

			int gainedSum = getGainedSum(exact);
			
			updatePoints(gainedSum);

			// MathUtils.random(100) returns 0 to 100 inclusive, so colorChanges 0 never recolors
			// and 100 recolors on 100 of 101 outcomes. changeMatrix deals the next target when the
			// last dragged box's animation ends, so it needs a dragged box (a tap on the target
			// row drags none).
			int rnd = MathUtils.random(100);
			if (rnd < mLevel.colorChanges && !sequenceDragged.isEmpty()) { // Changes the matrix!!
				changeMatrix();
			} else {
				loadGame();
			}
		} else {
			// Clearing the flag here lets the next touch start a fresh drag.
			mIgnoreDrag = false;
		}
	}
	
	/**
	 * The result scales with the round: in round 3 an exact match gives +30 and a miss gives -15,
	 * with the lose_life sound.
	 */
	private int getGainedSum(boolean exact){
		int gainedSum = 0;
		if (exact) {
			gainedSum += BASE_POINTS;
		} else {
			Tools.playSound("lose_life");
			gainedSum -= 5;
		}
		
		return mMatch.round * gainedSum;
	}
	
	private void timeOver(){
		stopTimer();
		LogUtil.i("TIME OVER!");
		updateMultiplayerMatch();
	}
	
	/**
	 * Clamps so the score never goes below zero. A score of 10 with a gain of -15 becomes a gain
	 * of -10 and ends at 0; the label then spins from the old value to the new one.
	 */
	private void updatePoints(int gainedSum) {
		if (mLevel.currentScore + gainedSum < 0) {
			gainedSum = -mLevel.currentScore;
		}
		
		gainedSum += mLevel.currentScore;
		
		mScoreLabel.spin(mLevel.currentScore, gainedSum, 5);
		
		mLevel.currentScore = gainedSum;
	}
	
	/**
	 * Runs after each accepted box. If the target slot for this position holds a wildcard, every
	 * wildcard slot takes the dragged box's color, both on screen and in sequenceRandom, so
	 * isExactSequence compares concrete colors. The counter i keeps auxBoxes and sequenceRandom
	 * aligned.
	 */
	private void removeWildcards(Box draggedBox){
		Box seqBox = auxBoxes.get(sequenceDragged.size() - 1);

		if (!ColorBox.WILDCARD.equals(seqBox.colorBox)) {
			return;
		}
		
		int i = 0;
		for (Box box : auxBoxes) {
			if(ColorBox.WILDCARD.equals(box.colorBox)){
				box.setColorDrawable(draggedBox.colorBox);
				sequenceRandom.get(i).colorBox = draggedBox.colorBox;
			}
			i++;
		}
		
		LogUtil.i("draggedBox: " + draggedBox);
		LogUtil.i("auxBoxes: " + auxBoxes);
		LogUtil.i("sequenceRandom: " + sequenceRandom);
	}
	
	/**
	 * Marks the target slot for this drag position with a correct or wrong icon, and raises the
	 * sound pitch with drag length. The size guards keep drags longer than the target from
	 * indexing past auxBoxes, in removeWildcards too.
	 */
	private void updateSequenceDragged(Box box){
		if (mLevel.wildcard > 0 && sequenceDragged.size() <= auxBoxes.size()) {
			removeWildcards(box);
		}
		
		Tools.playPitchedSound("drag_over", sequenceDragged.size());
		
		if (sequenceDragged.size() <= auxBoxes.size()) {
			Box seqBox = auxBoxes.get(sequenceDragged.size() - 1);

			if (seqBox.colorBox.equals(box.colorBox)) {
				Image correctImage = new Image(AssetsHandler.findRegion("correct"));
				correctImage.setPosition(
						seqBox.getWidth() * mSequenceScale / 2 - correctImage.getWidth() / 2,
						seqBox.getHeight() * mSequenceScale / 2 - correctImage.getHeight() / 2);
				seqBox.addActor(correctImage);
			} else {
				String name = "wrong";
				if (mSequenceFaded) {
					name = "wrong_white";
				}
				Image wrongImage = new Image(AssetsHandler.findRegion(name));
				wrongImage.setPosition(
						seqBox.getWidth() * mSequenceScale / 2 - wrongImage.getWidth() / 2,
						seqBox.getHeight() * mSequenceScale / 2 - wrongImage.getHeight() / 2);
				// Named so fadeOutSequence can find it and swap in the white icon.
				wrongImage.setName("wrong_image");
				seqBox.addActor(wrongImage);
			}
		}
	}
	
	/**
	 * Builds a fresh matrix. With mWarning, the timer only starts once the ready modal is closed,
	 * and every button does that because all three callbacks are the same.
	 */
	private void initGame(){
		removeMatrix();
		loadMatrix();
		
		if (mWarning) {
			mGenericModal.positiveCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					mGenericModal.close();
					doInitGame();
				}
			};
			
			mGenericModal.negativeCallback = mGenericModal.positiveCallback;
			mGenericModal.closeCallback = mGenericModal.positiveCallback;
			mGenericModal.show(
					Tools.getString("round") + mMatch.round + " " + 
					Tools.getString("of") + " " + 
					mMatch.objective, 
					Tools.getString("are_you_ready"), true);
			
			mGenericModal.toFront();
			
			showAds();
		} else {
			doInitGame();
		}
	}
	
	private void showAds(){
		if(Tools.showAds()){
			ScreenManager.getHandler().showAds(true);
		}
	}
	
	/**
	 * Resets the score, the label and the color repetition counter before the first target is
	 * dealt.
	 */
	private void doInitGame(){
		startTimer();
		
		mLevel.currentScore = 0;
		this.mScoreLabel.spin(mLevel.currentScore, 0, 2);
		mColorReps = 0;
		loadGame();
	}
	
	/**
	 * Clears per-attempt state, slides the old target out and deals a new one.
	 */
	private void loadGame(){
		mFading = false;
		mSequenceFaded = false;
		mDragMap.clear();
		removeBoxes();
		loadRandomSequence();
	}
	
	/**
	 * Each old target box slides off to the left and then removes itself. The lists are cleared at
	 * once, while the queued actions still hold their boxes.
	 */
	private void removeBoxes(){
		for (Box box : auxBoxes) {
			box.group.addAction(sequence(
					moveTo(-box.getWidth()-Tools.getScreenPixels(20), box.group.getY(), SPEED, Interpolation.exp10Out),
					removeActor()));
		}
		auxBoxes.clear();
		sequenceRandom.clear();
		sequenceDragged.clear();
		
		mDragsGroup.clear();
	}
	
	/**
	 * Does nothing when no timer exists, so startTimer, timeOver, hide and dispose can all call
	 * it.
	 */
	private void stopTimer() {
		if(mTimer != null){
			mTimer.clear();
			mTimer.stop();
			mTimer = null;
		}
	}
	
	/**
	 * Ticks once a second. Each tick updates the arcs, decrements mTime, plays the timeout sound
	 * at 2, and at 0 cancels itself and calls timeOver. From 60, timeOver fires on the sixtieth
	 * tick.
	 */
	private void startTimer() {
		LogUtil.i("Starting timer...");
		final float delay = 1;
		stopTimer();
		clearTimerImages();
		labelTimer.setText(String.valueOf(mTime));
		mTimer = new Timer();
		mTimer.scheduleTask(new Task() {
			@Override
			public void run() {
				updateCircles();
				mTime -= delay;
				labelTimer.setText(String.valueOf(mTime));
				
				if(mTime==2){
					Tools.playSound("timeout");
				}
				
				if (mTime <= 0) {
					mTime = 0;
					labelTimer.setText(String.valueOf(mTime));
					this.cancel();
					timeOver();
				}
			}
		}, delay, delay);
	}

	/**
	 * Hides all four arcs instantly so a new count starts with an empty dial.
	 */
	private void clearTimerImages(){
		Tools.stopSound("timeout");
		mTimerOne.clearActions();
		mTimerTwo.clearActions();
		mTimerThree.clearActions();
		mTimerFour.clearActions();

		mTimerOne.addAction(Actions.fadeOut(0));
		mTimerTwo.addAction(Actions.fadeOut(0));
		mTimerThree.addAction(Actions.fadeOut(0));
		mTimerFour.addAction(Actions.fadeOut(0));
	}
	
	/**
	 * At 60, 45, 30 and 15 seconds left, one arc starts a 15-second fade-in, so each quarter fills
	 * over the time it stands for. It runs before the decrement, so the 60 case fires on the first
	 * tick.
	 */
	protected void updateCircles() {
		final int parts = 15;
		if (mTime == parts) {
			mTimerFour.addAction(Actions.fadeIn(parts));
		} else if (mTime == parts * 2) {
			mTimerThree.addAction(Actions.fadeIn(parts));
		} else if (mTime == parts * 3) {
			mTimerTwo.addAction(Actions.fadeIn(parts));
		} else if (mTime == parts * 4) {
			mTimerOne.addAction(Actions.fadeIn(parts));
		}
	}
	
	/**
	 * Each dragged box fades out over .3 s, takes a new color and fades back in. Only the last
	 * box's chain carries endAction, which clears mFading and deals the next target after every
	 * recolor has started.
	 */
	private void changeMatrix(){
		Tools.playSound("matrix_change");
		Tools.stopSound("timeout");
		
		int i = 0;
		mFading = true;

		for (final Box box : sequenceDragged) {
			Action runAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					ColorBox color;
					// A 3-row matrix gets a color not already in use; larger ones take any random
					// color other than the current one.
					if (mBoxMatrix.length == 3) {
						color = ColorBox.getNonRepeatableRandomColor(
								mLevel.maxColors,
								mBoxMatrix, box.colorBox);
						box.setColorDrawable(color);
						box.colorBox = color;
					} else {
						color = ColorBox.getRandomColor(mLevel, box.colorBox);
						box.setColorDrawable(color);
						box.colorBox = color;
					}
					refreshMatrixColors();
				}
			});
			
			Action endAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					Tools.stopSound("timeout");
					mFading = false;
					loadGame();
				}
			});

			mDragsGroup.addAction(sequence(Actions.fadeOut(.3f)));
			
			if(i == sequenceDragged.size()-1){
				box.addAction(sequence(Actions.fadeOut(.3f), runAction, Actions.fadeIn(.3f), endAction));
			} else {
				box.addAction(sequence(Actions.fadeOut(.3f), runAction, Actions.fadeIn(.3f)));
			}
			
			i++;
		}
	}
	
	/**
	 * Reapplies each box's drawable from its colorBox, so the screen follows any color changes
	 * made to the model.
	 */
	protected void refreshMatrixColors() {
		for (int i = 0; i < mBoxMatrix.length; i++) {
			for (int j = 0; j < mBoxMatrix[i].length; j++) {
				Box b = mBoxMatrix[i][j];
				b.setColorDrawable(b.colorBox);
			}
		}
	}
	
	/**
	 * Returns the matrix instance that equals the given box, skipping null cells, or null when
	 * none matches.
	 */
	public static Box findBoxInMatrix(Box box, Box[][] pBoxMatrix) {
		for (int i = 0; i < pBoxMatrix.length; i++) {
			for (int j = 0; j < pBoxMatrix[i].length; j++) {
				Box b = pBoxMatrix[i][j];
				if(b != null){
					if (b.equals(box)) {
						return b;
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Ends the player's turn. On the render thread it closes any generic modal, stops the timer,
	 * freezes target animations and shows the saving modal. A background thread then notifies the
	 * opponent, records this round's points, hands over the turn and saves through JedisService.
	 * The result UI is posted back with Gdx.app.postRunnable, since scene2d actors must be changed
	 * on the render thread.
	 */
	protected void updateMultiplayerMatch() {
		if(mGenericModal.isShowing()){
			mGenericModal.close();
		}

		stopTimer();
		
		for (Box b : auxBoxes) {
			b.clearActions();
		}
		
		this.mEndOfRoundModal.toFront();
		this.mEndOfMatchModal.toFront();
		this.mGenericModal.toFront();
		this.mLoadingModal.toFront();
		this.mLoadingModal.show(Tools.getString("saving"));
		
		Thread t = new Thread() {
			public void run() {
				// ---------- SEND TO REDIS
				mMatch.myLastRound = mMatch.round;
				mMatch.myPoints += mLevel.currentScore;
				mMatch.myTurn = false;
				
				// The round only advances once the opponent has played it. With objective 3, round
				// 3 and the opponent at 3, the match finishes; in round 2 with the opponent at 2,
				// the round becomes 3; with the opponent at 1, it stays and waits.
				if(mMatch.opponentLastRound >= mMatch.round){
					if(mMatch.round == mMatch.objective){
						mMatch.finished = true;
						Tools.updatePlayersInformation(mMatch);
					} else {
						mMatch.round++;
					}
				}
				
				sendNotification();
				
				final boolean saved = JedisService.saveMultiplayerMatch(mMatch);

				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						mLoadingModal.close();
						
						mEndOfRoundModal.positiveCallback = new Callback<Object>() {
							@Override
							public void onCallback(Object pCallbackValue) {
								mEndOfRoundModal.close();
								exitScreen();
							}
						};
						
						if (saved) {
							if(mMatch.finished){
								showEndOfMatch();
							} else {
								mEndOfRoundModal.updateAvatar((TextureRegionDrawable) mOpponentsImage.getDrawable());
								mEndOfRoundModal.show(mMatch, mLevel.currentScore, true);
								showAds();
							}
						} else {
							mGenericModal.positiveCallback = new Callback<Object>() {
								@Override
								public void onCallback(Object pCallbackValue) {
									exitScreen();
								}
							};
							mGenericModal.show(Tools.getString("match_save_error_title"), Tools.getString("match_save_error_body"), true);
							showAds();
						}
					}
				};

				Gdx.app.postRunnable(runnable);
			};
		};
		
		t.start();

	}
	
	/**
	 * Skipped for iOS opponents. Otherwise it pushes a JSON notice onto a Redis list named after
	 * the opponent's email id. It runs once the move is applied, so it names the round that now
	 * waits for the opponent; after the first move of a match the opponent is still at -1.
	 */
	protected void sendNotification() {
		if(!mMatch.opponentProfile.isIOS()){
			String titleText, contentText;

			if (mMatch.round == 1 && mMatch.opponentLastRound == -1) {
				titleText = ScreenManager.getLanguagesManager().getString("new_notification_title", mMatch.opponentProfile);
				contentText = ScreenManager.getLanguagesManager().getString("new_notification_body", mMatch.opponentProfile, mProfile.name, mMatch.round);
			} else if (mMatch.finished) {
				// This move ended the match: no round waits.
				titleText = ScreenManager.getLanguagesManager().getString("end_notification_title", mMatch.opponentProfile);
				contentText = ScreenManager.getLanguagesManager().getString("end_notification_body", mMatch.opponentProfile, mProfile.name);
			} else {
				titleText = ScreenManager.getLanguagesManager().getString("notification_title", mMatch.opponentProfile);
				contentText = ScreenManager.getLanguagesManager().getString("notification_body", mMatch.opponentProfile, mProfile.name, mMatch.round);
			}

			BarNotif notif = new BarNotif();
			notif.title = titleText;
			notif.body = contentText;
			notif.facebookId = mProfile.facebookId;
			notif.key = JedisService.getMatchKey(mMatch);
			JedisService.lpush("lineup_queue_" + mMatch.opponentProfile.emailId, notif.getJson());
		}
	}
	
	/**
	 * Shows the final result with both current avatars; its button leaves the screen through
	 * exitScreen.
	 */
	private void showEndOfMatch(){
		this.mEndOfMatchModal.updateAvatar((TextureRegionDrawable) mUserImage.getDrawable());
		this.mEndOfMatchModal.updateAvatarOpp((TextureRegionDrawable) mOpponentsImage.getDrawable());
		this.mEndOfMatchModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
				exitScreen();
			}
		};
		this.mEndOfMatchModal.show(mMatch);
	}
	
	/**
	 * Compares colors position by position; any length difference fails at once.
	 */
	private boolean isExactSequence() {
		if (sequenceDragged.size() == sequenceRandom.size()) {
			boolean same = true;
			
			int i = 0;
			for (Box box : sequenceDragged) {
				Box b = sequenceRandom.get(i);
				if (!box.colorBox.equals(b.colorBox)) {
					same = false;
					break;
				}
				i++;
			}
			
			return same;
		} else {
			return false;
		}
	}
	
	/**
	 * Creates a rows by cols array and fills it with random boxes. Row 0 is
	 * placed at the top, and cells are BOX_SIZE plus a gap apart. The gap is 30 screen pixels
	 * divided by the row count, so 4 rows give a gap of 7.5.
	 */
	private void loadMatrix() {
		int pad = (int) (Tools.getScreenPixels(108) * SCALE);
		this.mDragNinePatch = new NinePatch(
				AssetsHandler.findRegion("drag_over_" + mLevel.levelEnum.toString().toLowerCase()), 
				pad, pad, pad, pad);
		
		mBoxMatrix = new Box[mLevel.rows][mLevel.cols];

		BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		float separation = Tools.getScreenPixels(30) / mLevel.rows;
		
		float initX = Tools.getScreenPixels(20);
		float posX = initX;
		float posY = mGroupMatrix.getHeight() - BOX_SIZE + Tools.getScreenPixels(30);
		
		for (int i = 0; i < mLevel.rows; i++) {
			for (int j = 0; j < mLevel.cols; j++) {
				if (mBoxMatrix[i][j] == null) {
					Box box = getRandomBox(i, j);
					box.setName("Box " + i + j);
					box.setBounds(posX, posY, box.getWidth(), box.getHeight());
					mGroupMatrix.addActor(box);
					mBoxMatrix[i][j] = box;
				}
				
				posX += (BOX_SIZE + separation);
			}
			posX = initX;
			posY -=  (BOX_SIZE + separation);
		}
	}
	
	/**
	 * Grids with 4 or more columns allow any repeats. Smaller grids allow up to colorRepetitions
	 * repeated colors, counted when the random color already exists, and then switch to colors not
	 * in the matrix.
	 */
	private Box getRandomBox(int i, int j){
		Box box;
		if (mLevel.cols >= 4) {
			ColorBox colorBox = ColorBox.getRandomColor(mLevel);
			box = new Box(colorBox, i, j, SCALE);
		} else {
			ColorBox colorBox;
			if (mLevel.colorRepetitions > 0 && mColorReps < mLevel.colorRepetitions) {
				colorBox = ColorBox.getRandomColor(mLevel);
				if (ColorBox.existsInMatrix(colorBox, mBoxMatrix)) {
					mColorReps++;
				}
			} else {
				colorBox = ColorBox.getNonRepeatableRandomColor(mLevel.maxColors, mBoxMatrix);
			}
			box = new Box(colorBox, i, j, SCALE);
		}
		
		return box;
	}
	
	/**
	 * Does nothing while the saving or result modals are showing. Otherwise it picks a linear or
	 * bending target using linearPercentage, and deals again until the colors differ from the last
	 * target. When wildcard is 100, it also deals again until some color repeats, so a wildcard
	 * can be placed. The target copies drop from the top of the stage onto the stripe.
	 */
	private void loadRandomSequence() {
		if(mLoadingModal.isShowing() || mEndOfRoundModal.isShowing() || mEndOfMatchModal.isShowing()){
			return;
		}
		
		if (mLevel.sequenceBends > 0) {
			int random = MathUtils.random(100);
			if (random < mLevel.linearPercentage) { // LINEAR
				this.sequenceRandom = LevelsUtil.getLinearSequence(mBoxMatrix, mLevel);
			} else { // BENDING
				this.sequenceRandom = LevelsUtil.getBendingSequence(mBoxMatrix, mLevel);
			}
		} else {
			this.sequenceRandom = LevelsUtil.getLinearSequence(mBoxMatrix, mLevel);
		}

		if(areSequencesTheSame()){
			loadRandomSequence();
			return;
		}
		
		ColorBox colorBox = getFirstRepeatedBox();
		if (colorBox != null || mLevel.wildcard != 100) {
			lastSequenceRandom.clear();
			// Copies the references so the next deal can be compared against this one.
			for (Box pBox : this.sequenceRandom) lastSequenceRandom.add(pBox);

			Tools.stopSound("timeout");
			float posX = mStripe.getX();
			float posY = mStripe.getY() + Tools.getScreenPixels(40);
			
			Tools.playSound("falling");
			for (Box b : this.sequenceRandom) {
				Box newBox = new Box(b.colorBox, b.i, b.j, 1);
				newBox.sequence = true;
				newBox.setGroupPosition(posX, mStage.getHeight());
				newBox.group.addAction(moveTo(posX, posY, SPEED, Interpolation.exp10Out));
				newBox.addActor(mStage);

				// Long targets shrink to fit the stripe, and the smaller scale stays for every
				// later deal on this screen.
				if (mLevel.maxSequencesLength >= 8) {
					mSequenceScale = .24f;
				}

				newBox.setScale(mSequenceScale);
				// Advances by the scaled width plus a gap; a 200-wide box at .27 moves the next
				// box 54 plus 15 screen pixels along.
				posX += (newBox.getWidth() * mSequenceScale) + Tools.getScreenPixels(15);
				auxBoxes.add(newBox);
			}
			
			if (mLevel.wildcard > 0) {
				addWildcards();
			}
			
			if (mLevel.sequenceDisappears) {
				fadeOutSequence();
			}

			refreshMatrixColors();
			mDragsGroup.addAction(sequence(Actions.fadeIn(0)));
			
			mTopGroup.toFront();
			mBtnBack.toFront();
			mGenericModal.toFront();
		} else {
			loadRandomSequence();
		}
	}
	
	/**
	 * Compares color order only; sequences of different length never count as the same.
	 */
	private boolean areSequencesTheSame(){
		boolean same = false;
		if (sequenceRandom.size() == lastSequenceRandom.size()) {
			same = true;
			
			int i = 0;
			for (Box box : sequenceRandom) {
				Box b = lastSequenceRandom.get(i);
				if (!box.colorBox.equals(b.colorBox)) {
					same = false;
					break;
				}
				i++;
			}
		}

		return same;
	}
	
	/**
	 * After a 4-second delay, each target box swaps any wrong icon to its white version, sets
	 * mSequenceFaded and fades out, so the player has to recall the rest.
	 */
	private void fadeOutSequence() {
		for (final Box b : auxBoxes) {
			Action endAction = Actions.run(new Runnable() {
				@Override
				public void run() {
					Image image = b.getImage("wrong_image");
					if (image != null) {
						image.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("wrong_white")));
					}
					mSequenceFaded = true;
				}
			});
			b.addAction(sequence(Actions.delay(4), endAction, Actions.fadeOut(.3f)));
		}
	}
	
	/**
	 * Fires when a 0 to 100 roll is at most wildcard, so 100 always fires. Only the first repeated
	 * color is hidden, and every copy of it shows the wildcard look.
	 */
	private void addWildcards() {
		int random = MathUtils.random(100);
		if (random <= mLevel.wildcard) {
			ColorBox colorBox = getFirstRepeatedBox();
			if (colorBox != null) {
				for (Box box : auxBoxes) {
					if (colorBox.equals(box.colorBox)) {
						box.setColorDrawable(ColorBox.WILDCARD);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the color of the earliest box whose color appears again later, or null when all
	 * colors differ.
	 */
	private ColorBox getFirstRepeatedBox(){
		for (int i = 0; i < sequenceRandom.size(); i++) {
			Box box = sequenceRandom.get(i);
			for(int j = i + 1; j < sequenceRandom.size(); j++){
				Box b = sequenceRandom.get(j);
				if(box.colorBox.equals(b.colorBox)){
					return box.colorBox;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Writes one log line per matrix row.
	 */
	private void logMatrix() {
		for (int i = 0; i < mBoxMatrix.length; i++) {
			String s = "";
			for (int j = 0; j < mBoxMatrix[i].length; j++) {
				Box b = mBoxMatrix[i][j];
				s += b + " ";
			}
			LogUtil.i(s);
		}
	}
	
	/**
	 * Detaches every box from its parent; on the first call the matrix is still null and nothing
	 * happens.
	 */
	private void removeMatrix() {
		if (mBoxMatrix != null) {
			for (int i = 0; i < mBoxMatrix.length; i++) {
				for (int j = 0; j < mBoxMatrix[i].length; j++) {
					Box b = mBoxMatrix[i][j];
					b.remove();
				}
			}
		}
	}
	
	/**
	 * When ads are on, showInterAds decides. If it shows an ad, the pop is deferred and resume
	 * performs it once resumeFromInterAd is set.
	 */
	private void exitScreen(){
		if(!Tools.showAds()){
			ScreenManager.getInstance().popScreen();
		} else {
			boolean showAd = ScreenManager.getInstance().showInterAds();
			if(!showAd){
				ScreenManager.getInstance().popScreen();
			}
		}
	}
	
	/**
	 * Ignored while a result modal is up. Confirming saves the round through
	 * updateMultiplayerMatch, just as when time runs out.
	 */
	private void showQuitModal(){
		if(mEndOfMatchModal.isShowing() || mEndOfRoundModal.isShowing()){
			return;
		}
		
		mGenericModal.positiveCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mGenericModal.close();
				updateMultiplayerMatch();
			}
		};
		// Left from the ready modal, they would deal the round again on cancel.
		mGenericModal.negativeCallback = null;
		mGenericModal.closeCallback = null;
		
		showAds();
		mGenericModal.show(Tools.getString("modal_exit_title"), Tools.getString("quit_game"), false);
	}
	
	/**
	 * Back closes the open modal in a fixed priority order and is swallowed while saving; with no
	 * modal open, it asks to quit.
	 */
	@Override
	public boolean keyDown(int keycode) {
		boolean handled = false;
		
		if (keycode == Keys.BACK) {
			handled = true;

			if(mLoadingModal.isShowing()){
				return handled;
			}
			
			if(mGenericModal.isShowing()){
				mGenericModal.close();
				return handled;
			} else if(mUserInfoModal.isShowing()){
				mUserInfoModal.close();
				return handled;
			} else if(mOpponentInfoModal.isShowing()){
				mOpponentInfoModal.close();
				return handled;
			} else {
				showQuitModal();
			}
			
			return handled;
		}
		
		return handled;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	/**
	 * Only the first pointer drives drags. The raw input position is unprojected through the stage
	 * camera, and hit ignores touchability, so any actor may come back; doDrag keeps only Box
	 * hits. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if(pointer > 0){
			return false;
		}

		if(mFading){
			return false;
		}
		
		if(mEndOfRoundModal.isShowing() || mEndOfMatchModal.isShowing()){
			return false;
		}
		
		Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
		mStage.getCamera().unproject(pos);

		Actor actor = mStage.hit(pos.x, pos.y, false);
		doDrag(actor);
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if(pointer > 0){
			return false;
		}
		
		if(mFading){
			return false;
		}

		if(mEndOfRoundModal.isShowing() || mEndOfMatchModal.isShowing()){
			return false;
		}
		
		Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
		mStage.getCamera().unproject(pos);

		Actor actor = mStage.hit(pos.x, pos.y, false);
		doDrag(actor);

		return false;
	}

	/**
	 * Ends the drag, then resets every box tint; it reports the event as handled.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		boolean handled = false;
		
		if(pointer > 0){
			return handled;
		}

		if(mFading){
			return handled;
		}
		
		if(mEndOfRoundModal.isShowing() || mEndOfMatchModal.isShowing()){
			return handled;
		}
		
		doDragStop();
		cleanMatrix();
		handled = true;
		
		return handled;
	}

	/**
	 * Resets each matrix box to opaque white tint.
	 */
	private void cleanMatrix(){
		for (int i = 0; i < mLevel.rows; i++) {
			for (int j = 0; j < mLevel.cols; j++) {
				Box box = mBoxMatrix[i][j];
				box.setColor(new Color(1f, 1f, 1f, 1f));
			}
		}
	}
	
	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(25f / 255f, 28f / 255f, 38f / 255f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) {}

	@Override
	public void show() {
		// The stage comes first in the multiplexer, so buttons and modals see events before this
		// screen's drag handling.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		ScreenManager.getHandler().loadInterstitial();
	}

	@Override
	public void hide() {
		// Stopping the timer here keeps ticks and timeOver from firing after the screen is left.
		ScreenManager.getHandler().showAds(false);
		Tools.stopSound("timeout");
		stopTimer();
	}

	@Override
	public void pause() {
		ScreenManager.getHandler().showAds(false);
		Tools.stopSound("timeout");
		SoundsPlayer.getInstance().pauseMenuMusic();
		// A pause caused by an interstitial ad keeps the user marked as in game.
		if(!ScreenManager.getInstance().resumeFromInterAd){
			ScreenManager.setUserInGame(false);
		}
	}

	@Override
	public void resume() {
		SoundsPlayer.getInstance().playMenuMusic();
		ScreenManager.setUserInGame(true);
		// Returning from an interstitial completes the pop that exitScreen deferred; a normal
		// resume reloads the avatars instead.
		if(ScreenManager.getInstance().resumeFromInterAd){
			ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getInstance().popScreen();
		} else {
			loadFacebookAvatars();
		}
	}

	@Override
	public void dispose() {
		LogUtil.i("Disposed!");
		stopTimer();
		mStage.dispose();
		ScreenManager.getHandler().showAds(false);
	}
}
