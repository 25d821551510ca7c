/*
 * Builds a hidden overlay on the given stage: a half-transparent full-stage layer under a centered
 * panel that holds a points title, a turn message, the profile's avatar in a frame, and a positive
 * and a resign button. show() fills both texts from the score and the opponent's first name, lays
 * the buttons out for one or two, and makes the group visible; close() only hides it and dispose()
 * takes it off the stage. Button clicks go to the public callbacks when set, otherwise the modal
 * closes itself, so a callback must call close() if hiding is wanted.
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
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Tools;

public class EndOfRoundModal {


    private Stage mStage;
    private Group mModalGroup;
    private Group mModal;
    private boolean mIsShowing;
    private Label mLabelPoints;
    private Label mLabelTurn;
    private boolean mCancelable;
    private ImageButton mPositiveButton;
    private ImageButton mResignButton;
    public Callback<Object> positiveCallback;
    public Callback<Object> resignCallback;
    private Image mImage;


    public EndOfRoundModal(Stage pStage, Profile profile) {
        mStage = pStage;

        mModalGroup = new Group();

        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(),
                new Color(0, 0, 0, 0.5f));

        Image bkgImage = new Image(AssetsHandler.findRegion("dark_bkg"));

        // Centers the panel on the stage from the background's size; a 1080-wide stage and a
        // 900-wide background give modalX = 540 - 450 = 90.
        float modalX = mStage.getWidth() / 2 - bkgImage.getWidth() / 2;
        float modalY = mStage.getHeight() / 2 - bkgImage.getHeight() / 2;

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
        BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");

        // Sets the bold font's line advance (negative because lines run downward) to 95 scaled
        // pixels, which spaces the wrapped title lines; the change is made on the font object
        // AssetsHandler returns, not on a copy.
        bmpFontBold.getData().down = -Tools.getScreenPixels(95);

        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, new Color(255 / 255f, 222 / 255f, 0/255f, 1f));
        Label.LabelStyle lblStylePoints = new Label.LabelStyle(bmpFontBold, Color.WHITE);


        //TITLE
        mLabelPoints = new Label("Test", lblStylePoints);
        mLabelPoints.setAlignment(Align.center);
        // The title's bounds cover the whole panel but start 250 scaled pixels higher, so the
        // centered text sits that far above the panel's middle.
        mLabelPoints.setBounds(0, Tools.getScreenPixels(250), mModal.getWidth(), mModal.getHeight());
        mLabelPoints.setWrap(true);
        mLabelPoints.setFontScale(1.3f);


        //BODY
        mLabelTurn = new Label("", lblStyle);
        mLabelTurn.setAlignment(Align.center);
        // Insets the body by 100 scaled pixels on each side (width minus 200) so wrapped lines
        // keep clear of the edges, and lowers it by 70.
        mLabelTurn.setBounds(Tools.getScreenPixels(100), -Tools.getScreenPixels(70), mModal.getWidth() - Tools.getScreenPixels(200), mModal.getHeight());
        mLabelTurn.setWrap(true);


        mPositiveButton = new ImageButton(
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_green")),
                new TextureRegionDrawable(AssetsHandler.findRegion("btn_ok_green_over")));
        mPositiveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With a callback set, only the callback runs and the modal stays visible until
                // something calls close().
                if (positiveCallback == null)
                    close();
                else
                    positiveCallback.onCallback(null);
            }
        });

        mResignButton =  new ImageButton(
                                new TextureRegionDrawable(AssetsHandler.findRegion("resign")),
                                new TextureRegionDrawable(AssetsHandler.findRegion("resign_over")));
        mResignButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (resignCallback == null)
                    close();
                else
                    resignCallback.onCallback(null);
            }
        });
        // Stays hidden until show() is called with single set to false.
        mResignButton.setVisible(false);

        mCancelable = true;



        Image stripe = new Image(AssetsHandler.findRegion("stripe"));
        stripe.setPosition(mModal.getWidth() / 2 - stripe.getWidth() / 2,
                mModal.getHeight() / 2 + Tools.getScreenPixels(180));

        Image avatarOver = new Image(AssetsHandler.findRegion("frame_modal"));

        mImage = new Image(AssetsHandler.findRegion(profile.avatar));

        // The frame sits 50 scaled pixels below the stripe's bottom edge; the avatar is then
        // centered inside it.
        avatarOver.setPosition(mModal.getWidth() / 2 - avatarOver.getWidth() / 2,
                stripe.getY() - avatarOver.getHeight() - Tools.getScreenPixels(50));

        mImage.setPosition(avatarOver.getX() + avatarOver.getWidth() / 2 - mImage.getWidth() / 2,
                avatarOver.getY() + avatarOver.getHeight() / 2 - mImage.getHeight() / 2);


        // Both buttons share one baseline; their x positions depend on the layout and are set in
        // show().
        mResignButton.setY(Tools.getScreenPixels(60));
        mPositiveButton.setY(mResignButton.getY());


        // These actors ignore touches, so a tap on them is resolved by what lies under them in the
        // panel, such as the background image.
        stripe.setTouchable(Touchable.disabled);
        mLabelTurn.setTouchable(Touchable.disabled);
        mLabelPoints.setTouchable(Touchable.disabled);
        mImage.setTouchable(Touchable.disabled);
        avatarOver.setTouchable(Touchable.disabled);

        //ADD LISTENERS
        // A tap outside the panel counts as the positive button, unless the modal is made
        // non-cancelable.
        overlayerActor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!mCancelable)
                    return;
                if (positiveCallback != null)
                    positiveCallback.onCallback(null);
                close();
            }
        });


        // Adding order is drawing order: the background goes first and the frame last so it covers
        // the avatar's edges.
        mModal.addActor(bkgImage);
        mModal.addActor(mLabelTurn);
        mModal.addActor(mLabelPoints);
        mModal.addActor(mPositiveButton);
        mModal.addActor(mResignButton);
        mModal.addActor(stripe);
        mModal.addActor(mImage);
        mModal.addActor(avatarOver);


        //BUILD
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("eor_modal");

        mStage.addActor(mModalGroup);

        // scene2d places an actor last when the index exceeds the child count, so 300 normally
        // puts the modal above everything already on the stage.
        mModalGroup.setZIndex(300);

    }



    public void setTitle(String pTitle) {
        mLabelPoints.setText(pTitle);
    }

    public void setBody(String pBody) {
        mLabelTurn.setText(pBody);
    }

    public void show(MultiplayerMatch pMatch, int score) {
        show(pMatch, score, true);
    }

    /**
     * Overwrites any text given to setTitle or setBody. For two buttons each sits 10 scaled pixels
     * off the center line: panel width 900 and button width 200 give the positive button x = 240
     * and the resign button x = 460.
     */
    public void show(MultiplayerMatch pMatch, int score, boolean single) {
        mIsShowing = true;


        String body = Tools.getString("turn_change", Tools.getFirstName(pMatch.opponentProfile.name));
        mLabelPoints.setText(Tools.getString("your_points", score));
        mLabelTurn.setText(body);




        if (single) {
            mPositiveButton.setX(mModal.getWidth()/2 - mPositiveButton.getWidth()/2);
            mResignButton.setVisible(false);
        } else {
            mResignButton.setX(mModal.getWidth()/2 + Tools.getScreenPixels(10));
            mResignButton.setVisible(true);

            mPositiveButton.setX(mModal.getWidth()/2 - mPositiveButton.getWidth() - Tools.getScreenPixels(10));
        }



        mModalGroup.setVisible(true);
    }

    /**
     * Only the drawable changes; the position computed in the constructor is kept.
     */
    public void updateAvatar(TextureRegionDrawable pAvatarTextureRegion) {
        mImage.setDrawable(pAvatarTextureRegion);
    }


    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Takes the group off the stage; the texture regions and fonts are not released here.
     */
    public void dispose() {
        mModalGroup.remove();
    }

    /**
     * Follows show() and close() only, not visibility changes made directly on the group.
     */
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

    public void setY(float y) {
        mModal.setY(y);
    }


    public void updateZIndex() {
        mModalGroup.setZIndex(300);
    }

    /**
     * Affects taps on the overlay only; the buttons work either way.
     */
    public void setCancelable(boolean cancelable) {
        mCancelable = cancelable;
    }


    public boolean isCancelable() {
        return mCancelable;
    }

    public void toFront() {
        mModalGroup.toFront();
    }


    public void setName(String name) {
        mModalGroup.setName(name);
    }
}
