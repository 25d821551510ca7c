/*
 * Builds a hidden overlay with one panel shared by the win, lose and pause states: a title, menu,
 * sound, reload, next and close buttons, a score and best-score readout, and a corner "new record"
 * badge. show(type, level) fills the scores and title, picks which buttons and badge are visible,
 * shifts the score block, and may ask the handler to show ads; close() turns ads off, runs
 * closeCallback when the type is pause, and hides the group. The type stored by show() is read
 * later by the overlay and close-button listeners, so they act on whichever type was shown last,
 * and it is null until the first show().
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
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.ListenersUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

public class GameplayModal {


    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private boolean mIsShowing;
    private ImageButton mMenuButton;
    private ImageButton mReloadButton;
    private Type mType;
    private Label mLabelTitle;
    private Label.LabelStyle mLblStyleReg;
    private Label.LabelStyle mLblStyleBold;
    private Label mScoreLabel;
    private Label mScoreLabelStatic;
    private Label mBestScoreLabel;
    private Label mBestScoreLabelStatic;
    private float mInitX;
    private ImageButton mNextButton;
    private Group mNewRecord;
    public Callback<Object> menuCallback;
    public Callback<Object> reloadCallback;
    public Callback<Object> nextCallback;
    private Label.LabelStyle mLblStyleBoldYellow;
    private ImageButton mCloseButton;
    public Callback<Object> closeCallback;



    public GameplayModal(Stage pStage) {
        mStage = pStage;

        Image bkgImage = new Image(AssetsHandler.findRegion("modal_body_gameplay"));

        mModalGroup = new Group();

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));

        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only a paused game can be dismissed by tapping outside; win and lose need a
                // button. Calling equals on the constant keeps this working while mType is still
                // null.
                if (Type.PAUSE.equals(mType))
                    close();
            }
        });



        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
        BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");

        // Sets the bold font's line advance to 95 scaled pixels on the font object returned by
        // AssetsHandler; the title and new-record labels both use it.
        bmpFontBold.getData().down = -Tools.getScreenPixels(95);

        mLblStyleReg = new Label.LabelStyle(bmpFont, Color.WHITE);
        mLblStyleBold = new Label.LabelStyle(bmpFontBold, Color.WHITE);
        mLblStyleBoldYellow = new Label.LabelStyle(bmpFontBold, new Color(1f, 0.8f, 0.16078432f, 1f));


        //TITLE
        mLabelTitle = new Label("Test", mLblStyleBold);
        // Top label alignment with centered lines; with the bounds lowered by 75, the first title
        // line sits 75 scaled pixels below the panel's top.
        mLabelTitle.setAlignment(Align.top, Align.center);
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(75), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(1);
        mLabelTitle.setTouchable(Touchable.disabled);


        mModal.addActor(bkgImage);
        mModal.addActor(mLabelTitle);


        mMenuButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_menu")),
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_menu_over")));
        mMenuButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (menuCallback == null)
                    close();
                else
                    menuCallback.onCallback(null);
            }
        });
        // Menu, sound and reload form a row of three slots of the menu button's width with
        // 30-pixel gaps, centered on the panel. Width 900 and buttons of 150 give menu x = 450 -
        // 75 - 150 - 30 = 195, sound x = 375 and reload x = 375 + 150 + 30 = 555.
        mMenuButton.setPosition(mModal.getWidth() / 2 - mMenuButton.getWidth()/2 - mMenuButton.getWidth() - Tools.getScreenPixels(30),
                mModal.getHeight() / 2 - mMenuButton.getHeight()/2);


        SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
        // The sound button's region is picked from the current sounds state, lowercased, and used
        // for both the up and down images.
        String soundsStateRegion = "modal_sound_"+soundsState.toString().toLowerCase();

        ImageButton btnSound = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)),
                new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)));
        btnSound.addListener(ListenersUtil.getNotOverMenuSoundsListener("modal_sound_"));
        btnSound.setPosition(mModal.getWidth() / 2 - mMenuButton.getWidth()/2, mMenuButton.getY());


        mReloadButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_reload")),
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_reload_over")));
        mReloadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (reloadCallback == null)
                    close();
                else
                    reloadCallback.onCallback(null);
            }
        });
        mReloadButton.setPosition(btnSound.getX() + btnSound.getWidth() + Tools.getScreenPixels(30),
                mMenuButton.getY());



        mNextButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_next")),
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_next_over")));
        mNextButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (nextCallback == null)
                    close();
                else
                    nextCallback.onCallback(null);
            }
        });
        // Next sits under reload, one button height plus 30 scaled pixels lower.
        mNextButton.setPosition(mReloadButton.getX(), mReloadButton.getY() - mReloadButton.getHeight() - Tools.getScreenPixels(30));


        mNewRecord = new Group();

        Image newRecordImage = new Image(AssetsHandler.findRegion("new_record"));

        Label.LabelStyle lblStylePink = new Label.LabelStyle(bmpFontBold, new Color(237 / 255f, 44 / 255f, 146 / 255f, 1f));
        Label newRecordLabel = new Label(ScreenManager.getLanguagesManager().getString("new_record"), lblStylePink);
        newRecordLabel.setWrap(false);
        newRecordLabel.setFontScale(0.45f);
        newRecordLabel.setAlignment(Align.center);
        newRecordLabel.setWidth(newRecordImage.getWidth());

        Group newRecordText = new Group();
        newRecordText.addActor(newRecordLabel);
        // The badge text turns 45 degrees around the group's origin, its bottom-left corner by
        // default, to run diagonally across the corner image.
        newRecordText.setRotation(45f);
        newRecordText.setBounds(newRecordImage.getWidth()/2 - Tools.getScreenPixels(45), Tools.getScreenPixels(20), newRecordImage.getWidth(), newRecordImage.getHeight());
        newRecordText.setTouchable(Touchable.disabled);

        // Keeps the badge 6 scaled pixels in from the panel's top-left corner.
        mNewRecord.setPosition(Tools.getScreenPixels(6), mModal.getHeight() - newRecordImage.getHeight() - Tools.getScreenPixels(6));
        mNewRecord.addActor(newRecordImage);
        mNewRecord.addActor(newRecordText);


        mCloseButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion("modal_close")),
                new TextureRegionDrawable(AssetsHandler.findRegion("modal_close_over")));
        mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth() - Tools.getScreenPixels(12),
                mModal.getHeight() - mCloseButton.getHeight() - Tools.getScreenPixels(12));
        // The close button hides first and then runs the callback, unless close() itself already
        // ran it, as it does for pause.
        mCloseButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
                if (closeCallback != null && !Type.PAUSE.equals(mType))
                    closeCallback.onCallback(null);
            }
        });

        mModal.addActor(mNextButton);
        mModal.addActor(mReloadButton);
        mModal.addActor(mMenuButton);
        mModal.addActor(btnSound);
        mModal.addActor(mCloseButton);
        mModal.addActor(mNewRecord);

        // Must run after the menu and next buttons are positioned, because the score labels take
        // their coordinates from them.
        addScores();

        //BUILD

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("generic_modal");

        mStage.addActor(mModalGroup);

        mModalGroup.setZIndex(300);

    }

    private void addScores() {
        // The value column starts 20 scaled pixels right of the menu button; the best row lines up
        // with the next button and the score row sits one label height plus 10 above it.
        mInitX = mMenuButton.getX() + mMenuButton.getWidth() + Tools.getScreenPixels(20);

        mBestScoreLabel = new Label("420", mLblStyleReg);
        mBestScoreLabel.setFontScale(0.8f);
        mBestScoreLabel.setAlignment(Align.left, Align.right);
        mBestScoreLabel.setPosition(mInitX, mNextButton.getY() - Tools.getScreenPixels(2));

        mScoreLabel = new Label("130", mLblStyleReg);
        mScoreLabel.setFontScale(0.8f);
        mScoreLabel.setAlignment(Align.left, Align.right);
        mScoreLabel.setPosition(mBestScoreLabel.getX(), mBestScoreLabel.getY() + mBestScoreLabel.getHeight() + Tools.getScreenPixels(10));

        mScoreLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("score"), mLblStyleReg);
        mScoreLabelStatic.setFontScale(0.8f);
        // The captions share the menu button's left edge, each on the same row as its value.
        mScoreLabelStatic.setPosition(mMenuButton.getX(), mScoreLabel.getY());

        mBestScoreLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("best"), mLblStyleReg);
        mBestScoreLabelStatic.setFontScale(0.8f);
        mBestScoreLabelStatic.setPosition(mScoreLabelStatic.getX(), mBestScoreLabel.getY());

        mModal.addActor(mBestScoreLabel);
        mModal.addActor(mScoreLabel);
        mModal.addActor(mScoreLabelStatic);
        mModal.addActor(mBestScoreLabelStatic);
    }

    public void show(Type pType, Level pLevel) {

        // Ads are requested only when Tools.showAds() allows it, but close() turns them off every
        // time.
        if (Tools.showAds())
            ScreenManager.getHandler().showAds(true);

        mType = pType;

        mIsShowing = true;

        // The badge compares against whatever Tools.getLevelPoints returns at this moment, so the
        // result depends on whether the new score was already stored before this call.
        int bestScore = Tools.getLevelPoints(pLevel.number);

        // Lose and pause shift the whole score block 100 scaled pixels right, while win puts it
        // back at the base position. Each case sets x absolutely, so repeated calls never add up.
        float extra = Tools.getScreenPixels(100);

        mBestScoreLabel.setText(String.valueOf(bestScore));
        mScoreLabel.setText(String.valueOf(pLevel.currentScore));


        switch (pType) {
            case LOSE:
                mNewRecord.setVisible(false);
                mNextButton.setVisible(false);
                mCloseButton.setVisible(false);
                mLabelTitle.setStyle(mLblStyleBold);
                mLabelTitle.setText(ScreenManager.getLanguagesManager().getString("you_lose"));


                mBestScoreLabel.setX(mInitX + extra);
                mScoreLabel.setX(mBestScoreLabel.getX());
                mScoreLabelStatic.setX(mMenuButton.getX() + extra);
                mBestScoreLabelStatic.setX(mScoreLabelStatic.getX());
                break;
            case WIN:

                // A first completion with no stored score (best 0) shows no badge; best 400 and
                // current 450 do.
                if (pLevel.currentScore > bestScore && bestScore > 0)
                    mNewRecord.setVisible(true);
                else mNewRecord.setVisible(false);

                mNextButton.setVisible(true);
                mLabelTitle.setStyle(mLblStyleBoldYellow);
                mLabelTitle.setText(ScreenManager.getLanguagesManager().getString("you_win"));

                mBestScoreLabel.setX(mInitX);
                mScoreLabel.setX(mBestScoreLabel.getX());
                mScoreLabelStatic.setX(mMenuButton.getX());
                mBestScoreLabelStatic.setX(mScoreLabelStatic.getX());
                mCloseButton.setVisible(false);
                break;
            case PAUSE:

                mCloseButton.setVisible(true);

                mBestScoreLabel.setX(mInitX+extra);
                mScoreLabel.setX(mBestScoreLabel.getX());
                mScoreLabelStatic.setX(mMenuButton.getX()+extra);
                mBestScoreLabelStatic.setX(mScoreLabelStatic.getX());

                mNewRecord.setVisible(false);
                mNextButton.setVisible(false);
                mLabelTitle.setStyle(mLblStyleBold);

                // Level number within its world (32 levels per world)
                int num = pLevel.number - pLevel.levelEnum.ordinal() * 32;
                mLabelTitle.setText(ScreenManager.getLanguagesManager().getString(pLevel.levelEnum.toString().toLowerCase())
                        + " - " + num);
                break;
        }


        mModalGroup.setVisible(true);
    }

    /**
     * The menu, reload and next buttons also end up here when their callbacks are null, so in
     * pause any of them runs closeCallback as well.
     */
    public void close() {
        ScreenManager.getHandler().showAds(false);
        if (closeCallback != null && Type.PAUSE.equals(mType))
            closeCallback.onCallback(null);

        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        // Takes the group off the stage; the assets themselves are not released here.
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    /**
     * Reads and moves the panel alone; the overlay stays where it is.
     */
    public float getY() {
        return mModal.getY();
    }

    /**
     * The type from the last show(), still set after close() and null before the first show.
     */
    public Type getType() {
        return mType;
    }

    public void setY(float y) {
        mModal.setY(y);
    }


    public void updateZIndex() {
        // Restores the default depth; the index is clamped to the child count, so the modal lands
        // above the stage's current actors.
        mModalGroup.setZIndex(300);
    }


    public void toFront() {
        mModalGroup.toFront();
    }


    public void setName(String name) {
        mModalGroup.setName(name);
    }



    /**
     * Each value selects its own branch in show() and decides how the overlay and close button
     * behave.
     */
    public enum Type {
        WIN, LOSE, PAUSE
    }
}
