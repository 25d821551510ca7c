/*
 * Builds a reusable dialog on the given stage, with a dimming overlay that covers the stage, a
 * centred panel holding a title, a scrollable body and OK, cancel, restore and close buttons, and
 * then keeps it hidden until one of the show methods makes it visible. The public callbacks belong
 * to the caller: each button runs its callback if one is set, and closes the dialog itself only
 * when none is set, so a callback that wants the dialog gone must call close(). The show overloads
 * set the text and arrange the buttons, and close() hides the whole group again.
 */
package com.lordalin.lineup.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

public class GenericModal {

    private Stage mStage;
    /**
     * mModalGroup holds the overlay and the panel so both are shown, hidden and reordered
     * together; mModal is the panel alone, which is what getY and setY move.
     */
    private Group mModalGroup, mModal;
    private Label mLabelTitle, mLabelBody;
    private ImageButton mCloseButton, mPositiveButton, mNegativeButton;
    private TextButton mRestoreButton;
    private boolean mIsShowing, mCancelable;
    private ScrollPane mScrollPane;

    /**
     * Set these before calling show(), since show() decides between one and two buttons from
     * positiveCallback.
     */
    public Callback<Object> positiveCallback, negativeCallback, closeCallback, restoreCallback;

    public GenericModal(Stage pStage){

        mStage = pStage;
        Image bkgImage = new Image(AssetsHandler.findRegion("modal_body"));
        mModalGroup = new Group();
        Actor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        // Tapping outside a cancelable dialog fires negativeCallback and then always closes,
        // unlike the cancel button, which closes only when no callback is set.
        overlayerActor.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ( !mCancelable ){
                    return;
                }
                if ( negativeCallback != null ){
                    negativeCallback.onCallback(null);
                }
                close();
            }
        });

        // Centres the panel on the stage using the background image's size, which also becomes the
        // panel's size.
        float modalX = (mStage.getWidth() / 2.f - (bkgImage.getWidth() / 2.f));
        float modalY =  (mStage.getHeight() / 2.f - (bkgImage.getHeight() / 2.f));

        mModal = new Group();
        mModal.setPosition(modalX, modalY);
        mModal.setWidth(bkgImage.getWidth());
        mModal.setHeight(bkgImage.getHeight());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
        BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");
        // Sets the line advance of the bold font to 95 screen pixels, which sets the spacing of
        // wrapped title lines.
        bmpFontBold.getData().down = -Tools.getScreenPixels(95);
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
        Label.LabelStyle lblStyleTitle = new Label.LabelStyle(bmpFontBold, Color.WHITE);

        mLabelTitle = new Label("Test", lblStyleTitle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // The bounds span the whole panel but start 40 pixels lower, and the label is top-aligned,
        // so the title's first line sits 40 pixels below the panel's top edge.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(40), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);
        mLabelTitle.setFontScale(1.3f);
        mLabelTitle.setTouchable(Touchable.disabled);

        mLabelBody = new Label("", lblStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setBounds(Tools.getScreenPixels(40), Tools.getScreenPixels(30), mModal.getWidth() - Tools.getScreenPixels(80), mModal.getHeight());
        mLabelBody.setWrap(true);
        mLabelBody.setTouchable(Touchable.disabled);

        mModal.addActor(bkgImage);
        mModal.addActor(mLabelTitle);

        mCloseButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("modal_close")), new TextureRegionDrawable(AssetsHandler.findRegion("modal_close_over")));
        // Puts the close button in the top-right corner, inset 30 screen pixels from both edges.
        mCloseButton.setPosition(mModal.getWidth() - mCloseButton.getWidth() - Tools.getScreenPixels(30), mModal.getHeight() - mCloseButton.getHeight() - Tools.getScreenPixels(30));
        mCloseButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if ( closeCallback == null ){
                    close();
                }
                else{
                    closeCallback.onCallback(null);
                }
            }
        });

        mPositiveButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_ok")), new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_ok_over")));
        mPositiveButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ( positiveCallback == null ){
                    close();
                }
                else{
                    positiveCallback.onCallback(null);
                }
            }
        });

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_generic"));
        style.down = new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_generic_over"));
        style.font = bmpFont;
        // Color takes components from 0 to 1, so each 0–255 channel value is divided by 255.
        style.fontColor = new Color(7f / 255.f, 103f / 255.f, 153f / 255.f, 1);

        mRestoreButton = new TextButton(ScreenManager.getLanguagesManager().getString("restore"), style);
        mRestoreButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if ( restoreCallback == null ){
                    close();
                }
                else{
                    restoreCallback.onCallback(null);
                }
            }
        });

        mNegativeButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_cancel")), new TextureRegionDrawable(AssetsHandler.findRegion("modal_button_cancel_over")));
        mNegativeButton.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                if ( negativeCallback == null ){
                    close();
                }
                else{
                    negativeCallback.onCallback(null);
                }
            }
        });

        // Overlay taps close the dialog by default until setCancelable(false) is called.
        mCancelable = true;

        // The OK and cancel buttons share a row 35 screen pixels above the bottom, and their X
        // positions are set later by the show methods.
        mPositiveButton.setY(Tools.getScreenPixels(35));
        mNegativeButton.setY(mPositiveButton.getY());

        // The restore button is right-aligned on the same row, with a 40 pixel inset.
        mRestoreButton.setPosition(mModal.getWidth() - mRestoreButton.getWidth() - Tools.getScreenPixels(40),
                mPositiveButton.getY());

        // Each show overload sets this visibility again, and only showInAppIOS turns it on, so
        // this setting only holds until the first show.
        if ( Tools.isIOS() ){
            mRestoreButton.setVisible(true);
        }
        else{
            mRestoreButton.setVisible(false);
        }

        mScrollPane = new ScrollPane(mLabelBody, new ScrollPane.ScrollPaneStyle());
        // Only vertical scrolling is allowed; the body label wraps to the pane's width instead of
        // scrolling sideways.
        mScrollPane.setScrollingDisabled(true, false);
        mScrollPane.setFadeScrollBars(true);
        // The pane begins 10 pixels above the top of the button row and is 225 pixels tall, with
        // the same 40 pixel side insets as the body label.
        mScrollPane.setBounds(Tools.getScreenPixels(40),
                    mPositiveButton.getY() +
                        mPositiveButton.getHeight() +
                        Tools.getScreenPixels(10),
                    mModal.getWidth() - Tools.getScreenPixels(80),
                    Tools.getScreenPixels(225));

        if ( Tools.isLowDensity() ){
            mScrollPane.setY(mScrollPane.getY() - Tools.getScreenPixels(20));
        }

        mModal.addActor(mScrollPane);
        mModal.addActor(mPositiveButton);
        mModal.addActor(mNegativeButton);
        mModal.addActor(mRestoreButton);
        mModal.addActor(mCloseButton);

        // The overlay is added before the panel so it draws underneath it and catches taps that
        // land outside the panel.
        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("generic_modal");

        mStage.addActor(mModalGroup);
        // Actor.setZIndex places an actor last when the index is past the child count, so a large
        // value like 300 draws the dialog above every actor added to the stage so far.
        mModalGroup.setZIndex(300);
    }

    public void setTitle(String pTitle){

        mLabelTitle.setText(pTitle);
    }

    /**
     * The label is assigned to the scroll pane again after its text changes.
     */
    public void setBody(String pBody){

        mLabelBody.setText(pBody);
        mScrollPane.setWidget(mLabelBody);
    }

    /**
     * Shows the dialog with whatever title and body were last set, and does not change text or
     * font scale.
     */
    public void show(){

        mIsShowing = true;
        // With no positive callback, the OK button is centred alone; for example, a 600 wide panel
        // and a 200 wide button give x = 300 − 100 = 200.
        if ( positiveCallback == null ){
            mNegativeButton.setVisible(false);
            mPositiveButton.setX(mModal.getWidth() / 2.f - mPositiveButton.getWidth() / 2.f);
        }
        else{
            mNegativeButton.setVisible(true);
            // Otherwise the buttons sit 10 pixels either side of the centre: with a 600 wide panel
            // and 200 wide buttons, OK sits at 300 − 200 − 10 = 90 and cancel at 300 + 10 = 310.
            mPositiveButton.setX(mModal.getWidth() / 2.f - (mPositiveButton.getWidth()) - Tools.getScreenPixels(10));
            mNegativeButton.setX(mModal.getWidth() / 2.f + Tools.getScreenPixels(10));
        }

        mRestoreButton.setVisible(false);
        mModalGroup.setVisible(true);
    }

    /**
     * Fills in the purchase title and body from the language strings and lays the buttons out left
     * to right so the restore button fits on the right of the same row.
     */
    public void showInAppIOS(){

        mLabelTitle.setText(ScreenManager.getLanguagesManager().getString("modal_purchase_title"));
        mLabelBody.setText(ScreenManager.getLanguagesManager().getString("modal_purchase_body"));

        mIsShowing = true;
        mPositiveButton.setX(Tools.getScreenPixels(40));
        // Cancel starts 20 pixels after OK's right edge.
        mNegativeButton.setX(mPositiveButton.getX() + mPositiveButton.getWidth() + Tools.getScreenPixels(20));
        mRestoreButton.setVisible(true);
        mModalGroup.setVisible(true);
    }

    public void show(String pBody, boolean single){

        show(null, pBody, single);
    }

    public void show(String pTitle, String pBody, boolean single){

        show(pTitle, pBody, single, false);
    }

    /**
     * Unlike show(), the single flag picks the button layout here, whatever positiveCallback
     * holds.
     */
    public void show(String pTitle, String pBody, boolean single, boolean shrink){

        mIsShowing = true;

        // Without a title, the body is moved 20 pixels up from where it currently is, into the
        // space the title would use.
        if ( pTitle == null ){
            mLabelTitle.setText("");
            mLabelBody.setY(mLabelBody.getY() + Tools.getScreenPixels(20));
        }
        else{
            mLabelTitle.setText(pTitle);
        }

        mLabelBody.setText(pBody);

        if ( single == true ){
            mNegativeButton.setVisible(false);
            mPositiveButton.setX(mModal.getWidth() / 2.f - mPositiveButton.getWidth() / 2.f);
        }
        else{
            mNegativeButton.setVisible(true);
            mPositiveButton.setX(mModal.getWidth() / 2.f - (mPositiveButton.getWidth()) - Tools.getScreenPixels(10));
            mNegativeButton.setX(mModal.getWidth() / 2.f + Tools.getScreenPixels(10));
        }

        // Both branches set the font scales, so the 1.3 title scale from the constructor is
        // replaced whenever this overload is used.
        if ( shrink == true ){
            mLabelTitle.setFontScale(0.95f);
            mLabelBody.setFontScale(0.85f);
        }
        else{
            mLabelTitle.setFontScale(1.0f);
            mLabelBody.setFontScale(1.0f);
        }

        mRestoreButton.setVisible(false);
        mModalGroup.setVisible(true);
    }

    /**
     * Each close path, including the button and overlay listeners, goes through here, so the
     * showAds(false) request to the ScreenManager handler happens on every close.
     */
    public void close(){

        ScreenManager.getHandler().showAds(false);

        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    /**
     * Removes the group from the stage; later show calls only change the detached group, so
     * nothing appears.
     */
    public void dispose(){

        mModalGroup.remove();
    }

    public boolean isShowing(){

        return mIsShowing;
    }

    /**
     * The same clamping as in the constructor applies, so any index past the child count moves the
     * dialog to the top.
     */
    public void setZIndex(int index){

        mModalGroup.setZIndex(index);
    }

    public float getY(){

        return mModal.getY();
    }

    /**
     * Moves only the panel; the overlay stays where it is and still covers the stage.
     */
    public void setY(float y){

        mModal.setY(y);
    }

    /**
     * Lifts the dialog back to the top, above actors added to the stage after it was built.
     */
    public void updateZIndex(){

        mModalGroup.setZIndex(300);
    }

    public void setCancelable(boolean cancelable){

        mCancelable = cancelable;
    }

    public boolean isCancelable(){

        return mCancelable;
    }

    public void toFront(){

        mModalGroup.toFront();
    }

    public void setName(String name){

        mModalGroup.setName(name);
    }

    /**
     * Nothing in this class makes the close button visible again.
     */
    public void hideClose(){

        mCloseButton.setVisible(false);
    }
}
