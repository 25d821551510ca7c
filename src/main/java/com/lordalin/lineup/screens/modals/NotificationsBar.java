/*
 * Shows a text message in a bar that slides down from the top edge of the stage. Only one bar
 * stays on the stage: the constructor removes any actor already named "notifications_bar", then
 * parks the new group just above the visible area. show() slides the bar down over 0.2 s, waits,
 * slides it back up and clears mIsShowing, and it can also detach the bar at the end. fixedShow()
 * slides the bar down and leaves it there until close() or cancelAction(). mSequenceAction holds
 * the latest sequence, so the next call can stop it.
 */
package com.lordalin.lineup.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Tools;

public class NotificationsBar {

    private Stage                       mStage;
    private Group                       mModalGroup;

    /**
     * This is the resting position: x centered on the stage, and y equal to the stage height, so
     * the bar's bottom edge lines up with the stage top and the bar is hidden.
     */
    private float                       mInitialX;
    private float                       mInitialY;

    private Label                       mLabelBody;

    private boolean                     mIsShowing;
    private boolean                     mFixed;

    private SequenceAction              mSequenceAction;

    public static final int             WAITING_TIME = 20;


    public com.lordalin.lineup.utils.Callback<Object>            callback;

    public NotificationsBar (Stage pStage) {

        mStage = pStage;

        Image bkgImage = new Image(AssetsHandler.findRegion ("notifications_bar"));

        // findActor searches the whole root by name, so a bar from an earlier instance is removed
        // before this one is added.
        Actor notif = pStage.getRoot().findActor("notifications_bar");

        if (notif != null) {
            notif.remove();
        }

        mModalGroup = new Group();

        mInitialX = (mStage.getWidth() / 2f - bkgImage.getWidth() / 2f);

        mInitialY = mStage.getHeight();

        mModalGroup = new Group();
        mModalGroup.setPosition (mInitialX, mInitialY);
        mModalGroup.setHeight (bkgImage.getHeight());
        mModalGroup.setWidth (bkgImage.getWidth());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");

        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);

        mLabelBody = new Label ("", lblStyle);
        mLabelBody.setAlignment(Align.center);
        mLabelBody.setFontScale(0.6F);
        // Insets the text 25 screen pixels on each side (width minus 50) and lowers it by 2
        // pixels.
        mLabelBody.setBounds(Tools.getScreenPixels(25), -Tools.getScreenPixels(2), mModalGroup.getWidth() - Tools.getScreenPixels(50), mModalGroup.getHeight());
        mLabelBody.setWrap(true);

        mModalGroup.addActor (bkgImage);
        mModalGroup.addActor (mLabelBody);

        mModalGroup.setName("notifications_bar");
        mStage.addActor(mModalGroup);
        // Index 500 in the root's children places the bar over siblings with lower indices, such
        // as a modal at 300.
        mModalGroup.setZIndex (500);
    }

    public void show (String text, float delay) {
        show(text,delay,false);
    }

    public void show (String text) {
        // Without a delay, the bar stays down for 4 seconds.
        show(text,4f,false);
    }

    public void show (String text, boolean remove) {
        show(text,4f,remove);
    }

    public void show (String text, float delay, boolean remove) {

        mLabelBody.setText(text);

        mIsShowing = true;

        // The target y puts the bar's top edge flush with the stage's top edge, e.g. a stage 1920
        // high and a bar 120 high give 1800. Using the current x keeps the motion vertical.
        Action actionMoveDown = Actions.moveTo (mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(),0.2f);

        Action actionDelay = Actions.delay(delay);

        Action actionMoveUp = Actions.moveTo (mModalGroup.getX(), mStage.getHeight(),0.2f);

        Action completeAction = new Action() {

            @Override
            public boolean act(float delta) {
                // Because this runs after the slide up and returns true to finish at once,
                // isShowing() stays true until the bar is back off screen.
                mIsShowing = false;

                return true;
            }
        };

        // An earlier sequence still running is stopped, so it can not slide the bar up or clear
        // mIsShowing during this message.
        mModalGroup.removeAction(mSequenceAction);

        if (remove) {
            // removeActor() detaches the group once the bar has gone back up.
            mSequenceAction = Actions.sequence(actionMoveDown, actionDelay, actionMoveUp, completeAction, Actions.removeActor());
        } else {
            mSequenceAction = Actions.sequence(actionMoveDown, actionDelay, actionMoveUp, completeAction);
        }

        mModalGroup.addAction(mSequenceAction);
    }

    public void fixedShow(String text) {

        // Stays true until close() clears it; cancelAction() leaves it set.
        mFixed = true;

        mLabelBody.setText(text);

        mIsShowing = true;

        Action actionMoveDown = Actions.moveTo (mModalGroup.getX(), mStage.getHeight() - mModalGroup.getHeight(),0.2f);

        // As in show(), an earlier message's sequence must not slide this one up.
        mModalGroup.removeAction(mSequenceAction);
        mSequenceAction = Actions.sequence(actionMoveDown);

        mModalGroup.addAction(mSequenceAction);
    }

    public void close () {

        // Slides the bar up from wherever it is at the moment.
        Action actionMoveUp = Actions.moveTo (mModalGroup.getX(), mStage.getHeight(),0.2f);

        mSequenceAction = Actions.sequence(actionMoveUp);

        mModalGroup.addAction(mSequenceAction);

        mFixed = false;
        // Both flags drop at once, before the 0.2 s slide up has finished.
        mIsShowing = false;
    }

    public void updateText(String text) {
        // Changes the text in place with no animation, e.g. to update a bar shown by fixedShow().
        mLabelBody.setText(text);
    }

    public void dispose() {
        mModalGroup.remove();
    }

    public boolean isShowing () {
        return mIsShowing;
    }

    public boolean isFixed () {
        return mFixed;
    }


    public void setZIndex(int index) {
        mModalGroup.setZIndex(index);
    }

    public void toFront() {
        mModalGroup.toFront();
    }

    /**
     * Stops the current sequence and snaps the bar straight back to its resting position, with no
     * slide.
     */
    public void cancelAction() {
        try {
            mModalGroup.removeAction(mSequenceAction);
            mIsShowing = false;
            mModalGroup.setPosition(mInitialX, mInitialY);
        } catch (Exception ignored) {

        }

    }

    public void setName( String name ) {
        mModalGroup.setName(name);
    }

}
