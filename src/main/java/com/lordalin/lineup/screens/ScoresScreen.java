/*
 * Builds a friends leaderboard screen: a scrolling list of ranked players, a fixed bottom bar for
 * the signed-in player, and back and logout controls. The constructor lays out the static actors,
 * builds the bottom bar, then starts loadScores, which fetches scores over HTTP. When they arrive
 * they are sorted in descending order, and a posted runnable rebuilds the rows and fills in the
 * player's score and position. Each avatar is fetched on its own thread and swapped in on the
 * render thread. Its texture is recorded in mTextures so that dispose can free it along with the
 * stage.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.model.User;
import com.lordalin.lineup.screens.modals.LoadingModal;
import com.lordalin.lineup.screens.modals.NotificationsBar;
import com.lordalin.lineup.services.WebService;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.ImageUtils;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Acts as both the libGDX screen and a fallback input processor, which show() places after the
 * stage so that the back key can pop the screen.
 */
public class ScoresScreen implements Screen, InputProcessor {
	
	private Stage mStage;
	
	private ArrayList<User> mUsers;

	private LabelStyle mLblStyle,mLblStyleBold;

	private Table mTable;

	private ScrollPane mPanel;

	/**
	 * Bottom edge of the scroll pane. It equals the bottom stripe's y, so rows scroll between the
	 * two stripes.
	 */
	private float mInitPaneY;

	private float mPaneHeight;

	private LoadingModal mLoadingModal;
	
	private NotificationsBar mNotificationsBar;

	/**
	 * Starts as "-" and is set once scores load, or stays "-" if the player has no score.
	 */
	private Label mScoreLabelDyn;
	
	private Label mPosLabelDyn;

	/**
	 * The signed-in player from Tools.getUser(). It is used for the bottom bar and matched by
	 * facebookId when ranking.
	 */
	private User mUser;
	
	protected int mScore;
	
	/**
	 * Textures of the cropped avatars, released in dispose().
	 */
	private ArrayList<Texture> mTextures = new ArrayList<Texture>();
	
	public ScoresScreen() {
		// The stage uses the shared viewport, so every position below is in its world units, with
		// offsets passed through Tools.getScreenPixels.
		mStage = new Stage(Tools.getViewport());
		
		BitmapFont bmpFont = AssetsHandler.findBitmapFont("klavika");
		BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");
		
		mLblStyle = new Label.LabelStyle(bmpFont,Color.WHITE);
		mLblStyleBold = new Label.LabelStyle(bmpFontMed,Color.WHITE);
		
		Image stripe = new Image(AssetsHandler.findRegion("stripe"));
		float stripeScale = 2.5f;
		stripe.setScaleX(stripeScale);
		// Only X is scaled, so the drawn width is getWidth()*2.5, and half of that is subtracted
		// from the stage's centre. For example, a 200-wide region on a 720-wide stage draws 500
		// wide at x = 360 - 250 = 110.
		stripe.setPosition(mStage.getWidth()/2 - stripe.getWidth()*stripeScale/2, mStage.getHeight() - Tools.getScreenPixels(130));
		
		Label title = new Label(ScreenManager.getLanguagesManager().getString("friends_scores"),mLblStyleBold);
		float fontScale = 1.4f;
		title.setFontScale(fontScale);
		// The title is centred the same way with its 1.4 font scale and sits 35 scaled pixels
		// above the top stripe.
		title.setPosition(mStage.getWidth()/2 - title.getWidth()*fontScale/2, stripe.getY() + Tools.getScreenPixels(35));
		
		title.setTouchable(Touchable.disabled);
		stripe.setTouchable(Touchable.disabled);
		
		Image botStripe = new Image(AssetsHandler.findRegion("stripe"));
		botStripe.setScaleX(stripeScale);
		botStripe.setPosition(mStage.getWidth()/2 - stripe.getWidth()*stripeScale/2,Tools.getScreenPixels(170));
		
		mTable = new Table();
		// The table ignores touches, and the scroll pane still receives the drags that scroll it
		// vertically.
		mTable.setTouchable(Touchable.disabled);
		mPanel = new ScrollPane(mTable,Tools.getScrollPane());

		float width = mStage.getWidth();
		
		mInitPaneY = botStripe.getY();
		// The pane's height is the gap from the bottom stripe up to
		// the top stripe, which the pane fills exactly.
		mPaneHeight = stripe.getY() - mInitPaneY;
		mPanel.setBounds(0,mInitPaneY,width,mPaneHeight);

		mPanel.setScrollingDisabled(true, false);	
		
		// The pane is added before the stripes so that rows scrolling past its edges draw
		// underneath them.
		mStage.addActor(mPanel);
		mStage.addActor(stripe);
		mStage.addActor(title);
		mStage.addActor(botStripe);
		
		mLoadingModal = new LoadingModal(mStage);
		mNotificationsBar = new NotificationsBar(mStage);
		
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("access_token", ScreenManager.getFacebook().getAccessToken());
		
		// mUser must be set before loadBottomBar, which reads its name and avatar.
		mUser = Tools.getUser();
		
		loadBottomBar();
		
		// Sends the title to the bottom of the draw order, below the actors added before it.
		title.toBack();
		
		ImageButton backImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("back")),
				new TextureRegionDrawable(AssetsHandler.findRegion("back_over")));
		backImage.setPosition(Tools.getScreenPixels(10),mStage.getHeight() - backImage.getHeight() - Tools.getScreenPixels(10));
		backImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().popScreen();
			}
		});
		backImage.setScale(0.8f);
		
		mStage.addActor(backImage);
		
		// On Android the on-screen back button is hidden, and the hardware back key is handled in
		// keyDown instead.
		if (Tools.isAndroid()){
			backImage.setVisible(false);
		}
		
		
		// loadScores opens the loading modal at once, so both modals must already exist here.
		loadScores();
		
		// The loading modal ends up on top, with the notification bar just under it, above the
		// rows and bars.
		mNotificationsBar.toFront();
		mLoadingModal.toFront();
		
	}

	/**
	 * Builds the fixed bar below the bottom stripe: the player's avatar and frame, name, score and
	 * position labels, and a logout control.
	 */
	private void loadBottomBar() {
		Image image = new Image(AssetsHandler.findRegion("default"));
		image.setPosition(Tools.getScreenPixels(20), Tools.getScreenPixels(170) - image.getHeight() - Tools.getScreenPixels(20));
		
		// The avatar shows the default region until its download finishes.
		loadFacebookImage(mUser, image);
		
		Image over = new Image(AssetsHandler.findRegion("row_over_user"));
		over.setPosition(image.getX()-Tools.getScreenPixels(2), image.getY()-Tools.getScreenPixels(3));
		
		Image bkg = new Image(AssetsHandler.findRegion("bkg_user"));
		bkg.setScaleX(3);
		// The background is scaled 3 times on X and centred on the stage the same way as the
		// stripes.
		bkg.setPosition(mStage.getWidth()/2 - bkg.getWidth()*3/2, over.getY() + Tools.getScreenPixels(6));
		
		BitmapFont bmpFontMed = AssetsHandler.findBitmapFont("klavika_med");
		
		LabelStyle style = new LabelStyle(bmpFontMed,new Color(0.929411765f,0.086274510f,0.274509804f,1));
		
		Label nameLabel = new Label(mUser.name,style);
		nameLabel.setFontScale(0.9f);
		
		nameLabel.setPosition(over.getX() + over.getWidth() + Tools.getScreenPixels(30), over.getY() + over.getHeight()/2 + Tools.getScreenPixels(5));
		
		//Score label
		Label scoreLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("score") + ":",mLblStyleBold);
		scoreLabelStatic.setFontScale(0.65f);
		scoreLabelStatic.setPosition(nameLabel.getX(), bkg.getY() + Tools.getScreenPixels(2));
		
		mScoreLabelDyn = new Label("-",style);
		mScoreLabelDyn.setFontScale(0.65f);
		mScoreLabelDyn.setPosition(scoreLabelStatic.getX() +scoreLabelStatic.getWidth() - Tools.getScreenPixels(20),scoreLabelStatic.getY());
		
		//Pos label
		Label posLabelStatic = new Label(ScreenManager.getLanguagesManager().getString("position") + ":",mLblStyleBold);
		posLabelStatic.setFontScale(0.65f);
		posLabelStatic.setPosition(mStage.getWidth()/2 + Tools.getScreenPixels(20),scoreLabelStatic.getY());
		
		mPosLabelDyn = new Label("-",style);
		mPosLabelDyn.setFontScale(0.65f);
		mPosLabelDyn.setPosition(posLabelStatic.getX() + posLabelStatic.getWidth() - Tools.getScreenPixels(40),posLabelStatic.getY());
		
		
		//logout
		ImageButton facebookButton = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("sc_fb")),new TextureRegionDrawable(AssetsHandler.findRegion("sc_fb_over")));
		 
		// A single listener is shared by the Facebook button and the logout label, so tapping
		// either one logs out.
		ClickListener listener = new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				
				Tools.playGenericClick();
				
				final IFacebook fb = ScreenManager.getFacebook();
				// The logout and screen pop are posted to run on the render thread after the
				// current input event finishes.
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						fb.logout();
						ScreenManager.getInstance().popScreen();
					}
				});
			}
		};
		
		Label logoutLabel = new Label(ScreenManager.getLanguagesManager().getString("logout"),mLblStyleBold);
		float fontScale = 0.65f;
		logoutLabel.setFontScale(fontScale);
		logoutLabel.setPosition(mStage.getWidth() - logoutLabel.getWidth()*fontScale - Tools.getScreenPixels(20),nameLabel.getY());
		
		facebookButton.setPosition(logoutLabel.getX() -facebookButton.getWidth() - Tools.getScreenPixels(10) ,logoutLabel.getY() + Tools.getScreenPixels(10));
		facebookButton.addListener(listener);
		
		logoutLabel.addListener(listener);
		
		mStage.addActor(bkg);
		mStage.addActor(image);
		mStage.addActor(over);
		mStage.addActor(nameLabel);
		mStage.addActor(scoreLabelStatic);
		mStage.addActor(mScoreLabelDyn);
		mStage.addActor(posLabelStatic);
		mStage.addActor(mPosLabelDyn);
		mStage.addActor(facebookButton);
		mStage.addActor(logoutLabel);	
		
	}

	private void setupRows() {
		
		// Clears earlier rows and table settings, so a later call rebuilds the list from scratch.
		mTable.reset();
		mTable.align(Align.center | Align.top);
		
		int i = 0;
	
		float posY = mStage.getHeight() - Tools.getScreenPixels(50);
		
		for (User user : mUsers) {
			
			float height = Tools.getScreenPixels(103);
			
			// The pre-increment makes ranks start at 1, and the same counter decides each row's
			// stripe parity.
			Label labelRank = new Label(String.valueOf(++i),mLblStyleBold);
			labelRank.setAlignment(Align.center);
			labelRank.setFontScale(0.85f);
			
			labelRank.setBounds(Tools.getScreenPixels(15), -Tools.getScreenPixels(30), Tools.getScreenPixels(50),height);
			labelRank.setWrap(true);
			
			// Ranks of three digits or more, from 100 on, get a smaller font so they fit the
			// 50-pixel-wide rank cell.
			if (i > 99){
				labelRank.setFontScale(0.7f);
			}
			
			Image image = new Image(AssetsHandler.findRegion("default"));
			image.setScale(0.65f);
			image.setPosition(Tools.getScreenPixels(100), 0);
			
			loadFacebookImage(user, image);
			
			String overRegion = "row_over_dark";
			Image evenBkg = null;
			// Odd ranks (1, 3, 5...) get a background band and the "row_over" frame. Even ranks
			// (2, 4...) get only "row_over_dark" and no band.
			if ( i % 2 != 0) {
				overRegion = "row_over";
				evenBkg = new Image(AssetsHandler.findRegion("bkg"));
				evenBkg.setScaleY(1.2f);
				evenBkg.setScaleX(2f);
				evenBkg.setY(-Tools.getScreenPixels(25));
			}
			
			Image over = new Image(AssetsHandler.findRegion(overRegion));
			
			Label nameLabel = new Label(user.name,mLblStyle);
			nameLabel.setAlignment(Align.left);
			nameLabel.setFontScale(0.9f);
			nameLabel.setEllipsis(true);
			// The name starts to the right of the avatar's drawn width (its width times the 0.65
			// scale) plus a 40-pixel gap, and long names end in an ellipsis.
			nameLabel.setBounds(image.getX() + image.getWidth()*0.65f + Tools.getScreenPixels(40) , -Tools.getScreenPixels(20), Tools.getScreenPixels(400), height);
			over.setPosition(image.getX() - Tools.getScreenPixels(2), image.getY() - Tools.getScreenPixels(3));
			
			Label labelPoints = new Label("" + user.score,mLblStyleBold);
			labelPoints.setAlignment(Align.right);
			labelPoints.setFontScale(0.8f);
			// The points label spans the full pane width, right-aligned and shifted 30 pixels
			// left, so scores end short of the right edge.
			labelPoints.setBounds(-Tools.getScreenPixels(30),-Tools.getScreenPixels(27), mPanel.getWidth(), height);
			
			Group g = new Group();
			
			g.setTouchable(Touchable.disabled);
			// A Group reports no preferred size, so the table sizes the row's cell from the height
			// set here.
			g.setHeight(height);
			
			if (evenBkg != null){
				g.addActor(evenBkg);
			}
			
			g.addActor(nameLabel);
			g.addActor(labelRank);
			g.addActor(labelPoints);
			g.addActor(image);
			g.addActor(over);
			
			g.setBounds(0, posY, mPanel.getWidth(), height);
			
			mTable.add(g).padBottom(Tools.getScreenPixels(20));
			mTable.padRight(Tools.getScreenPixels(10));
			mTable.row();
			
			posY-= g.getHeight();
		}
		
		// Moves the pane behind the stripes and the bottom bar so they stay drawn over the rows.
		mPanel.toBack();
	}
	
	private void loadScores() {
		
		mLoadingModal.show(ScreenManager.getLanguagesManager().getString("loading"));
		
		String access_token = ScreenManager.getFacebook().getAccessToken();
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("access_token", access_token);
		
		Callback<Object> callback = new Callback<Object>() {
			@Override
			public void onCallback(Object pCallbackValue) {
				
				// A null result means the request failed, so the modal closes and an error is
				// shown instead of rows.
				if(pCallbackValue == null){
					
					Gdx.app.postRunnable(new Runnable() {
						
						@Override
						public void run() {
							mLoadingModal.close();
							mNotificationsBar.show(ScreenManager.getLanguagesManager().getString("generic_error"));
						}
					});
					return;
				}
				
				// The result may be a raw response string for the platform to parse, or a list of
				// users that is already built.
				if (pCallbackValue instanceof String){
					
					String value = pCallbackValue.toString();
					
					mUsers = ScreenManager.getPlatformUtils().parseScores(value);
					
				}else{
					
					mUsers = (ArrayList<User>) pCallbackValue;
				}
				
				LogUtil.i("users after callback: " + mUsers);
				// Highest score first. Both the row ranks and getUserRanking depend on this order.
				Collections.sort(mUsers, new Comparator<User>() {
					@Override
					public int compare(User pA, User pB) {
						return pB.score - pA.score;
					}
				});
				
				// UI changes are posted to the render thread, because this callback may run on
				// another thread.
				Gdx.app.postRunnable(new Runnable() {
					
					@Override
					public void run() {
						setupRows();
						
						mLoadingModal.close();
						
						int rank = getUserRanking();
						User u = Tools.findUser(mUsers);
						
						// A player missing from the list, or with a score of -1, has no score, so a
						// dash is shown instead.
						if (u == null || u.score == -1){
							mScoreLabelDyn.setText("-");
						}else{
							mScoreLabelDyn.setText(u.score + "");
						}
						
						mPosLabelDyn.setText(String.valueOf(rank));
					}
				});
			}
		};
		
		WebService.doHttp("/YOUR_FACEBOOK_APP_ID/scores", "GET", parameters, callback);
	}
	
	// 1-based position of the current user in the sorted list
	protected int getUserRanking() {
		// Counts up until the signed-in player's facebookId matches. If nobody matches, the result
		// is size()+1; with 3 users and no match it returns 4. Collections.sort is stable, so
		// among tied scores the order from before the sort decides who ranks first.
		int i = 1;
		for (User u : mUsers) {
			if(mUser.facebookId.equals(u.facebookId)){
				break;
			}
			i++;
		}
		
		return i;
	}

	/**
	 * Returns twelve sample users who share one facebookId, with repeated scores such as 3124 and
	 * 100, so ties appear in the sorted list.
	 */
	protected ArrayList<User> getFakeUsers(){
		ArrayList<User> users = new ArrayList<User>();
		User user = new User("Sample Player 1", "sample.player",3124);
		users.add(user);
		
		User user2 = new User("Sample Player 2", "sample.player",3124);
		users.add(user2);
		
		User user3 = new User("Sample Player 3", "sample.player",3124);
		users.add(user3);
		
		User user4 = new User("Sample Player 4", "sample.player",3124);
		users.add(user4);
		
		User user5 = new User("Sample Player 5", "sample.player",100);
		users.add(user5);
		
		User user6 = new User("Sample Player 6", "sample.player",90);
		users.add(user6);
		
		User user7 = new User("Sample Player 7", "sample.player",2);
		users.add(user7);
		
		User user8 = new User("Sample Player 8", "sample.player",3124);
		users.add(user8);
		
		User user9 = new User("Sample Player 9", "sample.player",100);
		users.add(user9);
		
		User user10 = new User("Sample Player 10", "sample.player",3124);
		users.add(user10);
		
		User user11 = new User("Sample Player 11", "sample.player",3124);
		users.add(user11);
		
		User user12 = new User("Sample Player 12", "sample.player",3124);
		users.add(user12);
		return users;
	}
	
	/**
	 * Fetches one avatar per call on a new thread. The pixmap download blocks only that thread,
	 * and the texture work is then posted back to the render thread.
	 */
	private void loadFacebookImage(final User user, final Image pImage){
		
		try{
			Thread t = new Thread(){		
				@Override
				public void run() {
					
					String url = String.format("http://graph.facebook.com/%s/picture?type=large",user.facebookId);
					
					// On iOS and desktop the avatar comes from a different host, which serves a
					// 170 by 170 face-cropped image.
					if (Tools.isIOS() || Tools.isDesktop()){
						url = String.format("http://res.cloudinary.com/CLOUDINARY_CLOUD_NAME/image/facebook/w_170,h_170,c_fill,g_face/%s.jpg",user.facebookId);
					}

					try {
						
						// If the download throws, the catch below ends the thread and the default
						// region stays in place. A null pixmap has the same result.
						final Pixmap pixmap = ScreenManager.getPlatformUtils().getRemotePixmap(url);
						
						Gdx.app.postRunnable(new Runnable() {
							
							@Override
							public void run() {
								if (pixmap != null){
									// The crop is 65 percent of the image's unscaled size,
									// matching the 0.65 scale used for row avatars.
									TextureRegion tr = ImageUtils.getCroppedTextureRegion(pixmap,(int)(pImage.getWidth()*0.65f),(int)(pImage.getHeight()*0.65f));
									// Texture work must happen here on the render thread.
									pixmap.dispose();
									if (tr != null){
										// The texture is recorded so that dispose() frees it,
										// since the drawable does not own it.
										mTextures.add(tr.getTexture());
										TextureRegionDrawable trd = new TextureRegionDrawable(tr);
										pImage.setDrawable(trd);
									}
								}
							}
						});
					} catch (Exception e) {
						
					}
				}
			};
			
			t.start();
		}catch(Exception e){
			
		}
	}
	
	@Override
	public void render(float delta) {
		// Clears to a fixed background colour before the stage updates its actions and draws.
		Gdx.gl.glClearColor(25 / 255f, 28 / 255f, 38 / 255f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		// Returning true marks BACK as handled, so it goes no further once the screen has been
		// popped.
		if (keycode == Keys.BACK) {
			ScreenManager.getInstance().popScreen();
			return true;
		}

		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		// This processor reacts only to BACK, so every other event returns false and stays
		// available to other processors.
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
	public void resize(int width, int height) {
	}

	@Override
	public void hide() {

	}

	@Override
	public void show() {
		InputMultiplexer multiplexer = new InputMultiplexer();
		// The stage is added first, so its actors receive input before this screen's keyDown.
		multiplexer.addProcessor(mStage);
		multiplexer.addProcessor(this);
		Gdx.input.setInputProcessor(multiplexer);

	}

	@Override
	public void pause() {
		// Pausing the app pauses the menu music, and resume() starts it again.
		SoundsPlayer.getInstance().pauseMenuMusic();
	}

	@Override
	public void resume() {
		SoundsPlayer.getInstance().playMenuMusic();
	}

	@Override
	public void dispose() {
		// Frees the stage and every avatar texture recorded in mTextures.
		mStage.dispose();
		for (Texture texture : mTextures) {
			texture.dispose();
		}
	}

}
