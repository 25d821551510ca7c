/*
 * Builds an end-of-match dialog once and keeps it hidden on the given stage until show() or
 * showRematch() fills it from a match and makes it visible. The dialog is a group made of a
 * dimming overlay plus a centred panel. The panel holds a title, both players' avatars in frames,
 * their first names and points, and OK, trash, rematch and close buttons. Button taps run the
 * matching public callback, or close the dialog when that callback is null. close() only hides the
 * group and clears the showing flag, while dispose() removes it from the stage.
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
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Tools;

public class EndOfMatchModal {

	private Stage mStage;
	private Group mModalGroup;
	private Group mModal; 
	private Label mLabelTitle;
	private ImageButton mPositiveButton;
	private ImageButton mTrashButton;
	private ImageButton mRematchButton;
	/**
	 * When false, taps on the dim overlay are ignored; the constructor starts it as true.
	 */
	private boolean mCancelable;
	private Image mImageUser;
	private Image mImageOpponent;
	private Label mLabelUserName;
	private Label mLabelOpponentName;
	private Label mLabelUserPoints;
	private Label mLabelOpponentPoints;
	private ImageButton mCloseButton;
	/**
	 * Kept apart from the group's visibility: show() and showRematch() set it, and only close()
	 * clears it.
	 */
	private boolean mIsShowing;
	
	public EndOfMatchModal(Stage pStage, Profile opponent) {
		mStage = pStage;
		mModalGroup = new Group();
		// The overlay spans the whole stage and is added behind the panel, so it dims the screen
		// and catches taps outside the panel.
		OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0f, 0f, 0f, 0.5f));
		
		Image bkgImage = new Image(AssetsHandler.findRegion("dark_bkg"));
		// The panel takes the background image's size and is centred on the stage; a 600-wide
		// image on a 1080-wide stage gives x = 540 - 300 = 240.
		float modalX = (mStage.getWidth() / 2) - (bkgImage.getWidth() / 2);
		float modalY = (mStage.getHeight() / 2) - (bkgImage.getHeight() / 2);
		mModal = new Group();
		mModal.setPosition(modalX, modalY);
		mModal.setWidth(bkgImage.getWidth());
		mModal.setHeight(bkgImage.getHeight());
		
		BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");
		// Sets this font object's line step to 95 scaled pixels downward, which spaces the lines
		// of the wrapped labels that use it.
		bmpFontBold.getData().down = -Tools.getScreenPixels(95f);
		LabelStyle lblStyleYellowBold = new LabelStyle(bmpFontBold, new Color(1f, 0.941176471f, 0f, 1f));
		LabelStyle lblStyleName = new LabelStyle(bmpFontBold, Color.WHITE);

		mLabelTitle = new Label("Test", lblStyleYellowBold);
		mLabelTitle.setAlignment(Align.top, Align.center);
		// An x of -modalX in panel coordinates is the stage's left edge, so with the stage's width
		// the title spans the whole screen and centres on it, its text starting 60 scaled pixels
		// below the panel top.
		mLabelTitle.setBounds(-modalX, -Tools.getScreenPixels(60f), mStage.getWidth(), mModal.getHeight());
		mLabelTitle.setWrap(true);
		mLabelTitle.setTouchable(Touchable.disabled);

		mPositiveButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_gray")),
				new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_gray_over")));
		// With no positive callback the button just closes the dialog; once a callback is set the
		// dialog stays open unless the callback closes it.
		mPositiveButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(positiveCallback == null){
					close();
				}else{
					positiveCallback.onCallback(null);					
				}
			}
		});
		
		mTrashButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btn_trash")),
				new TextureRegionDrawable(AssetsHandler.findRegion("btn_trash_over")));
		// Same rule as OK: a set trash callback replaces the default close.
		mTrashButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(trashCallback == null){
					close();
				}else{
					trashCallback.onCallback(null);					
				}
			}
		});

		mRematchButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("btn_rematch")),
				new TextureRegionDrawable(AssetsHandler.findRegion("btn_rematch_over")));
		// Same rule again for rematch: a set callback replaces the default close.
		mRematchButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(rematchCallback == null){
					close();
				}else{
					rematchCallback.onCallback(null);					
				}
			}
		});
		mRematchButton.setPosition(mPositiveButton.getX(), mPositiveButton.getY());
		mRematchButton.setVisible(false);
		mCancelable = true;
		
		Image stripe = new Image(AssetsHandler.findRegion("stripe"));
		stripe.setPosition(mModal.getWidth() / 2 - stripe.getWidth() / 2, mModal.getHeight() / 2 + Tools.getScreenPixels(180f));
		
		Image avatarUserOver = new Image(AssetsHandler.findRegion("frame_modal"));
		mImageUser = new Image(AssetsHandler.findRegion(Profile.getProfile().avatar));
		// Started once the user image exists, so the thread has a target; it runs apart from the
		// constructor, which does not wait for it.
		loadUserAvatar();
		// The user frame ends 100 scaled pixels left of the panel centre and sits 50 scaled pixels
		// above vertical centre; the avatar is then centred inside it.
		avatarUserOver.setPosition(mModal.getWidth() / 2 - avatarUserOver.getWidth() - Tools.getScreenPixels(100f), mModal.getHeight() / 2 - avatarUserOver.getHeight() / 2 + Tools.getScreenPixels(50f));
		mImageUser.setPosition(avatarUserOver.getX() + avatarUserOver.getWidth() / 2 - mImageUser.getWidth() / 2, avatarUserOver.getY() + avatarUserOver.getHeight() / 2 - mImageUser.getHeight() / 2);
		
		Image avatarOpponentOver = new Image(AssetsHandler.findRegion("frame_modal"));
		mImageOpponent = new Image(AssetsHandler.findRegion(opponent.avatar));
		// The opponent frame starts 100 scaled pixels right of centre at the same height,
		// mirroring the user frame.
		avatarOpponentOver.setPosition(mModal.getWidth() / 2 + Tools.getScreenPixels(100f), avatarUserOver.getY());
		mImageOpponent.setPosition(avatarOpponentOver.getX() + avatarOpponentOver.getWidth() / 2 - mImageOpponent.getWidth() / 2, 
				avatarOpponentOver.getY() + avatarOpponentOver.getHeight() / 2 - mImageOpponent.getHeight() / 2);
		
		mLabelUserName = new Label(Tools.getFirstName(Profile.getProfile().name), lblStyleName);
		mLabelUserName.setAlignment(Align.bottom, Align.center);
		// The label is as wide as the panel and centres its text, so shifting it left by half a
		// frame plus 100 scaled pixels puts the text under the frame centre: with an 800-wide
		// panel, a 200-wide frame and 100 pixels, both centres land at 200. Names sit 100 scaled
		// pixels below the frame's y.
		mLabelUserName.setBounds(-(avatarUserOver.getWidth() - avatarUserOver.getWidth() / 2 + Tools.getScreenPixels(100f)), avatarUserOver.getY() - Tools.getScreenPixels(100f), mModal.getWidth(), avatarUserOver.getHeight());
		mLabelUserName.setWrap(true);
		
		mLabelOpponentName = new Label("", lblStyleName);
		mLabelOpponentName.setAlignment(Align.bottom, Align.center);
		// Mirror of the user name: the same shift to the right centres the text under the opponent
		// frame, at 600 in that example.
		mLabelOpponentName.setBounds(avatarUserOver.getWidth() - avatarUserOver.getWidth() / 2 + Tools.getScreenPixels(100f), avatarUserOver.getY() - Tools.getScreenPixels(100f), mModal.getWidth(), avatarUserOver.getHeight());
		mLabelOpponentName.setWrap(true);
		
		// Points sit 50 scaled pixels below the frame's y, above the names; the starting text is
		// replaced by show() and showRematch().
		mLabelUserPoints = new Label(Tools.getFirstName(Profile.getProfile().name), lblStyleYellowBold);
		mLabelUserPoints.setAlignment(Align.bottom, Align.center);
		mLabelUserPoints.setBounds(-(avatarUserOver.getWidth() - avatarUserOver.getWidth() / 2 + Tools.getScreenPixels(100f)), avatarUserOver.getY() - Tools.getScreenPixels(50f), mModal.getWidth(), avatarUserOver.getHeight());
		mLabelUserPoints.setWrap(true);
		
		mLabelOpponentPoints = new Label("", lblStyleYellowBold);
		mLabelOpponentPoints.setAlignment(Align.bottom, Align.center);
		mLabelOpponentPoints.setBounds(avatarUserOver.getWidth() - avatarUserOver.getWidth() / 2 + Tools.getScreenPixels(100f), avatarUserOver.getY() - Tools.getScreenPixels(50f), mModal.getWidth(), avatarUserOver.getHeight());
		mLabelOpponentPoints.setWrap(true);
		
		// Trash and rematch flank the panel centre with a 10 scaled-pixel gap on each side, at the
		// same height as OK.
		mTrashButton.setX(mModal.getWidth() / 2 + Tools.getScreenPixels(10f));
		mTrashButton.setY(Tools.getScreenPixels(60f));
		mPositiveButton.setY(Tools.getScreenPixels(60f));
		mRematchButton.setPosition(mModal.getWidth() / 2 - mRematchButton.getWidth() - Tools.getScreenPixels(10f), mPositiveButton.getY());
		mTrashButton.setVisible(false);

		mCloseButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("modal_close")),
				new TextureRegionDrawable(AssetsHandler.findRegion("modal_close_over")));
		mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth() - Tools.getScreenPixels(50f), mModal.getHeight() - mCloseButton.getHeight() - Tools.getScreenPixels(50f));
		mCloseButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				close();
			}
		});

		// Decorations are made untouchable so hit detection passes over them and taps reach the
		// buttons, the panel background or the overlay.
		stripe.setTouchable(Touchable.disabled);
		mLabelTitle.setTouchable(Touchable.disabled);
		mImageUser.setTouchable(Touchable.disabled);
		avatarUserOver.setTouchable(Touchable.disabled);
		mImageOpponent.setTouchable(Touchable.disabled);
		avatarOpponentOver.setTouchable(Touchable.disabled);
		mLabelUserName.setTouchable(Touchable.disabled);
		mLabelOpponentName.setTouchable(Touchable.disabled);
		mLabelUserPoints.setTouchable(Touchable.disabled);
		mLabelOpponentPoints.setTouchable(Touchable.disabled);
		
		// Tapping the dimmed area outside a cancelable dialog runs positiveCallback if set and
		// then always closes the modal.
		overlayerActor.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A non-cancelable dialog can only be left through its buttons.
				if (!mCancelable) {
					return;
				}
				if (positiveCallback != null) {
					positiveCallback.onCallback(null);
				}
				close();
			}
		});
		
		mCloseButton.setVisible(false);
		
		// Children draw in the order they are added, so the background is at the bottom and each
		// avatar is added before its frame so the frame draws over it.
		mModal.addActor(bkgImage); 
		mModal.addActor(mLabelTitle);
		mModal.addActor(mPositiveButton);
		mModal.addActor(mTrashButton);
		mModal.addActor(mCloseButton);
		mModal.addActor(mRematchButton);
		
		mModal.addActor(stripe);
		mModal.addActor(mImageUser);        
		mModal.addActor(avatarUserOver);
		mModal.addActor(mImageOpponent);
		mModal.addActor(avatarOpponentOver);
		mModal.addActor(mLabelUserName);
		mModal.addActor(mLabelOpponentName);
		mModal.addActor(mLabelUserPoints);
		mModal.addActor(mLabelOpponentPoints);
		
		// Adding the overlay first keeps it under the panel for both drawing and hit testing.
		mModalGroup.addActor(overlayerActor);
		mModalGroup.addActor(mModal);
		mModalGroup.setVisible(false);
		mModalGroup.setName("eor_modal");
		mStage.addActor(mModalGroup);
		// scene2d moves an actor to the end of its parent's children when the index is at least
		// their count, so 300 puts the dialog on top unless the stage has more than 300 actors.
		mModalGroup.setZIndex(300);
	}
	
	protected void loadUserAvatar() {
		Thread t = new Thread(){
			@Override
			public void run() {
				// Only a profile with Facebook linked gets the user image replaced by the loaded
				// picture; otherwise the atlas avatar stays.
				Profile prof = Profile.getProfile();
				if(prof.hasFacebook()){
					Tools.loadFacebookImage(prof.facebookId, mImageUser , null);
				}
			}
		};
		
		t.start();
	}

	/**
	 * Each callback, when set, replaces closing for its button; an overlay tap on a cancelable
	 * dialog runs positiveCallback and then closes.
	 */
	public Callback<Object> positiveCallback;
	public Callback<Object> rematchCallback;
	public Callback<Object> trashCallback;
	
	/**
	 * Rematch layout: shows the trash, rematch and close buttons and hides OK; show() turns these
	 * back.
	 */
	public void showRematch(MultiplayerMatch pMatch) {
		mIsShowing = true;
		// Name and scores are rewritten on every call, so the same dialog can show a different
		// match each time.
		mLabelOpponentName.setText(Tools.getFirstName(pMatch.opponentProfile.name));
		mLabelUserPoints.setText(String.valueOf(pMatch.myPoints));
		mLabelOpponentPoints.setText(String.valueOf(pMatch.opponentPoints));

		mLabelTitle.setText(Tools.getEndText(pMatch));
		mTrashButton.setVisible(true);
		mRematchButton.setVisible(true);
		mPositiveButton.setVisible(false);

		mCloseButton.setVisible(true);
		mModalGroup.setVisible(true);
	}
	
	/**
	 * Plain result layout: OK is centred, and trash, rematch and close are hidden.
	 */
	public void show(MultiplayerMatch pMatch) {
		mIsShowing = true;
		mCloseButton.setVisible(false);
		mRematchButton.setVisible(false);
		mPositiveButton.setVisible(true);
		
		mLabelOpponentName.setText(Tools.getFirstName(pMatch.opponentProfile.name));
		mLabelUserPoints.setText(String.valueOf(pMatch.myPoints));
		mLabelOpponentPoints.setText(String.valueOf(pMatch.opponentPoints));

		mLabelTitle.setText(Tools.getEndText(pMatch));
		mTrashButton.setVisible(false);
		
		// The OK button's x is never set in the constructor, so it is centred here each time this
		// layout is shown.
		mPositiveButton.setX(mModal.getWidth() / 2 - mPositiveButton.getWidth() / 2);
		
		mModalGroup.setVisible(true);
	}
	
	public void updateAvatar(TextureRegionDrawable pAvatarTextureRegion){
		// Only the drawable changes; the image keeps the size and position set in the constructor.
		mImageUser.setDrawable(pAvatarTextureRegion);
	}
	
	public void updateAvatarOpp(TextureRegionDrawable pAvatarTextureRegion){
		mImageOpponent.setDrawable(pAvatarTextureRegion);
	}
	
	public void close() {
		// Only hides the group; the actors stay on the stage for the next show, and dispose() is
		// what removes them.
		mIsShowing = false;
		mModalGroup.setVisible(false);
	}
	
	public void dispose(){
		mModalGroup.remove();
	}

	public boolean isShowing() {
		return mIsShowing;
	}

	public void setZIndex(int index)
	{
		mModalGroup.setZIndex(index);
	}
	
	public float getY() {
		// Reads and moves the panel only, so the overlay keeps covering the stage while the panel
		// shifts.
		return mModal.getY();
	}

	public void setY(float y) {
		mModal.setY(y);
	}

	public void updateZIndex() {
		// Reapplies the constructor's index of 300, which again moves the group to the end of the
		// stage's actors when they number fewer.
		mModalGroup.setZIndex(300);
	}

	public void setCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	public boolean isCancelable() {
		return mCancelable;
	}
	public void toFront(){
		// Moves the group to the end of the stage's children, the same effect as a large z-index.
		mModalGroup.toFront();
	}

	public void setName(String name) {
		// Replaces the "eor_modal" name set in the constructor.
		mModalGroup.setName(name);
	}
}
