/*
 * Runs the player's profile screen on a libGDX Stage. The screen shows the avatar, an editable
 * name, four stat boxes (wins, ties, total, efficiency), a notifications toggle, and logout, back
 * and invite buttons. The constructor lays out actors from the top of the stage downward, using
 * screen-pixel offsets from Tools. It then calls updateProfile, which reads the remote profile on
 * a background thread and posts label updates back to the render thread. hide() and pause() call
 * saveProfile, which writes the typed name on another thread. Both of those threads lock on this
 * screen instance, because they share mProfile.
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
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.model.LoginMode;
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

public class ProfileScreen
implements Screen, InputProcessor {
	/**
	 * Longest name the field accepts, and the length saveProfile cuts a longer saved name down to.
	 */
	private static final int MAX_LENGTH = 20;
	/**
	 * Built on the shared viewport from Tools; every actor of this screen is added here, and
	 * dispose() frees it.
	 */
	private Stage mStage = new Stage(Tools.getViewport());
	private Label.LabelStyle mLblStyleWhite;
	/**
	 * Starts as the locally stored profile. updateProfile's thread may replace it with the parsed
	 * remote copy, and saveProfile's thread writes its name; both do so under the lock on this
	 * screen.
	 */
	private Profile mProfile;
	private Image mFrameAvatar;
	private Image mImageAvatar;
	/**
	 * The four value labels are fields so that updateProfile can reset their text after the remote
	 * read; their caption labels stay local to the constructor.
	 */
	private Label mWinsText;
	private Label mTiesText;
	private Label mTotalText;
	private Label mEfText;
	/**
	 * Current state of the notifications toggle; it is read from preferences in the constructor
	 * and written back on each change.
	 */
	protected boolean mNotifOn;
	/**
	 * Shared by updateProfile and logout. Each shows it before starting its thread and closes it
	 * later through postRunnable.
	 */
	private LoadingModal mLoadingModal;

	public ProfileScreen() {
		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
		BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");
		// Changes the font data itself rather than a label style, so it applies to every label
		// drawn with this font object, including the ones built below.
		bmpFontMed.getData().ascent = Tools.getScreenPixels(5.0f);
		this.mLblStyleWhite = new Label.LabelStyle(bmpFont, Color.WHITE);
		Label.LabelStyle lblStyleBoldWhite = new Label.LabelStyle(bmpFontMed, Color.WHITE);
		Image stripe = new Image(AssetsHandler.findRegion("stripe"));
		stripe.setScaleX(2.5f);
		// Scaling leaves getWidth unchanged, so the drawn width is width * 2.5, and the left edge
		// is half of that left of center. For example, with a 720 wide stage and a 200 wide
		// stripe, x = 360 - 250 = 110.
		stripe.setPosition(this.mStage.getWidth() / 2.0f - stripe.getWidth() * 2.5f / 2.0f, this.mStage.getHeight() - Tools.getScreenPixels(130.0f));
		Label title = new Label(ScreenManager.getLanguagesManager().getString("profile"), lblStyleBoldWhite);
		title.setFontScale(1.4f);
		title.setPosition(this.mStage.getWidth() / 2.0f - title.getWidth() * 1.4f / 2.0f, stripe.getY() + Tools.getScreenPixels(35.0f));
		title.setTouchable(Touchable.disabled);
		stripe.setTouchable(Touchable.disabled);
		this.mProfile = Profile.getProfile();
		this.mFrameAvatar = new Image(AssetsHandler.findRegion("frame"));
		this.mFrameAvatar.setPosition(Tools.getScreenPixels(70.0f), stripe.getY() - this.mFrameAvatar.getHeight() - Tools.getScreenPixels(60.0f));
		// The avatar region is looked up by the name stored in the profile; updateProfile may
		// later load the Facebook picture into this same Image.
		this.mImageAvatar = new Image(AssetsHandler.findRegion(this.mProfile.avatar));
		this.mImageAvatar.setScale(1.55f);
		// Centers the avatar, which scales 1.55 from its lower-left corner, inside the frame. On
		// each axis it takes the frame's center minus half of the scaled size.
		this.mImageAvatar.setPosition(this.mFrameAvatar.getX() + this.mFrameAvatar.getWidth() / 2.0f - this.mImageAvatar.getWidth() * 1.55f / 2.0f, this.mFrameAvatar.getY() + this.mFrameAvatar.getHeight() / 2.0f - this.mImageAvatar.getHeight() * 1.55f / 2.0f);
		// addTextField positions its input box from mFrameAvatar, so it must run after the frame
		// has been placed.
		this.addTextField();
		Image winsBox = new Image(AssetsHandler.findRegion("box_stats"));
		// The stat boxes form a 2x2 grid. The left column ends 10 px left of center and the right
		// column starts 10 px right of it; the second row sits 20 px below the first.
		winsBox.setPosition(this.mStage.getWidth() / 2.0f - winsBox.getWidth() - Tools.getScreenPixels(10.0f), this.mFrameAvatar.getY() - winsBox.getHeight() - Tools.getScreenPixels(30.0f));
		Image tiesBox = new Image(AssetsHandler.findRegion("box_stats"));
		tiesBox.setPosition(this.mStage.getWidth() / 2.0f + Tools.getScreenPixels(10.0f), winsBox.getY());
		Image totalBox = new Image(AssetsHandler.findRegion("box_stats"));
		totalBox.setPosition(winsBox.getX(), winsBox.getY() - totalBox.getHeight() - Tools.getScreenPixels(20.0f));
		Image efBox = new Image(AssetsHandler.findRegion("box_stats"));
		efBox.setPosition(tiesBox.getX(), totalBox.getY());
		this.mWinsText = new Label(String.valueOf(this.mProfile.totalWon), lblStyleBoldWhite);
		this.mWinsText.setWrap(true);
		this.mWinsText.setFontScale(1.6f);
		this.mWinsText.setAlignment(Align.center);
		// Value and caption share the box's bounds. The value is centered and raised 15 px, while
		// the caption is bottom-aligned and raised 30 px, so the two don't overlap.
		this.mWinsText.setBounds(winsBox.getX(), winsBox.getY() + Tools.getScreenPixels(15.0f), winsBox.getWidth(), winsBox.getHeight());
		Label winsStaticText = new Label(Tools.getString("wins"), lblStyleBoldWhite);
		winsStaticText.setWrap(true);
		winsStaticText.setFontScale(0.7f);
		winsStaticText.setAlignment(Align.center | Align.bottom);
		winsStaticText.setBounds(winsBox.getX(), winsBox.getY() + Tools.getScreenPixels(30.0f), winsBox.getWidth(), winsBox.getHeight());
		this.mTiesText = new Label(String.valueOf(this.mProfile.totalTies), lblStyleBoldWhite);
		this.mTiesText.setWrap(true);
		this.mTiesText.setFontScale(1.6f);
		this.mTiesText.setAlignment(Align.center);
		this.mTiesText.setBounds(tiesBox.getX(), tiesBox.getY() + Tools.getScreenPixels(15.0f), winsBox.getWidth(), tiesBox.getHeight());
		Label tiesStaticText = new Label(Tools.getString("ties"), lblStyleBoldWhite);
		tiesStaticText.setWrap(true);
		tiesStaticText.setFontScale(0.7f);
		tiesStaticText.setAlignment(Align.center | Align.bottom);
		tiesStaticText.setBounds(tiesBox.getX(), tiesBox.getY() + Tools.getScreenPixels(30.0f), tiesBox.getWidth(), tiesBox.getHeight());
		this.mTotalText = new Label(String.valueOf(this.mProfile.totalPlayed), lblStyleBoldWhite);
		this.mTotalText.setWrap(true);
		this.mTotalText.setFontScale(1.6f);
		this.mTotalText.setAlignment(Align.center);
		this.mTotalText.setBounds(totalBox.getX(), totalBox.getY() + Tools.getScreenPixels(15.0f), totalBox.getWidth(), totalBox.getHeight());
		Label totalStaticText = new Label(Tools.getString("total"), lblStyleBoldWhite);
		totalStaticText.setWrap(true);
		totalStaticText.setFontScale(0.7f);
		totalStaticText.setAlignment(Align.center | Align.bottom);
		totalStaticText.setBounds(totalBox.getX(), totalBox.getY() + Tools.getScreenPixels(30.0f), totalBox.getWidth(), totalBox.getHeight());
		// Efficiency is computed by the profile from its own counts and shown with a percent sign;
		// updateProfile repeats this after a refresh.
		this.mEfText = new Label(String.valueOf(this.mProfile.getLocalEficciency()) + "%", lblStyleBoldWhite);
		this.mEfText.setWrap(true);
		this.mEfText.setFontScale(1.6f);
		this.mEfText.setAlignment(Align.center);
		this.mEfText.setBounds(efBox.getX(), efBox.getY() + Tools.getScreenPixels(15.0f), efBox.getWidth(), efBox.getHeight());
		Label efStaticText = new Label(Tools.getString("efficiency"), lblStyleBoldWhite);
		efStaticText.setWrap(true);
		efStaticText.setFontScale(0.7f);
		efStaticText.setAlignment(Align.center | Align.bottom);
		efStaticText.setBounds(efBox.getX(), efBox.getY() + Tools.getScreenPixels(30.0f), efBox.getWidth(), efBox.getHeight());
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.up = new TextureRegionDrawable(AssetsHandler.findRegion("logout"));
		style.down = new TextureRegionDrawable(AssetsHandler.findRegion("logout_over"));
		style.font = bmpFontMed;
		TextButton logoutButton = new TextButton("Logout", style);
		logoutButton.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ProfileScreen.this.logout();
			}
		});
		// init() is called again in render() after the platform reports a back-key press.
		ScreenManager.getPlatformUtils().init();
		// Only x is set here; y waits until the notifications row has been placed below the stat
		// boxes.
		logoutButton.setX(this.mStage.getWidth() / 2.0f - logoutButton.getWidth() / 2.0f);
		Label notifStaticText = new Label(Tools.getString("notifications"), lblStyleBoldWhite);
		notifStaticText.setPosition(logoutButton.getX(), efBox.getY() - notifStaticText.getHeight() - Tools.getScreenPixels(70.0f));
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		// getBoolean returns false when the key was never stored, so the toggle starts at off on
		// first run.
		this.mNotifOn = prefs.getBoolean("prefs_notifications");
		// The stored flag decides which of the two buttons shows the selected region; the other
		// shows the plain one.
		final Image btnNotifOn = new Image(AssetsHandler.findRegion(this.mNotifOn ? "small_btn_selected" : "small_btn"));
		final Image btnNotifOff = new Image(AssetsHandler.findRegion(this.mNotifOn ? "small_btn" : "small_btn_selected"));
		btnNotifOn.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// A click on the button that is already selected does nothing: no sound and no
				// write.
				if (!ProfileScreen.this.mNotifOn) {
					Tools.playGenericClick();
					ProfileScreen.this.mNotifOn = true;
					btnNotifOn.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("small_btn_selected")));
					btnNotifOff.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("small_btn")));
					prefs.putBoolean("prefs_notifications", ProfileScreen.this.mNotifOn);
					// flush() writes the changed preference to storage at once, so the choice
					// survives even if the app is closed right after.
					prefs.flush();
				}
			}
		});
		btnNotifOn.setPosition(notifStaticText.getX() + notifStaticText.getWidth() + Tools.getScreenPixels(20.0f), notifStaticText.getY() - Tools.getScreenPixels(15.0f));
		btnNotifOff.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (ProfileScreen.this.mNotifOn) {
					Tools.playGenericClick();
					ProfileScreen.this.mNotifOn = false;
					btnNotifOff.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("small_btn_selected")));
					btnNotifOn.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("small_btn")));
					prefs.putBoolean("prefs_notifications", ProfileScreen.this.mNotifOn);
					prefs.flush();
				}
			}
		});
		btnNotifOff.setPosition(btnNotifOn.getX() + btnNotifOn.getWidth() + Tools.getScreenPixels(20.0f), btnNotifOn.getY());
		Label.LabelStyle lblStyleBold = new Label.LabelStyle(bmpFontMed, Color.WHITE);
		Label offLabel = new Label(Tools.getString("off"), lblStyleBold);
		offLabel.setFontScale(0.8f);
		offLabel.setPosition(btnNotifOff.getX() + btnNotifOff.getWidth() / 2.0f - offLabel.getWidth() * 0.8f / 2.0f, btnNotifOff.getY() + btnNotifOff.getHeight() / 2.0f - offLabel.getHeight() * 0.8f / 2.0f - Tools.getScreenPixels(5.0f));
		offLabel.setTouchable(Touchable.disabled);
		Label onLabel = new Label(Tools.getString("on"), lblStyleBold);
		onLabel.setFontScale(0.8f);
		onLabel.setPosition(btnNotifOn.getX() + btnNotifOn.getWidth() / 2.0f - onLabel.getWidth() * 0.8f / 2.0f, btnNotifOn.getY() + btnNotifOn.getHeight() / 2.0f - onLabel.getHeight() * 0.8f / 2.0f - Tools.getScreenPixels(5.0f));
		onLabel.setTouchable(Touchable.disabled);
		// Back pops this screen off the ScreenManager stack, the same action the Back key takes in
		// keyDown.
		ImageButton backImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("back")), new TextureRegionDrawable(AssetsHandler.findRegion("back_over")));
		backImage.setPosition(Tools.getScreenPixels(20.0f), this.mStage.getHeight() - backImage.getHeight() - Tools.getScreenPixels(10.0f));
		backImage.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().popScreen();
			}
		});
		// Logout goes 60 px below the notifications row; on iOS this is moved again after the row
		// is hidden.
		logoutButton.setY(notifStaticText.getY() - logoutButton.getHeight() - Tools.getScreenPixels(60.0f));
		ImageButton fbInviteImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("fb_invite")), new TextureRegionDrawable(AssetsHandler.findRegion("fb_invite_over")));
		fbInviteImage.setPosition(this.mStage.getWidth() - fbInviteImage.getWidth() - Tools.getScreenPixels(20.0f), this.mStage.getHeight() - fbInviteImage.getHeight() - Tools.getScreenPixels(15.0f));
		fbInviteImage.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ProfileScreen.this.doFriendsAppRequest();
			}
		});
		// The invite button only makes sense for Facebook logins
		if (!LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
			fbInviteImage.setVisible(false);
		}
		this.mStage.addActor(title);
		this.mStage.addActor(stripe);
		this.mStage.addActor(this.mImageAvatar);
		this.mStage.addActor(this.mFrameAvatar);
		this.mStage.addActor(winsBox);
		this.mStage.addActor(this.mWinsText);
		this.mStage.addActor(winsStaticText);
		this.mStage.addActor(tiesBox);
		this.mStage.addActor(this.mTiesText);
		this.mStage.addActor(tiesStaticText);
		this.mStage.addActor(totalBox);
		this.mStage.addActor(this.mTotalText);
		this.mStage.addActor(totalStaticText);
		this.mStage.addActor(efBox);
		this.mStage.addActor(this.mEfText);
		this.mStage.addActor(efStaticText);
		this.mStage.addActor(notifStaticText);
		this.mStage.addActor(logoutButton);
		this.mStage.addActor(backImage);
		this.mStage.addActor(btnNotifOn);
		this.mStage.addActor(btnNotifOff);
		this.mStage.addActor(offLabel);
		this.mStage.addActor(onLabel);
		this.mStage.addActor(fbInviteImage);
		// Built on the stage after all other actors, so its widgets are drawn above them;
		// updateProfile, called next, shows it at once.
		this.mLoadingModal = new LoadingModal(this.mStage);
		this.updateProfile();
		// No notification toggle on iOS; move the logout button up instead
		if (Tools.isIOS()) {
			onLabel.setVisible(false);
			offLabel.setVisible(false);
			btnNotifOff.setVisible(false);
			btnNotifOn.setVisible(false);
			notifStaticText.setVisible(false);
			// With the row hidden, logout takes its place, 30 px below the hidden caption's
			// position.
			logoutButton.setY(notifStaticText.getY() - Tools.getScreenPixels(30.0f));
		}
	}

	/**
	 * Loads the player's friends through the Facebook interface. In the callback, JedisService
	 * returns those friends as game users, and the ones with no profile are joined into one id
	 * string by Tools and sent an app request. The callback runs on whatever thread loadFriends
	 * calls it from.
	 */
	protected void doFriendsAppRequest() {
		Callback<Object> callback = new Callback<Object>(){

			@Override
			public void onCallback(Object pCallbackValue) {
				// The callback value must be an ArrayList, or this cast throws.
				ArrayList<User> fbUsers = (ArrayList) pCallbackValue;
				ArrayList<User> fbFriends = JedisService.getFacebookUsers(fbUsers);
				ArrayList<User> nonLineupFriends = new ArrayList<>();
				// Invite only friends that have no profile in the game yet
				for (User user : fbFriends) {
					if (user.profile != null) continue;
					nonLineupFriends.add(user);
				}
				String nonLfIds = Tools.getNonLineupFriendsAsString(nonLineupFriends);
				ScreenManager.getFacebook().sendAppRequest(nonLfIds);
			}
		};
		ScreenManager.getFacebook().loadFriends(callback);
	}

	/**
	 * Shows the loading modal and starts a thread that reads the profile by email id. On success
	 * it replaces mProfile, stores it locally, starts loading the Facebook picture, and posts the
	 * new label texts. On failure it only closes the modal. Actors are touched only inside
	 * postRunnable, on the render thread. Called from the constructor and from resume().
	 */
	private void updateProfile() {
		this.mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));
		Thread t = new Thread(){

			@Override
			public void run() {
				// Locked with saveProfile()'s thread, so a refresh that replaces mProfile can't come
				// between a save's change of the name and its writes.
				synchronized (ProfileScreen.this) {
					String prof = JedisService.getProfile(ProfileScreen.this.mProfile.emailId);
					// When the remote profile can't be read, the modal is closed on the render
					// thread and the labels keep the values from the local profile loaded in the
					// constructor.
					if (prof == null) {
						Gdx.app.postRunnable(new Runnable(){

							@Override
							public void run() {
								ProfileScreen.this.mLoadingModal.close();
							}
						});
					} else {
						// The parsed remote profile replaces the in-memory one, and saveLocal then
						// overwrites the local copy with it.
						ProfileScreen.this.mProfile = Profile.toProfile(prof);
						ProfileScreen.this.mProfile.saveLocal();
						LogUtil.i("Local profile updated from redis.");
						if (ProfileScreen.this.mProfile.hasFacebook()) {
							Tools.loadFacebookImage(ProfileScreen.this.mProfile.facebookId, ProfileScreen.this.mImageAvatar, null);
						}
						Gdx.app.postRunnable(new Runnable(){

							@Override
							public void run() {
								ProfileScreen.this.mLoadingModal.close();
								// Only the stat labels are refreshed; the name field keeps the
								// text it was given in addTextField.
								ProfileScreen.this.mWinsText.setText(String.valueOf(ProfileScreen.this.mProfile.totalWon));
								ProfileScreen.this.mTiesText.setText(String.valueOf(ProfileScreen.this.mProfile.totalTies));
								ProfileScreen.this.mTotalText.setText(String.valueOf(ProfileScreen.this.mProfile.totalPlayed));
								ProfileScreen.this.mEfText.setText(String.valueOf(ProfileScreen.this.mProfile.getLocalEficciency()) + "%");
							}
						});
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Builds the name editor to the right of the avatar frame. It adds a background image, a
	 * TextField named "name" that saveProfile finds by that name, and a login message below it
	 * chosen by login mode.
	 */
	private void addTextField() {
		BitmapFont bmpFontBold = AssetsHandler.findBitmapFont("klavika_med");
		TextureAtlas.AtlasRegion region = AssetsHandler.findRegion("profile_input");
		Image inputImage = new Image(region);
		inputImage.setPosition(this.mFrameAvatar.getX() + this.mFrameAvatar.getWidth() + Tools.getScreenPixels(10.0f), this.mFrameAvatar.getY() + this.mFrameAvatar.getHeight() - inputImage.getHeight() - Tools.getScreenPixels(20.0f));
		TextField.TextFieldStyle tFstyle = new TextField.TextFieldStyle();
		tFstyle.font = bmpFontBold;
		tFstyle.fontColor = new Color(0.9372549f, 0.1882353f, 0.34901962f, 1.0f);
		tFstyle.cursor = new TextureRegionDrawable(AssetsHandler.findRegion("cursor"));
		float width = region.getRegionWidth();
		float height = region.getRegionHeight();
		TextField textFieldName = new TextField(this.mProfile.name, tFstyle);
		textFieldName.setName("name");
		// The field is 40 px narrower than its background and shifted 20 px right, leaving 20 px
		// padding on each side.
		textFieldName.setWidth(width - Tools.getScreenPixels(40.0f));
		textFieldName.setHeight(height);
		textFieldName.setPosition(inputImage.getX() + Tools.getScreenPixels(20.0f), inputImage.getY());
		textFieldName.setMaxLength(MAX_LENGTH);
		// Disabled for Facebook profiles so typing is blocked, while the click listener below
		// still runs and shows a notice.
		textFieldName.setDisabled(this.mProfile.hasFacebook());
		textFieldName.addListener(new ClickListener(){

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (ProfileScreen.this.mProfile.hasFacebook()) {
					new NotificationsBar(ProfileScreen.this.mStage).show(ScreenManager.getLanguagesManager().getString("name_denied_fb"), true);
				} else if (Tools.isIOS()) {
					// On iOS the name is edited through a native input dialog
					Callback<Object> callbackPos = new Callback<Object>(){

						@Override
						public void onCallback(Object pCallbackValue) {
							LogUtil.i("Callback positive: " + pCallbackValue);
							String value = (String)pCallbackValue;
							// Names under 5 characters after trimming are refused with a notice,
							// and the field keeps its old text. For example, " abc " trims to 3
							// and is refused, while "abcde" is accepted. The untrimmed value is
							// what gets set.
							if (value.trim().length() < 5) {
								new NotificationsBar(ProfileScreen.this.mStage).show(ScreenManager.getLanguagesManager().getString("name_validation_length"), true);
							} else {
								textFieldName.setText(value);
							}
							// Keyboard focus is cleared whether the name was accepted or refused.
							ProfileScreen.this.mStage.setKeyboardFocus(null);
						}
					};
					ScreenManager.getPlatformUtils().showInputModal(ScreenManager.getLanguagesManager().getString("type_name"), ScreenManager.getLanguagesManager().getString("ok_low"), ScreenManager.getLanguagesManager().getString("cancel_low"), textFieldName.getText(), callbackPos, null);
				}
			}
		});
		textFieldName.setTextFieldListener(new TextField.TextFieldListener(){

			@Override
			public void keyTyped(TextField textField, char key) {
				// Runs after each key and only shows notices; it never blocks input. A trimmed
				// length of exactly 4 warns, which matches saveProfile keeping only names over 4
				// characters. So "abcd" warns, while "abc" and "abcde" do not.
				if ("".equals(textField.getText().trim())) {
					new NotificationsBar(ProfileScreen.this.mStage).show(ScreenManager.getLanguagesManager().getString("name_validation_blank"), true);
				} else if (textField.getText().trim().length() == 4) {
					new NotificationsBar(ProfileScreen.this.mStage).show(ScreenManager.getLanguagesManager().getString("name_validation_length"), true);
				}
			}
		});
		// For any mode other than the three cases below, such as LOGGED_OUT, mge stays empty and
		// the label shows nothing.
		String mge = "";
		LoginMode mode = Tools.getLoginMode();
		switch (mode) {
			case FACEBOOK: {
				mge = Tools.getString("fb_loggedin_message");
				break;
			}
			case GOOGLE_PLAY_SERVICES: {
				mge = Tools.getString("email_loggedin_message", this.mProfile.emailId);
				break;
			}
			case GUEST: {
				mge = Tools.getString("guest_loggedin_message");
			}
		}
		Label labelLogin = new Label(mge, this.mLblStyleWhite);
		labelLogin.setWrap(true);
		labelLogin.setAlignment(Align.left);
		labelLogin.setFontScale(0.6f);
		// y uses the label's own height at scale 0.6, read before the bounds are set. The box is
		// 100 px tall and as wide as the stage minus the frame width and 70 px.
		labelLogin.setBounds(inputImage.getX() + Tools.getScreenPixels(5.0f), inputImage.getY() - labelLogin.getHeight() * 0.6f - Tools.getScreenPixels(70.0f), this.mStage.getWidth() - this.mFrameAvatar.getWidth() - Tools.getScreenPixels(70.0f), Tools.getScreenPixels(100.0f));
		this.mStage.addActor(labelLogin);
		this.mStage.addActor(inputImage);
		this.mStage.addActor(textFieldName);
	}

	/**
	 * On a background thread, a Facebook login first has the SDK logout posted to the render
	 * thread. The profile is then saved locally and its Facebook id removed from the
	 * "lineup_facebook_ids" hash. For every mode, the user is then marked logged out in
	 * preferences. Last, on the render thread, the modal closes and doublePopScreen runs.
	 */
	protected void logout() {
		this.mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));
		Thread t = new Thread(){

			@Override
			public void run() {
				Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
				if (LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
					final IFacebook fb = ScreenManager.getFacebook();
					Gdx.app.postRunnable(new Runnable(){

						@Override
						public void run() {
							fb.logout();
						}
					});
					// Runs on this thread right after posting fb.logout(), so it does not wait for
					// that logout to run.
					ProfileScreen.this.mProfile.saveLocal();
					JedisService.hdel("lineup_facebook_ids", ProfileScreen.this.mProfile.facebookId);
				}
				// These preference writes run for every login mode, not only Facebook.
				prefs.putBoolean("prefs_logged_in", false);
				prefs.putString("prefs_login_mode", LoginMode.LOGGED_OUT.toString());
				prefs.flush();
				Gdx.app.postRunnable(new Runnable(){

					@Override
					public void run() {
						ProfileScreen.this.mLoadingModal.close();
						ScreenManager.getInstance().doublePopScreen();
					}
				});
			}
		};
		t.start();
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean handled = false;
		// Android back key
		if (keycode == Keys.BACK) {
			ScreenManager.getInstance().popScreen();
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean keyUp(int keycode) {
		// This and the callbacks below return false, so the multiplexer treats those events as
		// unhandled.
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
		Gdx.gl.glClearColor(0.09411765f, 0.09411765f, 0.14901961f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		// act() runs before draw() so actions and listeners update the actors before they are
		// drawn for this frame.
		this.mStage.act(delta);
		this.mStage.draw();
		// Checked every frame. Once the platform reports a back press, keyboard focus is dropped
		// and init() is called again, as in the constructor.
		if (ScreenManager.getPlatformUtils().isKeyBackPressed()) {
			this.mStage.setKeyboardFocus(null);
			ScreenManager.getPlatformUtils().init();
		}
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
		// The stage comes before this screen in the multiplexer, so its widgets get each event
		// first.
		Gdx.input.setInputProcessor(new InputMultiplexer(this.mStage, this));
	}

	@Override
	public void hide() {
		// Saves the typed name each time ScreenManager hides this screen.
		this.saveProfile();
	}

	@Override
	public void pause() {
		// On app pause the user is marked out of game, menu music pauses and the name is saved;
		// resume() reverses the first two and reads the profile again.
		ScreenManager.setUserInGame(false);
		SoundsPlayer.getInstance().pauseMenuMusic();
		this.saveProfile();
	}

	@Override
	public void resume() {
		ScreenManager.setUserInGame(true);
		SoundsPlayer.getInstance().playMenuMusic();
		this.updateProfile();
	}

	@Override
	public void dispose() {
		this.mStage.dispose();
	}

	/**
	 * Copies the typed name into mProfile on a background thread when it is over 4 characters
	 * after trimming, cut to MAX_LENGTH. Non-Facebook profiles are then written locally and to
	 * Redis; for Facebook logins only the in-memory name changes.
	 */
	private void saveProfile() {
		// The field is found here, on the render thread: a screen left with Back is disposed (its
		// stage cleared) right after hide(), before the thread runs.
		final TextField nameField = this.mStage.getRoot().findActor("name");
		Thread t = new Thread(){

			@Override
			public void run() {
				// Locked with updateProfile()'s thread, see there.
				synchronized (ProfileScreen.this) {
					// If the field can't be found it is null here, and nothing is saved; names of
					// 4 or fewer trimmed characters are skipped too.
					if (!"".equals(nameField) && nameField != null && nameField.getText().trim().length() > 4) {
						String name = nameField.getText().trim();
						if (name.length() > MAX_LENGTH) {
							// For example, a 25-character trimmed name keeps its first 20
							// characters.
							name = name.substring(0, MAX_LENGTH);
						}
						ProfileScreen.this.mProfile.name = name;
						if (!LoginMode.FACEBOOK.equals(Tools.getLoginMode())) {
							ProfileScreen.this.mProfile.saveLocal();
							ProfileScreen.this.mProfile.saveInRedis();
						}
					}
				}
			}
		};
		t.start();
	}

}
