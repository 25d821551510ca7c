/*
 * Builds a centred panel on the given stage over a dimming overlay, with a text label and an image
 * that spins without end, and keeps it hidden until show(String) is called. show sets the text and
 * makes it visible, and close hides it again. The overlay has no listener attached here, so only
 * close() hides it. The isShowing flag follows show and close, and setShowing can change the flag
 * without changing what is visible.
 */
package com.lordalin.lineup.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.ui.OverlayerActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Tools;

public class LoadingModal {

    private Stage mStage;
    private Group mModalGroup;
    private Label mLabelTitle;
    private boolean mIsShowing;

    public LoadingModal(Stage pStage){

        mStage = pStage;
        mModalGroup = new Group();
        // Added before the panel, so it draws underneath it and dims the rest of the stage.
        Actor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        Image bkgImage = new Image(AssetsHandler.findRegion("loading_bkg"));

        float modalX = (mStage.getWidth() / 2.f - (bkgImage.getWidth() / 2.f));
        float modalY =  (mStage.getHeight() / 2.f - (bkgImage.getHeight() / 2.f));

        Group modal = new Group();
        modal.setPosition(modalX, modalY);
        modal.setWidth(bkgImage.getWidth());
        modal.setHeight(bkgImage.getHeight());

        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika_med");
        Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);

        mLabelTitle = new Label("", lblStyle);
        mLabelTitle.setAlignment(Align.top, Align.center);
        // Spans the panel but starts 60 pixels lower with top alignment, so the text sits 60
        // pixels below the panel's top edge.
        mLabelTitle.setBounds(0, -Tools.getScreenPixels(60), modal.getWidth(), modal.getHeight());
        mLabelTitle.setWrap(true);

        Image loadingImage = new Image(AssetsHandler.findRegion("loading_image"));
        loadingImage.setPosition(modal.getWidth() / 2.f - loadingImage.getWidth() / 2.f, Tools.getScreenPixels(50));
        // Turns by −360 degrees every 3 seconds, repeated forever; the origin set next makes it
        // turn around its own centre rather than its bottom-left corner.
        loadingImage.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.rotateBy(-360, 3)));
        loadingImage.setOrigin(loadingImage.getWidth() / 2.f, loadingImage.getHeight() / 2.f);

        modal.addActor(bkgImage);
        modal.addActor(mLabelTitle);
        modal.addActor(loadingImage);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(modal);

        mModalGroup.setVisible(false);
        mModalGroup.setName("loading_modal");

        mStage.addActor(mModalGroup);
        // Setting the index past the child count puts the group last, so the dialog draws above
        // every actor added before it; the order against GenericModal follows which one was placed
        // last, not the larger number.
        mModalGroup.setZIndex(310);
    }

    public void show(String pText){

        mLabelTitle.setText(pText);
        mModalGroup.setVisible(true);
        mIsShowing = true;
    }

    public String getText(){

        return mLabelTitle.getText().toString();
    }

    public void close(){

        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose(){

        mModalGroup.remove();
    }

    public boolean isShowing(){

        return mIsShowing;
    }

    public void setZIndex(int index){

        mModalGroup.setZIndex(index);
    }

    public void toFront(){

        mModalGroup.toFront();
    }

    /**
     * Changes only the flag, so isShowing can then disagree with whether the dialog is actually
     * visible.
     */
    public void setShowing(boolean showing){

        mIsShowing = showing;
    }
}
