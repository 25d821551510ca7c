/*
 * Runs the multiplayer lobby: a libGDX Stage with a title, new-game, back, profile and refresh
 * controls above a vertical ScrollPane that lists the player's matches. loadData spins the refresh
 * icon and starts a worker thread. That thread fills mMatches through JedisService and sorts it,
 * then posts updateUI to the render thread. updateUI splits the list into your-turn, their-turn
 * and finished sections and builds one row per match. The icon's action list doubles as the busy
 * flag that blocks overlapping loads. Row clicks, delete, rematch and resign each do their remote
 * work on a thread and post a reload or screen change when done.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.lineup.model.FacebookData;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.modals.EndOfMatchModal;
import com.lordalin.lineup.screens.modals.EndOfRoundModal;
import com.lordalin.lineup.screens.modals.GenericModal;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.NotificationsBar;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Serves both as the Screen and as a fallback InputProcessor. show() puts the Stage ahead of this
 * object in an InputMultiplexer, so only events the Stage leaves unhandled, such as the back key,
 * reach keyDown.
 */
public class LobbyScreen implements Screen, InputProcessor {

    public static Queue<FacebookData> facebookQueue = new LinkedList<FacebookData>();

    private EndOfMatchModal mEndOfMatchModal;
    private EndOfRoundModal mEndOfRoundModal;

    /**
     * Keyed by the opponent's facebookId, with an initial capacity of 100. Tools.loadFacebookImage
     * receives it from the worker threads started in getMatchRow, and showEndOfMatch and
     * showWaitingModal read it to hand a loaded avatar to their modal. It is cleared in show, hide
     * and pause, so each visit starts with an empty cache.
     */
    private ObjectMap<String, TextureRegionDrawable> mImagesCache = new ObjectMap<String, TextureRegionDrawable>(100);
    /**
     * Sized by the shared viewport from Tools. Every layout value below is taken from its width
     * and height, and dispose() releases it.
     */
    private Stage mStage = new Stage(Tools.getViewport());
    private Label.LabelStyle mLblStyleWhite;
    private Label.LabelStyle mLblStyleWhiteSmall;
    private Label.LabelStyle mLblStyleYellowSmall;
    private Label.LabelStyle mLblStyleBoldWhite;
    private Label.LabelStyle mLblStyleBoldPurple;
    /**
     * Starts empty, so the filter methods return empty lists before the first load. loadMatches
     * later replaces the whole reference from the worker thread. The render thread then reads it
     * in the three filters and in deleteFinishedGames.
     */
    private ArrayList<MultiplayerMatch> mMatches;

    /**
     * Parsed once in the constructor. Tools.getMultiplayerLevel uses it to pick the Level handed
     * to MultiplayerGameplayScreen for a match.
     */
    protected ArrayList<Level> mLevels;

    private Table mTable;
    private ScrollPane mPanel;
    private LoadingModal mLoadingModal;
    private NotificationsBar mNotificationsBar;
    private GenericModal mGenericModal;
    private Profile mProfile;
    /**
     * Wraps the refresh button so the whole button can be rotated. While it holds any action a
     * load is in progress: loadData, the icon's click listener and the my-turn row click all test
     * its action count before acting.
     */
    private Table mRefreshIcon;
    /**
     * Bottom edge of the scroll pane, just above the refresh bar.
     */
    private float mInitPaneY;
    /**
     * The pane's height: the span from mInitPaneY up to 45 scaled pixels
     * below the new-game button, and it is passed as the height in setBounds.
     */
    private float mPaneHeight;

    /**
     * Set to true when loadData starts a load, and back to false in hide and pause.
     */
    protected boolean mRunThread;

    /**
     * Builds the whole fixed layout. Many positions depend on earlier actors: the title sits on
     * the stripe, the new-game button sits under the stripe, and the pane fills the space between
     * the refresh bar and that button. Changing the order of these steps can leave later actors
     * reading sizes or positions that are not set yet.
     */
    public LobbyScreen(){
        BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
        BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");
        BitmapFont bmpFontSmall = AssetsHandler.findBitmapFont("klavika_small");

        // Overrides the medium font's ascent before any style uses it. This shifts the baseline of
        // the title, the new-game button text and the opponent names drawn with it.
        bmpFontMed.getData().ascent = Tools.getScreenPixels(5f);

        mLblStyleWhite = new Label.LabelStyle(bmpFont, Color.WHITE);
        mLblStyleWhiteSmall = new Label.LabelStyle(bmpFontSmall, Color.WHITE);
        mLblStyleYellowSmall = new Label.LabelStyle(bmpFontSmall, new Color(1f, .94117647f, 0, 1));
        mLblStyleBoldWhite = new Label.LabelStyle(bmpFontMed, Color.WHITE);
        mLblStyleBoldPurple = new Label.LabelStyle(bmpFontMed, new Color(1f, 0, .44705883f, 1f));

        mMatches = new ArrayList<MultiplayerMatch>();

        Image stripe = new Image(AssetsHandler.findRegion("stripe"));
        stripe.setScaleX(2.5f);
        // Scaling leaves getWidth unchanged, and scene2d scales from the default bottom-left
        // origin. The centring therefore subtracts half of width × 2.5: a 400-pixel region spans
        // 1000 pixels and starts 500 pixels left of the stage's centre.
        stripe.setPosition(mStage.getWidth() / 2f - (stripe.getWidth() * 2.5f) / 2f, mStage.getHeight() - Tools.getScreenPixels(130f));

        Label title = new Label(ScreenManager.getLanguagesManager().getString("lobby"), mLblStyleBoldWhite);
        title.setFontScale(1.4f);
        // Same centring as the stripe, using the 1.4 font scale against the label's width before
        // scaling, and placed 35 scaled pixels above the stripe's bottom.
        title.setPosition(mStage.getWidth() / 2f - (title.getWidth() * 1.4f) / 2f, stripe.getY() + Tools.getScreenPixels(35f));
        title.setTouchable(Touchable.disabled);
        stripe.setTouchable(Touchable.disabled);

        mLevels = ScreenManager.getXmlParser().parseLevels();

        mTable = new Table();
        // mTable is the pane's only content. updateUI rebuilds that table rather than the pane.
        mPanel = new ScrollPane(mTable, Tools.getScrollPane());

        float width = mStage.getWidth();
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new TextureRegionDrawable(AssetsHandler.findRegion("new_game"));
        style.down = new TextureRegionDrawable(AssetsHandler.findRegion("new_game_over"));
        style.font = bmpFontMed;
        TextButton newGameButton = new TextButton(Tools.getString("new_game"), style);
        newGameButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                ScreenManager.getInstance().pushScreen(new FriendsScreen());
            }
        });
        // Centred horizontally and placed its own height plus 40 scaled pixels below the stripe.
        // mPaneHeight is later derived from this Y, so moving the button resizes the pane.
        newGameButton.setPosition(mStage.getWidth() / 2f - (newGameButton.getWidth()) / 2f, stripe.getY() - newGameButton.getHeight() - Tools.getScreenPixels(40f));
        newGameButton.setName("new_game");

        mStage.addActor(mPanel);
        mStage.addActor(stripe);
        mStage.addActor(title);
        mStage.addActor(newGameButton);

        mLoadingModal = new LoadingModal(mStage);
        mNotificationsBar = new NotificationsBar(mStage);
        mGenericModal = new GenericModal(mStage);
        mProfile = Profile.getProfile();

        // Sends the title behind every actor added so far, the pane included. It is untouchable,
        // so it never takes touches from the actors over it.
        title.toBack();

        ImageButton backImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("back")), new TextureRegionDrawable(AssetsHandler.findRegion("back_over")));
        backImage.setPosition(Tools.getScreenPixels(20f), mStage.getHeight() - backImage.getHeight() - Tools.getScreenPixels(10f));
        backImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                ScreenManager.getInstance().popScreen();
            }
        });
        // Scaled after being positioned from its unscaled height. With the origin at the
        // bottom-left it shrinks toward that corner, which leaves a slightly larger gap at the
        // top.
        backImage.setScale(0.8f);

        ImageButton profileImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("profile")), new TextureRegionDrawable(AssetsHandler.findRegion("profile_over")));
        profileImage.setPosition(mStage.getWidth() - profileImage.getWidth() - Tools.getScreenPixels(20f), mStage.getHeight() - profileImage.getHeight() - Tools.getScreenPixels(15f));
        profileImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                ScreenManager.getInstance().pushScreen(new ProfileScreen());
            }
        });

        Image refreshImage = new Image(AssetsHandler.findRegion("refresh"));
        refreshImage.setScaleX(1.2f);
        refreshImage.setPosition(mStage.getWidth() / 2f - (refreshImage.getWidth() * 1.2f) / 2f, 0);
        refreshImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Tools.playGenericClick();
                loadData();
            }
        });
        // The bar itself takes no touches; refreshing goes through the icon placed over it.
        refreshImage.setTouchable(Touchable.disabled);

        ImageButton refreshIcon = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("refresh_icon")), new TextureRegionDrawable(AssetsHandler.findRegion("refresh_icon_over")));
        refreshIcon.setOrigin(refreshIcon.getWidth() / 2f, refreshIcon.getHeight() / 2f);
        refreshIcon.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Skips the click sound and the reload while the icon is still rotating. loadData
                // makes the same check, so a second tap during a load does nothing.
                if(mRefreshIcon.getActions().size <= 0) {
                    Tools.playGenericClick();
                    loadData();
                }
            }
        });

        mRefreshIcon = new Table();
        mRefreshIcon.add(refreshIcon);
        // Tables do not apply transforms by default. Without this the rotation action would run
        // but the icon would be drawn unrotated.
        mRefreshIcon.setTransform(true);
        mRefreshIcon.setPosition(mStage.getWidth() / 2f, refreshImage.getHeight() / 2f + Tools.getScreenPixels(20f));

        // Worked example with getScreenPixels as identity: a bar 100 high gives a pane bottom of
        // 72. With the new-game button at y 900, the height is 900 − 45 − 72 = 783.
        mInitPaneY = refreshImage.getHeight() - Tools.getScreenPixels(28f);
        mPaneHeight = newGameButton.getY() - Tools.getScreenPixels(45f) - mInitPaneY;

        mPanel.setBounds(0, mInitPaneY, width, mPaneHeight);
        // Only horizontal scrolling is disabled, so the match list scrolls vertically only.
        mPanel.setScrollingDisabled(true, false);

        mStage.addActor(backImage);
        mStage.addActor(profileImage);
        mStage.addActor(refreshImage);
        mStage.addActor(mRefreshIcon);

        // On Android the hardware back key, handled in keyDown, takes the place of this on-screen
        // button.
        if(Tools.isAndroid()){
            backImage.setVisible(false);
        }

        // Called after all other actors are added so the bar and the loading modal draw above
        // them.
        mNotificationsBar.toFront();
        mLoadingModal.toFront();

        checkGuestModeMessage();
    }

    /**
     * Shows the guest warning once per preference store. The flag defaults to true when absent. It
     * is cleared and flushed before the modal opens, so the warning does not come back even if the
     * app closes right away. Outside guest mode the flag is left untouched, so the warning still
     * appears at the first guest session.
     */
    private void checkGuestModeMessage(){
        Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
        boolean showGuestMessage = prefs.getBoolean("prefs_guest_login_warning", true);

        if(Tools.isGuestLoginMode() && showGuestMessage){
            prefs.putBoolean("prefs_guest_login_warning", false);
            prefs.flush();

            mGenericModal.show(Tools.getString("modal_guest_title"), Tools.getString("modal_guest_body"), true);
            mGenericModal.toFront();
        }
    }

    /**
     * Starts a refresh only when the icon has no actions, which makes the spinning action a lock
     * against parallel loads. The worker fetches and sorts off the render thread, then posts the
     * UI rebuild back to it. Scene2d actors are only updated from the render thread, through
     * postRunnable.
     */
    private void loadData(){
        if(mRefreshIcon.getActions().size <= 0){
            mRunThread = true;
            // A repeat count of −1 repeats forever. The icon turns a full circle every 1.5 seconds
            // until clearActions runs.
            mRefreshIcon.addAction(Actions.repeat(-1, Actions.rotateBy(360f, 1.5f)));

            Thread t = new Thread(){
                @Override
                public void run(){
                    LogUtil.i("Running lobby thread...");

                    try{
                        loadMatches();

                        Gdx.app.postRunnable(new Runnable(){
                            @Override
                            public void run(){
                                updateUI();
                                // Clearing the actions after updateUI both stops the spinner and
                                // releases the lock, so later taps and render-triggered refreshes
                                // can load again.
                                mRefreshIcon.clearActions();
                            }
                        });
                    }catch(Exception e){
                        // A failed load still stops the spinner, which releases the lock.
                        Gdx.app.postRunnable(new Runnable(){
                            @Override
                            public void run(){
                                mRefreshIcon.clearActions();
                            }
                        });
                    }

                    LogUtil.i("Lobby thread stopped.");
                }
            };
            t.start();
        }
    }

    /**
     * Runs on the loader thread. It replaces mMatches with a fresh list for this player's emailId,
     * sorted by MultiplayerMatch's natural ordering, which sets the row order within each section.
     */
    protected void loadMatches(){
        mMatches = JedisService.getAllMultiplayerMatches(mProfile.emailId);
        Collections.sort(mMatches);
    }

    /**
     * reset drops the old rows and the table defaults before the sections are rebuilt top-aligned.
     * Each updateTurns call returns posY lowered by its box height, and the next section starts
     * from that value. Sections with no matches add nothing, and only the finished section gets
     * the trash button.
     */
    private void updateUI(){
        try{
            mTable.reset();
            mTable.clear();
            mTable.align(Align.top | Align.center);

            float posY = mPanel.getY();
            posY = updateTurns(posY, Tools.getString("your_turn"), "box_myturn", getMyTurnMatches(), false);
            posY = updateTurns(posY, Tools.getString("their_turn"), "box_theirturn", getTheirTurnMatches(), false);
            updateTurns(posY, Tools.getString("finished_games"), "box_finished", getFinishedMatches(), true);

            // Pushes the pane behind the header actors, so scrolled rows pass under the stripe,
            // title and buttons.
            mPanel.toBack();
        }catch(Exception e){
        }
    }

    /**
     * Builds one section and returns posY minus the section's box height. An empty list adds
     * nothing and returns posY unchanged. The box is a nine-patch sized to fit all rows. It holds
     * a caption in its top-left corner and, when finished is true, a trash button in its top-right
     * corner, followed by one row per match from the top down.
     */
    private float updateTurns(float posY, String title, String boxImgName, ArrayList<MultiplayerMatch> matches, boolean finished){
        if(!matches.isEmpty()) {
            Label dividerMatches = new Label(title, mLblStyleWhite);
            // The left, right, top and bottom insets of 90, 90, 80 and 50 scaled pixels keep the
            // corners fixed while the middle stretches to the box height set below.
            NinePatch bkgNinePatch = new NinePatch(AssetsHandler.findRegion(boxImgName), (int) Tools.getScreenPixels(90), (int) Tools.getScreenPixels(90), (int) Tools.getScreenPixels(80), (int) Tools.getScreenPixels(50));
            Image bkgImage = new Image(bkgNinePatch);

            // A 60-pixel header plus 163 per row. With getScreenPixels as identity, three matches
            // give 60 + 3 × 163 = 549.
            float boxHeight = Tools.getScreenPixels(60) + Tools.getScreenPixels(163) * matches.size() ;

            bkgImage.setHeight(boxHeight);
            bkgImage.setPosition(mPanel.getWidth() / 2 - bkgImage.getWidth() / 2, 0);

            dividerMatches.setPosition(bkgImage.getX() + Tools.getScreenPixels(20f), boxHeight - dividerMatches.getHeight() - Tools.getScreenPixels(20f));
            if(Tools.isMedDensity()){
                // On medium-density screens the caption is raised 5 more scaled pixels.
                dividerMatches.setY(dividerMatches.getY() + Tools.getScreenPixels(5f));
            }
            dividerMatches.setFontScale(0.8f);

            // Used only to place the first row. The rows themselves are 163 high (see
            // getMatchRow).
            float height = Tools.getScreenPixels(155f);

            Group mainGroup = new Group();
            mainGroup.addActor(bkgImage);
            mainGroup.addActor(dividerMatches);

            if(finished){
                ImageButton deleteImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("trash")), new TextureRegionDrawable(AssetsHandler.findRegion("trash_over")));
                deleteImage.setPosition(bkgImage.getWidth() - deleteImage.getWidth(), boxHeight - deleteImage.getHeight() - Tools.getScreenPixels(10));
                deleteImage.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        Tools.playGenericClick();
                        // mGenericModal is shared, so this replaces whatever positive callback an
                        // earlier confirmation left. The callback is only set when the trash is
                        // tapped, just before the modal is shown.
                        mGenericModal.positiveCallback = new Callback<Object>() {
                            @Override
                            public void onCallback(Object pCallbackValue) {
                                mGenericModal.close();
                                deleteFinishedGames();
                            }
                        };
                        mGenericModal.show(Tools.getString("discard_games"), false);
                    }
                });

                mainGroup.addActor(deleteImage);
            }

            // The group spans the full pane width and the box height. The box inside it is centred
            // by its own X.
            mainGroup.setBounds(0, posY, mPanel.getWidth(), boxHeight);

            // Each section takes its own table row with 50 scaled pixels below it, so the sections
            // stack vertically inside the pane.
            mTable.add(mainGroup).padBottom(Tools.getScreenPixels(50f));
            mTable.row();

            // Rows are placed top-down inside the group. With identity scaling and three matches:
            // 549 − 155 − 50 = 344, then 181, then 18, since each getMatchRow call returns its Y
            // minus 163.
            float internalPosY = boxHeight - height - Tools.getScreenPixels(50);
            int i = 0;
            for(MultiplayerMatch match : matches){
                internalPosY = getMatchRow(match, i, internalPosY, matches, bkgImage, mainGroup);
                i++;
            }

            posY -= bkgImage.getHeight();
        }

        return posY;
    }

    /**
     * Shows the loading modal, then deletes every match in mMatches with finished set, on a worker
     * thread. Afterwards it posts the modal close and a full reload. The list it walks is the one
     * from the last load, so the rows on screen and the deletions match.
     */
    private void deleteFinishedGames(){
        mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));

        Thread t = new Thread() {
            public void run() {
                for (MultiplayerMatch match : mMatches) {
                    if (match.finished) {
                        JedisService.deleteMultiplayerMatch(match);
                    }
                }

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingModal.close();
                        loadData();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Deletes the single match passed in on a worker thread, then closes the loading modal and
     * reloads on the render thread. showEndOfMatch's trash callback is its caller.
     */
    private void deleteFinishedGame(final MultiplayerMatch match){
        mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));

        Thread t = new Thread() {
            public void run() {
                JedisService.deleteMultiplayerMatch(match);

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingModal.close();
                        loadData();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Builds one match row in coordinates local to mainGroup, adds it there, and returns the Y for
     * the next row: internalPosY − 163.
     */
    private float getMatchRow(final MultiplayerMatch match, int i, float internalPosY, ArrayList<MultiplayerMatch> matches, Image bkgImage, Group mainGroup){
        float height = Tools.getScreenPixels(163f);

        Image avatarOver = new Image(AssetsHandler.findRegion("avatar_over"));
        avatarOver.setPosition(Tools.getScreenPixels(50f), 0);

        // Starts with the region named by the opponent's avatar field. For opponents with
        // hasFacebook, the image and the cache go to Tools.loadFacebookImage on a separate thread.
        final Image image = new Image(AssetsHandler.findRegion(match.opponentProfile.avatar));
        // Centres the avatar image on the centre of the avatarOver frame.
        image.setPosition(avatarOver.getX() +  avatarOver.getWidth() / 2f -  image.getWidth() / 2f, avatarOver.getY() +  avatarOver.getHeight() / 2f -  image.getHeight() / 2f);
        if(match.opponentProfile.hasFacebook()) {
            new Thread() {
                public void run() {
                    Tools.loadFacebookImage(match.opponentProfile.facebookId, image, mImagesCache);
                }
            }.start();
        }

        Label nameLabel = new Label(match.opponentProfile.name, mLblStyleBoldPurple);
        // Milliseconds since match.date. getDateText turns it into the elapsed, created or
        // remaining-time text.
        long diff = System.currentTimeMillis() - match.date;

        nameLabel.setFontScale(0.7f);
        nameLabel.setPosition(avatarOver.getX() + avatarOver.getWidth() + Tools.getScreenPixels(10f), avatarOver.getY() + avatarOver.getHeight() - nameLabel.getHeight() - Tools.getScreenPixels(10f));

        Label labelRound = new Label("", mLblStyleYellowSmall);
        String dateText = getDateText(match, diff);
        String endText = Tools.getEndText(match);

        labelRound.setText(endText);

        Label labelDate = new Label(dateText, mLblStyleWhiteSmall);
        labelDate.setPosition(nameLabel.getX(), avatarOver.getY() + Tools.getScreenPixels(10f));

        // Vertically centred on the avatar frame, then dropped 7 scaled pixels, between the name
        // above and the date below.
        labelRound.setPosition(nameLabel.getX(), avatarOver.getY() + avatarOver.getHeight() / 2f - labelRound.getHeight() / 2f - Tools.getScreenPixels(7f));

        Image separator = new Image(AssetsHandler.findRegion("vertical_separator"));
        // Places the score separator at three quarters of the box width plus 40 scaled pixels. The
        // You/Rival captions and both scores are laid out around it.
        separator.setPosition(bkgImage.getWidth() / 2f + bkgImage.getWidth() / 4f + Tools.getScreenPixels(40f), avatarOver.getY() + Tools.getScreenPixels(20f));

        Label labelYou = new Label(Tools.getString("you"), mLblStyleYellowSmall);
        labelYou.setPosition(separator.getX() - labelYou.getWidth() - Tools.getScreenPixels(15f), separator.getY() + separator.getHeight() - Tools.getScreenPixels(40));

        Label labelRival = new Label(Tools.getString("rival"), mLblStyleYellowSmall);
        labelRival.setPosition(separator.getX() + Tools.getScreenPixels(15f), labelYou.getY());

        Label labelPointsYou = new Label(String.valueOf(match.myPoints), mLblStyleWhiteSmall);
        labelPointsYou.setAlignment(Align.right);
        // A 50-pixel, right-aligned box that ends 15 scaled pixels left of the separator, so your
        // score lines up against the separator whatever its digit count.
        labelPointsYou.setBounds(separator.getX() - Tools.getScreenPixels(65f), separator.getY() + Tools.getScreenPixels(5), Tools.getScreenPixels(50f), labelPointsYou.getHeight());

        Label labelPointsRival = new Label(String.valueOf(match.opponentPoints), mLblStyleWhiteSmall);
        labelPointsRival.setPosition(labelRival.getX(), separator.getY() + Tools.getScreenPixels(5));

        // These actors are drawn over rowImage. Making them untouchable lets taps on them reach
        // rowImage's listener.
        nameLabel.setTouchable(Touchable.disabled);
        labelDate.setTouchable(Touchable.disabled);
        labelRound.setTouchable(Touchable.disabled);
        separator.setTouchable(Touchable.disabled);
        labelYou.setTouchable(Touchable.disabled);
        labelRival.setTouchable(Touchable.disabled);
        labelPointsYou.setTouchable(Touchable.disabled);
        labelPointsRival.setTouchable(Touchable.disabled);

        Group rowGroup = new Group();

        // Adds the divider stripe 18 scaled pixels below every row except the last in the section.
        if(i < matches.size() - 1){
            Image stripe = new Image(AssetsHandler.findRegion("stripe_lobby"));
            stripe.setPosition(bkgImage.getWidth() / 2f - stripe.getWidth() / 2f, -Tools.getScreenPixels(18f));
            rowGroup.addActor(stripe);
        }

        ImageButton rowImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("lobby_row")), new TextureRegionDrawable(AssetsHandler.findRegion("lobby_row_over")));
        rowImage.setPosition(bkgImage.getWidth() / 2f - rowImage.getWidth() / 2f + Tools.getScreenPixels(50f), Tools.getScreenPixels(3f));

        // Shared by the row button, the avatar frame and the avatar image. A finished match opens
        // the end-of-match modal. On your turn it opens gameplay, unless a load is running, in
        // which case a notice is shown instead. On the opponent's turn it opens the waiting modal.
        ClickListener listener = new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(match.finished){
                    showEndOfMatch(match);
                }else if(match.myTurn){
                    if(mRefreshIcon.getActions().size > 0){
                        mNotificationsBar.show(Tools.getString("click_forbidden"));
                    }else {
                        Level level = Tools.getMultiplayerLevel(mLevels, match);
                        ScreenManager.getInstance().pushScreen(new MultiplayerGameplayScreen(level, match, false));
                    }
                }else{
                    showWaitingModal(match);
                }
            }
        };

        rowImage.addListener(listener);
        avatarOver.addListener(listener);
        image.addListener(listener);

        // Adding order is drawing order: rowImage sits at the back, and avatarOver is added after
        // image so the frame draws over the avatar.
        rowGroup.addActor(rowImage);
        rowGroup.addActor(nameLabel);
        rowGroup.addActor(labelDate);
        rowGroup.addActor(labelRound);
        rowGroup.addActor(image);
        rowGroup.addActor(avatarOver);
        rowGroup.addActor(separator);
        rowGroup.addActor(labelYou);
        rowGroup.addActor(labelRival);
        rowGroup.addActor(labelPointsYou);
        rowGroup.addActor(labelPointsRival);
        rowGroup.setWidth(bkgImage.getWidth());
        rowGroup.setHeight(height);
        rowGroup.setX(bkgImage.getX());
        rowGroup.setY(internalPosY);

        mainGroup.addActor(rowGroup);

        return internalPosY - height;
    }

    /**
     * Creates a new modal each time and keeps it in a field, so keyDown and pause can close it. A
     * cached avatar is passed in when one is present. Trash deletes only this match, and rematch
     * starts a new match against the same opponent.
     */
    protected void showEndOfMatch(final MultiplayerMatch match){
        TextureRegionDrawable trdOpp = mImagesCache.get(match.opponentProfile.facebookId);
        mEndOfMatchModal = new EndOfMatchModal(mStage, match.opponentProfile);

        if(trdOpp != null) {
            mEndOfMatchModal.updateAvatarOpp(trdOpp);
        }

        mEndOfMatchModal.trashCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mEndOfMatchModal.close();
                deleteFinishedGame(match);
            }
        };

        mEndOfMatchModal.rematchCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                mEndOfMatchModal.close();
                doCreateMatch(match.opponentProfile);
            }
        };


        mEndOfMatchModal.showRematch(match);
    }

    /**
     * Either player may have created the earlier match, so both key orders are checked. For emails
     * a and b that means lineup_match_a_b and lineup_match_b_a, and a finished match under either
     * key is deleted first. The new match is then read back under this player's key. If it is
     * null, a notice is shown; otherwise gameplay opens.
     */
    protected void doCreateMatch(final Profile profile){
        mLoadingModal.show(Tools.getString("loading"));

        Thread t = new Thread(){
            public void run(){
                final String matchKey = "lineup_match_" + mProfile.emailId + "_" + profile.emailId;
                MultiplayerMatch createdMatch = JedisService.getMultiplayerMatch(matchKey, mProfile.emailId);
                final String invertedMatchKey = "lineup_match_" + profile.emailId + "_" + mProfile.emailId;
                MultiplayerMatch invertedMatch = JedisService.getMultiplayerMatch(invertedMatchKey, mProfile.emailId);

                if(createdMatch != null && createdMatch.finished){
                    JedisService.deleteMultiplayerMatch(createdMatch);
                }

                if(invertedMatch != null && invertedMatch.finished){
                    JedisService.deleteMultiplayerMatch(invertedMatch);
                }

                Gdx.app.postRunnable(new Runnable(){
                    @Override
                    public void run(){
                        mLoadingModal.show(Tools.getString("creating"));
                    }
                });
                JedisService.createMultiplayerMatch(mProfile, profile);
                final MultiplayerMatch match = JedisService.getMultiplayerMatch(matchKey, mProfile.emailId);

                Gdx.app.postRunnable(new Runnable(){
                    @Override
                    public void run(){
                        mLoadingModal.close();
                        if(match == null){
                            mNotificationsBar.show(Tools.getString("match_not_created"));
                        }else {
                            Level level = Tools.getMultiplayerLevel(mLevels, match);
                            ScreenManager.getInstance().pushScreen(new MultiplayerGameplayScreen(level, match, false));
                        }
                    }
                });
            }
        };
        t.start();
    }

    /**
     * The cached avatar is used only when one exists and the opponent has hasFacebook set;
     * otherwise the modal keeps its default avatar.
     */
    protected void showWaitingModal(final MultiplayerMatch match){
        TextureRegionDrawable trd = mImagesCache.get(match.opponentProfile.facebookId);
        mEndOfRoundModal = new EndOfRoundModal(mStage, match.opponentProfile);

        if(trd != null && match.opponentProfile.hasFacebook()) {
            mEndOfRoundModal.updateAvatar(trd);
        }

        mEndOfRoundModal.resignCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object pCallbackValue) {
                resignGame(match, mEndOfRoundModal);
            }
        };

        mEndOfRoundModal.show(match, match.myPoints, false);
    }

    /**
     * Asks for confirmation on the shared generic modal, brought to the front so it covers the
     * end-of-round modal. Confirming closes both modals and resigns; declining or closing only
     * dismisses the confirmation.
     */
    protected void resignGame(final MultiplayerMatch match, final EndOfRoundModal modal){
        mGenericModal.positiveCallback = new Callback<Object>(){
            @Override
            public void onCallback(Object pCallbackValue){
                mGenericModal.close();
                modal.close();
                doResign(match);
            }
        };

        mGenericModal.negativeCallback = new Callback<Object>(){
            @Override
            public void onCallback(Object pCallbackValue){
                mGenericModal.close();
            }
        };

        // Closing the confirmation in any other way is handled the same as declining it.
        mGenericModal.closeCallback = mGenericModal.negativeCallback;
        mGenericModal.show(Tools.getString("resign_game"), false);
        mGenericModal.toFront();
    }

    /**
     * Marks the match finished, records this player's emailId as the one who resigned, and saves
     * it. Tools.updatePlayersInformation then runs for the match, and a reload follows. The match
     * object is changed in place, and it is the same instance held in mMatches.
     */
    protected void doResign(final MultiplayerMatch match){
        mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));

        Thread t = new Thread() {
            public void run() {
                match.finished = true;
                match.resigned = mProfile.emailId;
                JedisService.saveMultiplayerMatch(match);

                Tools.updatePlayersInformation(match);

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingModal.close();
                        loadData();
                    }
                });
            }
        };
        t.start();
    }

    /**
     * Finished matches show the time since their date. A fresh match shows its creation time:
     * round 1, no round played by either side (−1) and convertMSToHours giving 0. Every other
     * match counts down to a deadline three days after its date. Example: a date 50 hours ago
     * leaves a 72-hour deadline, so exp is −22 hours and the text reports 22 hours left. A
     * positive exp shows the about-to-expire text.
     */
    private String getDateText(MultiplayerMatch match, long diff){
        String dateText;
        if(match.finished){
            dateText = Tools.getString("finished_on") + Tools.convertMS(diff);
        }else{
            int hours = Tools.convertMSToHours(diff);
            if(match.round == 1 && match.myLastRound == -1 && match.opponentLastRound == -1 && hours == 0){
                dateText = Tools.getString("created_on") + Tools.convertMS(diff);
            }else{
                // match expires three days after its last date
                long deadline = match.date + (86400000l * 3);
                // Negative or zero while the deadline is still ahead; its absolute value is the
                // time left.
                long exp = System.currentTimeMillis() - deadline;

                if(exp <= 0){
                    if(match.myTurn) {
                        dateText = Tools.getString("you_have", Tools.convertMSLeft(Math.abs(exp)));
                    }else{
                        dateText = Tools.getString("to_play", Tools.convertMSLeft(Math.abs(exp)));
                    }
                }else{
                    dateText = Tools.getString("about_to_expire");
                }
            }
        }

        return dateText;
    }

    /**
     * Marks the match finished and saves it on a worker thread. It does not reload or touch the
     * UI, so the lobby shows the change only after the next load.
     */
    public void expireMatch(final MultiplayerMatch match){
        Thread t = new Thread() {
            public void run() {
               match.finished = true;
               JedisService.saveMultiplayerMatch(match);
           }
        };
        t.start();
    }

    /**
     * Each filter keeps the sorted order of mMatches, and the three together place every match in
     * exactly one section. This one takes matches that are your turn and not finished.
     */
    private ArrayList<MultiplayerMatch> getMyTurnMatches(){
        ArrayList<MultiplayerMatch> m = new ArrayList<MultiplayerMatch>();

        for(MultiplayerMatch match : mMatches){
            if(match.myTurn && !match.finished){
                m.add(match);
            }
        }

        return m;
    }

    /**
     * Opponent's turn and not finished.
     */
    private ArrayList<MultiplayerMatch> getTheirTurnMatches(){
        ArrayList<MultiplayerMatch> m = new ArrayList<MultiplayerMatch>();

        for(MultiplayerMatch match : mMatches){
            if(!match.myTurn && !match.finished){
                m.add(match);
            }
        }

        return m;
    }

    /**
     * Every finished match, whatever its myTurn value.
     */
    private ArrayList<MultiplayerMatch> getFinishedMatches(){
        ArrayList<MultiplayerMatch> m = new ArrayList<MultiplayerMatch>();

        for(MultiplayerMatch match : mMatches){
            if(match.finished){
                m.add(match);
            }
        }

        return m;
    }

    @Override
    public boolean keyDown(int keycode) {
        boolean used = false;

        if(keycode == Input.Keys.BACK) {
            if(mGenericModal.isShowing()){
                mGenericModal.close();
            }else if(mEndOfMatchModal != null && mEndOfMatchModal.isShowing()){
                mEndOfMatchModal.close();
            }else if(mEndOfRoundModal != null && mEndOfRoundModal.isShowing()){
                mEndOfRoundModal.close();
            }else{
                ScreenManager.getInstance().popScreen();
            }

            used = true;
        }

        return used;
    }

    /**
     * This and the remaining input callbacks return false, so touches, scrolls and other keys are
     * left entirely to the Stage.
     */
    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }


    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public void render(float delta){
        Gdx.gl.glClearColor(0.09803922f, 0.10980392f, 0.14901961f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        mStage.act(delta);
        mStage.draw();

        // The service may be absent; the null check keeps render from calling into it then.
        if((ScreenManager.getService() != null) && ScreenManager.getService().refreshScreen()){
            loadData();
            ScreenManager.getService().setRefresh(false);
        }
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        ScreenManager.setUserInGame(true);

        mImagesCache.clear();

        Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));

        if(ScreenManager.matchKey != null){
            startPendingMatch(ScreenManager.matchKey);
            // startPendingMatch has already copied the static key, so clearing it here does not
            // affect the running thread.
            ScreenManager.matchKey = null;
        }else{
            loadData();
        }
    }

    private void startPendingMatch(final String matchKey){
        // Reads ScreenManager.matchKey into a local before the caller clears it. The thread then
        // uses this copy.
        final String key = ScreenManager.matchKey;
        mLoadingModal.show(Tools.getString("loading"));

        Thread t = new Thread(){
            public void run(){
                final MultiplayerMatch match = JedisService.getMultiplayerMatch(key, mProfile.emailId);

                Gdx.app.postRunnable(new Runnable(){
                    @Override
                    public void run(){
                        mLoadingModal.close();

                        // When no match is found under the key, the loading modal simply closes
                        // and no list load starts from here.
                        if(match != null) {
                            if(match.finished){
                                showEndOfMatch(match);
                            }else {
                                Level level = Tools.getMultiplayerLevel(mLevels, match);
                                ScreenManager.getInstance().pushScreen(new MultiplayerGameplayScreen(level, match, true));
                            }
                        }
                    }
                });
            }
        };
        t.start();
    }

    @Override
    public void hide() {
        mImagesCache.clear();
        mRefreshIcon.clearActions();

        mRunThread = false;
    }

    @Override
    public void pause() {
        if(mEndOfMatchModal != null && mEndOfMatchModal.isShowing()){
            mEndOfMatchModal.close();
        }

        if(mEndOfRoundModal != null && mEndOfRoundModal.isShowing()){
            mEndOfRoundModal.close();
        }

        mImagesCache.clear();
        mRunThread = false;
        mRefreshIcon.clearActions();
        ScreenManager.setUserInGame(false);
        SoundsPlayer.getInstance().pauseMenuMusic();
    }

    @Override
    public void resume() {
        loadData();

        ScreenManager.setUserInGame(true);
        SoundsPlayer.getInstance().playMenuMusic();
    }

    @Override
    public void dispose() {
        mStage.dispose();
    }

    /**
     * Builds a sample list: fifteen copies of one your-turn match, one opponent-turn match and one
     * finished match, all against a profile read through JedisService. If anything throws, the
     * error is logged and the list built so far is returned.
     */
    protected ArrayList<MultiplayerMatch> getFakeMatches(){
        ArrayList<MultiplayerMatch> matches = new ArrayList<MultiplayerMatch>();
        try{
            String opponentEmail = "opponent@player.example";
            Profile p = Profile.toProfile(JedisService.getProfile(opponentEmail));

            MultiplayerMatch match ;

            match = new MultiplayerMatch();
            match.round = 1;
            match.objective = 22;
            match.date = System.currentTimeMillis();
            match.finished = false;
            match.myTurn = true;
            match.myPoints = 10;
            match.opponentPoints = 100;
            match.myLastRound = 2;
            match.opponentLastRound = 2;
            match.creator = mProfile.emailId;
            match.opponentProfile = p;
            matches.add(match);

            // The same instance is added each time, so all fifteen entries share one state and a
            // change to one shows in all.
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);
            matches.add(match);

            MultiplayerMatch match2 = new MultiplayerMatch();
            match2.round = 1;
            match2.objective = 22;
            match2.date = System.currentTimeMillis();
            match2.finished = false;
            match2.myTurn = false;
            match2.myPoints = 65342;
            match2.opponentPoints = 100;
            match2.myLastRound = 2;
            match2.opponentLastRound = 2;
            match2.creator = mProfile.emailId;
            match2.opponentProfile = p;
            matches.add(match2);

            MultiplayerMatch match3 = new MultiplayerMatch();
            match3.round = 1;
            match3.objective = 22;
            match3.date = System.currentTimeMillis();
            match3.finished = true;
            match3.myTurn = false;
            match3.myPoints = 65342;
            match3.opponentPoints = 100;
            match3.myLastRound = 2;
            match3.opponentLastRound = 2;
            match3.creator = mProfile.emailId;
            match3.opponentProfile = p;
            matches.add(match3);
        }catch(Exception e){
            LogUtil.e(e);
        }

        return matches;
    }

}
