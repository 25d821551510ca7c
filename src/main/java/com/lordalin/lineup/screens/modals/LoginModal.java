/*
 * Builds a centered login dialog on the given stage and keeps it hidden until show() is called.
 * The dialog is a translucent overlay over the full stage, with a panel on top of it holding a
 * background, a title, three login buttons with a small warning label under each, and a close
 * button. Tapping the overlay or the close button hides the dialog. Each login button goes through
 * login(), which checks for a connection at tap time and then calls either that button's callback
 * or noConnectionCallback. The callbacks are public fields that are read only when a click
 * happens, so callers may assign them at any time after construction.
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
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.enums.Provider;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

public class LoginModal {

    /**
     * Holds the overlay and the panel together, so show(), close(), dispose() and the z-order
     * calls act on both at once.
     */
    private Stage                       mStage;
    private Group                       mModalGroup;
    private Group                       mModal;

    private Label.LabelStyle            mLblStyleBold;

    private Label                       mLabelTitle;

    private TextButton                  mFacebookButton;
    private TextButton                  mEmailButton;
    private TextButton                  mGuestButton;

    private ImageButton                 mCloseButton;

    /**
     * Only show() and close() change this flag, so dispose() or a visibility change made from
     * outside leaves it unchanged.
     */
    private boolean                     mIsShowing;

    public com.lordalin.lineup.utils.Callback<Object> facebookCallback;
    public com.lordalin.lineup.utils.Callback<Object> emailCallback;
    public com.lordalin.lineup.utils.Callback<Object> guestCallback;
    /**
     * Called in place of a button's own callback whenever that button is tapped without a
     * connection.
     */
    public com.lordalin.lineup.utils.Callback<Object> noConnectionCallback;
    public com.lordalin.lineup.utils.Callback<Object> closeCallback;

    public LoginModal(Stage pStage) {

        mStage = pStage;

        Image bkgImage = new Image(AssetsHandler.findRegion ("modal_body_login"));

        mModalGroup = new Group();

        // The overlay covers the whole stage at 50% black and is added to mModalGroup before the
        // panel. Taps on the panel reach the panel's actors first, while taps outside the panel
        // land on the overlay and close the dialog.
        OverlayerActor overlayerActor = new OverlayerActor (0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0f, 0f, 0f, 0.5f));
        overlayerActor.addListener (new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
               close();
            }
        });

        // Centers the panel on the stage, e.g. a stage 1080 wide and a background 900 wide give
        // modalX = 540 - 450 = 90.
        float modalX = (mStage.getWidth() / 2f - bkgImage.getWidth() / 2f);
        float modalY = (mStage.getHeight() / 2f - bkgImage.getHeight() / 2f);

        mModal = new Group();
        mModal.setPosition (modalX, modalY);
        mModal.setWidth (bkgImage.getWidth());
        mModal.setHeight (bkgImage.getHeight());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");

        BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");
        // Changes the ascent on the font's data object itself, not on a copy held by this label
        // style.
        bmpFontBold.getData().ascent = Tools.getScreenPixels(5);

        mLblStyleBold = new Label.LabelStyle(bmpFontBold, Color.WHITE);

        mLabelTitle = new Label (Tools.getString("login"), mLblStyleBold);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The title label is as large as the whole panel and aligned to the top, and a y of -75
        // screen pixels puts its top edge 75 pixels below the panel's top edge.
        mLabelTitle.setBounds (0, -Tools.getScreenPixels(75), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(1.5F);
        // Taps pass through the panel-sized title instead of stopping at it.
        mLabelTitle.setTouchable(Touchable.disabled);



        mModal.addActor (bkgImage);
        mModal.addActor (mLabelTitle);

        TextButton.TextButtonStyle styleFb = new TextButton.TextButtonStyle();
        styleFb.up = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_fb"));
        styleFb.down = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_fb_over"));
        styleFb.font = bmpFontBold;
        mFacebookButton = new TextButton (Tools.getString("facebook"), styleFb);
        mFacebookButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                login(facebookCallback);
            }
        });

        // Centers the button horizontally, with its top edge 200 screen pixels below the panel's
        // top edge.
        mFacebookButton.setPosition (mModal.getWidth() / 2f - mFacebookButton.getWidth() / 2f,
                mModal.getHeight() - mFacebookButton.getHeight() - Tools.getScreenPixels(200));

        TextButton.TextButtonStyle styleEmail = new TextButton.TextButtonStyle();
        styleEmail.up = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_email"));
        styleEmail.down = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_email_over"));
        styleEmail.font = bmpFontBold;

        mEmailButton = new TextButton (Tools.getString("email"), styleEmail);

        mEmailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // With no emailCallback assigned, the button just closes the dialog and skips the
                // connection check.
                if (emailCallback == null) {
                    close();
                } else {
                    login(emailCallback);
                }
            }
        });

        // The email and guest buttons share the facebook button's x, and each sits 100 screen
        // pixels below the bottom of the button above it.
        mEmailButton.setPosition (mFacebookButton.getX(),
                mFacebookButton.getY() - mEmailButton.getHeight() - Tools.getScreenPixels(100));

        TextButton.TextButtonStyle styleGuest = new TextButton.TextButtonStyle();
        styleGuest.up = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_guest"));
        styleGuest.down = new TextureRegionDrawable (AssetsHandler.findRegion ("btn_guest_over"));
        styleGuest.font = bmpFontBold;
        mGuestButton = new TextButton (Tools.getString("guest"), styleGuest);

        mGuestButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                login(guestCallback);
            }
        });
        mGuestButton.setPosition (mFacebookButton.getX(),
                mEmailButton.getY() - mGuestButton.getHeight() - Tools.getScreenPixels(100));


        //Close Button

        mCloseButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("modal_close")),
                new TextureRegionDrawable(AssetsHandler.findRegion("modal_close_over")));

        // Puts the close button 40 screen pixels in from the panel's top-right corner.
        mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth() - Tools.getScreenPixels(40),
                (mModal.getHeight() - mCloseButton.getHeight() - Tools.getScreenPixels(40)));

        mCloseButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                close();
            }
        });

        //warns

        Label.LabelStyle lStyleYellow = new Label.LabelStyle(bmpFont, new Color (1f,0.8f,0,1));

        Label fbWarn = new Label (Tools.getString("fb_warn"), lStyleYellow);
        fbWarn.setWrap(true);
        fbWarn.setAlignment(Align.center);
        fbWarn.setFontScale(0.6F);
        // The label box is half the label's height at this point, and it sits so that its top is
        // 15 screen pixels below the button's bottom, e.g. a button y of 500 and a height of 40
        // give a box height of 20 and y = 500 - 20 - 15 = 465. The other two warnings use the same
        // rule.
        fbWarn.setBounds(0,  mFacebookButton.getY() - ((fbWarn.getHeight() * 0.5f)) - Tools.getScreenPixels(15), mModal.getWidth(), fbWarn.getHeight() * 0.5f);

        Label emailWarn = new Label (Tools.getString("email_warn"), lStyleYellow);
        emailWarn.setWrap(true);
        emailWarn.setAlignment(Align.center);
        emailWarn.setFontScale(0.6F);
        emailWarn.setBounds(0,  mEmailButton.getY() - ((emailWarn.getHeight() * 0.5f)) - Tools.getScreenPixels(15), mModal.getWidth(), emailWarn.getHeight() * 0.5f);

        Label guestWarn = new Label (Tools.getString("guest_warn"), lStyleYellow);
        guestWarn.setWrap(true);
        guestWarn.setAlignment(Align.center);
        guestWarn.setFontScale(0.6F);
        guestWarn.setBounds(0,  mGuestButton.getY() - ((guestWarn.getHeight() * 0.5f)) - Tools.getScreenPixels(15), mModal.getWidth(), guestWarn.getHeight() * 0.5f);




        // Add order sets draw order and hit priority, so the buttons and warnings are drawn over
        // the background and title added earlier.
        mModal.addActor (mEmailButton);
        mModal.addActor (mFacebookButton);
        mModal.addActor (mGuestButton);
        mModal.addActor (mCloseButton);
        mModal.addActor (fbWarn);
        mModal.addActor (emailWarn);
        mModal.addActor (guestWarn);

        mModalGroup.addActor (overlayerActor);
        mModalGroup.addActor (mModal);
        mModalGroup.setVisible (false);
        mModalGroup.setName("generic_modal");
        mStage.addActor(mModalGroup);
        // Sets index 300 among the stage root's children, and updateZIndex() applies the same
        // value again later.
        mModalGroup.setZIndex(300);

        // iOS and Amazon builds hide the e-mail login and close the gap
        if (Tools.isIOS() || Provider.AMAZON_APPSTORE.equals(Configuration.provider)) {
            mEmailButton.setVisible(false);
            emailWarn.setVisible(false);
            // With the email row hidden, the facebook row moves down 100 and the guest row moves
            // up 100, so the two remaining rows close in on the middle. Each warning moves by the
            // same amount as its button.
            mFacebookButton.setY(mFacebookButton.getY() - Tools.getScreenPixels(100));
            fbWarn.setY(fbWarn.getY() - Tools.getScreenPixels(100));

            mGuestButton.setY(mGuestButton.getY() + Tools.getScreenPixels(100));
            guestWarn.setY(guestWarn.getY() + Tools.getScreenPixels(100));

        }
    }


    /**
     * A login button tapped without a connection gets noConnectionCallback instead of its own.
     */
    private void login (com.lordalin.lineup.utils.Callback<Object> pCallback) {
        if (ScreenManager.getPlatformUtils().hasInternetConnection()) {
            // Every callback receives null as its argument.
            pCallback.onCallback(null);
        } else {
            noConnectionCallback.onCallback(null);
        }
    }

    public void show () {

        mIsShowing = true;
        mModalGroup.setVisible (true);
    }

    /**
     * Only hides the dialog; none of the callback fields is called here.
     */
    public void close () {
        mIsShowing = false;
        mModalGroup.setVisible (false);
    }

    public void dispose() {
        // Takes the overlay and panel off the stage, so a later show() changes visibility on a
        // group that is no longer drawn.
        mModalGroup.remove();
    }

    public boolean isShowing () {
        return mIsShowing;
    }

    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    /**
     * Reads and moves only the panel, inside the group, and leaves the full-stage overlay where it
     * is.
     */
    public float getY() {
        return mModal.getY();
    }

    public void setY(float y) {
        mModal.setY(y);
    }

    public void updateZIndex () {
        mModalGroup.setZIndex(300);
    }

    public void toFront() {
        // Moves the group to the last place among its siblings, so it is drawn over them and gets
        // hits first.
        mModalGroup.toFront();
    }

    public void setName( String name ) {
        // Replaces the name "generic_modal" that the constructor set.
        mModalGroup.setName(name);
    }


}
