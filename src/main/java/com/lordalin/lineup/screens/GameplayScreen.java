/*
 * Runs one level of a colour-sequence puzzle: it builds a board of Box actors and the HUD on a
 * scene2d Stage, shows a target row of coloured boxes, and has the player drag through adjacent
 * board boxes whose colours match that row. Touches reach doDrag, which appends boxes to
 * sequenceDragged, redraws the nine-patch path highlights and marks each target slot correct or
 * wrong. touchUp calls doDragStop, which compares the drag with sequenceRandom, changes score and
 * lives, and then either ends the level through GameplayModal or recolours the board and calls
 * loadGame for a new target. On timed levels a libGDX Timer counts mTime down in hundredths of a
 * second and calls timeOver at zero. Modal callbacks restart the level, leave the screen, or move
 * to the next level after a possible interstitial ad.
 */
package com.lordalin.lineup.screens;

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
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.enums.LevelEnum;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.WinActor;
import com.lordalin.lineup.screens.modals.GameplayModal;
import com.lordalin.lineup.screens.modals.GameplayModal.Type;
import com.lordalin.lineup.screens.modals.HelpModal;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.ui.ScoreLabel;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.LevelsUtil;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Serves as both the Screen and an InputProcessor; show puts it after the stage in an
 * InputMultiplexer, so buttons and modal listeners see touches before the drag logic here.
 */
public class GameplayScreen implements Screen, InputProcessor  {

	/**
	 * Lives given at the start of every attempt by doInitGame; updateLives fades one heart out for
	 * each life lost.
	 */
	private static final int LIVES = 3;
	/**
	 * Duration in seconds of the slide animations for the target boxes, used in removeBoxes and
	 * loadRandomSequence.
	 */
	private static float SPEED = 0.3f;
	
	/**
	 * Static, so every instance shares the value last written; it is recomputed from the
	 * "box_yellow" region height times SCALE in the constructor and in loadMatrix, and drives both
	 * board spacing and highlight sizes.
	 */
	private static float BOX_SIZE;
	
	private ArrayList<Level> mLevels;
	private Level mLevel;
	private int mLives;
	/**
	 * Set true by startTimer and cleared one second later by a separate one-shot Timer; while it
	 * is true the countdown task skips its tick.
	 */
	private boolean mTimerStarting;
	/**
	 * Seconds left for the current target, reset to mLevel.time in loadRandomSequence and reduced
	 * by 0.01 on each timer tick.
	 */
	private float mTime;
	/**
	 * Counts board boxes created by getRandomBox whose colour already existed in the matrix,
	 * capped by mLevel.colorRepetitions; doInitGame sets it back to 0.
	 */
	private int mColorReps;
	/**
	 * Scale of the target copies: 0.27 from the constructor, and 0.24 once any level with
	 * maxSequencesLength of 8 or more loads; nothing here sets it back to 0.27.
	 */
	private float mSequenceScale;
	/**
	 * Holds the nine-patch highlight images for the current drag; updateNinePatch rebuilds it on
	 * every accepted box and keeps it behind the boxes inside mGroupMatrix.
	 */
	private Group mDragsGroup;
	/**
	 * Becomes true once fadeOutSequence's delay ends; from then on updateSequenceDragged uses the
	 * white "wrong" mark.
	 */
	protected boolean mSequenceFaded;
	private int mCorrectSequences;
	/**
	 * Countdown timer for timed levels; null whenever stopTimer has run and no new countdown has
	 * started.
	 */
	private Timer mTimer;
	/**
	 * True while changeMatrix runs its recolour animation; doDrag and all three touch handlers
	 * ignore input while it is set.
	 */
	private boolean mFading;
	/**
	 * Set by doDragStop when a drag is evaluated; the countdown task then stops the timeout sound
	 * and will not call timeOver. doDrag and loadGame clear it.
	 */
	private boolean mDragStopped;
	/**
	 * Board boxes in the order the finger passed over them; the same box can appear more than
	 * once, though never twice in a row.
	 */
	private ArrayList<Box> sequenceDragged;
	/**
	 * The target sequence from LevelsUtil; isExactSequence compares dragged colours against these
	 * boxes' colorBox values.
	 */
	private ArrayList<Box> sequenceRandom;
	/**
	 * Copy of the previous target, kept so loadRandomSequence can reject a new target with the
	 * same colour pattern.
	 */
	private ArrayList<Box> lastSequenceRandom;
	/**
	 * Scaled copies of sequenceRandom shown above the board, index-aligned with it; slot k gets
	 * the correct or wrong mark for the k-th dragged box.
	 */
	private ArrayList<Box> auxBoxes;
	private Box[][] mBoxMatrix;
	private Label mLevelLabel;
	private WinActor mWinActor;
	/**
	 * Set by timeOver so that the touchUp of a drag still in progress when time ran out is not
	 * evaluated; the else branch of doDragStop clears it.
	 */
	private boolean mIgnoreDrag;
	private boolean mIsLandscape;
	/**
	 * Last accepted box; the next box must share its row or column and sit exactly one cell away.
	 */
	protected Box mLastBoxDragged;
	/**
	 * Whatever actor the latest touch hit, whether or not it was accepted; doDragStop treats a Box
	 * here as a touch worth evaluating.
	 */
	private Actor mActorDragged;
	private NinePatch mDragNinePatch;
	/**
	 * Starts at 1 and is incremented by loadNextLevel; showInterstitial tests its remainder to
	 * decide whether an ad is due.
	 */
	private int interstitialCount;
	private ScoreLabel mScoreLabel;
	
	private Stage mStage;
	
	private Label mObjectiveLabel;
	private Label mBestScoreLabel;
	private Label labelTimer;
	private Group mGroupMatrix;
	private GameplayModal mGameplayModal;
	private HelpModal mHelpModal;
	private ImageButton mBtnPause;
	private ImageButton mBtnReload;

	private OverlayerActor mTopBkg;
	private Image mStripe;
	private Image mTimerOne;
	private Image mTimerTwo;
	private Image mTimerThree;
	private Image mTimerFour;
	private Image mLiveOne;
	private Image mLiveTwo;
	private Image mLiveThree;
	private static float SCALE;
	/**
	 * Direction codes returned by getDirection and switched on in createNinePatch; TOP means the
	 * row index decreases, which is upward on screen, and DOWN means it increases.
	 */
	private static final int RIGHT = 1;
	private static final int LEFT = -1;
	private static final int DOWN = 2;
	private static final int TOP = 3;
	/**
	 * Maps a segment number to the boxes of one straight run of the drag. Insertion order keeps
	 * the highlights in drag order. Cleared when a drag stops and in loadGame.
	 */
	private LinkedHashMap<Integer, ArrayList<Box>> mDragMap = new LinkedHashMap<Integer, ArrayList<Box>>();
	/**
	 * Key of the segment currently being extended; updateNinePatch bumps it whenever the path
	 * bends or revisits a box.
	 */
	private int mIndexDrag = 0;
	
	
	/**
	 * Builds every HUD actor, arranges them for portrait or landscape, and wires the modal
	 * callbacks before the first initGame; all layout is in screen pixels from
	 * Tools.getScreenPixels.
	 */
	public GameplayScreen(ArrayList<Level> pLevels, Level pLevel) {
		mLevel = pLevel;
		mLevels = pLevels;
		
		mStage = new Stage(Tools.getViewport());
		
		// SCALE is static and set only here, so later levels loaded by loadNextLevel in this
		// instance keep this value.
		SCALE = LevelsUtil.getScale(mLevel);
		
		BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		interstitialCount = 1;
		
		mIsLandscape = Tools.isLandscape();
		sequenceDragged = new ArrayList<Box>();
		sequenceRandom = new ArrayList<Box>();
		lastSequenceRandom = new ArrayList<Box>();
		auxBoxes = new ArrayList<Box>();
		
		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika_med");
		LabelStyle lblStyle = new LabelStyle(bmpFont, Color.WHITE);
		
		BitmapFont bmpFontReg = AssetsHandler.findBitmapFont("klavika");
		LabelStyle lblStyleReg = new LabelStyle(bmpFontReg, Color.WHITE);
		
		LabelStyle lblStyleRed = new LabelStyle(bmpFont, new Color(0.93333334f, 0.08627451f, 0.31764707f, 1));
		LabelStyle lblStyleRedRegular = new LabelStyle(bmpFontReg, new Color(0.93333334f, 0.08627451f, 0.31764707f, 1));

		//Labels
		int num = mLevel.number - (mLevel.levelEnum.ordinal() * 32);
		
		// The number after the dash subtracts 32 for each ordinal step of levelEnum from the
		// global level number; for example, number 40 with ordinal 1 is shown as "- 8".
		// showInterstitial and loadNextLevel use the same formula.
		mLevelLabel = new Label(ScreenManager.getLanguagesManager().getString(mLevel.levelEnum.toString().toLowerCase()) + " - " + num, lblStyle);
		mLives = LIVES;
		mDragsGroup = new Group();
		
		// TOP
		if (mIsLandscape) {
			// In landscape the solid bar covers only the left half of the width, less 17 screen
			// pixels, and a translucent bar of the same height continues to its right.
			mTopBkg = new OverlayerActor(0, mStage.getHeight() - Tools.getScreenPixels(117), mStage.getWidth() / 2 - Tools.getScreenPixels(17), Tools.getScreenPixels(117), new Color(0.7411765f, 0, 0.28235295f, 1));
			OverlayerActor topBkgTwo = new OverlayerActor(mTopBkg.getX() + mTopBkg.getWidth(), mStage.getHeight() - Tools.getScreenPixels(117), mStage.getWidth() - Tools.getScreenPixels(17), Tools.getScreenPixels(117), new Color(0.7411765f, 0, 0.28235295f, 0.2f));
			mStage.addActor(topBkgTwo);
		} else {
			//Top 
			mTopBkg = new OverlayerActor(0, mStage.getHeight() - Tools.getScreenPixels(117), mStage.getWidth(), Tools.getScreenPixels(117), new Color(0.7411765f, 0, 0.28235295f, 1));
		}
		
		// Not touchable, so Stage.hit returns the buttons and not this bar; loadRandomSequence
		// later brings it to the front so sliding target boxes pass underneath it.
		mTopBkg.setTouchable(Touchable.disabled);
		
		mBtnPause = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("pause")), new TextureRegionDrawable(AssetsHandler.findRegion("pause_over")));
		mBtnPause.setPosition(Tools.getScreenPixels(10), mTopBkg.getY() + mTopBkg.getHeight() / 2 - mBtnPause.getHeight()/2);
		mBtnPause.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doPause();
			}
			
		});
		
		mBtnReload = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("reload")), new TextureRegionDrawable(AssetsHandler.findRegion("reload_over")));
		mBtnReload.setPosition(mBtnPause.getX() + mBtnPause.getWidth(), mBtnPause.getY());
		// Restarts the level directly with initGame(false), which skips the help modal; any win
		// overlay is removed first.
		mBtnReload.addListener(new ClickListener() {
			
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playSound("refresh");
				if (mWinActor != null) {
					mWinActor.remove();
				}
				initGame(false);
			}
		});
		
		//Static labels
		mSequenceScale = 0.27f;
		
		if (mIsLandscape) {
			mLevelLabel.setPosition((mStage.getWidth() / 2 - mLevelLabel.getWidth()) / 2 + Tools.getScreenPixels(50), mTopBkg.getY() + Tools.getScreenPixels(15));	
		} else {
			mLevelLabel.setPosition(mStage.getWidth() / 2 - mLevelLabel.getWidth() / 2 + Tools.getScreenPixels(30), mTopBkg.getY() + mTopBkg.getHeight()
					/ 2 - mLevelLabel.getHeight() / 2 - Tools.getScreenPixels(10));	
		}
		
		//Lines
		mStripe = new Image(AssetsHandler.findRegion("stripe"));
		mStripe.setPosition(mStage.getWidth() / 2 - mStripe.getWidth() / 2, mStage.getHeight() / 2 + Tools.getScreenPixels(330));
		
		// In landscape the stripe is stretched and rotated 90 degrees to form a vertical divider
		// at the right edge of the solid top bar.
		if (mIsLandscape) {
			mStripe.setScaleX(1.5f);
			mStripe.setRotation(90);
			mStripe.setPosition(mTopBkg.getX() + mTopBkg.getWidth(), 0);
		}
		
		//Circles timer
		TextureAtlas.AtlasRegion regOne = AssetsHandler.findRegion("timer_a"); 
		TextureAtlas.AtlasRegion regTwo = AssetsHandler.findRegion("timer_b");
		TextureAtlas.AtlasRegion regThree = AssetsHandler.findRegion("timer_c");
		
		mTimerOne = new Image(regOne);
		mTimerTwo = new Image(regTwo);
		mTimerThree = new Image(regThree);
		mTimerFour = new Image(AssetsHandler.findRegion("timer_d"));
		
		Image timer = new Image(AssetsHandler.findRegion("timer"));
		timer.setPosition(mStripe.getX() + mStripe.getWidth() - timer.getWidth(), mStripe.getY() + Tools.getScreenPixels(30));
		
		if (mIsLandscape) {
			timer.setPosition(Tools.getScreenPixels(70), mTopBkg.getY() - timer.getHeight() - Tools.getScreenPixels(80));
		}
		
		// Shows whole seconds only; levels without a per-sequence timer show "-" here and in
		// loadRandomSequence.
		labelTimer = new Label(String.valueOf(mLevel.time), lblStyleReg);
		
		if (!mLevel.sequenceTime) {
			labelTimer.setText("-");
		}
		
		labelTimer.setAlignment(Align.center, Align.center);
		labelTimer.setBounds(timer.getX(), timer.getY() - Tools.getScreenPixels( 7 ), timer.getWidth(), timer.getHeight());
		
		// The first three arc images are offset by their atlas region offsets so they line up with
		// the timer background; the fourth is placed at the background's origin.
		mTimerOne.setPosition(regOne.offsetX + timer.getX() , regOne.offsetY + timer.getY());
		mTimerTwo.setPosition(regTwo.offsetX + timer.getX() , regTwo.offsetY + timer.getY());
		mTimerThree.setPosition(regThree.offsetX + timer.getX() , regThree.offsetY + timer.getY());
		mTimerFour.setPosition(timer.getX() , timer.getY());
		
		// mCorrectSequences is still 0 at this point, so the label reads "0 / objective".
		mObjectiveLabel = new Label(ScreenManager.getLanguagesManager().getString("objective") +"  " + mCorrectSequences + " / " + mLevel.sequencesObjective, lblStyleRed);
		mObjectiveLabel.setFontScale(0.8f);
		mObjectiveLabel.setPosition(mStripe.getX(), mStripe.getY() - mObjectiveLabel.getHeight() - Tools.getScreenPixels(30));
		
		float initX = Tools.getScreenPixels(250);
		
		if ( Tools.isMedDensity() ) {
			initX = Tools.getScreenPixels(300);
		} 
		
		mBestScoreLabel = new Label("", lblStyleRedRegular);
		mBestScoreLabel.setFontScale(0.8f);
		mBestScoreLabel.setWrap(true);
		mBestScoreLabel.setAlignment(Align.left);
		mBestScoreLabel.setBounds(initX, Tools.getScreenPixels(65), mStage.getWidth(), mBestScoreLabel.getHeight() * 2);
		
		// currentScore lives on the shared Level object, so it is zeroed before ScoreLabel reads
		// it.
		mLevel.currentScore = 0;
		mScoreLabel = new ScoreLabel(mLevel.currentScore , lblStyleRedRegular);
		mScoreLabel.setFontScale(0.8f);
		mScoreLabel.setWrap(true);
		mScoreLabel.setAlignment(Align.left); 
		mScoreLabel.setBounds(mBestScoreLabel.getX(), mBestScoreLabel.getY() + mBestScoreLabel.getHeight() + Tools.getScreenPixels(25), mStage.getWidth(), mScoreLabel.getHeight() * 2);
		
		Label scoreLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("score"), lblStyleRedRegular);
		scoreLabelStatic.setFontScale(0.8f);
		scoreLabelStatic.setPosition(mObjectiveLabel.getX(), mScoreLabel.getY() + Tools.getScreenPixels(20));
		
		Label bestScoreLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("best"), lblStyleRedRegular);
		bestScoreLabelStatic.setFontScale(0.8f);
		bestScoreLabelStatic.setPosition(scoreLabelStatic.getX(), Tools.getScreenPixels(34));
		
		// Nine-patch padding grows with SCALE; loadMatrix rebuilds the patch with the same formula
		// for the region of the current level's enum.
		int pad = (int) (Tools.getScreenPixels(108) * SCALE);
		mDragNinePatch = new NinePatch(AssetsHandler.findRegion("drag_over_" + mLevel.levelEnum.toString().toLowerCase()), pad, pad, pad, pad);
		
		//Lives
		mLiveOne = new Image(AssetsHandler.findRegion("heart"));
		// In portrait, mLiveOne is the rightmost heart at the stripe's right edge, and the other
		// two are placed 8 screen pixels apart to its left. Landscape starts mLiveOne three heart
		// widths to the right of the timer, so the row still grows leftward.
		mLiveOne.setPosition(mStripe.getX() + mStripe.getWidth() - mLiveOne.getWidth(), mObjectiveLabel.getY() + Tools.getScreenPixels(5));
		
		if (mIsLandscape) {
			mLiveOne.setPosition( timer.getX() + timer.getWidth() + mLiveOne.getWidth() * 3 + Tools.getScreenPixels(24), timer.getY() + timer.getHeight() - mLiveOne.getHeight());
			
			mObjectiveLabel.setPosition(mStripe.getX(), mStripe.getY() - mObjectiveLabel.getHeight() - Tools.getScreenPixels(30));
		}
		
		mLiveTwo = new Image(AssetsHandler.findRegion("heart"));
		mLiveTwo.setPosition(mLiveOne.getX() - mLiveTwo.getWidth() - Tools.getScreenPixels(8), mLiveOne.getY());
		
		mLiveThree = new Image(AssetsHandler.findRegion("heart"));
		mLiveThree.setPosition(mLiveTwo.getX() - mLiveThree.getWidth() - Tools.getScreenPixels(8), mLiveOne.getY());
		
		// Landscape moves the objective label under the leftmost heart and puts the score block in
		// the left half of the stage, the scores in a right-aligned box half the stage wide.
		if (mIsLandscape) {
			mObjectiveLabel.setPosition( mLiveThree.getX(), mLiveThree.getY() - mObjectiveLabel.getHeight() - Tools.getScreenPixels(30));
			
			scoreLabelStatic.setPosition(mStage.getWidth() / 4 - scoreLabelStatic.getWidth() + Tools.getScreenPixels(20), Tools.getScreenPixels(30) + scoreLabelStatic.getHeight() * 2 );
			bestScoreLabelStatic.setPosition(scoreLabelStatic.getX(), Tools.getScreenPixels(50));

			mBestScoreLabel.setWrap(true);
			mBestScoreLabel.setAlignment(Align.left, Align.right);
			mScoreLabel.setWrap(true);
			mScoreLabel.setAlignment(Align.left, Align.right); 
			
			mBestScoreLabel.setBounds(mStage.getWidth() / 3 - Tools.getScreenPixels( 10 ), bestScoreLabelStatic.getY() + Tools.getScreenPixels( 45 ), mStage.getWidth() / 2, mBestScoreLabel.getHeight() * 2);
			mScoreLabel.setBounds(mBestScoreLabel.getX(), scoreLabelStatic.getY() - Tools.getScreenPixels( 60 ), mStage.getWidth() / 2 , mScoreLabel.getHeight() * 2);        
		}
		
		
		//Board screen
		mGroupMatrix = new Group();
		// The board group has a fixed size and sits 120 screen pixels below the stripe; in
		// landscape it is moved to the right edge after initGame.
		mGroupMatrix.setWidth(Tools.getScreenPixels(691));
		mGroupMatrix.setHeight(Tools.getScreenPixels(687));
		mGroupMatrix.setPosition(mStage.getWidth() / 2 - mGroupMatrix.getWidth() / 2, 
				mStripe.getY() - mGroupMatrix.getHeight() - Tools.getScreenPixels(120));
		
		Image stripeTwo = new Image(AssetsHandler.findRegion("stripe"));
		stripeTwo.setPosition(mTopBkg.getX() + mTopBkg.getWidth(), mTopBkg.getY());
		stripeTwo.setScaleX(1.5f);
		
		// The second stripe is only a landscape divider beside the top bar.
		if (!mIsLandscape) {
			stripeTwo.setVisible(false);
		}
		
		//Add actors
		mStage.addActor( mTopBkg );
		// The stage draws actors in the order they are added, so later actors paint over earlier
		// ones; the hearts come after the board.
		mStage.addActor( mBtnPause );
		mStage.addActor( mBtnReload);
		mStage.addActor( mStripe );
		mStage.addActor( stripeTwo );
		mStage.addActor( timer );
		mStage.addActor( mTimerOne );
		mStage.addActor( mTimerTwo );
		mStage.addActor( mTimerThree );
		mStage.addActor( mTimerFour );
		mStage.addActor( mLevelLabel );
		
		mStage.addActor( mObjectiveLabel );
		mStage.addActor( labelTimer );
		
		mStage.addActor( mGroupMatrix );
		mStage.addActor( mLiveThree );
		mStage.addActor( mLiveTwo );
		mStage.addActor( mLiveOne );
		
		mStage.addActor( mBestScoreLabel );
		mStage.addActor( mScoreLabel );
		mStage.addActor( scoreLabelStatic );
		
		mStage.addActor( bestScoreLabelStatic );
		
		// The score labels span most of the stage width, so they are made untouchable and sent to
		// the back to keep them from taking hits or covering the board.
		mBestScoreLabel.setTouchable(Touchable.disabled);
		mScoreLabel.setTouchable(Touchable.disabled);
		scoreLabelStatic.setTouchable(Touchable.disabled);
		bestScoreLabelStatic.setTouchable(Touchable.disabled);
		
		mBestScoreLabel.toBack();
		mScoreLabel.toBack();
		scoreLabelStatic.toBack();
		bestScoreLabelStatic.toBack();
		
		//Modal
		mGameplayModal = new GameplayModal(mStage);
		
		Callback<Object> menuCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object pCallbackValue) {
				mGameplayModal.close();
				exitScreen();
			}
		};
		
		Callback<Object> reloadCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object pCallbackValue) {
				mGameplayModal.close();
				if (mWinActor != null) {
					mWinActor.remove();
				}
				initGame(false);
			}
		};
		
		// "Next" goes through checkAds, which either loads the next level at once or leaves it to
		// resume after an interstitial.
		Callback<Object> nextCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object pCallbackValue) {
				mGameplayModal.close();
				checkAds();
			}
		};
		
		
		mGameplayModal.reloadCallback = reloadCallback;
		mGameplayModal.menuCallback = menuCallback;
		mGameplayModal.nextCallback = nextCallback;
		
		mHelpModal = new HelpModal(mStage);
		
		// initGame(true) opens the help modal first when the level has help, and the game starts
		// only when that modal is dismissed.
		initGame(true);
		
		// Boxes are positioned inside mGroupMatrix, so moving the group here after loadMatrix
		// moves the whole board with it.
		if (mIsLandscape) {
			mGroupMatrix.setPosition(mStage.getWidth() - mGroupMatrix.getWidth(), 
					(mStage.getHeight() - mTopBkg.getHeight() )/2 - mGroupMatrix.getHeight()/2);
		}
		
		
	}
	
	/**
	 * Called for every touchDown and touchDragged with the actor under the finger. A box is
	 * accepted only if it is not a target copy, the drag is shorter than maxSequencesLength, and
	 * it differs from the last box while sharing its row or column. For example, after (1,1):
	 * (1,2) is accepted, (2,2) fails the row/column test, (1,3) is rejected by the distance check,
	 * and going back to (1,1) after (1,2) is allowed.
	 */
	protected void doDrag(Actor actor) {
		mDragStopped = false;
		mActorDragged = actor;
		
		if (actor != null && actor instanceof Box && !mIgnoreDrag && !mFading) {
			Box box = (Box) actor;

			if (!box.sequence && sequenceDragged.size() < mLevel.maxSequencesLength &&
					(mLastBoxDragged == null || !box.equals(mLastBoxDragged)) &&
					(mLastBoxDragged == null || (box.i == mLastBoxDragged.i || box.j == mLastBoxDragged.j))) {

				if (mLastBoxDragged != null) {
					int diffRow = Math.abs(box.i - mLastBoxDragged.i);
					int diffCol = Math.abs(box.j - mLastBoxDragged.j); 

					// Same row or column alone would allow jumps, so this keeps each step to a
					// single neighbouring cell.
					if (diffCol >= 2 || diffRow >= 2) {
						return;
					}
				}
				 
				// The box must be in sequenceDragged first, because updateNinePatch and
				// updateSequenceDragged both index by the new size; mLastBoxDragged is updated
				// last.
				sequenceDragged.add(box);
				updateNinePatch(box);
				updateSequenceDragged(box);
				mLastBoxDragged = box;

			}

		}
	}

	/**
	 * Redraws every highlight from scratch on each accepted box. A bend or a revisit opens a new
	 * segment that starts with the previous box, so consecutive segments share their corner. For
	 * example, the drag (0,0),(0,1),(1,1) gives segment 0 = [(0,0),(0,1)] and segment 1 =
	 * [(0,1),(1,1)].
	 */
	private void updateNinePatch(Box box) {
		mDragsGroup.clear();
		
		boolean hasBended = hasBended();
		boolean isRepeated = countBoxAppearances(box) > 1 ? true : false;
		
		ArrayList<Box> boxes;
		
		if (hasBended || isRepeated) {
			mIndexDrag++;
			boxes = new ArrayList<Box>();
			if ( sequenceDragged.size() > 1 )  {
				boxes.add(sequenceDragged.get(sequenceDragged.size() - 2));
			}
			boxes.add(box);
			mDragMap.put(mIndexDrag, boxes);
		} else {
			boxes =  mDragMap.get(mIndexDrag);
			if ( boxes == null ) boxes = new ArrayList<Box>();
			boxes.add(box);
			mDragMap.put(mIndexDrag, boxes);
		}
		
		for (Integer key : mDragMap.keySet()) {
			boxes = mDragMap.get(key);
			createNinePatch(boxes);
		}
		
		// Re-adding the group keeps it inside the board even after changeMatrix faded it,
		// fadeIn(0) restores full alpha, and toBack keeps the highlights beneath the boxes.
		mDragsGroup.remove();
		mDragsGroup.addAction(Actions.fadeIn(0));
		mGroupMatrix.addActor( mDragsGroup ); 
		mDragsGroup.toBack();		
		
	}
	
	/**
	 * Sizes one highlight to cover a straight run, using the same separation formula as
	 * loadMatrix. For example, with BOX_SIZE 100 and separation 10, a leftward run over columns 4
	 * to 2 has length 3, width 330, and its x moved back by 220 so it starts at column 2. Only the
	 * axis of the run is resized.
	 */
	private void createNinePatch(ArrayList<Box> boxes) {
		float separation = Tools.getScreenPixels(30) / mLevel.rows;
		
		Image dragImage;
		
		int minIndex = getMinIndex(boxes);
		int maxIndex = getMaxIndex(boxes);
		int length = Math.abs( minIndex - maxIndex ) + 1;
	
		Box firstBox = boxes.get(0);

		dragImage = new Image(mDragNinePatch);
		dragImage.setPosition(firstBox.getX() - separation / 2, firstBox.getY() - separation / 2);
		
		switch (getDirection(boxes)) {
			case LEFT:
				dragImage.setWidth(length * (BOX_SIZE + separation));
				dragImage.setX(dragImage.getX() - (length - 1) * (BOX_SIZE + separation));
				break;
			case RIGHT:
				dragImage.setWidth(length * (BOX_SIZE + separation));
				break;
			case DOWN:
				dragImage.setHeight(length * (BOX_SIZE + separation));
				dragImage.setY(dragImage.getY() - (length - 1) * (BOX_SIZE + separation));
				break;
			
			case TOP:
				dragImage.setHeight(length * (BOX_SIZE + separation));
				break;
		}
		
		mDragsGroup.addActor(dragImage);
	}
	
	/**
	 * Get direction of a sequencesDragged array, this only works if all the boxes are in the same column
	 * or row
	 */
	private int getDirection(ArrayList<Box> boxes) {
		// With a single box there is no direction; LEFT with length 1 gives one cell of width and
		// no x shift in createNinePatch.
		int direction = LEFT;
		
		if (boxes.size() != 1) {
			Box lastBox = boxes.get(boxes.size() - 1);
			Box prevBox = boxes.get(boxes.size() - 2);
			
			// Only the last two boxes decide the direction; a shared column means a vertical move,
			// where a smaller row index is TOP.
			if ( prevBox.j == lastBox.j ) {
				direction = lastBox.i < prevBox.i ? TOP : DOWN;
			} else {
				direction = lastBox.j < prevBox.j ? LEFT : RIGHT;
			}
			
		}
		
		return direction;
	}

	/**
	 * Reads column indices for a horizontal run and row indices otherwise; -1 acts as "unset"
	 * because board indices are never negative. For example, columns 3, 1, 2 give 1.
	 */
	private int getMinIndex(ArrayList<Box> boxes) {
		boolean isHorizontal = isSeqHorizontal(boxes);
		int minIndex = -1;
		int i;
		for (Box box : boxes) {
			i = isHorizontal ? box.j : box.i;
			
			if (i <= minIndex || minIndex == -1){
				minIndex = i;
			}
			
		}
		
		return minIndex;
	}
	
	/**
	 * Mirror of getMinIndex; columns 3, 1, 2 give 3, so createNinePatch computes a length of 3.
	 */
	private int getMaxIndex(ArrayList<Box> boxes) {
		boolean isHorizontal = isSeqHorizontal(boxes);
		int maxIndex = -1;
		int i;
		for (Box box : boxes) {
			i = isHorizontal ? box.j : box.i;
			
			if (i >= maxIndex || maxIndex == -1){
				maxIndex = i;
			}
		}
		
		return maxIndex;
	}
	
	/**
	 * A run counts as horizontal only if every box shares the first box's row; a single box is
	 * treated as horizontal.
	 */
	private boolean isSeqHorizontal(ArrayList<Box> boxes) {
		boolean isHorizontal = true;
		int previousRow = -1;
		
		for (Box box : boxes) {
			if (previousRow == -1) {
				previousRow = box.i;
				continue;
			}
			
			if (previousRow != box.i) {
				isHorizontal = false;
				break;
			} else {
				previousRow = box.i;
			}
		}
		return isHorizontal;
	}
	
	/**
	 * The count includes the box just added by doDrag, so a result above 1 means the path has come
	 * back to this box.
	 */
	private int countBoxAppearances(Box pBox) {
		int ct = 0;
		
		for (Box box : sequenceDragged) {
			if (pBox.equals(box)) {
				ct++;
			}
		}
		return ct;
	}
	
	
	/**
	 * Compares the newest box with the one two steps back: if both row and column differ, the box
	 * between them was a corner. For example, (0,0),(0,1),(1,1) bends, while (0,0),(0,1),(0,2)
	 * does not.
	 */
	private boolean hasBended() {
		boolean bended = false;
		
		if ( sequenceDragged.size() > 2 ) {
			Box lastBox = sequenceDragged.get(sequenceDragged.size() - 1);
			Box prevBox = sequenceDragged.get(sequenceDragged.size() - 3);
		
			if ( prevBox.j != lastBox.j && prevBox.i != lastBox.i ) {
				bended = true;
			}
		}
		
		return bended;
	}
	
	/**
	 * Called from touchUp. A drag is evaluated when a box was touched or boxes were collected,
	 * time has not run out (or the level has no time limit), and mIgnoreDrag is not set. Otherwise
	 * the only effect is clearing mIgnoreDrag, which uses up the one touchUp that timeOver asked
	 * to skip.
	 */
	protected void doDragStop() {
		mTimerOne.clearActions();
		mTimerTwo.clearActions();
		mTimerThree.clearActions();
		mTimerFour.clearActions();
		
		if ( ( (mActorDragged != null && mActorDragged instanceof Box) || !sequenceDragged.isEmpty() ) 
				&& ( !( mTime <= 0 ) || mLevel.time <= 0 ) && !mIgnoreDrag ) {
			
			mDragStopped = true;
			mDragMap.clear();
			mIndexDrag = 0;
			Tools.stopSound("timeout");
			
			// Resets each board box's hasBended before the next target.
			for (int i = 0; i < mLevel.rows; i++) {
				for (int j = 0; j < mLevel.cols; j++) {
					Box b = mBoxMatrix[i][j];
					b.hasBended = false;
				}
			}
			
			// Evaluated before mLastBoxDragged and mActorDragged are cleared, while
			// sequenceDragged still holds the full drag.
			boolean exact = isExactSequence();
			mLastBoxDragged = null;
			mActorDragged = null;
			
			int gainedSum = 0;
			
			// On timed levels the reward is ten points per remaining second, truncated by the
			// compound assignment; for example, mTime 3.47 gives 34. Untimed levels give a flat
			// 30.
			if (exact) {
				mCorrectSequences++; 
				mObjectiveLabel.setText(ScreenManager.getLanguagesManager().getString("objective") +"  " + mCorrectSequences + " / " + mLevel.sequencesObjective );
				
				if (mLevel.sequenceTime) {
					gainedSum += mTime * 10f;
				} else {
					gainedSum += 30;
				}
				
				// The level is won when the objective count is reached on a timed level or a level
				// whose time is 0; the score is updated before the modal appears.
				if (mCorrectSequences >= mLevel.sequencesObjective && 
						(mLevel.sequenceTime || mLevel.time == 0)) {
					updatePoints(gainedSum);
					showWin();
					return;
				} else {
					updatePoints(gainedSum);
				}
				
			} else {
				// A wrong or incomplete drag costs a life and 50 points; updatePoints stops the
				// score at 0.
				loseLife();
				
				gainedSum -= 50;
				
				updatePoints(gainedSum);
				
				if (mLives <= 0 ) {
					showLose();
					return;
				}
			}
			
			// MathUtils.random(100) returns 0 to 100 inclusive, so colorChanges 30 recolours the
			// dragged boxes for 30 of the 101 possible values; changeMatrix calls loadGame itself
			// when the animation of the last dragged box ends, so it needs a dragged box (a touch on
			// the target row drags none).
			int rnd = MathUtils.random(100);
			if ( rnd < mLevel.colorChanges && !sequenceDragged.isEmpty() ) {
				changeMatrix();
			} else {
				loadGame();	
			}
			
		} else {
			mIgnoreDrag = false;
		}
	}
	
	/**
	 * The heart display is not updated here; loadGame or showLose does that through updateLives.
	 */
	private void loseLife() {
		mLives--;
		Tools.playSound("lose_life");
	}
	
	/**
	 * Called by the countdown task when mTime reaches 0 with no evaluated drag. A partial drag
	 * that happens to match counts as correct; otherwise it costs a life and 50 points.
	 * mIgnoreDrag makes doDragStop skip the finger's eventual touchUp, and the score is updated
	 * after the next target is loaded.
	 */
	private void timeOver() {
		stopTimer();
		LogUtil.i("TIME OVER!");
		
		if (mCorrectSequences >= mLevel.sequencesObjective) {
			showWin();
		} else {
		
			int gainedSum = 0;
			
			boolean exact = isExactSequence();
			
			if (!exact) {
				loseLife();
			}
			
			if (mLives <= 0 ) { 
				showLose();
			} else {
				
				if ( mLevel.sequenceTime) { 
					
					if (exact) {
						mCorrectSequences++;
						gainedSum += mTime * 10f;
					} else {
						gainedSum -= 50;
					}
					
					cleanMatrix();
					
					mIgnoreDrag = true;
	
					mLastBoxDragged = null;
					mActorDragged = null;
					
					LogUtil.i("Wrong: " + mLives);
					
					mObjectiveLabel.setText(ScreenManager.getLanguagesManager().getString("objective") +"  " + mCorrectSequences + " / " + mLevel.sequencesObjective );
					
					loadGame();	
						 
				} else {
					showLose();
				}
				
				updatePoints(gainedSum);
			}
			
		}	
	}

	/**
	 * Stops the score at 0 by shrinking a penalty to the current score; for example, 30 with -50
	 * becomes -30, giving 0. spin receives the old value before currentScore is overwritten.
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
	 * When the target slot matching the new drag position holds a wildcard, every wildcard slot
	 * takes the dragged box's colour. The colour is written both on screen and into
	 * sequenceRandom, which isExactSequence compares against.
	 */
	private void removeWildcards(Box draggedBox) {
		Box seqBox = auxBoxes.get(sequenceDragged.size() - 1);
		if ( ColorBox.WILDCARD.equals(seqBox.colorBox) ) {
			int i = 0;
			for (Box box : auxBoxes) {
				if ( ColorBox.WILDCARD.equals( box.colorBox ) ) {
					box.setColorDrawable(draggedBox.colorBox);
					sequenceRandom.get(i).colorBox = draggedBox.colorBox;
				} 
				i++;
			}

			LogUtil.i( "draggedBox: " + draggedBox );
			LogUtil.i( "auxBoxes: " + auxBoxes );
			LogUtil.i( "sequenceRandom: " + sequenceRandom );
		} 
	}
	
	/**
	 * Wildcards are resolved first (only while the drag is no longer than the target, as there is
	 * no slot past its end), so the comparison below sees the substituted colour. The drag
	 * sound's pitch follows the drag length. Marks are added only while the drag is no longer than
	 * the target.
	 */
	private void updateSequenceDragged(Box box) {
		
		if (mLevel.wildcard > 0 && sequenceDragged.size() <= auxBoxes.size()) {
			removeWildcards(box);	
		}
		
		Tools.playPitchedSound("drag_over", sequenceDragged.size());
		
		if (sequenceDragged.size() <= auxBoxes.size()) {
			Box seqBox = auxBoxes.get(sequenceDragged.size() - 1);
			
			if (seqBox.colorBox.equals(box.colorBox)) {
				Image image = new Image(AssetsHandler.findRegion("correct"));
				image.setPosition( seqBox.getWidth() * mSequenceScale / 2 - image.getWidth() / 2,
						seqBox.getHeight() * mSequenceScale / 2 - image.getHeight() / 2 );
				seqBox.addActor(image);
			} else {
				String name = "wrong";
				if (mSequenceFaded) {
					name += "_white";
				}
				Image image = new Image(AssetsHandler.findRegion(name));
				image.setPosition( seqBox.getWidth() * mSequenceScale / 2 - image.getWidth() / 2,
						seqBox.getHeight() * mSequenceScale / 2 - image.getHeight() / 2 );
				// The name lets fadeOutSequence find this mark and swap it to the white variant.
				image.setName("wrong_image");
				seqBox.addActor(image);
			}
		}
	}

	
	/**
	 * Only the first entry into a level or loadNextLevel pass true; reload buttons and callbacks
	 * restart without help.
	 */
	private void initGame(boolean showModal) {
		
		if (mLevel.help != null && showModal) {
			showHelpModal();
		} else {
			doInitGame();
		}
		
	}
	
	/**
	 * Old board boxes are removed before loadMatrix builds a new array. The counters and score are
	 * reset before loadGame starts the first target, and the best score is read from saved level
	 * points.
	 */
	private void doInitGame() {
		stopTimer();
		int bestScore = Tools.getLevelPoints(mLevel.number);
		mBestScoreLabel.setText("" + bestScore);
		removeMatrix();
		loadMatrix();
		mCorrectSequences = 0;
		mLives = LIVES;
		mColorReps = 0; 
		mScoreLabel.spin(mLevel.currentScore, 0, 2);
		mLevel.currentScore = 0;
		mObjectiveLabel.setText(ScreenManager.getLanguagesManager().getString("objective") +"  0 / " + mLevel.sequencesObjective );
		loadGame();
	}
	
	/**
	 * The help key is the lowercased help enum; the game starts only from the modal's positive
	 * callback, or from the BACK key in keyDown.
	 */
	private void showHelpModal() {
		ScreenManager.getHandler().showAds(false);
		
		Callback<Object> callback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object pCallbackValue) {
				mHelpModal.close();
				doInitGame();
				
			}
		};
		
		mHelpModal.positiveCallback = callback;
		mHelpModal.toFront();
		
		String title = ScreenManager.getLanguagesManager().getString("help_title_" + String.valueOf(mLevel.help).toLowerCase());
		String body = ScreenManager.getLanguagesManager().getString("help_body_" + String.valueOf(mLevel.help).toLowerCase());
		
		switch (mLevel.help) {
			case INITIAL:
				mHelpModal.animateInitial(title, body);
				break;
			case BENDING:
				mHelpModal.animateBending(title, body);
				break;
			case REPEAT:
				mHelpModal.animateRepeating(title, body);
				break;
			case COLOR_REPEAT:
				mHelpModal.animateColorRepeating(title, body);
				break;
			case EXTRA_SEQUENCE:
				mHelpModal.animateExtraSequence(title, body);
				break;
			case NO_TIME:
				mHelpModal.animateNoTime(title, body);
				break;
			case COLOR_CHANGES:
				mHelpModal.animateColorChanging(title, body);
				break;
			case WILDCARD:
				mHelpModal.animateWildcard(title, body);
				break;
			case SEQ_DISAPPEARS:
				mHelpModal.animateSequenceDisappear(title, body);
				break;
			default:
				break;
		}
	}

	/**
	 * Runs before every new target: it clears the per-target flags, timer arcs and drag segments,
	 * shows the current hearts, slides the old target out, then builds the new one.
	 */
	private void loadGame() {
		mDragStopped = false;
		mFading = false;
		mSequenceFaded = false;
		clearTimerImages();
		mDragMap.clear();
		updateLives();
		removeBoxes();
		loadRandomSequence();
	}
	
	/**
	 * Keys the hearts off mLives: portrait fades mLiveThree at 2, mLiveTwo at 1 and mLiveOne at 0
	 * or below. Landscape fades mLiveOne first, mLiveTwo at 1 and mLiveThree at 0. Three lives
	 * fades all three back in.
	 */
	private void updateLives() {
		float speed = 0.5f;
		if (mIsLandscape) {
			if (mLives == 1) {
				mLiveThree.setVisible(true);
				mLiveTwo.addAction(Actions.fadeOut(speed));
			} else if (mLives == 2) {
				mLiveOne.addAction(Actions.fadeOut(speed));
			} else if (mLives == 3) {
				mLiveOne.addAction(Actions.fadeIn(speed));
				mLiveTwo.addAction(Actions.fadeIn(speed));
				mLiveThree.addAction(Actions.fadeIn(speed));
			} else {
				mLiveThree.addAction(Actions.fadeOut(speed));
			}
		} else {
			if (mLives == 1) {
				mLiveOne.setVisible(true);
				mLiveTwo.addAction(Actions.fadeOut(speed));
			} else if (mLives == 2) {
				mLiveThree.addAction(Actions.fadeOut(speed));
			} else if (mLives == 3) {
				mLiveOne.addAction(Actions.fadeIn(speed));
				mLiveTwo.addAction(Actions.fadeIn(speed));
				mLiveThree.addAction(Actions.fadeIn(speed));
			} else {
				mLiveOne.addAction(Actions.fadeOut(speed));
			}
		}
	}
	
	/**
	 * Each old target group slides left off-screen and then removes itself, while the lists are
	 * cleared at once so loadRandomSequence can fill them during the animation.
	 */
	private void removeBoxes() {
		for (Box box : auxBoxes) {
			box.group.addAction(Actions.sequence(
					Actions.moveTo(-box.getWidth() - Tools.getScreenPixels(20), box.group.getY(), SPEED, Interpolation.exp10Out),
					Actions.removeActor()
					));
		}
		auxBoxes.clear();
		sequenceRandom.clear();
		sequenceDragged.clear();
		mDragsGroup.clear();
	}
	
	
	/**
	 * Clears tasks, stops and nulls the timer, so it is safe to call repeatedly from startTimer,
	 * hide, dispose and the tick itself.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.clear(); 
			mTimer.stop();
			mTimer = null;
		}
	}

	/**
	 * Only timed levels count down. Both the one-shot flag task and the repeating tick start after
	 * one second, and ticks come every 0.01 seconds. mTime is not reset here, so restarting after
	 * a pause resumes where the tick stopped.
	 */
	private void startTimer() {
		if (mLevel.sequenceTime) {
			final float delay = 1;
			mTimerStarting = true;
			
			stopTimer();
			clearTimerImages();
			
			int t = Float.valueOf(mTime).intValue();
			labelTimer.setText( String.valueOf(t) );
			
			mTimer = new Timer();
					
					new Timer().scheduleTask(new Timer.Task() {
						
						@Override
						public void run() {
							mTimerStarting = false;
						}
					}, delay);
					
					mTimer.scheduleTask(new Timer.Task() {
						
						@Override
						public void run() {
							if (!mTimerStarting) {
								// A visible modal means pause, win or lose; the tick stops itself,
								// and doPause's close callback calls startTimer to resume.
								if (mGameplayModal.isShowing()) {
									cancel();
									stopTimer();
								} else {
									updateCircles();
									mTime -= 0.01f;
									
									// Rounding to two decimals keeps mTime on the float nearest
									// each hundredth, so the exact comparisons with 2, 0 and the
									// quarter marks in updateCircles can match.
									mTime = new BigDecimal(mTime).setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue();
									
									int t = (int) mTime;
									labelTimer.setText( String.valueOf(t) );
									
									if (mTime == 2) {
										Tools.playSound("timeout");
									}
									
									if (mDragStopped) {
										Tools.stopSound("timeout");
									}
									
									// Reaching zero during an evaluated drag does nothing here,
									// because doDragStop has already handled that attempt.
									if (mTime == 0 && !mDragStopped) {
										mTime = 0;
										t = (int) mTime;
										labelTimer.setText( String.valueOf(t) );
										cancel();
										timeOver();
									}
								}
							}
						}
					}, delay, 0.01f);	
		}
	}

	/**
	 * Existing actions are cleared first so a running fade-in cannot override the instant
	 * fade-out.
	 */
	private void clearTimerImages() {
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
	 * Called on each tick before mTime is reduced. For example, with time 8 the quarters are 2:
	 * mTimerOne starts fading in at 8, mTimerTwo at 6, mTimerThree at 4 and mTimerFour at 2, each
	 * over 2 seconds.
	 */
	protected void updateCircles() {
		
		if (mDragStopped) {
			clearTimerImages();
			return;
		}
		
		float parts = mLevel.time / 4f;
		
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
	 * Each dragged box fades out, takes a new colour and fades back in; only the last box's
	 * sequence ends with loadGame. mFading blocks input until then.
	 */
	private void changeMatrix() {
		Tools.playSound("matrix_change");
		Tools.stopSound("timeout");
		
		int i = 0;
		mFading = true;
		
		for (final Box box : sequenceDragged) {
			Action runAction = Actions.run(new Runnable() {
				
				@Override
				public void run() {
					
					// Boards with three rows use the non-repeating colour helper; other boards use
					// getRandomColor with the level and the box's current colour.
					if ( mBoxMatrix.length == 3 ) {
						ColorBox color = ColorBox.getNonRepeatableRandomColor(mLevel.maxColors, mBoxMatrix, box.colorBox);
					
						box.setColorDrawable(color);
						box.colorBox = color;
					} else {
						ColorBox color = ColorBox.getRandomColor( mLevel, box.colorBox );
						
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
			
			mDragsGroup.addAction(Actions.sequence(Actions.fadeOut(.3f)));
			
			if (i == sequenceDragged.size() - 1) { 
				box.addAction(Actions.sequence( Actions.fadeOut(.3f), runAction, Actions.fadeIn(.3f), endAction));
			} else {
				box.addAction(Actions.sequence( Actions.fadeOut(.3f), runAction, Actions.fadeIn(.3f)));
			}
			i++;
		}
	}
	
	/**
	 * Reapplies each box's stored colorBox to its drawable after colours have been changed
	 * directly.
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
	 * Returns the first non-null matrix box equal to the given one, or null if none matches.
	 */
	public static Box findBoxInMatrix(Box box, Box[][] pBoxMatrix) {
		
		for (int i = 0; i < pBoxMatrix.length; i++) {
			for (int j = 0; j < pBoxMatrix[i].length; j++) {
				Box b = pBoxMatrix[i][j];
				
				if (b != null && b.equals(box)) {
					return b;
				}
			}
		}
		return null;
	}
	
	/**
	 * The best score is saved only when beaten, while completion is saved on every win.
	 */
	private void showWin() {
		stopTimer();
		Tools.playSound("win_game");
		
		mGameplayModal.show(Type.WIN, mLevel);
		mGameplayModal.toFront();
		
		// The win animation plays once over the top edge of the modal's panel.
		mWinActor = new WinActor("win");
		mWinActor.setPosition(mStage.getWidth() / 2, mStage.getHeight() - mGameplayModal.getY());
		mStage.addActor(mWinActor);
		
		int points = calculatePoints();
		int bestScore = Tools.getLevelPoints(mLevel.number);
		
		if (points > bestScore) {
			Tools.saveLevelPoints(mLevel.number, points); 
		}
		
		Tools.saveLevelCompleted(mLevel.number);
	}

	private int calculatePoints() {
		return mLevel.currentScore;
	}

	/**
	 * updateLives runs first so the last heart fades out as the lose modal opens.
	 */
	public void showLose() {
		updateLives();
		stopTimer();
		mGameplayModal.toFront();
		Tools.playSound("lose_game");
		
		mGameplayModal.show(Type.LOSE, mLevel);
	}
	

	/**
	 * When an interstitial is due and reported shown, the next level is loaded later by resume,
	 * once ScreenManager's resumeFromInterAd flag is set.
	 */
	private void checkAds() { 
		if (Tools.showAds() && showInterstitial()) {
			LogUtil.i("Showing interstitials...");

			boolean showAd = ScreenManager.getInstance().showInterAds();

			if (!showAd) {
				loadNextLevel();
			}
		} else {
			LogUtil.i("***** Avoid interstitials...");
			loadNextLevel();
		}
	}
	
	/**
	 * ADVANCED and EXPERT levels, and INTERMEDIATE levels past 20, want an ad when
	 * interstitialCount is even; all others only on multiples of 3. Since the count starts at 1,
	 * the first ad in such a group comes on the third win.
	 */
	private boolean showInterstitial() {
		boolean show = true;
		int num = mLevel.number - (mLevel.levelEnum.ordinal() * 32);
		
		if (LevelEnum.ADVANCED.equals( mLevel.levelEnum ) || 
			LevelEnum.EXPERT.equals( mLevel.levelEnum )) {
			if (interstitialCount % 2 != 0) {
				show = false;
			}
		} else if (LevelEnum.INTERMEDIATE.equals( mLevel.levelEnum ) && num > 20 ) {
			if (interstitialCount % 2 != 0) {
				show = false;
			}
		} else if (interstitialCount % 3 != 0) {
			show = false;
		}
		
		return show; 
	}
	
	/**
	 * A null next level, or one in a different levelEnum, leaves the screen; the latter is first
	 * saved as played. Otherwise the labels and board are rebuilt in place and initGame(true) can
	 * show that level's help.
	 */
	protected void loadNextLevel() {
		if (mWinActor != null) {
			mWinActor.remove();
		}
		
		interstitialCount++;
		
		LevelEnum currLevel = mLevel.levelEnum;
		mLevel = LevelsUtil.getNextLevel(mLevels, mLevel);
		
		if (mLevel == null) {
			exitScreen();
		} else if (!mLevel.levelEnum.equals(currLevel)) {
			Tools.saveLevelPlayed(mLevel.number);
			exitScreen();
		} else if (mLevel != null) {
			LogUtil.i("Loading level: " + mLevel.number);
			
			int num = mLevel.number - (mLevel.levelEnum.ordinal() * 32);
			
			mLevelLabel.setText(ScreenManager.getLanguagesManager().getString(mLevel.levelEnum.toString().toLowerCase()) + " - " + num);
			
			mObjectiveLabel.setText(ScreenManager.getLanguagesManager().getString("objective") +"  0 / " + mLevel.sequencesObjective );
			
			for (int i = 0; i < mBoxMatrix.length; i++) {
				for (int j = 0; j < mBoxMatrix[i].length; j++) {
					mBoxMatrix[i][j].remove();
				}
			}
			mBoxMatrix = new Box[mLevel.rows][mLevel.cols];
			
			loadMatrix();
			initGame(true);
			
		}
	}
	
	/**
	 * Only lengths and colours are compared, never positions, so any valid path with the right
	 * colours in order counts. For example, red, green against red, green is exact, and red alone
	 * against it is not.
	 */
	private boolean isExactSequence() {
		
		if (sequenceDragged.size() == sequenceRandom.size()) {
			boolean same = true;
			int i = 0;
			for (Box box : sequenceDragged) {
				if (!box.colorBox.equals(sequenceRandom.get(i).colorBox)) {
					return false;
				}
				i++;
			}
			return same;
		} else {
			return false;
		}
	}
	
	/**
	 * Lays boxes out from the group's top-left with a 20 pixel margin, stepping BOX_SIZE plus
	 * separation; increasing i moves down by lowering posY.
	 */
	private void loadMatrix() {
		int pad = (int) (Tools.getScreenPixels(108) * SCALE);
		mDragNinePatch = new NinePatch(AssetsHandler.findRegion("drag_over_" + mLevel.levelEnum.toString().toLowerCase()), pad, pad, pad, pad);
		
		mBoxMatrix = new Box[mLevel.rows][mLevel.cols];
		BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		float separation = Tools.getScreenPixels(30) / mLevel.rows;
		Box box;
		float initX = Tools.getScreenPixels(20);
		float posX = initX;
		float posY = mGroupMatrix.getHeight() - BOX_SIZE - Tools.getScreenPixels(20);
		
		for (int i = 0; i < mLevel.rows; i++) {
			for (int j = 0; j < mLevel.cols; j++) {
				if (mBoxMatrix[i][j] == null) {
					box = getRandomBox(i, j);
					box.setName("Box " + i + j);
					box.setBounds(posX, posY, box.getWidth(), box.getHeight());
					mGroupMatrix.addActor( box);
					mBoxMatrix[i][j] = box;
				}
				posX += BOX_SIZE + separation;
			}
			posX = initX;
			posY -= BOX_SIZE + separation;
		} 

	}
	
	/**
	 * Boards with four or more columns take any random colour. Smaller boards allow up to
	 * colorRepetitions repeated colours, then switch to non-repeating colours. For example, with
	 * colorRepetitions 1, the first colour already on the board raises the count to 1.
	 */
	private Box getRandomBox(int i, int j) {
		Box box;
		
		if( mLevel.cols >= 4 ) { 
			box = new Box( ColorBox.getRandomColor(mLevel), i , j, SCALE );
		} else {
			ColorBox colorBox;
			
			if (mLevel.colorRepetitions > 0  && mColorReps < mLevel.colorRepetitions) {
				colorBox = ColorBox.getRandomColor(mLevel);
				
				if ( ColorBox.existsInMatrix(colorBox, mBoxMatrix) ) {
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
	 * When bends are allowed, a roll of 0 to 100 below linearPercentage picks a linear target,
	 * otherwise a bending one. The method calls itself again if the colour pattern repeats the
	 * previous target, or if wildcard is 100 and no colour repeats.
	 */
	private void loadRandomSequence() {
		
		if (mLevel.sequenceBends > 0) {
			int random = MathUtils.random(100);
			if ( random < mLevel.linearPercentage.intValue() ) {
				sequenceRandom = LevelsUtil.getLinearSequence(mBoxMatrix, mLevel);
 			} else {
 				sequenceRandom = LevelsUtil.getBendingSequence(mBoxMatrix, mLevel);
			}
		} else { 
			sequenceRandom = LevelsUtil.getLinearSequence(mBoxMatrix, mLevel);
		}
		
		if ( areSequencesTheSame() ) {
			loadRandomSequence();
		} else {
			
			ColorBox colorBox = getFirstRepeatedBox();
			
			if ( colorBox == null && mLevel.wildcard == 100 ) {
				loadRandomSequence();
			} else {
				
				// The target is copied, not aliased, because lastSequenceRandom must survive the
				// clear of sequenceRandom in removeBoxes.
				lastSequenceRandom.clear();
				
				for (Box pBox : sequenceRandom) {
					lastSequenceRandom.add(pBox);
				}
				
				Tools.stopSound("timeout");
				
				float posX = mStripe.getX();
				float posY = mStripe.getY() + Tools.getScreenPixels(40);
				
				if (mIsLandscape) {
					posX = Tools.getScreenPixels(90);
					posY = mTopBkg.getY() + Tools.getScreenPixels(30);
				}
				
				if (mLevel.sequenceTime) {
					mTime = mLevel.time;
					startTimer();
				} else {
					labelTimer.setText("-");
				}
				
				Tools.playSound("falling");
				Group g = new Group();
				
				for (Box b : sequenceRandom) {
					// Target copies carry sequence = true, so doDrag never accepts them even if a
					// touch hits them.
					Box newBox = new Box( b.colorBox, b.i, b.j, 1);
					newBox.sequence = true;
					
					if (mIsLandscape) {
						newBox.setGroupPosition(posX, 0);
					} else {
						newBox.setGroupPosition(posX, mStage.getHeight());
						newBox.group.addAction(Actions.moveTo(posX, posY, SPEED, Interpolation.exp10Out));
					}
					
					newBox.addActor(mStage);
			
					if (mLevel.maxSequencesLength >= 8) {
						mSequenceScale = 0.24f;
					}
					
					newBox.setScale(mSequenceScale);
					
					posX += newBox.getWidth() * mSequenceScale + Tools.getScreenPixels(15);
					auxBoxes.add(newBox);
					
					if (mIsLandscape) {
						g.addActor(newBox.group);
					}
					
				}
				
				// Landscape slides all copies in as one group, centred at three quarters of the
				// stage width minus 92 screen pixels.
				if (mIsLandscape) {
					float w =  ((auxBoxes.get(0).getWidth() * mSequenceScale + Tools.getScreenPixels(15)) * auxBoxes.size());
					float initX = mStage.getWidth() / 2 + mStage.getWidth() / 4 - w/ 2 - Tools.getScreenPixels(92);
					g.setWidth(w);
					g.setPosition(initX, mStage.getHeight());
					
					g.addAction(Actions.moveTo(initX, posY, SPEED, Interpolation.exp10Out));
					
					mStage.addActor(g);
				}
				
				if (mLevel.wildcard > 0) {
					addWildcards(); 
				}
				
				if (mLevel.sequenceDisappears) {
					fadeOutSequence();
				}
				
				refreshMatrixColors();

				mDragsGroup.addAction(Actions.sequence(Actions.fadeIn(0)));
				// The top bar and its controls come back to the front so the new target boxes
				// slide in beneath them.
				mTopBkg.toFront();
				mBtnPause.toFront();
				mBtnReload.toFront();
				mLevelLabel.toFront();
			}
		}
	}
	
	/**
	 * Targets match when they have the same length and the same colours at every index; positions
	 * on the board do not matter.
	 */
	private boolean areSequencesTheSame() {
		boolean same = false;
		
		if ( sequenceRandom.size() == lastSequenceRandom.size() ) {
			int i = 0;
			
			for (Box box : sequenceRandom) {
				Box prevBox = lastSequenceRandom.get(i);
			
				if ( !box.colorBox.equals(prevBox.colorBox) ) {
					return same;
				}
				
				i++;
			}
			
		} else {
			return same;
		}
		
		return true;
	}
	
	/**
	 * After three seconds each target copy swaps any wrong mark to white, sets mSequenceFaded, and
	 * fades out, so the rest of the sequence must be played from memory.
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
			
			b.addAction(Actions.sequence(Actions.delay(3), endAction,  Actions.fadeOut(.3f)));
		}
	}

	/**
	 * The roll is 0 to 100 inclusive and passes when at most wildcard, so 100 always adds
	 * wildcards. Every target copy of the first repeated colour gets the wildcard drawable.
	 */
	private void addWildcards() {
		int random = MathUtils.random(100);
		
		if ( random <= mLevel.wildcard) {
			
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
	 * Returns the colour of the earliest box whose colour occurs again later; for example, red,
	 * green, blue, green gives green, and all-distinct colours give null.
	 */
	private ColorBox getFirstRepeatedBox() {
		
		for (int i = 0; i<sequenceRandom.size(); i++) {
			Box box = sequenceRandom.get(i);
			for (int j = i + 1; j<sequenceRandom.size(); j++) {
				Box b = sequenceRandom.get(j);
				
				if (box.colorBox.equals(b.colorBox)) {
					return box.colorBox;
				}
			}
		}
		
		return null;
	}

	/**
	 * Logs the matrix one row per line through LogUtil.
	 */
	private void logMatrix() {
		for (int i = 0; i < mBoxMatrix.length; i++) {
			String s ="";
			for (int j = 0; j < mBoxMatrix[i].length; j++) {
				Box b = mBoxMatrix[i][j];
				s += b + " ";
				
			}
			LogUtil.i(s);
		}
	}

	/**
	 * Skipped on the first doInitGame, when no matrix exists yet.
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

	private void exitScreen() {
		ScreenManager.getInstance().popScreen();
	}
	
	/**
	 * The close callback only restarts the countdown; mTime keeps its value, and startTimer adds
	 * its one-second delay again.
	 */
	protected void doPause() {
		Tools.stopSound("timeout");
		mGameplayModal.toFront();
		Callback<Object> closeCallback = new Callback<Object>() {
			
			@Override
			public void onCallback(Object pCallbackValue) {
				startTimer();
			}
		};
		
		mGameplayModal.closeCallback = closeCallback;
		mGameplayModal.show(Type.PAUSE, mLevel);
	}
	

	/* * * * INPUT PROCESSOR * * * */
	
	@Override
	public boolean keyDown(int keycode) {
		// BACK dismisses help and starts the game, closes a pause modal, leaves the screen from a
		// win or lose modal, and otherwise pauses; other keys return false.
		boolean handled = true;
		if (keycode == Keys.BACK) {
			
			if (mHelpModal.isShowing()) {
				mHelpModal.close();
				doInitGame();
			} else if (mGameplayModal.isShowing()) {
				if ( Type.PAUSE.equals( mGameplayModal.getType() ) ) {
					mGameplayModal.close();
				} else {
					exitScreen();
				}
			} else {
				doPause();
			}
			
		} else {
			handled = false;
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
	 * Only the first pointer drives drags. The screen position is unprojected into stage
	 * coordinates and hit-tested with touchability respected, so the untouchable top bar and score
	 * labels never become the dragged actor.
	 */
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		if (pointer <= 0 && !mHelpModal.isShowing() && !mFading && !mGameplayModal.isShowing() ) {
			Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
			mStage.getCamera().unproject(pos);
			Actor actor = mStage.hit(pos.x, pos.y, false);
			doDrag(actor);
		}
		return false;
	}

	/**
	 * Same path as touchDown, so each box under the moving finger is offered to doDrag.
	 */
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if (pointer <= 0 && !mHelpModal.isShowing() && !mFading && !mGameplayModal.isShowing()) {
			Vector3 pos = new Vector3(Gdx.input.getX(), Gdx.input.getY(), 0);
			mStage.getCamera().unproject(pos);
			Actor actor = mStage.hit(pos.x, pos.y, false);
			doDrag(actor);
		}
		return false;
	}

	/**
	 * Evaluates the drag, then resets every board box's tint to white.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		boolean handled = false;
		if (pointer <= 0 && !mHelpModal.isShowing() && !mFading && !mGameplayModal.isShowing()) {
			doDragStop();
			cleanMatrix();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Sets each box's actor colour to opaque white; the coloured drawables are unchanged.
	 */
	private void cleanMatrix() {
		for (int i=0; i<mLevel.rows; i++) {
			for (int j=0; j<mLevel.cols; j++) {
				Box box = mBoxMatrix[i][j];
				box.setColor(new Color(1,1,1,1));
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

	
	/**
	 * act runs the scene2d actions, including the Actions.run steps in changeMatrix and
	 * fadeOutSequence, before the stage is drawn.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.09803922f, 0.10980392f, 0.14901961f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) {

	}

	/**
	 * The stage comes first in the multiplexer, so button and modal listeners handle touches
	 * before this screen's drag logic.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

		ScreenManager.getHandler().loadInterstitial();

		if (Tools.showAds()) {
			mHelpModal.isShowing();
		}

	}

	/**
	 * Stops the countdown and its sound so no tick or timeOver runs while the screen is hidden.
	 */
	@Override
	public void hide() {
		ScreenManager.getHandler().showAds(false);
		LogUtil.i("hide");
		Tools.stopSound("timeout");
		stopTimer();
	}

	/**
	 * The game auto-pauses when the app goes to the background, unless a modal is already open or
	 * the pause comes from an interstitial ad.
	 */
	@Override
	public void pause() {
		ScreenManager.setUserInGame(false);

		ScreenManager.getHandler().showAds(false);

		Tools.stopSound("timeout");
		
		SoundsPlayer.getInstance().pauseMenuMusic();

		if (!mHelpModal.isShowing() && !mGameplayModal.isShowing() && !ScreenManager.getInstance().resumeFromInterAd) {
			doPause();
		}
	}

	/**
	 * After an interstitial, the flag is cleared, the next ad is preloaded and the level advance
	 * deferred by checkAds happens here.
	 */
	@Override
	public void resume() {
		ScreenManager.setUserInGame(true);

		SoundsPlayer.getInstance().playMenuMusic();
		
		if (ScreenManager.getInstance().resumeFromInterAd) {
			ScreenManager.getInstance().resumeFromInterAd = false;
			ScreenManager.getHandler().loadInterstitial();
			loadNextLevel();
		}
	}

	/**
	 * Stops the timer before disposing of the stage that its tasks update.
	 */
	@Override
	public void dispose() {
		LogUtil.i("Disposed!");

		stopTimer();
		mStage.dispose();

		ScreenManager.getHandler().showAds(false);
	}
	
}
