/*
 * Shows a full-screen how-to-play modal on the given stage. It has a dark backdrop, a title,
 * subtitle and body, an OK button, a 3x3 box matrix, a stripe holding a small preview sequence,
 * and a hand image whose looping actions trace a path over the matrix. Each animate method builds
 * its preview with one of the load methods, fills the text through show, then adds actions to the
 * hand, the preview or the matrix boxes. All pages and the running actions share several fields:
 * SCALE switches between 0.25 for previews and 0.5 for matrix math, and startBox and mInix are
 * reread whenever a hand action runs. restore, which close calls, clears those actions and resets
 * the matrix; without it between pages, the old loops keep running beside the new ones.
 */
package com.lordalin.lineup.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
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
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.model.Box;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

public class HelpModal {
	
	private Stage mStage;
	private Group mModalGroup;
	private Label mLabelTitle;
	private Label mLabelSubTitle;
	private Label mLabelBody;
	private Group mSeqGroup;
	private Group mGroupMatrix;
	/**
	 * Indexed [row][column]. loadMatrix fills rows and columns 0 to 2, and animateFourTimesFour
	 * writes into column 3; the other slots of the 6x6 array stay null.
	 */
	private Box[][] mBoxMatrix;
	private ImageButton mPositiveButton;
	private Image mNoTime;
	private Image mHand;
	/**
	 * When null, the backdrop and the OK button close the modal. When set, they call it with null
	 * instead, and the modal stays open unless the callback closes it.
	 */
	public Callback<Object> positiveCallback;
	/**
	 * Scale shared by every method: the load methods set 0.25 for preview boxes, and the matrix
	 * and hand code sets 0.5. Hand run actions read it when they execute, so each animate method
	 * sets it back to 0.5 after calling a loader.
	 */
	private float SCALE; 
	/**
	 * Set by both show overloads and cleared by close; only isShowing reads it.
	 */
	private boolean mIsShowing;
	/**
	 * Read once at construction, so a later rotation does not change the layout.
	 */
	private boolean mIsLandscape;
	/** Stripe image the preview sequences are placed on */
	private Image mStripe;
	/**
	 * X at which the hand starts. It is recomputed from startBox inside the hand's run actions, so
	 * each loop restarts under the current start box.
	 */
	private float mInix;
	/**
	 * Matrix box the hand starts under; the wildcard page switches it between rows 0 and 2 while
	 * its loop runs.
	 */
	private Box startBox;
	/** Extra row and column the four-by-four page adds to the matrix */
	private Group mExtraGroup;

	/**
	 * Builds every actor once and adds the hidden modal to the stage. The stripe is placed after
	 * loadMatrix because its y is taken from the matrix group, and the load methods later need
	 * both the stripe and the matrix.
	 */
	public HelpModal(Stage pStage) {
		
		mStage = pStage;
		
		mIsLandscape  = Tools.isLandscape();
		
		// Black backdrop over the whole stage. It is added first, so it lies under every other
		// actor, and a tap on it acts like the OK button.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0,mStage.getWidth(),mStage.getHeight(),new Color(0,0,0,1f)); 
		overlayerActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (positiveCallback == null) close();
				else positiveCallback.onCallback(null);	
			};
		});
		
		
		// -----------------> What's in the modal?
		mModalGroup = new Group();
		mModalGroup.setWidth(mStage.getWidth());
		mModalGroup.setHeight(mStage.getHeight());
		
			// -----------------> Texts
			BitmapFont bmpFont 		= 	AssetsHandler.findBitmapFont("klavika");
			BitmapFont bmpFontBold 	= 	AssetsHandler.findBitmapFont("klavika_med");
					   // down is the font's line advance, negative because y points up; this sets
					   // the bold title's line spacing to Tools.getScreenPixels(95).
					   bmpFontBold.getData().down = -Tools.getScreenPixels(95);
			LabelStyle lblStyle 		= new LabelStyle(bmpFont,Color.WHITE);
			LabelStyle lblStyleBold = new LabelStyle(bmpFontBold,Color.WHITE);
			
				   mLabelTitle = new Label(ScreenManager.getLanguagesManager().getString("how_to_play"),lblStyleBold);
				   mLabelTitle.setFontScale(1.4f);
				   // The label's size was measured at font scale 1, so its width and height are
				   // multiplied by the 1.4 scale to center the enlarged title and leave 60 units
				   // above it.
				   mLabelTitle.setPosition(
						   mModalGroup.getWidth() / 2 - (mLabelTitle.getWidth() * 1.4f) / 2,
						   mModalGroup.getHeight() - (mLabelTitle.getHeight() * 1.4f) - Tools.getScreenPixels(60)
				   );
				   
				   mLabelSubTitle = new Label("Test",lblStyle);
				   mLabelSubTitle.setAlignment(Align.top,Align.top);
				   // Top-aligned in a box as tall as the modal but moved down 180, so the first
				   // line starts 180 below the modal's top edge.
				   mLabelSubTitle.setBounds(
						   Tools.getScreenPixels(40),
						   -Tools.getScreenPixels(180),
						   mModalGroup.getWidth() - Tools.getScreenPixels(80),
						   mModalGroup.getHeight()
					);
				   mLabelSubTitle.setWrap(true);
				   mLabelSubTitle.setTouchable(Touchable.disabled);
				   
				   mLabelBody = new Label("",lblStyle);
				   mLabelBody.setAlignment(Align.bottom);
				   mLabelBody.setFontScale(0.8f);
				   // Bottom-aligned in a box whose bottom is at 300, so the body's last line sits
				   // 300 above the bottom, well over the OK button at 60.
				   mLabelBody.setBounds(
						   Tools.getScreenPixels(40),
						   Tools.getScreenPixels(300),
						   mModalGroup.getWidth() - Tools.getScreenPixels(80),
						   mModalGroup.getHeight()
					);
				   mLabelBody.setWrap(true);
				   mLabelBody.setTouchable(Touchable.disabled);
			
				   
			// -----------------> Buttons
			TextureRegionDrawable drawablePositive = new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_ok"));
			TextureRegionDrawable drawablePositiveOver = new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_ok_over"));
	
			// The second drawable is the button's pressed image.
			mPositiveButton = new ImageButton(drawablePositive,drawablePositiveOver);
			mPositiveButton.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (positiveCallback == null) close();
					else positiveCallback.onCallback(null);
				};
			});
			mPositiveButton.setPosition(
					mModalGroup.getWidth() / 2 - mPositiveButton.getWidth() / 2,
					Tools.getScreenPixels(60)
			);
			
			// -----------------> Extra views
			mHand = new Image(AssetsHandler.findRegion("hand"));
			// The hand and the no-time image take no touches, so taps go through to the backdrop
			// below.
			mHand.setTouchable(Touchable.disabled);
			mNoTime = new Image(AssetsHandler.findRegion("no_time"));
			mNoTime.setTouchable(Touchable.disabled);
			// Hidden until animateNoTime shows it; restore hides it again.
			mNoTime.setVisible(false);
		
				   
			// -----------------> Add all to the modalGroup
			mModalGroup.addActor(overlayerActor);
			mModalGroup.addActor(mLabelTitle);
			mModalGroup.addActor(mLabelSubTitle);
			mModalGroup.addActor(mLabelBody);
			mModalGroup.addActor(mPositiveButton);
			mModalGroup.addActor(mNoTime);
				  
			// -----------------> Initial behaviour and add to stage
			mModalGroup.setVisible(false);
			mModalGroup.setName("help_modal");
			
			// Adds the matrix group to mModalGroup and leaves SCALE at 0.5, which the stripe
			// placement below relies on.
			loadMatrix();
			mStage.addActor(mModalGroup);
			
			// The stripe's y is the matrix group's y plus half the group height, minus 140;
			// preview boxes later sit 40 above that y.
			mStripe = new Image(AssetsHandler.findRegion("stripe"));
			// In landscape the stripe sits against the right edge, the matrix and the no-time
			// image are centered under it, and the texts are narrowed to the left half.
			if (mIsLandscape){
				mStripe.setPosition(
						mModalGroup.getWidth() - mStripe.getWidth() - Tools.getScreenPixels(20),
						mGroupMatrix.getY() + mGroupMatrix.getHeight() * SCALE - Tools.getScreenPixels(140)
				);
				
				mNoTime.setPosition(
						mStripe.getX() + mStripe.getWidth() / 2 - mNoTime.getWidth() / 2,
						(mModalGroup.getHeight() / 2 - mNoTime.getHeight() / 2)
				);
				
				// Boxes are laid out at negative y inside the group, so this y is the matrix's top
				// edge, and the matrix hangs down from there to sit about the modal's middle.
				mGroupMatrix.setPosition(
						mStripe.getX() + mStripe.getWidth() / 2 - mGroupMatrix.getWidth() / 2,
						(mModalGroup.getHeight() / 2 + mGroupMatrix.getHeight() / 2)
				);
				
				// The title's unscaled center goes 50 left of the middle of the left half.
				mLabelTitle.setX(mModalGroup.getWidth()/4 - mLabelTitle.getWidth()/2 - Tools.getScreenPixels(50));
				mLabelBody.setBounds(
						Tools.getScreenPixels(40),
						Tools.getScreenPixels(240),
						mModalGroup.getWidth()/2 - Tools.getScreenPixels(80),
						mModalGroup.getHeight()
						 );
				
				mLabelSubTitle.setBounds(
						Tools.getScreenPixels(40),
						-Tools.getScreenPixels(200),
						mModalGroup.getWidth()/2 - Tools.getScreenPixels(80),
						mModalGroup.getHeight()
						);
				
				
				
			} else {
				mNoTime.setPosition(
						mModalGroup.getWidth() / 2 - mNoTime.getWidth() / 2,
						(mModalGroup.getHeight() / 2 - mNoTime.getHeight() / 2)
				);
				
				// In portrait the stripe is centered horizontally, at the same height as in
				// landscape.
				mStripe.setPosition(
						mModalGroup.getWidth() / 2 - mStripe.getWidth() / 2,
						mGroupMatrix.getY() + mGroupMatrix.getHeight() * SCALE - Tools.getScreenPixels(140)
				);
				
			} 
			        
			// Added after the matrix, so it draws over it; preview groups added later by the load
			// methods draw over the stripe.
			mModalGroup.addActor(mStripe);
			// setZIndex puts an actor given an index past the last child at the end, so 300 draws
			// the modal in front of every actor already on the stage.
			mModalGroup.setZIndex(300);

	}
	
	
	/**
	 * Adds a fourth column to the right and a fourth row below, then fades them in after one
	 * second. The matrix group is shifted left by 55 px and up by one box plus one gap. restore()
	 * removes the added boxes and undoes that shift.
	 */
	public void animateFourTimesFour(String pTitle, String pBody){
		
		show(pTitle,pBody);
		
		// Set here because a loader may have left SCALE at 0.25; BOX_SIZE is a matrix box's height
		// at half scale.
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		float separation = Tools.getScreenPixels(30) / 3;
		// restore subtracts exactly this x and y, recomputing BOX_SIZE and separation at scale
		// 0.5, so both places must change together.
		mGroupMatrix.setPosition(mGroupMatrix.getX() - Tools.getScreenPixels(55),mGroupMatrix.getY() + BOX_SIZE + separation);
		
		Group extraSeqGroup = new Group();
		
		 	  //side
		float posX = mBoxMatrix[0][2].getX() + BOX_SIZE + separation,
			  posY = mBoxMatrix[0][2].getY();
		
		ColorBox[] colors = ColorBox.values();
		// Four boxes go down the right of column 2, starting level with box [0][2]; the fourth
		// lands in row 3 and forms the new corner.
		for (int i = 0; i < 4 ; i++){
			Box box = new Box(colors[i], i, 3, SCALE);
			box.setName("Box "+ i+"3");
			box.setBounds(posX, posY, box.getWidth(), box.getHeight());
			extraSeqGroup.addActor(box);
			mBoxMatrix[i][3] = box;
			posY -= BOX_SIZE + separation;
		}
		
		posX = mBoxMatrix[2][2].getX();
		posY = mBoxMatrix[2][2].getY() - BOX_SIZE - separation;
		// Three boxes go along row 3, starting under [2][2] and stepping left; with the corner
		// from the loop above, the new row covers columns 0 to 3.
		for (int i = 0; i < 3 ; i++){
			Box box = new Box(colors[i], i, 3, SCALE);
			box.setName("Box "+ i+"3");
			box.setBounds(posX, posY, box.getWidth(), box.getHeight());
			extraSeqGroup.addActor(box);
			mBoxMatrix[i][3] = box;
			posX -= BOX_SIZE + separation;
		}
		
		mGroupMatrix.addActor(extraSeqGroup);
		mExtraGroup = extraSeqGroup;
		
		// The new boxes start invisible, wait one second on the plain 3x3, then fade in over one
		// second.
		extraSeqGroup.addAction(Actions.sequence(Actions.alpha(0),Actions.delay(1),Actions.fadeIn(1)));
	}
	
	/**
	 * Swaps the matrix for the no-time image with no hand or preview; restore swaps them back.
	 */
	public void animateNoTime(String pTitle, String pBody){
		show(pTitle,pBody);
		mGroupMatrix.setVisible(false);
		mNoTime.setVisible(true);
	}
	
	/**
	 * The hand sweeps the first two boxes of row 0 (purple), then of row 2 (yellow).
	 * Each sweep shows the first two sequence boxes in that color and
	 * turns them back into wildcards afterwards. Repeats forever.
	 */
	public void animateWildcard(String pTitle, String pBody){
		
		// This must run before the lookups of "seq_0".."seq_2" below, which find the boxes by name
		// from the stage root and use them without a null check.
		loadWildcardSequence();
		
		show(pTitle,pBody);
		
		// Recolors seven matrix boxes so rows 0 and 2 each start with a same-colored pair for the
		// hand to sweep. colorBox is kept in step with the drawable so restore can detect and undo
		// each change.
		final TextureRegion boxPurple = AssetsHandler.findRegion("box_purple");
		mBoxMatrix[0][0].setDrawable(new TextureRegionDrawable(boxPurple));
		mBoxMatrix[0][0].colorBox = ColorBox.PURPLE;
		mBoxMatrix[0][1].setDrawable(new TextureRegionDrawable(boxPurple));
		mBoxMatrix[0][1].colorBox = ColorBox.PURPLE;
		mBoxMatrix[1][0].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_cream")));
		mBoxMatrix[1][0].colorBox = ColorBox.CREAM;
		mBoxMatrix[1][1].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_brown")));
		mBoxMatrix[1][1].colorBox = ColorBox.BROWN;
		mBoxMatrix[2][0].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_yellow")));
		mBoxMatrix[2][0].colorBox = ColorBox.YELLOW;
		mBoxMatrix[2][1].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_yellow")));
		mBoxMatrix[2][1].colorBox = ColorBox.YELLOW;
		mBoxMatrix[2][2].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_blue")));
		mBoxMatrix[2][2].colorBox = ColorBox.BLUE;
		// The third preview slot is drawn blue to match [2][2], while its first two slots stay
		// wildcards between sweeps.
		Box b = mStage.getRoot().findActor("seq_2");b.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_blue")));
		
		SCALE = 0.5f;
		final float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		startBox = mBoxMatrix[0][0];
		// Centers the hand under the box: with x 100, width 200 and a hand 60 wide, mInix = 100 +
		// 200 / 2 * 0.5 - 30 = 120. initY puts the hand half a scaled box height below the box's
		// y, plus 10.
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		final float initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		// Its endpoint is fixed here from row 0's start: two box heights plus 10 to the right,
		// over one second with exp5In easing.
		Action moveTo = Actions.moveTo(mInix + BOX_SIZE * 2 + Tools.getScreenPixels(10),mHand.getY(),1,Interpolation.exp5In);
		// Runs after the fade-out and snaps the hand back under whatever startBox is at that
		// moment.
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
		
		// Shows the sweep's result: the two wildcard preview slots turn purple before the hand
		// moves.
		Action regSeq = Actions.run(new Runnable() {
			public void run() {
				Box b = mStage.getRoot().findActor("seq_0");b.setDrawable(new TextureRegionDrawable(boxPurple));
				Box b2 = mStage.getRoot().findActor("seq_1");b2.setDrawable(new TextureRegionDrawable(boxPurple));
			}}
		);
		
		// Turns both slots back into wildcards once the hand has faded out.
		Action wildSeq = Actions.run(new Runnable() {
			public void run() {
				TextureRegion d = AssetsHandler.findRegion("box_wildcard");
				Box b = mStage.getRoot().findActor("seq_0");b.setDrawable(new TextureRegionDrawable(d));
				Box b2 = mStage.getRoot().findActor("seq_1");b2.setDrawable(new TextureRegionDrawable(d));
            }}
		);
		
		// Between the two sweeps the start box becomes [2][0]; changeBack puts [0][0] back at the
		// end of the loop, so the next pass begins at row 0.
		Action changeSeq = Actions.run(new Runnable() {
			public void run() {
				startBox = mBoxMatrix[2][0];
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
			}}
		);
		
		Action changeBack = Actions.run(new Runnable() {
			public void run() {
				startBox = mBoxMatrix[0][0];
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
			}}
		);
		
		final float separation = Tools.getScreenPixels(30) / 3;
		 Action setInitDataOne = Actions.run(new Runnable() {
			public void run() { mHand.setPosition(mInix,initY); }
		 });
		 
		 // Runs right after end, which has just put the hand under row 0 because startBox is still
		 // [0][0]. It then lowers the hand by the same offset moveTo2 uses, ready for the row 2
		 // sweep.
		 Action setInitDataTwo = Actions.run(new Runnable() {
			public void run() {
				startBox = mBoxMatrix[2][0];
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2; 
				mHand.setY(
					mHand.getY() - (BOX_SIZE - separation) * 2 - Tools.getScreenPixels(40)
				);
			}}
		);
		
		Action regSeq2 = Actions.run(new Runnable() {
			public void run() {
				Box b = mStage.getRoot().findActor("seq_0");b.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_yellow")));
				Box b2 = mStage.getRoot().findActor("seq_1");b2.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_yellow")));
			}}
		);
		
		Action wildSeq2 = Actions.run(new Runnable() {
			public void run() {
				TextureRegion d = AssetsHandler.findRegion("box_wildcard");
				Box b = mStage.getRoot().findActor("seq_0");b.setDrawable(new TextureRegionDrawable(d));
				Box b2 = mStage.getRoot().findActor("seq_1");b2.setDrawable(new TextureRegionDrawable(d));
			}}
		);
		
		// Fixed at creation: the same x target as moveTo, since columns line up across rows, and a
		// y lowered by twice (BOX_SIZE - separation) plus 40 from the starting y.
		Action moveTo2 = Actions.moveTo(
			mInix + BOX_SIZE * 2 + Tools.getScreenPixels(10),
			mHand.getY() - (BOX_SIZE - separation) * 2 - Tools.getScreenPixels(40),
			1,Interpolation.exp5In
		);
		
		// One sweep lasts 0.5 delay + 1 move + 0.5 fade out + 0.5 fade in = 2.5 s. seqTwo does the
		// same for row 2 and ends with setInitDataOne, which puts the hand back at row 0's start.
		Action seqOne = Actions.sequence(
			Actions.delay(0.5f),regSeq,moveTo,
			Actions.fadeOut(0.5f),wildSeq,end,
			setInitDataTwo,Actions.fadeIn(0.5f)
		);
		
		Action seqTwo = Actions.sequence(
			Actions.delay(0.5f),regSeq2,moveTo2,
			Actions.fadeOut(0.5f),wildSeq2,end,
			setInitDataOne,Actions.fadeIn(0.5f)
		);
		
		// A count of -1 repeats forever; one full loop takes 2.5 + 0.5 + 2.5 + 0.5 = 6 s and stops
		// only when restore clears the hand's actions.
		mHand.addAction(Actions.repeat(-1,Actions.sequence(
				seqOne,Actions.delay(0.5f),changeSeq,seqTwo,
				Actions.delay(0.5f),changeBack)
		));
		
	}
	
	public void animateColorChanging(String pTitle, String pBody) {
		loadInitSequence();
		
		show(pTitle,pBody);
		
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		// The hand starts under the first box of the middle row, the row loadInitSequence copied
		// into the preview.
		startBox = mBoxMatrix[1][0];
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		float 
			  initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		Action moveTo = Actions.moveTo(mInix + BOX_SIZE * 2 + Tools.getScreenPixels(10),mHand.getY(),1,Interpolation.exp5In);
		
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
		 
		// Fades all three middle-row boxes while the hand fades out.
		Action disappear = Actions.run(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++){
					 	Box box = mBoxMatrix[1][i];
					 		box.addAction(Actions.fadeOut(0.5f));
				}
			}});
		
		Action appear = Actions.run(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++){ 
					Box box = mBoxMatrix[1][i];
		        	Box b = mStage.getRoot().findActor("seq_"+i);
		            // A random color is picked for each middle-row box. Its region is looked up as
		            // box_ plus the lowercase enum name, and the same region goes to the matrix
		            // box and to preview slot seq_i, so the preview and the row stay equal.
		            ColorBox c = ColorBox.getRandomColor(10);
		            TextureRegion d = AssetsHandler.findRegion("box_"+c.toString().toLowerCase()); 
		            box.setDrawable(new TextureRegionDrawable(d));
		            box.colorBox = c;
		            b.setDrawable(new TextureRegionDrawable(d));
		            box.addAction(Actions.fadeIn(0.5f));
				}
			}});
		
		// The hand slides for 1 s, then the hand and the row fade out for 0.5 s. After a 0.5 s
		// pause the hand resets, and the hand and the recolored row fade in together.
		Action seq = Actions.sequence(
			moveTo,
			Actions.parallel(Actions.fadeOut(0.5f),disappear),
			Actions.delay(0.5f),
			end,
			Actions.parallel(Actions.fadeIn(0.5f),appear)
		);
		
		mHand.addAction(Actions.repeat(-1, seq));
		
	}
	
	public void animateSequenceDisappear(String pTitle, String pBody){
		loadInitSequence();
		
		show(pTitle,pBody);
		
		// Starts doInitialSeq, the same hand loop animateInitial uses, once the preview has faded.
		Action end = Actions.run(new Runnable() {
			public void run() {
				doInitialSeq();
			}});
		
		// The preview waits 2 s, fades out, then the hand loop starts. restore() stops this and
		// removes the preview.
		mSeqGroup.addAction(Actions.sequence(Actions.delay(2),Actions.fadeOut(0.3f),end));
	}
	
	public void animateExtraSequence(String pTitle, String pBody){
		loadExtraSequence();
		
		show(pTitle,pBody);
		
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		startBox = mBoxMatrix[1][0];
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		float initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		// The hand moves two steps right along row 1 to [1][2], then one step up to [0][2], 0.5 s
		// each; each step is BOX_SIZE + 10. This matches the four slots from loadExtraSequence.
		Action moveTo = Actions.moveTo(mInix + (Tools.getScreenPixels(10) + BOX_SIZE) * 2,mHand.getY(),0.5f);
		Action moveUp = Actions.moveTo(mInix + (Tools.getScreenPixels(10) + BOX_SIZE) * 2,mHand.getY() + BOX_SIZE + Tools.getScreenPixels(10),0.5f);
		
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
	   
		Action seq =  Actions.sequence(moveTo,moveUp,Actions.fadeOut(0.5f),end,Actions.fadeIn(0.5f));
		
		mHand.addAction(Actions.repeat(-1, seq));
		
	}
	
	public void animateBending(String pTitle, String pBody){
		loadBendingSequence();
		
		show(pTitle,pBody);
		
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		startBox = mBoxMatrix[1][0];
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		float 
			  initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		// The hand moves one box right to [1][1], then one up to [0][1], 0.6 s per move, the path
		// loadBendingSequence shows.
		Action moveTo = Actions.moveTo(mInix + BOX_SIZE + Tools.getScreenPixels(10),mHand.getY(),0.6f);
		Action moveUp = Actions.moveTo(mInix + BOX_SIZE + Tools.getScreenPixels(10),mHand.getY() + BOX_SIZE + Tools.getScreenPixels(10),0.6f);
		
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
			 
		Action seq =  Actions.sequence(moveTo,moveUp,Actions.fadeOut(0.5f),end,Actions.fadeIn(0.5f));
		
		mHand.addAction(Actions.repeat(-1, seq));
		
	}
	
	public void animateColorRepeating(String pTitle, String pBody){		
		// The center box turns purple before loadInitSequence copies row 1, so preview slot seq_1
		// shows purple too.
		mBoxMatrix[1][1].setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_purple")));
		mBoxMatrix[1][1].colorBox = ColorBox.PURPLE;
		
		loadInitSequence();
		
		show(pTitle,pBody);
		
		// animateInitial calls loadInitSequence and show again; the second call replaces the first
		// preview group, and then the standard hand loop starts.
		animateInitial(pTitle, pBody);
	}
	
	public void restore(){
		// Clearing stops any loop. The alpha(1) action stays queued on the removed hand and makes
		// it opaque on its first act after a page adds it back, undoing a fade that was cut off
		// mid-way.
		mHand.clearActions();
		mHand.addAction(Actions.alpha(1));
		mHand.remove();
		// The page's preview goes, with any step still pending on it.
		if (mSeqGroup != null) mSeqGroup.remove();
		mGroupMatrix.setVisible(true);
		mNoTime.setVisible(false);
		// The four-by-four page's boxes go and its shift of the matrix is undone.
		if (mExtraGroup != null){
			mExtraGroup.remove();
			mExtraGroup = null;
			// BOX_SIZE plus separation is recomputed at scale 0.5 here, since SCALE may hold 0.25
			// by now.
			mGroupMatrix.setPosition(
					mGroupMatrix.getX() + Tools.getScreenPixels(55),
					mGroupMatrix.getY() - AssetsHandler.findRegion("box_yellow").getRegionHeight() * 0.5f - Tools.getScreenPixels(30) / 3
			);
		}
		// Every matrix box gets back the color loadMatrix gave it (row by row through ColorBox)
		// and its full alpha, since the color repeating, color changing and wildcard pages recolor
		// or fade them.
		for (int i = 0; i < 3; i++){
			for (int j = 0; j < 3; j++){
				// Pending fades are dropped and alpha goes back to 1. The drawable is reset only
				// where colorBox no longer equals index i * 3 + j, the index loadMatrix used.
				mBoxMatrix[i][j].clearActions();
				mBoxMatrix[i][j].addAction(Actions.alpha(1));
				if (!mBoxMatrix[i][j].colorBox.equals(ColorBox.values()[i * 3 + j])){
					mBoxMatrix[i][j].setColorDrawable(ColorBox.values()[i * 3 + j]);
				}
			}
		}
	}
	
	public void animateRepeating(String pTitle, String pBody){
		loadRepeatingSequence();

		show(pTitle,pBody);
		
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		startBox = mBoxMatrix[1][0];
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		float 
			  initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		// The hand moves one box right and back, 1 s each, tracing [1][0], [1][1], [1][0] as
		// loadRepeatingSequence shows.
		Action moveTo = Actions.moveTo(mInix + BOX_SIZE + Tools.getScreenPixels(10),mHand.getY(),1);
		Action moveBack = Actions.moveTo(mInix,mHand.getY(),1);
		
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
			 
		Action seq =  Actions.sequence(moveTo,moveBack,Actions.fadeOut(0.5f),end,Actions.fadeIn(0.5f));
		mHand.addAction(Actions.repeat(-1, seq));
		
	}
	
	/**
	 * Builds the middle-row preview, fills the text and starts the basic hand loop.
	 */
	public void animateInitial(String pTitle, String pBody){
		
		loadInitSequence();
		
		show(pTitle,pBody);
		doInitialSeq();
		
	}
	
	private void doInitialSeq(){
		// SCALE is set here too, because when animateSequenceDisappear reaches this point,
		// loadInitSequence has left it at 0.25.
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		startBox = mBoxMatrix[1][0];
		mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
		float 
			  initY = startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10);
		mHand.setPosition(mInix,initY);
		mGroupMatrix.addActor(mHand);
		
		// The hand slides under the middle row in 1 s with exp5In easing, fades out for 0.5 s,
		// resets under [1][0] and fades back in, repeating forever.
		Action moveTo = Actions.moveTo(mInix + BOX_SIZE * 2 + Tools.getScreenPixels(10),mHand.getY(),1,Interpolation.exp5In);
		
		Action end = Actions.run(new Runnable() {
			public void run() {
				mInix = startBox.getX() + startBox.getWidth() / 2 * SCALE - mHand.getWidth() / 2;
				mHand.setPosition(mInix,startBox.getY() - startBox.getHeight() / 2 * SCALE + Tools.getScreenPixels(10));
				}
			});
			 
		Action seq =  Actions.sequence(moveTo,Actions.fadeOut(0.5f),end,Actions.fadeIn(0.5f));
		mHand.addAction(Actions.repeat(-1, seq));
		
	}
	
	/**
	 * Builds the 3x3 box matrix shown in the modal.
	 */
	private void loadMatrix() {
		int rows = 3, cols = 3;
		mGroupMatrix = new Group();
		mGroupMatrix.setTouchable(Touchable.disabled);
		// Sized beyond 3x3 so animateFourTimesFour can store column 3 in the same array.
		mBoxMatrix = new Box[6][6];
		
		SCALE = 0.5f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		float separation = Tools.getScreenPixels(30) / 3;
		// posY starts below the group's origin because the new group's height is still 0. The top
		// row sits at -BOX_SIZE - 20, and row i sits i * (BOX_SIZE + separation) lower.
		float 
				   initX = Tools.getScreenPixels(20),
				   posX = initX,
				   posY = mGroupMatrix.getHeight() - BOX_SIZE - Tools.getScreenPixels(20);

		// A square group three box heights plus 60 wide.
		mGroupMatrix.setWidth(rows * BOX_SIZE + Tools.getScreenPixels(60));
		mGroupMatrix.setHeight(mGroupMatrix.getWidth());
		mGroupMatrix.setPosition(
			    mModalGroup.getWidth() / 2 - mGroupMatrix.getWidth()/2,
			    (mModalGroup.getHeight() / 2 + mGroupMatrix.getHeight() / 2)
		);

		// k gives box [i][j] the color index i * 3 + j: within a row it grows after columns 0 and
		// 1, and the step after the row moves it to the next row's start. For example, [1][2] gets
		// colors[5]. This needs at least nine ColorBox values.
		int k = 0;
		ColorBox[] colors = ColorBox.values();
		
		for(int i = 0; i < rows; i++){
			
			for(int j = 0; j < cols; j++){
				Box box = new Box(colors[k], i, j, SCALE);
					box.setName("Box "+ i+j);
					box.setBounds(posX, posY, box.getWidth(), box.getHeight());
					mGroupMatrix.addActor(box);
					mBoxMatrix[i][j] = box;
					
				posX += BOX_SIZE + separation;
				if (j != 2) k++;
				
			}
			
			k++;
			posX = initX;
			posY -= BOX_SIZE+separation;
			
		}
		
		mModalGroup.addActor(mGroupMatrix);		
	}
	
	/**
	 * Load the initial sequence above the matrix, copied from the middle row
	 */
	public void loadInitSequence(){
		// Preview boxes are quarter scale. The three slots start 90 left of the center (of the
		// modal, or of the stripe in landscape) and sit 40 above the stripe.
		SCALE = 0.25f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		float initX = mModalGroup.getWidth() / 2 - Tools.getScreenPixels(90);
		
		if (mIsLandscape) initX = (mStripe.getX() + mStripe.getWidth() / 2) - Tools.getScreenPixels(90);
		float posX = initX;
		float separation = Tools.getScreenPixels(30) / 3;
		// A new group is made on each call, in place of the one an earlier call made on the same
		// page (animateColorRepeating calls this twice). restore() removes it.
		if (mSeqGroup != null) mSeqGroup.remove();
		mSeqGroup = new Group();
		for (int j = 0; j < 3; j++){
			Box matBox = mBoxMatrix[1][j];
			Box box = new Box(matBox.colorBox,0,0,SCALE);
				// Named seq_0 to seq_2 so the animation pages can look these boxes up from the
				// stage root.
				box.setName("seq_"+j);
			 	box.setPosition(posX,
					 mStripe.getY() + Tools.getScreenPixels(40)
				);
			 	
			 mSeqGroup.addActor(box);
				
			posX += BOX_SIZE + separation;			
		}
		
		mModalGroup.addActor(mSeqGroup);
	}
	
	/**
	 * Load the sequence above the matrix with wildcards in the first two places
	 */
	public void loadWildcardSequence(){
		SCALE = 0.25f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		float initX = mModalGroup.getWidth() / 2 - Tools.getScreenPixels(90);
		
		if (mIsLandscape) initX = (mStripe.getX() + mStripe.getWidth() / 2) - Tools.getScreenPixels(90);
		float posX = initX;
		float separation = Tools.getScreenPixels(30) / 3;
		// The new group becomes mSeqGroup, the one restore removes.
		mSeqGroup = new Group();
		for (int j = 0; j < 3; j++){
			Box matBox = mBoxMatrix[1][j]; ColorBox c;
			// The first two slots are wildcards and the third copies [1][2]; animateWildcard then
			// redraws the third one blue.
			if (j < 2) c = ColorBox.WILDCARD;
			else c = matBox.colorBox;
			Box box = new Box(c,0,0,SCALE);
				box.setName("seq_"+j);
			 	box.setPosition(posX,
					 mStripe.getY() + Tools.getScreenPixels(40)
				);
				 	
			mSeqGroup.addActor(box);
				
			posX += BOX_SIZE + separation;			
		}
		
		mModalGroup.addActor(mSeqGroup);
	}
	
	/**
	 * Extra sequence: the middle row plus one box of the top row
	 */
	public void loadExtraSequence(){
		SCALE = 0.25f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		// There are four slots instead of three, so the row starts 68 plus one box left of center
		// instead of 90.
		float initX = mModalGroup.getWidth() / 2 - Tools.getScreenPixels(68) - BOX_SIZE;
		
		if (mIsLandscape) initX = (mStripe.getX() + mStripe.getWidth() / 2) - Tools.getScreenPixels(68) - BOX_SIZE;
		float posX = initX;
		float 
			separation = Tools.getScreenPixels(30) / 3,
			initY = mStripe.getY() + Tools.getScreenPixels(40);
		
		// These boxes go into mSeqGroup, so restore() removes them.
		mSeqGroup = new Group();
		for (int j = 0; j < 3; j++){
			Box matBox = mBoxMatrix[1][j];
			// These boxes carry no seq_ names, so the name lookups elsewhere do not reach them.
			Box box = new Box(matBox.colorBox,0,0,SCALE);
				box.setPosition(posX,initY);
			 	mSeqGroup.addActor(box);
				
			posX += BOX_SIZE + separation; 			
		}
		
		Box matBox = mBoxMatrix[0][2];
		Box box = new Box(matBox.colorBox,0,0,SCALE);
			// The fourth slot copies [0][2], the box the hand reaches by moving up in
			// animateExtraSequence.
			box.setPosition((BOX_SIZE + separation) * 3 + initX,initY);
			mSeqGroup.addActor(box);
		mModalGroup.addActor(mSeqGroup);
	}
	
	public void loadBendingSequence(){
		SCALE = 0.25f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		float initX = mModalGroup.getWidth() / 2 - Tools.getScreenPixels(90);
		
		if (mIsLandscape) initX = (mStripe.getX() + mStripe.getWidth() / 2) - Tools.getScreenPixels(90);
		float posX = initX;
		float 
			initY = mStripe.getY() + Tools.getScreenPixels(40),
			separation = Tools.getScreenPixels(30) / 3;
		
		mSeqGroup = new Group();
		// The slots copy [1][0] and [1][1], and the third slot copies [0][1]: the bending path the
		// hand traces.
		for (int j = 0; j < 2; j++){
			Box matBox = mBoxMatrix[1][j];
			Box box = new Box(matBox.colorBox,0,0,SCALE);
				box.setTouchable(Touchable.disabled);
				box.setPosition(posX,initY);
			 	mSeqGroup.addActor(box);
				
			posX += BOX_SIZE + separation; 			
		}
		
		Box matBox = mBoxMatrix[0][1];
		Box box = new Box(matBox.colorBox,0,0,SCALE);
			box.setPosition((BOX_SIZE + separation) * 2 + initX,initY);
			mSeqGroup.addActor(box);
		mModalGroup.addActor(mSeqGroup);
	}
	
	public void loadRepeatingSequence(){
		SCALE = 0.25f;
		float BOX_SIZE = AssetsHandler.findRegion("box_yellow").getRegionHeight() * SCALE;
		
		float initX = mModalGroup.getWidth() / 2 - Tools.getScreenPixels(90);
		
		if (mIsLandscape) initX = (mStripe.getX() + mStripe.getWidth() / 2) - Tools.getScreenPixels(90);
		float posX = initX;
		float 
			initY = mStripe.getY() + Tools.getScreenPixels(40),
			separation = Tools.getScreenPixels(30) / 3;
		
		mSeqGroup = new Group();
		// The slots are [1][0], [1][1] and then [1][0] again, matching the hand's move right and
		// back.
		for (int j = 0; j < 2; j++){
			Box matBox = mBoxMatrix[1][j];
			Box box = new Box(matBox.colorBox,0,0,SCALE);
				box.setPosition(posX,initY);
			 	mSeqGroup.addActor(box);
				
			posX += BOX_SIZE + separation; 			
		}
		
		Box matBox = mBoxMatrix[1][0];
		Box box = new Box(matBox.colorBox,0,0,SCALE);
			box.setPosition((BOX_SIZE + separation) * 2 + initX,initY);
			mSeqGroup.addActor(box);
		mModalGroup.addActor(mSeqGroup);
	}
	
	/**
	 * Keeps the current title and fills only the subtitle and body.
	 */
	public void show(String pTitle, String pBody) {
		mIsShowing = true;
		mLabelSubTitle.setText(pTitle);
		mLabelBody.setText(pBody);
		mModalGroup.setVisible(true);
	}
	
	/**
	 * Replaces the title as well; later two-argument calls keep this title.
	 */
	public void show(String pTitle, String pSubTitle, String pBody) {
		mIsShowing = true;
		mLabelTitle.setText(pTitle);
		mLabelSubTitle.setText(pSubTitle);
		mLabelBody.setText(pBody);
		mModalGroup.setVisible(true);
	}
	
	/**
	 * restore runs first so no hand loop or matrix change carries over into the next show.
	 */
	public void close() {
		restore();
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}

	/**
	 * Detaches the whole modal from its stage.
	 */
	public void dispose() {
		mModalGroup.remove();
	}
	
	public boolean isShowing(){
		return mIsShowing;
	}
	
	public void setZIndex(int index){
		mModalGroup.setZIndex(index);
	}

	public float getY() {
		return mModalGroup.getY();
	}

	public void setY(float y) {
		mModalGroup.setY(y);
	}

	/**
	 * Uses the same index as the constructor, moving the modal in front of actors added to the
	 * stage since then.
	 */
	public void updateZIndex() {
		mModalGroup.setZIndex(300);
	}

	public void toFront() {
		mModalGroup.toFront();
	}

	public void setName(String name) {
		mModalGroup.setName(name);
	}


}
