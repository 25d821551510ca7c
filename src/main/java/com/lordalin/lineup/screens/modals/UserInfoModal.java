/*
 * Builds a hidden modal that shows one player's profile: name, avatar in a frame, and four stat
 * boxes for wins, ties, games played and efficiency, drawn over a half-transparent black layer
 * sized to the stage. The constructor creates and lays out every actor once and adds the outer
 * group straight to the stage. show and close only toggle that group's visibility and the showing
 * flag, and dispose takes it off the stage. The OK button and a tap on the dark layer both go
 * through positiveCallback, which is read at click time, so callers may set it after construction.
 */
package com.lordalin.lineup.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Tools;

public class UserInfoModal {
	
	/**
	 * Outer group holding the dark layer and the panel; visibility, z-order, name and removal all
	 * act on it.
	 */
	private Group mModalGroup;
	private boolean mIsShowing;
	private boolean mCancelable;
	private Stage mStage;
	private Label mLabelName;
	/**
	 * Inner panel holding everything but the dark layer; getY and setY move only this, so the dark
	 * layer stays in place.
	 */
	private Group mModal;
	private Image mImage;
	
	/**
	 * When set, the OK button only calls it and leaves the modal open, so the callback must call
	 * close itself.
	 */
	public Callback<Object> positiveCallback;
	
	public UserInfoModal(Stage pStage, Profile profile){
		mStage = pStage;
		
		mModalGroup = new Group();
		
		OverlayerActor overlayerActor = new OverlayerActor(0, 0,
				mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));
		
		Image bkgImage = new Image(AssetsHandler.findRegion("dark_bkg"));
		
		// Centres the panel on the stage, e.g. a stage 1080 wide and a background 800 wide give
		// modalX = 540 - 400 = 140.
		float modalX = mStage.getWidth()/2 - bkgImage.getWidth()/2;
		float modalY = mStage.getHeight()/2 - bkgImage.getHeight()/2;
		
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(bkgImage.getWidth());
		mModal.setHeight(bkgImage.getHeight());

		
		BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");
		// Sets the line step on the font object itself, not on the label style, so it holds for
		// every label drawn with that object.
		bmpFontBold.getData().down = -Tools.getScreenPixels(50);
		LabelStyle lblStylePoints = new LabelStyle(bmpFontBold, Color.WHITE);
		mLabelName = new Label(profile.name, lblStylePoints);
		mLabelName.setAlignment(Align.left);
		// Wrapping inside this width lets a long name break onto more lines instead of running
		// past the panel.
		mLabelName.setBounds(Tools.getScreenPixels(240), Tools.getScreenPixels(250), mModal.getWidth()-Tools.getScreenPixels(260), mModal.getHeight());
		mLabelName.setWrap(true);
		
		ImageButton positiveButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_green")),
				new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_green_over")));
		
		positiveButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// With no callback the button simply hides the modal.
				if(positiveCallback == null)
					close();
				else
					positiveCallback.onCallback(null);
			}
		});

		mCancelable = true;
		

		Image stripe = new Image(AssetsHandler.findRegion("stripe"));
		// Centres the stripe across the panel, with its bottom 170 scaled units above the panel's
		// middle; the avatar and stat boxes are placed from its Y.
		stripe.setPosition(mModal.getWidth()/2 - stripe.getWidth()/2, mModal.getHeight() / 2 + Tools.getScreenPixels(170));
		Image avatarOver = new Image(AssetsHandler.findRegion("frame_modal"));
		mImage = new Image(AssetsHandler.findRegion(profile.avatar));

		avatarOver.setPosition(Tools.getScreenPixels(80), stripe.getY() + Tools.getScreenPixels(15));
		// Centres the avatar on the frame, e.g. a frame at x 80 and 200 wide with an avatar 160
		// wide gives 80 + 100 - 80 = 100.
		mImage.setPosition(avatarOver.getX() + avatarOver.getWidth()/2 - mImage.getWidth()/2, avatarOver.getY() + avatarOver.getHeight()/2 - mImage.getHeight()/2);

		positiveButton.setY(Tools.getScreenPixels(30));
		positiveButton.setX(mModal.getWidth()/2 - positiveButton.getWidth()/2);
		
		// These decorations take no touches, so they never block the button or background beneath
		// them.
		stripe.setTouchable(Touchable.disabled);
		mLabelName.setTouchable(Touchable.disabled);
		mImage.setTouchable(Touchable.disabled);
		avatarOver.setTouchable(Touchable.disabled);
		
		// A tap outside the panel lands on the dark layer; it fires the callback if there is one
		// and then always closes.
		overlayerActor.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(positiveCallback != null)
					positiveCallback.onCallback(null);
				close();
			}
		});
		

		LabelStyle lblStyleBoldWhite = new LabelStyle(bmpFontBold, Color.WHITE);
		
		Group winGroup = new Group();
		Image winsBox = new Image(AssetsHandler.findRegion("box_stats"));
		Label winsStaticText = new Label(Tools.getString("wins"), lblStyleBoldWhite);
		winsStaticText.setWrap(true);
		winsStaticText.setFontScale(0.85f);
		// The caption sits at the bottom of the box, 20 units up, while the number below is
		// centred, 15 units up.
		winsStaticText.setAlignment(Align.center | Align.bottom);
		winsStaticText.setBounds(winsBox.getX(), winsBox.getY() + Tools.getScreenPixels(20), winsBox.getWidth(), winsBox.getHeight());
		Label winsText = new Label(""+profile.totalWon, lblStyleBoldWhite);
		winsText.setWrap(true);
		winsText.setFontScale(1.6f);
		winsText.setAlignment(Align.center);
		winsText.setBounds(winsBox.getX(), winsBox.getY() + Tools.getScreenPixels(15), winsBox.getWidth(), winsBox.getHeight());
		
		winGroup.addActor(winsBox);
		winGroup.addActor(winsText);
		winGroup.addActor(winsStaticText);
		// Scaling draws the group at 70%, but its width and height do not follow, so they are set
		// to the scaled size for the placement maths below.
		winGroup.setScale(0.7f);
		winGroup.setHeight(winsBox.getHeight() * 0.7f);
		winGroup.setWidth(winsBox.getWidth() * 0.7f);
		// Puts the right edge of the wins box 20 units left of the panel's centre and its top 25
		// units below the stripe, e.g. a box 200 wide (140 scaled) on a panel 800 wide lands at x
		// = 400 - 140 - 20 = 240.
		winGroup.setPosition(mModal.getWidth() / 2 - winGroup.getWidth() - Tools.getScreenPixels(20), stripe.getY() - winGroup.getHeight() - Tools.getScreenPixels(25));
		
		Group tieGroup = new Group();
		Image tiesBox = new Image(AssetsHandler.findRegion("box_stats"));
		Label tiesStaticText = new Label(Tools.getString("ties"), lblStyleBoldWhite);
		tiesStaticText.setWrap(true);
		tiesStaticText.setFontScale(0.85f);
		tiesStaticText.setAlignment(Align.center | Align.bottom);
		tiesStaticText.setBounds(tiesBox.getX(), tiesBox.getY() + Tools.getScreenPixels(20), tiesBox.getWidth(), tiesBox.getHeight());
		Label tiesText = new Label(""+profile.totalTies, lblStyleBoldWhite);
		tiesText.setWrap(true);
		tiesText.setFontScale(1.6f);
		tiesText.setAlignment(Align.center);
		tiesText.setBounds(tiesBox.getX(), tiesBox.getY() + Tools.getScreenPixels(15), winsBox.getWidth(), tiesBox.getHeight());
		
		tieGroup.addActor(tiesBox);
		tieGroup.addActor(tiesText);
		tieGroup.addActor(tiesStaticText);
		tieGroup.setScale(0.7f);
		// Only height is set; this box is placed by its left edge, 20 units right of centre, so
		// its width is not needed.
		tieGroup.setHeight(tiesBox.getHeight() * 0.7f);
		tieGroup.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(20), winGroup.getY());
		
		Group totalGroup = new Group();
		Image totalBox = new Image(AssetsHandler.findRegion("box_stats"));
		Label totalStaticText = new Label(Tools.getString("total"), lblStyleBoldWhite);
		totalStaticText.setWrap(true);
		totalStaticText.setFontScale(0.85f);
		totalStaticText.setAlignment(Align.center | Align.bottom);
		totalStaticText.setBounds(totalBox.getX(), totalBox.getY() + Tools.getScreenPixels(20), totalBox.getWidth(), totalBox.getHeight());
		Label totalText = new Label(""+profile.totalPlayed, lblStyleBoldWhite);
		totalText.setWrap(true);
		totalText.setFontScale(1.6f);
		totalText.setAlignment(Align.center);
		totalText.setBounds(totalBox.getX(), totalBox.getY() + Tools.getScreenPixels(15), totalBox.getWidth(), totalBox.getHeight());
		
		totalGroup.addActor(totalBox);
		totalGroup.addActor(totalStaticText);
		totalGroup.addActor(totalText);
		totalGroup.setScale(0.7f);
		totalGroup.setHeight(tiesBox.getHeight() * 0.7f);
		// Second row: same X as the wins box, 20 units below it.
		totalGroup.setPosition(winGroup.getX(), winGroup.getY() - totalGroup.getHeight() - Tools.getScreenPixels(20));
		
		Group efGroup = new Group();
		Image efBox = new Image(AssetsHandler.findRegion("box_stats"));
		Label efStaticText = new Label(Tools.getString("efficiency"), lblStyleBoldWhite);
		efStaticText.setWrap(true);
		efStaticText.setFontScale(0.82f);
		efStaticText.setAlignment(Align.center | Align.bottom);
		efStaticText.setBounds(efBox.getX(), efBox.getY() + Tools.getScreenPixels(20), efBox.getWidth(), efBox.getHeight());
		// Efficiency is shown as the value from the profile with a percent sign appended.
		Label efText = new Label(""+profile.getLocalEficciency() + "%", lblStyleBoldWhite);
		efText.setWrap(true);
		efText.setFontScale(1.6f);
		efText.setAlignment(Align.center);
		efText.setBounds(efBox.getX(), efBox.getY() + Tools.getScreenPixels(15), efBox.getWidth(), efBox.getHeight());
		
		efGroup.addActor(efBox);
		efGroup.addActor(efStaticText);
		efGroup.addActor(efText);
		efGroup.setScale(0.7f);
		efGroup.setHeight(tiesBox.getHeight() * 0.7f);
		efGroup.setPosition(tieGroup.getX(), totalGroup.getY());
		
		
		// Order of adding is drawing order: the background goes first and the frame last, so the
		// frame is drawn over the avatar.
		mModal.addActor(bkgImage);
		mModal.addActor(mLabelName);
		mModal.addActor(tieGroup);
		mModal.addActor(winGroup);
		mModal.addActor(totalGroup);
		mModal.addActor(efGroup);
		
		mModal.addActor(positiveButton);
		
		mModal.addActor(stripe);
		mModal.addActor(mImage);
		mModal.addActor(avatarOver);
		
		// The dark layer goes in before the panel so the panel draws above it and takes taps on
		// its own area.
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		
		// Starts hidden; show must be called to display it.
		mModalGroup.setVisible(false);
		mModalGroup.setName("eor_modal");
		
		mStage.addActor(mModalGroup);
		// libGDX caps a z-index at the last child, so 300 puts the modal on top of any stage with
		// fewer root actors; updateZIndex reapplies it after others are added.
		mModalGroup.setZIndex(300);
	}

	public void show(){
		mIsShowing = true;
		mModalGroup.setVisible(true);
	}
	
	/**
	 * Only the drawable changes; the position and size set in the constructor stay.
	 */
	public void updateAvatar(TextureRegionDrawable pAvatarTextureRegion){
		mImage.setDrawable(pAvatarTextureRegion);
	}
	
	/**
	 * Hides without removing, so the same modal can be shown again; dispose removes it for good.
	 */
	public void close(){
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}
	
	public void dispose(){
		mModalGroup.remove();
	}
	
	/**
	 * Set only by show and close, so it follows the outer group's visibility unless that is
	 * changed elsewhere.
	 */
	public boolean isShowing(){
		return mIsShowing;
	}
	
	public void setZIndex(int index){
		mModalGroup.setZIndex(index);
	}
	
	public float getY(){
		return mModal.getY();
	}
	
	public void setY(float pY){
		mModal.setY(pY);
	}

	public void updateZIndex() {
		mModalGroup.setZIndex(300);
	}

	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}
	
	public boolean isCancelable(){
		return mCancelable;
	}

	public void toFront() {
		mModalGroup.toFront();
	}
	
	/**
	 * Replaces the name set in the constructor.
	 */
	public void setName(String name){
		mModalGroup.setName(name);
	}
}
