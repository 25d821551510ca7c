/*
 * Shows a scrolling list of either suggested players or the user's friends and turns a tap on a
 * row into a new multiplayer match or a friend invite. loadData fetches the lists on a background
 * thread, then posts setupRows to the render thread, which builds one Group per user inside
 * mTable. Each row's act() queues its picture in the static facebookQueue after it has been
 * visible long enough. A worker started by show() or resume() drains that queue into mImagesCache,
 * and hide() or pause() stop it through mRunThread. Match creation also runs off the render thread
 * and posts every UI change back with Gdx.app.postRunnable.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.ObjectMap;
import com.lordalin.lineup.model.FacebookData;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.model.User;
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FriendsScreen implements Screen, InputProcessor {

	/**
	 * Keyed by Facebook id. The image worker fills it through Tools.loadFacebookImage, and each
	 * row's act() checks it to learn when its picture has arrived. hide() and pause() empty it.
	 */
	private ObjectMap<String, TextureRegionDrawable> mImagesCache = new ObjectMap<String, TextureRegionDrawable>(100);

    protected int mScore;

    /**
     * Static and shared by every instance. Rows add to it on the render thread and the image
     * thread polls it, so it is a queue that is safe between threads.
     */
    public static Queue<FacebookData> facebookQueue = new ConcurrentLinkedQueue<FacebookData>();

	private float mInitPaneY;

	/**
	 * The image worker's run flag. show() and resume() set it to true, and hide() and pause() set
	 * it to false. It is volatile so the worker's loop sees the change.
	 */
	private volatile boolean mRunThread;

	/**
	 * The image thread last started. An older one stops on its next pass, so only one runs.
	 */
	private volatile Thread mImagesThread;

	/**
	 * Holds every actor of this screen. The stage is also the first processor in the multiplexer
	 * set by show().
	 */
	private Stage mStage = new Stage(Tools.getViewport());

	/**
	 * Parsed once in the constructor and used only to pick the level for a newly created match.
	 */
	private ArrayList<Level> mLevels;

	private Label.LabelStyle mLblStyleBold;

	/**
	 * Stays null until a Facebook friend load completes, or is set to an empty list on desktop.
	 * Once set, it is reused on every later loadData call.
	 */
	protected ArrayList<User> mFriends;

	/**
	 * Fetched once and then narrowed on each load to users that have a profile.
	 */
	private ArrayList<User> mSuggestedPlayers;

	private Table mTable;

	private ScrollPane mPanel;

	private LoadingModal mLoadingModal;

	private NotificationsBar mNotificationsBar;

	private Profile mProfile;

	private Image mBtnSuggested;

	/**
	 * True while the Suggested tab is selected, which is the starting state. setupRows reads it to
	 * pick the list to draw, and getGroupRow reads it to decide whether to show the plus icon.
	 */
	private boolean mSuggested;

	private Label mNoFriendsLabel;

	/**
	 * Set once in the constructor. It spans from mInitPaneY, which is left at its default of 0, up
	 * to 30 scaled pixels below the tab buttons.
	 */
	private float mPaneHeight;

	public FriendsScreen() {
		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
		BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");

		// Changes the ascent on the shared font data, so every label using this font is affected,
		// not only the ones on this screen.
		bmpFontMed.getData().ascent = Tools.getScreenPixels(5);

		mLevels = ScreenManager.getXmlParser().parseLevels();

		mLblStyleBold = new Label.LabelStyle(bmpFontMed, Color.WHITE);

		mFriends = null;
		mSuggestedPlayers = null;

		Image stripe = new Image(AssetsHandler.findRegion("stripe"));
		stripe.setScaleX(2.5f);
		// The stripe is drawn 2.5 times wider, so it is centred on the scaled width. For example,
		// with a 400 px stripe on a 1080 px stage, x = 540 - 500 = 40.
		stripe.setPosition(mStage.getWidth() / 2
				- (stripe.getWidth() * 2.5f / 2), mStage.getHeight()
				- Tools.getScreenPixels(130));

		Label title = new Label(ScreenManager.getLanguagesManager().getString(
				"friends"), mLblStyleBold);
		title.setFontScale(1.4f);
		title.setPosition(mStage.getWidth() / 2
				- (title.getWidth() * 1.4f / 2), stripe.getY()
				+ Tools.getScreenPixels(35));
		title.setTouchable(Touchable.disabled);
		stripe.setTouchable(Touchable.disabled);

		mTable = new Table();
		mPanel = new ScrollPane(mTable, Tools.getScrollPane());

		mLoadingModal = new LoadingModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);

		mProfile = Profile.getProfile();

		title.toBack();

		mBtnSuggested = new Image(AssetsHandler.findRegion("btn_selected"));
		final Image btnFriends = new Image(AssetsHandler.findRegion("btn"));
		// The Suggested tab starts selected, which matches the drawables chosen just above.
		mSuggested = true;

		mBtnSuggested.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// The click does nothing if the tab is already active. Otherwise it swaps the two
				// tab drawables, hides the no-friends message and rebuilds the list.
				if (!mSuggested) {
					Tools.playGenericClick();
					mNoFriendsLabel.setVisible(false);
					mSuggested = true;
					btnFriends.setDrawable(new TextureRegionDrawable(
							AssetsHandler.findRegion("btn")));
					mBtnSuggested.setDrawable(new TextureRegionDrawable(
							AssetsHandler.findRegion("btn_selected")));
					loadData();
				}
			}
		});

		btnFriends.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (mSuggested) {
					// The no-friends message is shown only when the login mode is not Facebook.
					// The list below it is still rebuilt.
					if (!LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
						mNoFriendsLabel.setVisible(true);
					}
					Tools.playGenericClick();
					mSuggested = false;
					btnFriends.setDrawable(new TextureRegionDrawable(
							AssetsHandler.findRegion("btn_selected")));
					mBtnSuggested.setDrawable(new TextureRegionDrawable(
							AssetsHandler.findRegion("btn")));
					loadData();
				}
			}
		});

		// The two tab buttons sit side by side with a 10 px gap on each side of the stage centre,
		// 40 px below the stripe.
		mBtnSuggested.setPosition(mStage.getWidth() / 2
				- mBtnSuggested.getWidth()
				- Tools.getScreenPixels(10), stripe.getY()
				- mBtnSuggested.getHeight() - Tools.getScreenPixels(40));
		btnFriends.setPosition(mStage.getWidth() / 2
				+ Tools.getScreenPixels(10), mBtnSuggested.getY());

		Label suggestedLabel = new Label(Tools.getString(Tools
				.getString("suggested")), mLblStyleBold);

		// Centres the label on its button. The labels are not touchable, so taps pass through to
		// the button images underneath.
		suggestedLabel.setPosition(mBtnSuggested.getX()
				+ (mBtnSuggested.getWidth() / 2)
				- (suggestedLabel.getWidth() / 2), mBtnSuggested.getY()
				+ (mBtnSuggested.getHeight() / 2)
				- (suggestedLabel.getHeight() / 2));
		suggestedLabel.setTouchable(Touchable.disabled);

		Label friendsLabel = new Label(Tools.getString("friends"), mLblStyleBold);
		friendsLabel.setPosition(btnFriends.getX()
				+ (btnFriends.getWidth() / 2) - (friendsLabel.getWidth() / 2),
				btnFriends.getY() + (btnFriends.getHeight() / 2)
						- (friendsLabel.getHeight() / 2));
		friendsLabel.setTouchable(Touchable.disabled);

		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		mNoFriendsLabel = new Label(Tools.getString("no_friends_message"),
				lblStyle);
		mNoFriendsLabel.setFontScale(0.8f);
		mNoFriendsLabel
				.setAlignment(Align.center);
		mNoFriendsLabel.setWrap(true);
		// The bounds span the full stage height with 50 px side margins, and Align.center centres
		// the wrapped text both ways.
		mNoFriendsLabel.setBounds(Tools.getScreenPixels(50), 0,
				mStage.getWidth() - Tools.getScreenPixels(100),
				mStage.getHeight());
		mNoFriendsLabel.setTouchable(Touchable.disabled);
		mNoFriendsLabel.setVisible(false);

		ImageButton backImage = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.findRegion("back")), new TextureRegionDrawable(
				AssetsHandler.findRegion("back_over")));

		backImage.setPosition(Tools.getScreenPixels(20),
				mStage.getHeight() - backImage.getHeight()
						- Tools.getScreenPixels(10));
		backImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().popScreen();
			}
		});

		backImage.setScale(0.8f);
		mStage.addActor(backImage);
		// Android hides this button and relies on the Back key, which keyDown handles.
		if (Tools.isAndroid()) {
			backImage.setVisible(false);
		}
		mStage.addActor(mBtnSuggested);
		mStage.addActor(btnFriends);

		mStage.addActor(suggestedLabel);
		mStage.addActor(friendsLabel);
		mStage.addActor(mNoFriendsLabel);
		mPanel.setScrollingDisabled(true, false);
		mStage.addActor(mPanel);

		// The stripe and title are added after the scroll pane so that scrolled rows pass beneath
		// them.
		mStage.addActor(stripe);
		mStage.addActor(title);

		mPaneHeight = mBtnSuggested.getY() - Tools.getScreenPixels(30) - mInitPaneY;
		mPanel.setBounds(0,
				mInitPaneY,
				mStage.getWidth(), mPaneHeight);

		// This shows the loading modal, so the notifications bar and the modal are raised only
		// afterwards, which keeps them above every other actor.
		loadData();

		mNotificationsBar.toFront();
		mLoadingModal.toFront();
	}

	/**
	 * Runs on the render thread. It rebuilds the table from scratch each time, so switching tabs
	 * never stacks rows. posY starts 50 px below the stage top and drops by each row's height.
	 */
	private void setupRows() {
		mTable.reset();
		mTable.align(Align.center | Align.top);
		float posY = mStage.getHeight() - Tools.getScreenPixels(50);

		ArrayList<User> lineupFriends = getLineupFriends();
		ArrayList<User> nonLineupFriends = getNonLineupFriends();

		// The suggested list is filled by loadSuggestedUsers before this runs, so it is not null
		// here unless the remote lookup returned null.
		if (mSuggested) {
			for (final User user : mSuggestedPlayers) {
				// Drawing each player row
				Group g = getGroupRow(user, posY, false);
				mTable.add(g).padBottom(Tools.getScreenPixels(20));
				// This is a table-wide right padding, so setting it on every row only re-applies
				// the same value.
				mTable.padRight(Tools.getScreenPixels(10));
				mTable.row();
				posY -= g.getHeight();
			}
		} else {
			
			// The "friends who play" divider appears only when at least one friend has a profile.
			if (lineupFriends != null && !lineupFriends.isEmpty()) {
				// Drawing first Divisor
				final Image greenDivisorOne = new Image(AssetsHandler.findRegion("green_divisor"));
				greenDivisorOne.setScaleX(1.1f);
				greenDivisorOne.setPosition(mStage.getWidth() / 2 - (greenDivisorOne.getWidth() * 1.1f / 2), 0);
				
				final Label divOneLabel = new Label(Tools.getString("friends_who_play"), mLblStyleBold);
				divOneLabel.setFontScale(0.8f);
				// Centres the label vertically on the divider using its 0.8 scaled height, then
				// nudges it 5 px lower.
				divOneLabel.setPosition(Tools.getScreenPixels(50), greenDivisorOne.getY() +
						(greenDivisorOne.getHeight() / 2) - (divOneLabel.getHeight() * 0.8f / 2)
						- Tools.getScreenPixels(5));
				
				Group divisorFriendsGroup = new Group();
				divisorFriendsGroup.setWidth(mStage.getWidth());
				divisorFriendsGroup.setBounds(0, posY, mPanel.getWidth(),
						greenDivisorOne.getHeight());
				divisorFriendsGroup.addActor(greenDivisorOne);
				divisorFriendsGroup.addActor(divOneLabel);
				
				mTable.add(divisorFriendsGroup).padBottom(
						Tools.getScreenPixels(20));
				mTable.padRight(Tools.getScreenPixels(10));
				mTable.row();
				posY -= divisorFriendsGroup.getHeight();					
			}
			
			// Draw Lineup user's rows
			for (final User user : lineupFriends) {
				// Drawing each player row
				Group g = getGroupRow(user, posY, false);
				mTable.add(g).padBottom(Tools.getScreenPixels(20));
				mTable.padRight(Tools.getScreenPixels(10));
				mTable.row();
				posY -= g.getHeight();
			}
			
			if (!nonLineupFriends.isEmpty()) {
				// Drawing second Divisor
				final Image greenDivisorTwo = new Image(AssetsHandler.findRegion("green_divisor"));
				greenDivisorTwo.setScaleX(1.1f);
				greenDivisorTwo.setPosition(mStage.getWidth() / 2 - (greenDivisorTwo.getWidth() * 1.1f / 2), 0);
				
				final Label divTwoLabel = new Label(Tools.getString("invite_to_play"), mLblStyleBold);
				divTwoLabel.setFontScale(0.8f);
				divTwoLabel.setPosition(Tools.getScreenPixels(50), greenDivisorTwo.getY() +
						(greenDivisorTwo.getHeight() / 2) - (divTwoLabel.getHeight() * 0.8f / 2)
						- Tools.getScreenPixels(5));
				
				final Label inviteAllLabel = new Label(Tools.getString("invite_all"), mLblStyleBold);
				inviteAllLabel.setFontScale(0.8f);
				// Right-aligns the label 50 px from the stage edge using its scaled width. For
				// example, a 200 px label on a 1080 px stage gives 1080 - 160 - 50 = 870.
				inviteAllLabel.setPosition(mStage.getWidth() - (inviteAllLabel.getWidth() * 0.8f) - Tools.getScreenPixels(50), greenDivisorTwo.getY() +
						(greenDivisorTwo.getHeight() / 2) - (inviteAllLabel.getHeight() * 0.8f / 2)
						- Tools.getScreenPixels(5));
				
				inviteAllLabel.addListener(new ClickListener() {

					@Override
					public void clicked(InputEvent event, float x, float y) {
						Tools.playGenericClick();
						sendMultipleRequests();
					}
					
				});
				
				Group divisorInviteGroup = new Group();
				divisorInviteGroup.setWidth(mStage.getWidth());
				divisorInviteGroup.setBounds(0, posY, mPanel.getWidth(),
						greenDivisorTwo.getHeight());
				divisorInviteGroup.addActor(greenDivisorTwo);
				divisorInviteGroup.addActor(divTwoLabel);
				divisorInviteGroup.addActor(inviteAllLabel);
				
				mTable.add(divisorInviteGroup).padBottom(
						Tools.getScreenPixels(20));
				mTable.padRight(Tools.getScreenPixels(10));
				mTable.row();
				posY -= divisorInviteGroup.getHeight();
				
				// Draw Non Lineup user's rows
				for (final User user : nonLineupFriends) {
					// Drawing each player row
					Group g = getGroupRow(user, posY, true);
					mTable.add(g).padBottom(Tools.getScreenPixels(20));
					mTable.padRight(Tools.getScreenPixels(10));
					mTable.row();
					posY -= g.getHeight();
				}
			}
		}

		// Moves the pane below every other actor, including the tab buttons and labels that
		// overlap its top.
		mPanel.toBack();
	}

	
	/**
	 * Invites all friends who have no profile in a single app request, using the ID string Tools
	 * builds from mFriends.
	 */
	protected void sendMultipleRequests() {
		String nonLfIds = Tools.getNonLineupFriendsAsString(mFriends);
		ScreenManager.getFacebook().sendAppRequest(nonLfIds);
	}

	/**
	 * Users without a profile take their name and Facebook id from User itself and get a random
	 * avatar. Users with a profile use the profile's values.
	 */
	private Group getGroupRow(final User user, float posY, final boolean invite) {
		final String name;
		final String avatar;
        final String fbId;
        if (user.profile == null) {
            fbId = user.facebookId;
            name = user.name;
            avatar = Tools.getRandomAvatar();
        } else {
            fbId = user.profile.facebookId;
            name = user.profile.name;
            avatar = user.profile.avatar;
        }

		ImageButton backgroundRow = new ImageButton(new TextureRegionDrawable(
				AssetsHandler.findRegion("row")), new TextureRegionDrawable(
				AssetsHandler.findRegion("row_clicked")));
		backgroundRow.setX(mStage.getWidth() / 2 - backgroundRow.getWidth() / 2);
		backgroundRow.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// An invite row sends an app request to this one Facebook id. Any other row tries
				// to start a match with the user.
				if (invite){
					LogUtil.i("Id: "+fbId);
					ScreenManager.getFacebook().sendAppRequest(fbId);
				} else {
					doCreateMatch(user);	
				}
			}
		});
		
		float height = backgroundRow.getHeight();
		Image avatarOver = new Image(AssetsHandler.findRegion("friends_frame"));
		avatarOver.setPosition(backgroundRow.getX() + Tools.getScreenPixels(20),
				height / 2 - avatarOver.getHeight() / 2);

		// The avatar is scaled to 0.8 and centred inside the frame using its scaled size.
		Image image = new Image(AssetsHandler.findRegion(avatar));
		float sc = 0.8f;
		image.setScale(sc);
		image.setPosition(avatarOver.getX() + (avatarOver.getWidth() / 2)
				- (image.getWidth() * sc / 2), avatarOver.getY()
				+ (avatarOver.getHeight() / 2) - (image.getHeight() * sc / 2));

		Label nameLabel = new Label(name, mLblStyleBold);
		nameLabel.setAlignment(Align.left);
		nameLabel.setFontScale(0.9f);
		nameLabel.setEllipsis(true);
		// Leaves room for the avatar frame and the plus icon. The ellipsis trims names that would
		// overflow that width.
		nameLabel.setBounds(avatarOver.getX() + avatarOver.getWidth()
				+ Tools.getScreenPixels(40), -Tools.getScreenPixels(3),
				backgroundRow.getWidth() - avatarOver.getWidth()
						- Tools.getScreenPixels(160), height);

		Image plus = new Image(AssetsHandler.findRegion("plus"));
		plus.setPosition(backgroundRow.getWidth() - plus.getWidth()
				+ Tools.getScreenPixels(25), backgroundRow.getHeight() / 2
				- plus.getHeight() / 2);
		plus.setTouchable(Touchable.disabled);
		// The plus icon shows only on invite rows in the Friends tab.
		if (!mSuggested && invite) {
			plus.setVisible(true);
		} else {
			plus.setVisible(false);
		}
		nameLabel.setTouchable(Touchable.disabled);
		image.setTouchable(Touchable.disabled);
		avatarOver.setTouchable(Touchable.disabled);

		Group g = new Group() {
			// Per-row state: cached records that the picture has been queued, counter counts
			// frames spent on screen before queuing, and updated records that the cached image has
			// been applied.
			private boolean cached;
			private int counter;
			boolean updated = false;
			
			@Override
			public void act(float delta) {
				super.act(delta);
                try {
                    FacebookData data = (FacebookData) getUserObject();

                    float xPoint = getWidth() / 2;
                    // Approximates the row centre in stage coordinates by adding the table's y,
                    // which the scroll pane shifts as it scrolls, to the row's own y.
                    float yPoint = getParent().getY() + getY() + (getHeight() / 2);

                    boolean onScreen = getStage().getCamera().frustum.pointInFrustum(xPoint, yPoint, 0);

                    // Queue the image for loading once the row has stayed visible for a while
                    if (onScreen && data != null && !"".equals(data.id) && !cached) {
                        // counter is never reset, so it adds up all on-screen frames. At 60 frames
                        // per second, 50 frames is about 0.8 s of visibility. Rows with an empty
                        // id are never queued.
                        counter++;
                        if (counter>=50){
                            facebookQueue.add(data);
                            cached = true;
                        }
                    }

                    // Once the worker has stored an entry for this id, the load is repeated on the
                    // render thread. updated limits this to one call per row.
                    if (data != null && mImagesCache.containsKey(data.id) && !updated) {
                        Tools.loadFacebookImage(data.id, data.image, mImagesCache);
                        updated = true;
                    }

                } catch (Exception e) {

                }
			}
		};

		g.setHeight(height);
		// Actors draw in the order they are added: background first and the avatar frame last, so
		// the frame overlays the picture.
		g.addActor(backgroundRow);
		g.addActor(plus);
		g.addActor(nameLabel);
		g.addActor(image);
		g.addActor(avatarOver);

        // Ties the Facebook id to the Image actor that the loaded picture is meant for. act()
        // reads this pair back through getUserObject().
        FacebookData data = new FacebookData(fbId, image);

		g.setUserObject(data);

		g.setBounds(0, posY, mPanel.getWidth(), height);

		return g;
	}

    /**
     * Starts a worker that busy-polls facebookQueue and loads each image into mImagesCache. It
     * runs until mRunThread goes false or a newer worker is started by show() or resume().
     */
    private void processFacebookImages() {
        mRunThread = true;
        Thread t = new Thread() {

            @Override
            public void run() {
                LogUtil.i("Processing fb images..");
                // The identity check stops an older worker as soon as a newer one is assigned,
                // even if mRunThread was set back to true in between.
                while (mRunThread && mImagesThread == this){
                    try {
                        FacebookData data = facebookQueue.poll();

                        if (data != null){
                            Tools.loadFacebookImage(data.id, data.image, mImagesCache);
                        }
                    } catch (Exception e) {

                    }
				}
				LogUtil.i("Fb thread stopped.");
			}
		};

		// Assigned before start() so the new thread already sees itself in mImagesThread on its
		// first loop check.
		mImagesThread = t;
		t.start();
	}

	protected void doCreateMatch(final User user) {
		// Users without a profile cannot be matched, so the tap does nothing.
		if (user.profile == null) return;
		// Match keys join both emails in either order. For players a and b, the keys are
		// lineup_match_a_b and lineup_match_b_a. Both are checked so that a match started by
		// either side is found.
		final String matchKey = "lineup_match_" + mProfile.emailId + "_"
				+ user.profile.emailId;

		mLoadingModal.show(Tools.getString("loading"));
		Thread t = new Thread() {
			@Override
			public void run() {
				MultiplayerMatch createdMatch = JedisService
						.getMultiplayerMatch(matchKey, mProfile.emailId);
				String invertedMatchKey = "lineup_match_"
						+ user.profile.emailId + "_" + mProfile.emailId;
				MultiplayerMatch invertedMatch = JedisService
						.getMultiplayerMatch(invertedMatchKey,
								mProfile.emailId);

				// An unfinished match under either key blocks creation and shows a message with
				// the other player's first name.
				if ((createdMatch != null && !createdMatch.finished)
						|| (invertedMatch != null && !invertedMatch.finished)) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							mLoadingModal.close();
							mNotificationsBar.show(Tools
									.getString("match_already_created",
											Tools.getFirstName(user.profile.name)));
						}
					});
				} else {
					// We have to delete an already finished match
					if (createdMatch != null && createdMatch.finished) {
						JedisService.deleteMultiplayerMatch(createdMatch);
					}

					if (invertedMatch != null && invertedMatch.finished) {
						JedisService.deleteMultiplayerMatch(invertedMatch);
					}

					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							mLoadingModal.show(Tools.getString("creating"));
						}
					});

					JedisService
							.createMultiplayerMatch(mProfile, user.profile);

					// Re-reads the match under the key that starts with this player's email. A
					// null result is reported as a failed creation.
					final MultiplayerMatch match = JedisService
							.getMultiplayerMatch(matchKey, mProfile.emailId);

					Gdx.app.postRunnable(new Runnable() {

						@Override
						public void run() {
							mLoadingModal.close();

							if (match == null) {
								mNotificationsBar.show(Tools
										.getString("match_not_created"));
							} else {
								Level level = Tools.getMultiplayerLevel(
										mLevels, match);
								ScreenManager
										.getInstance()
										.changeScreen(
												new MultiplayerGameplayScreen(
														level, match, false));
							}
						}
					});
				}
			}
		};

		t.start();
	}

	/**
	 * The modal opens on the calling render thread. Both loads then run on a new thread, and the
	 * rows are built back on the render thread.
	 */
	private void loadData() {
		mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));

		Thread t = new Thread() {

			@Override
			public void run() {
				LogUtil.i("Loading data...");
				loadFriends();
				loadSuggestedUsers();

				Gdx.app.postRunnable(new Runnable() {

					@Override
					public void run() {
						LogUtil.i("Done!");
						// The catch ensures the modal still closes if building the rows fails.
						try {
						setupRows();
						} catch (Exception e) {
							
						}
						mLoadingModal.close();
					}
				});
			}
		};

		t.start();
	}

	/**
	 * Called from loadData's background thread. Desktop always gets an empty list. Elsewhere,
	 * Facebook is asked only while mFriends is null, and the callback converts the result through
	 * JedisService and sorts it.
	 */
	private void loadFriends() {
		// We can only get friends from devices
		if (Tools.isDesktop()) mFriends = new ArrayList<User>();

		if (mFriends == null) {
			Callback<Object> callback = new Callback<Object>() {
				@SuppressWarnings("unchecked")
				@Override
				public void onCallback(Object value) {

					LogUtil.i("Got to callback!");
					ArrayList<User> fbUsers = (ArrayList<User>) value;

					ArrayList<User> fbFriends = JedisService
							.getFacebookUsers(fbUsers);

					mFriends = fbFriends;
					Collections.sort(mFriends);
				}
			};
			ScreenManager.getFacebook().loadFriends(callback);
		}

	}

	private void loadSuggestedUsers() {
		if (mSuggestedPlayers == null) {
			// The lookup runs only the first time. Later calls only filter the list they already
			// have.
			mSuggestedPlayers = JedisService.getSuggestedPlayersList(
					"lineup_suggested_ids", mProfile.emailId, 19);
		}

		ArrayList<User> players = new ArrayList<User>();
		// Keeps only users with a profile, so every suggested row can start a match.
		for (User u : mSuggestedPlayers) {
			if (u.profile != null) {
				players.add(u);
			}
		}

		mSuggestedPlayers = players;
	}

	/**
	 * Returns the users in array whose profile email matches no friend's profile email. If array
	 * or mFriends is null, it returns mSuggestedPlayers instead. Every entry in array must have a
	 * profile.
	 */
	private ArrayList<User> filterFriends(ArrayList<User> array) {
		ArrayList<User> usersToShow;
		if (array == null || mFriends == null)
			usersToShow = mSuggestedPlayers;
		else {
			usersToShow = new ArrayList<User>();

			for (User random : array) {
				boolean found = false;
				for (User friend : mFriends) {
					if (friend.profile != null
							&& friend.profile.emailId
									.equals(random.profile.emailId)) {
						found = true;
						break;
					}
				}

				if (!found) {
					usersToShow.add(random);
				}
			}
		}
		return usersToShow;
	}

	/**
	 * Friends that have a profile, in mFriends order. Returns null when mFriends is null. Together
	 * with getNonLineupFriends, every friend lands in exactly one of the two lists.
	 */
	private ArrayList<User> getLineupFriends() {

		ArrayList<User> lineupFriends;

		if (mFriends == null)
			lineupFriends = null;
		else {
			lineupFriends = new ArrayList<User>();
			for (User user : mFriends) {
				if (user.profile != null) {
					lineupFriends.add(user);
				}
			}

		}

		return lineupFriends;
	}

	/**
	 * Friends without a profile, who become invite rows. Returns null when mFriends is null.
	 */
	private ArrayList<User> getNonLineupFriends() {
		ArrayList<User> nonLineupFriends;

		if (mFriends == null)
			nonLineupFriends = null;
		else {
			nonLineupFriends = new ArrayList<User>();
			for (User user : mFriends) {
				if (user.profile == null) {
					nonLineupFriends.add(user);
				}
			}

		}

		return nonLineupFriends;
	}

	/**
	 * Builds twelve sample users, each from a display name, an id string and a number.
	 */
	protected ArrayList<User> getFakeUsers() {
		ArrayList<User> users = new ArrayList<User>();

		User user = new User("Sample Player 1", "sample.player01", 3124);
		users.add(user);

		User user2 = new User("Sample Player 2", "sample.player02", 3124);
		users.add(user2);

		User user3 = new User("Sample Player 3", "sample.player03", 3124);
		users.add(user3);

		User user4 = new User("Sample Player 4", "sample.player04", 3124);
		users.add(user4);

		User user5 = new User("Sample Player 5", "sample.player05", 100);
		users.add(user5);

		User user6 = new User("Sample Player 6", "sample.player06", 90);
		users.add(user6);

		User user7 = new User("Sample Player 7", "sample.player07", 2);
		users.add(user7);

		User user8 = new User("Sample Player 8",
				"sample.player08", 3124);
		users.add(user8);

		User user9 = new User("Sample Player 9", "sample.player09", 100);
		users.add(user9);

		User user10 = new User("Sample Player 10", "sample.player10", 3124);
		users.add(user10);

		User user11 = new User("Sample Player 11", "sample.player11", 3124);
		users.add(user11);

		User user12 = new User("Sample Player 12", "sample.player12", 3124);
		users.add(user12);

		return users;
	}

	/**
	 * Removes the email from the set stored under lineup_suggested_ids on a background thread, so
	 * the render thread does not wait on the remote call.
	 */
	protected void removeSuggestedId(final String email) {
		Thread t = new Thread() {
			@Override
			public void run() {
				final String key = "lineup_suggested_ids";
				JedisService.zrem(key, email);
			}
		};

		t.start();
	}

	@Override
	public boolean keyDown(int keycode) {
		// Consumes the Back key by returning true and closes this screen. Every other key returns
		// false and falls through.
		if (keycode == Keys.BACK) {
			ScreenManager.getInstance().popScreen();
			return true;
		}

		return false;
	}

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
	public void render(float delta) {
		Gdx.gl.glClearColor(0.09803922f,
				0.10980392f,
				0.14901961f,
				1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// act() must run before draw() because it drives the rows' visibility counters and image
		// updates.
		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void hide() {
        // Stops the image worker and empties the cache. Items already queued stay in the static
        // queue for the next worker.
        mImagesCache.clear();
        mRunThread = false;
	}

	@Override
	public void show() {
		// The stage gets input first, so taps reach the buttons and rows, and only unhandled
		// events reach keyDown.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
        processFacebookImages();
	}

	@Override
	public void pause() {
        mImagesCache.clear();
        mRunThread = false;
		// Does the same cleanup as hide(), then marks the user as out of the game and pauses the
		// menu music.
		ScreenManager.setUserInGame(false);
		SoundsPlayer.getInstance().pauseMenuMusic();
	}

	@Override
	public void resume() {
		ScreenManager.setUserInGame(true);
		SoundsPlayer.getInstance().playMenuMusic();
        // Restarts the image worker after pause() stopped it.
        processFacebookImages();
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

}
