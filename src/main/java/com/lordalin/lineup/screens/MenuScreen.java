/*
 * Builds and runs the main menu: a libGDX Stage holding the logo, the play, online, sound,
 * Facebook and remove-ads buttons, a turn-count badge, and several modals that share that stage.
 * The constructor lays everything out relative to the logo and line images, registers Facebook and
 * in-app result callbacks on the platform objects from ScreenManager, then may show a rate prompt
 * and pushes profile data through JedisService on a worker thread. Clicks on the online button
 * route by platform and login mode to LobbyScreen, a login modal or a Facebook login. Background
 * threads read or write JedisService, and any UI change they cause is posted back with
 * Gdx.app.postRunnable.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.enums.InApp;
import com.lordalin.lineup.enums.Provider;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.MultiplayerMatch;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.screens.modals.GenericModal;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.LoginModal;
import com.lordalin.lineup.screens.modals.NotificationsBar;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.ListenersUtil;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.LoginUtils;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;

/**
 * Acts as both the Screen and a fallback InputProcessor. Only the back key is handled here, and
 * every other input method returns false.
 */
public class MenuScreen implements Screen, InputProcessor{
	
	/**
	 * Every actor and modal of this screen is added to this one stage, so the act and draw calls
	 * in render drive all of them.
	 */
	private Stage mStage = new Stage(Tools.getViewport());
	
	private Label mLabelNotifications;
	/**
	 * The badge group holds the box image and the count label. It is shown and hidden only through
	 * fade actions, never through setVisible.
	 */
	private Group mNotifGroup;
	
	private GenericModal mGenericModal;
	private LoadingModal mLoadingModal;
	private NotificationsBar mNotificationsBar;
	private LoginModal mLoginModal;
	/**
	 * Runs after a login completes. It stays null until the online button or showLoginModal
	 * assigns it, and resume passes it to LoginUtils.doResume as it is.
	 */
	private Callback<Object> mEndLoginCallback;
	private ImageButton mBtnSound;
	
	/**
	 * Kept apart from mGenericModal, so the purchase dialogs and the rate or exit dialogs each
	 * keep their own callbacks.
	 */
	private GenericModal mInappModal;
	private ImageButton mRemoveAdsImage;
	/**
	 * Holds the rotated remove-ads caption, which is always hidden together with mRemoveAdsImage.
	 */
	private Group mAdsText;
	
	public MenuScreen(){
		
		Image topSquares = new Image(AssetsHandler.findRegion("top_squares"));
		// Centred horizontally and flush with the top edge; in landscape it is later moved to the
		// left.
		topSquares.setPosition(mStage.getWidth()/2f - topSquares.getWidth()/2f,
				mStage.getHeight() - topSquares.getHeight());
		
		Image bottomSquares = new Image(AssetsHandler.findRegion("bottom_squares"));
		bottomSquares.setPosition(mStage.getWidth()/2f - bottomSquares.getWidth()/2f, 0);
		
		LogUtil.i("Logo texture region is loaded: " + AssetsHandler.assetManager.isLoaded("menu.atlas"));
		
		Image logo = new Image(AssetsHandler.findRegion("logo"));
		logo.setPosition(mStage.getWidth()/2f - logo.getWidth()/2f,
				mStage.getHeight()/2f - logo.getHeight()/2f + Tools.getScreenPixels(40));
		
		Image line = new Image(AssetsHandler.findRegion("line"));
		line.setPosition(mStage.getWidth()/2f - line.getWidth()/2f,
				logo.getY() - Tools.getScreenPixels(50));
		
		ImageButton playBut = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("play")),
				new TextureRegionDrawable(AssetsHandler.findRegion("play_over")));
		// Right-aligned with the logo and sharing its bottom edge.
		playBut.setPosition(logo.getX() + logo.getWidth() - playBut.getWidth(), logo.getY());
		
		playBut.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().pushScreen(new LevelsScreen());
			}
		});
		
		ImageButton facebookButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("facebook")),
				new TextureRegionDrawable(AssetsHandler.findRegion("facebook_over")));
		
		// Sits 25 screen pixels below the line, near its right end. The sound and online buttons
		// chain leftward from this button.
		facebookButton.setPosition(line.getX() + line.getWidth() - facebookButton.getHeight(),
				line.getY() - facebookButton.getHeight() - Tools.getScreenPixels(25));
		
		facebookButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				// With an open Facebook session it shows the friends' scores, else the page.
				if(ScreenManager.getFacebook().isSessionValid())
					ScreenManager.getInstance().pushScreen(new ScoresScreen());
				else
					Gdx.net.openURI("http://www.facebook.com/examplegame");
			}
		});
		
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		// The region name follows the sound state, so a state named X gives menu_sound_x. Both
		// drawables use the same region, and show() rebuilds the style from the current state.
		String soundsStateRegion = "menu_sound_" + soundsState.toString().toLowerCase();
		mBtnSound = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)),
				new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion)));
		mBtnSound.addListener(ListenersUtil.getNotOverMenuSoundsListener("menu_sound_"));
		mBtnSound.setPosition(facebookButton.getX() - mBtnSound.getWidth() - Tools.getScreenPixels(15),
				facebookButton.getY());
		
		// In landscape the squares become two columns. The originals move to x = 10 pixels, the
		// copies start at the original's width plus 38 pixels, and the top row reuses the bottom
		// row's x positions.
		if(Tools.isLandscape()){
			bottomSquares.setX(Tools.getScreenPixels(10));
	
			Image bottomSquares2 = new Image(AssetsHandler.findRegion("bottom_squares"));
			bottomSquares2.setPosition(bottomSquares.getWidth() + 
					Tools.getScreenPixels(38), bottomSquares.getY());
			mStage.addActor(bottomSquares2);
	
			topSquares.setX(bottomSquares.getX());
			
			Image topSquares2 = new Image(AssetsHandler.findRegion("top_squares"));
			topSquares2.setPosition(bottomSquares2.getX(), topSquares.getY());
			mStage.addActor(topSquares2);
		}
		
		ImageButton onlineButton = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("multiplayer")),
				new TextureRegionDrawable(AssetsHandler.findRegion("multiplayer_over")));
		onlineButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doOnlineModeClicked();
			}
		});
		
		// Placed 20 pixels to the left of the sound button, on the same row.
		onlineButton.setPosition(mBtnSound.getX() - onlineButton.getWidth() - Tools.getScreenPixels(20),
				mBtnSound.getY());
		onlineButton.setVisible(true);
		
		mNotifGroup = new Group();
		Image notifBox = new Image(AssetsHandler.findRegion("notifiction_chat"));
		
		BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");
		
		Label.LabelStyle style = new Label.LabelStyle(bmpFontMed, Color.WHITE);
		mLabelNotifications = new Label("", style);
		
		mLabelNotifications.setWrap(true);
		mLabelNotifications.setFontScale(0.7f);
		mLabelNotifications.setAlignment(Align.center);
		// The label fills the box, nudged 5 pixels to the left, with wrapping and centre alignment
		// so the count sits in the middle of the bubble.
		mLabelNotifications.setBounds(-Tools.getScreenPixels(5), 0,
				notifBox.getWidth(), notifBox.getHeight());
		
		// Overlaps the online button's top-left corner: the box starts 20 pixels inside the
		// button's left edge, and its centre sits 18 pixels below the button's top.
		mNotifGroup.setPosition(onlineButton.getX() - notifBox.getWidth() + Tools.getScreenPixels(20),
				onlineButton.getY() + onlineButton.getHeight() - notifBox.getHeight()/2f -
				Tools.getScreenPixels(18));
		
		mNotifGroup.setWidth(notifBox.getWidth());
		mNotifGroup.setHeight(notifBox.getHeight());
		mNotifGroup.addActor(notifBox);
		mNotifGroup.addActor(mLabelNotifications);
		
		// A zero-length fade hides the badge at once. updateNotification fades it in only when a
		// count above zero arrives.
		mNotifGroup.addAction(Actions.fadeOut(0.f));
		
		// Add order is draw order, so the badge, added last here, draws over the online button.
		mStage.addActor(topSquares);
		mStage.addActor(bottomSquares);
		mStage.addActor(logo);
		mStage.addActor(line);
		mStage.addActor(playBut);
		mStage.addActor(onlineButton);
		mStage.addActor(mBtnSound);
		mStage.addActor(facebookButton);
		mStage.addActor(mNotifGroup);
		
		// The modals are built after the menu actors so they sit above them. mLoadingModal is
		// brought to the front again at the end of the constructor.
		mNotificationsBar = new NotificationsBar(mStage);
		mLoadingModal = new LoadingModal(mStage);
		mGenericModal = new GenericModal(mStage);
		mLoginModal = new LoginModal(mStage);
		
		setupAdsResources();
		
		ScreenManager.getNotificationService().proccessMessage(mStage);
		
		// Facebook callbacks are registered only on iOS and Android, and showLoginModal later
		// replaces this one with its own.
		if((Tools.isIOS() || Tools.isAndroid())){
			Callback<Object> fbCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					// Results are Integer codes compared with the IFacebook constants; any other
					// code is ignored.
					int result = (Integer)pCallbackValue;
					if(result == IFacebook.LOGGED_IN){
						LogUtil.i("Callback facebook LOGGED IN");
						// The final login and the screen push run on the render thread, where the
						// stage and the screen stack are used.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								Callback<Object> callback = new Callback<Object>() {
									@Override
									public void onCallback(Object pCallbackValue) {
										new NotificationsBar(mStage).show("Facebook login successfull!", true);
										ScreenManager.getInstance().pushScreen(new LobbyScreen());		
									}
								};
								
								LoginUtils.processFinalLogin(mLoadingModal,callback);
							}
						});
					}else if(result == IFacebook.LOGGED_OUT){
						new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("logout_successful"), true);
					}else if(result == IFacebook.ERROR){
						new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("generic_error"), true);
					}
				}
			};
			ScreenManager.getFacebook().setCallback(fbCallback);
		}
		
		mLoadingModal.toFront();
		checkRateMessage();
		updateMultiplayerInformation();
	}
	
	/**
	 * Runs only with a profile and a login mode that is neither null nor LOGGED_OUT. The
	 * JedisService writes happen on a new thread, so the constructor does not wait for them.
	 */
	public void updateMultiplayerInformation(){
		
		final LoginMode mode = Tools.getLoginMode();
				
		if(Profile.getProfile() != null && (mode != null && !LoginMode.LOGGED_OUT.equals(mode))){
			Thread t = new Thread(){
				@Override
				public void run(){
					Profile profile = Profile.getProfile();
					// The Facebook id to email mapping is written only in FACEBOOK mode and only
					// when the profile has Facebook data.
					if(LoginMode.FACEBOOK.equals(mode) && profile.hasFacebook()){
						//Save facebook data
						JedisService.hset("lineup_facebook_ids", profile.facebookId, profile.emailId);
					}
					
					//Save suggested data
					JedisService.addToOrderedSet("lineup_suggested_ids", 
							System.currentTimeMillis()/1000l, profile.emailId);
					
					// Entries are scored by the current Unix time in seconds. With 53 entries the
					// trim range is 0 to 2, which covers three entries and leaves 50.
					long setLength = JedisService.getSortedSetLength("lineup_suggested_ids");
					if(setLength > 50)
						JedisService.trimOrderedSet("lineup_suggested_ids", 0, (int)setLength-50-1);
				}
			};
			t.start();
		}
	}
	
	
	/**
	 * Counts matches where it is the player's turn and the match is not finished, off the render
	 * thread, then posts the badge update back. For example, three matches, two with myTurn of
	 * which one is finished, give a count of 1, and the badge fades in showing 1. With no profile,
	 * or when logged out, the badge fades out.
	 */
	protected void updateNotification(){
		Thread t = new Thread(){
			@Override
			public void run(){
				LoginMode mode = Tools.getLoginMode();
				
				if(Profile.getProfile() != null && (mode != null && !LoginMode.LOGGED_OUT.equals(mode))){
					Profile profile = Profile.getProfile();
					ArrayList<MultiplayerMatch> multis = JedisService.getAllMultiplayerMatches(profile.emailId);
					// Expired matches are checked on the same fetched list before counting.
					Tools.checkForExpiredMatches(profile, multis);
					
					int ct = 0;
					for (MultiplayerMatch multiplayerMatch : multis) {
						if(multiplayerMatch.myTurn && !multiplayerMatch.finished)
							ct++;
					}					
					
					// The badge is changed on the render thread, which acts on these actors.
					final int count = ct;
					Gdx.app.postRunnable(new Runnable(){
						@Override
						public void run(){
							if(count > 0){
								mNotifGroup.addAction(Actions.fadeIn(0.3f));
								mLabelNotifications.setText("" + count);
							}else
								mNotifGroup.addAction(Actions.fadeOut(0.3f));
						}
					});
				}else
					Gdx.app.postRunnable(new Runnable(){
						@Override
						public void run(){
							mNotifGroup.addAction(Actions.fadeOut(0.3f));
						}
					});
			}};
		t.start();
	}
	
	
	/**
	 * Routes by platform first, then by login mode. On desktop it loads a fixed profile from
	 * JedisService, saves it locally and opens the lobby. Logged-out players get the login modal.
	 * Facebook players open the lobby when the session is valid and start fbLogin otherwise. Every
	 * other mode opens the lobby directly.
	 */
	protected void doOnlineModeClicked(){
		boolean loggedOut = LoginMode.LOGGED_OUT.equals(Tools.getLoginMode());
		Profile.getProfile();
		if(Tools.isDesktop()){
			Profile.toProfile(JedisService.getProfile("player@mail.example")).saveLocal();
			ScreenManager.getInstance().pushScreen(new LobbyScreen());
		}else if(loggedOut){
			mEndLoginCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					ScreenManager.getInstance().pushScreen(new LobbyScreen());
				}
			};
			showLoginModal();
		}else if(LoginMode.FACEBOOK.equals(Tools.getLoginMode())){
			if(ScreenManager.getFacebook().isSessionValid())
				ScreenManager.getInstance().pushScreen(new LobbyScreen());
			else
				fbLogin();
		}
		else
			ScreenManager.getInstance().pushScreen(new LobbyScreen());
	}
	
	
	/**
	 * Shows the rate prompt only when no generic modal is open, the provider is not
	 * AMAZON_APPSTORE, the player has not accepted before, fewer than two appearances are
	 * recorded, the play counter is a multiple of three, and the platform is Android or iOS. A
	 * counter of 0, the default, qualifies, as do 3 and 6.
	 */
	private void checkRateMessage(){
		
		if(!mGenericModal.isShowing()){
			Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
			
			int counter = prefs.getInteger("prefs_counter_played", 0);
			boolean showRate = prefs.getBoolean("prefs_show_rate_message", true);

			int cantAppeared = prefs.getInteger("prefs_show_rate_message_limit", 0);
			boolean maxAppearancesReached = false;
			if(cantAppeared >= 2)
				maxAppearancesReached = true;
			
			LogUtil.i("Rate modal appearances: " + cantAppeared);
			
			boolean canShow = false;
			if((!Provider.AMAZON_APPSTORE.equals(Configuration.provider) &&
					!maxAppearancesReached && showRate) && 
					(counter % 3 == 0 && (Tools.isAndroid() || Tools.isIOS())))
				canShow = true;
			
			if(canShow){
				// Accepting opens the provider's store link and turns the prompt off for good.
				mGenericModal.positiveCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						Gdx.net.openURI(Configuration.provider.uriFree);
						Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
						prefs.putBoolean("prefs_show_rate_message", false);
						prefs.flush();
						mGenericModal.close();
					}
				};
				
				// Declining adds one to the same limit counter that showing the prompt raises. A
				// first prompt that is declined therefore brings the counter from 1 to 2, which
				// reaches the limit.
				mGenericModal.negativeCallback = new Callback<Object>() {
					@Override
					public void onCallback(Object pCallbackValue) {
						Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
						int cant = prefs.getInteger("prefs_show_rate_message_limit", 0);
						cant++;
						prefs.putInteger("prefs_show_rate_message_limit", cant);
						prefs.flush();
						LogUtil.i("Rate modal counter updated to: " + cant);
						mGenericModal.close();
					}
				};
				
				mGenericModal.show(ScreenManager.getLanguagesManager().getString("modal_rate_title"),
						ScreenManager.getLanguagesManager().getString("modal_rate_body", 
								Configuration.provider.name), false, true);
				
				mGenericModal.toFront();
				// Each appearance is counted and flushed right away, so the limit holds even if
				// the player leaves without answering.
				cantAppeared++;
				prefs.putInteger("prefs_show_rate_message_limit", cantAppeared);
				prefs.flush();
			}
		}
	}
	
	/**
	 * Sets the post-login step to opening the lobby and replaces the Facebook callback, so a
	 * Facebook login started here resumes through LoginUtils.doResume. It then hands the stage to
	 * LoginUtils before the modal is shown.
	 */
	private void showLoginModal(){
		mEndLoginCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				ScreenManager.getInstance().pushScreen(new LobbyScreen());
			}
		};
		
		// Without a connection, the modal closes and a notification explains why.
		mLoginModal.noConnectionCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				mLoginModal.close();
				new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("no_internet_connection"), true);
			}
		};
		
		Callback<Object> fbCallback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				int result = (Integer)pCallbackValue;
				if(result == IFacebook.LOGGED_IN){
					LoginUtils.doResume(mLoadingModal,mEndLoginCallback);
				}else if(result == IFacebook.LOGGED_OUT){
					new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("logout_successful"), true);
				}else if(result == IFacebook.ERROR){
					new NotificationsBar(mStage).show(ScreenManager.getLanguagesManager().getString("generic_error"), true);
				}
			}
		};
		ScreenManager.getFacebook().setCallback(fbCallback);
		LoginUtils.stage = mStage;
		LoginUtils.showLoginModal(mLoadingModal, mLoginModal, mEndLoginCallback);
	}
	
	/**
	 * Toggles the session on the render thread: it logs out when a session is valid and logs in
	 * otherwise. It does nothing when Facebook is unavailable.
	 */
	protected void fbLogin(){
		final IFacebook fb = ScreenManager.getFacebook();
		if(fb.isAvailable()){
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					if(fb.isSessionValid())
							fb.logout();
					else
						fb.login();
				}
			});
		}
	}
	
	/**
	 * Builds the remove-ads button in the bottom-left corner with a caption rotated by -45
	 * degrees. The button stays visible only on Android or iOS, with a provider other than
	 * AMAZON_APPSTORE and no recorded purchase. The in-app callback is registered on Android or
	 * iOS with a provider other than AMAZON_APPSTORE, whether or not a purchase is recorded.
	 */
	private void setupAdsResources(){
		mInappModal = new GenericModal(mStage);

		mRemoveAdsImage = new ImageButton(
				new TextureRegionDrawable(AssetsHandler.findRegion("remove_ads")),
				new TextureRegionDrawable(AssetsHandler.findRegion("remove_ads_over")));

		mRemoveAdsImage.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				doInApp();
			}
		});
		
		mRemoveAdsImage.setPosition(0, 0);
		
		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
		
		Label.LabelStyle lblStyle = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label adsLabel = new Label(ScreenManager.getLanguagesManager().getString("remove_ads"), lblStyle);
		adsLabel.setWrap(true);
		adsLabel.setAlignment(Align.center);
		adsLabel.setFontScale(0.8f);
		adsLabel.setBounds(-Tools.getScreenPixels(85), mRemoveAdsImage.getHeight() - Tools.getScreenPixels(230),
				mRemoveAdsImage.getWidth() - Tools.getScreenPixels(40), mRemoveAdsImage.getHeight());
		
		mAdsText = new Group();
		mAdsText.addActor(adsLabel);
		mAdsText.setRotation(-45);
		// The caption ignores touches, so taps reach the button beneath it.
		mAdsText.setTouchable(Touchable.disabled);

		mStage.addActor(mRemoveAdsImage);
		mStage.addActor(mAdsText);
		
		//The in app button is only offered on Android and iOS, and not on Amazon.
		if((Tools.isAndroid() || Tools.isIOS())
				&& !Provider.AMAZON_APPSTORE.equals(Configuration.provider)){
			
			//if in app has been bought then hide the button.
			if(Tools.hasPurchased()){
				mRemoveAdsImage.setVisible(false);
				mAdsText.setVisible(false);
			}
			
			Callback<Object> inAppCallback = new Callback<Object>() {
				@Override
				public void onCallback(Object pCallbackValue) {
					// Closes the loading modal that doInApp opened before the purchase request.
					mLoadingModal.close();
					LogUtil.i("IN APP CALLBACK: "+pCallbackValue);
					// The cast expects the platform to report an InApp value; CANCEL and ERROR
					// both show the failure notice.
					InApp inAppEnum = (InApp)pCallbackValue;
					switch (inAppEnum) {
					case PURCHASE:
						updateToPremium();
					case RESTORE:
					case ALREADY_PURCHASED:
						restorePremium();
						break;
					case CANCEL:
					case ERROR:
						mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("transaction_failed"));
						break;
					default:
						break;
					}
				}
			};
			ScreenManager.getPlatformUtils().setInAppCallback(inAppCallback);
		}
		else{
			//Hide the in app button and its caption.
			mRemoveAdsImage.setVisible(false);
			mAdsText.setVisible(false);
		}
	}
	
	/**
	 * Checks the connection, then billing support, and only then shows the purchase dialog. Each
	 * failed check shows its own notification instead.
	 */
	protected void doInApp(){
		if(ScreenManager.getPlatformUtils().hasInternetConnection()){
			if(ScreenManager.getPlatformUtils().isBillingSupported()){
				// Confirming closes the dialog and shows the loading modal. If requestPurchase
				// throws, the error is shown and the loading modal is closed on the render thread.
				Callback<Object> dialogCallback = new Callback<Object>(){
					@Override
					public void onCallback(
							Object pCallbackValue) {
						mInappModal.close();
						mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));
						try {
							ScreenManager.getPlatformUtils().requestPurchase();
						} catch (Exception e) {
							mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("billing_error"));
							
							Gdx.app.postRunnable(new Runnable(){
								@Override
								public void run() {
									mLoadingModal.close();
								}
							});
						}
					}
				};
				mInappModal.positiveCallback = dialogCallback;
				
				String title = ScreenManager.getLanguagesManager().getString("modal_purchase_title");
				String body = ScreenManager.getLanguagesManager().getString("modal_purchase_body");
				
				mInappModal.toFront();
				
				// iOS shows a dedicated dialog with a restore option; other platforms show the
				// plain purchase dialog.
				if(Tools.isIOS()){
					mInappModal.restoreCallback = new Callback<Object>() {
						@Override
						public void onCallback(
								Object pCallbackValue) {
							mInappModal.close();
							try {
								ScreenManager.getPlatformUtils().restorePurchase();
							} catch (Exception e) {
								mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("billing_error"));
							}
						}
					};
					mInappModal.showInAppIOS();	
					
				}else{
					mInappModal.show(title, body, false);
				}
				
			}
			else{
				LogUtil.e("Billing not supported");
				mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("billing_error"));
			}
		}else{
			mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("modal_no_conection_title"));
		}
	}
	
	/**
	 * Stores the purchase marker as Tools.MD5 of a fixed string, or the string itself when hashing
	 * returns null, then hides the button and its caption.
	 */
	protected void restorePremium() {
		String hash = Tools.MD5("1912");
		if(hash == null)
			hash = "1912";
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();
		mRemoveAdsImage.setVisible(false);
		mAdsText.setVisible(false);
	}
	
	/**
	 * Stores the same marker as restorePremium, shows a closing dialog whose only action closes
	 * it, and hides the remove-ads controls.
	 */
	protected void updateToPremium(){
		String hash = Tools.MD5("1912");
		if(hash == null)
			hash = "1912";
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putString("prefs_purchased", hash);
		prefs.flush();
		
		mInappModal.positiveCallback = new Callback<Object>(){
			@Override
			public void onCallback(
					Object pCallbackValue) {
				mInappModal.close();
			}
		};
		
		String body = ScreenManager.getLanguagesManager().getString("modal_purchase_exit_body");
		
		mInappModal.toFront();
		mInappModal.show(ScreenManager.getLanguagesManager().getString("modal_purchase_exit_title"), body, false);
		
		mRemoveAdsImage.setVisible(false);
		mAdsText.setVisible(false);
	}
	

	/**
	 * Only BACK is consumed. It closes the first open modal in the order generic, in-app, login;
	 * with none open, it asks whether to exit. Clearing negativeCallback drops any callback left
	 * over from the rate prompt.
	 */
	@Override
	public boolean keyDown(int keycode) {
		boolean consumed = false;
		if(keycode == Keys.BACK){
			consumed = true;
			if(mGenericModal.isShowing())
				mGenericModal.close();
			else if(mInappModal.isShowing())
				mInappModal.close();
			else if(mLoginModal.isShowing())
				mLoginModal.close();
			else{
				mGenericModal.toFront();
				
				mGenericModal.positiveCallback = new Callback<Object>(){
					@Override
					public void onCallback(Object pCallbackValue) {
						Gdx.app.exit();
					}};
				mGenericModal.negativeCallback = null;
				mGenericModal.show(ScreenManager.getLanguagesManager().getString("modal_exit_title"),
						ScreenManager.getLanguagesManager().getString("modal_exit_body"), false);
			}
		}
		return consumed;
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
	
	/**
	 * Clears to a dark background, advances and draws the stage, then refreshes the badge when the
	 * service flags it. The flag is cleared so that one request gives one refresh.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.09803922f,0.10980392f,0.14901961f,1f);
		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		mStage.act(delta);
		mStage.draw();
		
		if(ScreenManager.getService() != null && ScreenManager.getService().refreshScreen()){
			updateNotification();
			ScreenManager.getService().setRefresh(false);
		}
	}
	
	@Override
	public void resize(int width, int height) {	}

	/**
	 * The stage comes first in the multiplexer, so its actors get events before keyDown here. The
	 * sound button style is rebuilt from the current sound state. A pending goToLobby request
	 * opens the lobby once and is then cleared; otherwise the badge is refreshed.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance().getState();
		String soundsStateRegion = "menu_sound_" + soundsState.toString().toLowerCase();
		
		Drawable drawUp = new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion));
		Drawable drawDown = new TextureRegionDrawable(AssetsHandler.findRegion(soundsStateRegion));
		
		mBtnSound.setStyle(new ImageButton.ImageButtonStyle(null, null, null, drawUp, drawDown, null));
		SoundsPlayer.getInstance().playMenuMusic();
		
		if(ScreenManager.goToLobby){
			ScreenManager.getInstance().pushScreen(new LobbyScreen());
			ScreenManager.goToLobby = false;
		}else
			updateNotification();
	}
	
	@Override
	public void hide() {
		// Stops any running notification bar action when another screen takes over.
		mNotificationsBar.cancelAction();
	}
	
	@Override
	public void pause() {
		// pause and resume switch the in-game flag and the menu music together.
		ScreenManager.setUserInGame(false);
		SoundsPlayer.getInstance().pauseMenuMusic();
	}
	
	@Override
	public void resume() {	
		ScreenManager.setUserInGame(true);
		SoundsPlayer.getInstance().playMenuMusic();
		
		// An open loading modal is closed before LoginUtils.doResume receives the current
		// mEndLoginCallback, which may still be null.
		if(mLoadingModal.isShowing())
			mLoadingModal.close();
		
		LoginUtils.doResume(mLoadingModal, mEndLoginCallback);
	}

	@Override
	public void dispose() {
		// Disposes the one stage that holds every actor and modal of this screen.
		mStage.dispose();
	}
	
}
