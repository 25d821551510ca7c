package com.lordalin.lineup.device;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.GLVersion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.google.android.gms.ads.AdView;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.lordalin.lineup.MainActivity;
import com.lordalin.lineup.utils.AndroidNotificationService;
import com.lordalin.lineup.model.WinActor;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.ScreenManager;

/**
 * Device stand-in: the phone that runs MainActivity under Robolectric. It gives libGDX a GL that draws
 * nothing, drives the frames the GL thread would draw (each followed by the main looper's work), puts
 * touches and keys into the game view, answers the system's account chooser, and prints what the
 * screen shows: the current screen, then each visible actor in draw order with its text or atlas
 * region and its centre in screen pixels (y down). Its events tell what the phone does beside the
 * screen: sound effects played, the music starting and stopping, the ad banner shown or hidden, an
 * interstitial covering the game (which pauses it until the ad closes), pages opened.
 */
public class Device {

	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	/** The GL of every device; it keeps no state but object names. */
	static final Object GL = GLStandIn.create();

	private static final long FRAME_MS = 16;

	/** Services the last device started; a new device is a phone started afresh. */
	private static final List<ServiceController<? extends Service>> sServices = new ArrayList<ServiceController<? extends Service>>();

	private ActivityController<MainActivity> mController;
	private boolean mBackground;
	private long mLastFrame;
	private int mNotificationsSeen;
	private Bundle mRequestSeen = WebDialog.lastRequest;
	private MainActivity mActivity;
	private AndroidGraphics mGraphics;
	private boolean mChooserOpen;
	private boolean mEnded;
	private final List<String> mEvents = new ArrayList<String>();
	private int mEffects;
	private boolean mMusic;
	private boolean mBanner;
	private int mInterstitials = InterstitialAd.shownCount;
	private NetworkInfo mNetwork;

	/**
	 * The game's preferences, kept from one start to the next as on a phone; a test may fill them
	 * before the start.
	 */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE);
	}

	/**
	 * Starts the game as the launcher does, or as a notification tap does when extras are given.
	 */
	public static Device start(Bundle pExtras) {
		for (ServiceController<? extends Service> service : sServices) {
			service.destroy();
		}
		sServices.clear();
		listRunningServices();
		return launch(pExtras);
	}

	/** The game's activity starts on this phone; services already running go on. */
	private static Device launch(Bundle pExtras) {
		Device device = new Device();
		// A new process: no Facebook session is open yet.
		com.facebook.Session.setActiveSession(null);
		// Tracks last a day: Robolectric restarts a looping track that ends in a loop that never yields.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource pSource) -> new ShadowMediaPlayer.MediaInfo(86400000, 0));
		ShadowSoundPool.sPlayed.clear();
		ShadowSoundPool.sTotal = 0;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (pExtras != null) {
			intent.putExtras(pExtras);
		}
		device.mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		device.mActivity = device.mController.get();
		device.mGraphics = (AndroidGraphics) Gdx.graphics;
		device.mGraphics.setGL20((GL20) GL);
		try {
			Field version = AndroidGraphics.class.getDeclaredField("glVersion");
			version.setAccessible(true);
			version.set(device.mGraphics, new GLVersion(Application.ApplicationType.Android,
					(String) ((GL20) GL).glGetString(GL20.GL_VERSION), "device", "stand-in"));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		device.mGraphics.onSurfaceChanged((javax.microedition.khronos.opengles.GL10) GL, WIDTH, HEIGHT);
		device.frame();
		return device;
	}

	public static Device start() {
		return start(null);
	}

	/**
	 * The user closes the game, if it still runs; a new start() launches it again.
	 */
	public void close() {
		if (!mEnded) {
			mController.pause().stop().destroy();
			mEnded = true;
		}
	}

	/**
	 * Waits, drawing no frame, until the game has the notification server's reply, for at most that
	 * many seconds: the game reads the reply only when the menu is built.
	 */
	public boolean waitForNotificationReply(float pSeconds) {
		long end = System.currentTimeMillis() + (long) (pSeconds * 1000);
		AndroidNotificationService service = (AndroidNotificationService) ScreenManager.getNotificationService();
		while (service.notificationData == null && System.currentTimeMillis() < end) {
			sleep(FRAME_MS);
		}
		return service.notificationData != null;
	}

	/** The phone loses its connection, or gets it back. */
	public void network(boolean pConnected) {
		ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!pConnected && manager.getActiveNetworkInfo() != null) {
			mNetwork = manager.getActiveNetworkInfo();
			shadowOf(manager).setActiveNetworkInfo(null);
		} else if (pConnected && mNetwork != null) {
			shadowOf(manager).setActiveNetworkInfo(mNetwork);
		}
	}

	/** Sound effects played since the start. */
	public int effectsPlayed() {
		return ShadowSoundPool.sTotal;
	}

	/** Whether a music track of the game plays. */
	public boolean musicPlaying() {
		Array<Music> musics = new Array<Music>();
		AssetsHandler.assetManager.getAll(Music.class, musics);
		for (Music music : musics) {
			if (music.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the ad banner shows. */
	public boolean bannerShown() {
		AdView banner = banner(mActivity.getWindow().getDecorView());
		return banner != null && banner.getVisibility() == View.VISIBLE;
	}

	private static AdView banner(View pView) {
		if (pView instanceof AdView) {
			return (AdView) pView;
		}
		for (int i = 0; pView instanceof ViewGroup && i < ((ViewGroup) pView).getChildCount(); i++) {
			AdView banner = banner(((ViewGroup) pView).getChildAt(i));
			if (banner != null) {
				return banner;
			}
		}
		return null;
	}

	public MainActivity activity() {
		return mActivity;
	}

	public ActivityController<MainActivity> controller() {
		return mController;
	}

	public boolean ended() {
		return mEnded;
	}

	public boolean chooserOpen() {
		return mChooserOpen;
	}

	/**
	 * One frame of the GL thread, then the work posted to the main thread. The system clock (which
	 * the backend reads for the frame's delta time) first moves on by the real time since the last
	 * frame, as it does on a phone.
	 */
	public void frame() {
		if (mEnded) {
			checkNotifications();
			return;
		}
		// The Android clock, which the backend reads for the frame's delta, follows the real one.
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(mLastFrame == 0 ? 0 : now - mLastFrame));
		mLastFrame = now;
		mGraphics.onDrawFrame((javax.microedition.khronos.opengles.GL10) GL);
		shadowOf(Looper.getMainLooper()).idle();
		checkSystem();
	}

	/**
	 * Draws frames for that many seconds of real time (only time passes once the game ended).
	 */
	public void waitSeconds(float pSeconds) {
		long end = System.currentTimeMillis() + (long) (pSeconds * 1000);
		do {
			frame();
			sleep(FRAME_MS);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Draws frames until the current screen is of that class, for at most the given seconds.
	 */
	public boolean waitFor(Class<? extends Screen> pScreen, float pSeconds) {
		long end = System.currentTimeMillis() + (long) (pSeconds * 1000);
		while (!mEnded && !pScreen.isInstance(screen()) && System.currentTimeMillis() < end) {
			frame();
			sleep(FRAME_MS);
		}
		return pScreen.isInstance(screen());
	}

	public void tap(float pX, float pY) {
		drag(pX, pY);
	}

	/**
	 * A finger down at the first point, moved through each next point, and up at the last; a frame
	 * follows each event, as the game reads the pointer while it handles each one.
	 */
	public void drag(float... pPoints) {
		long down = SystemClock.uptimeMillis();
		touch(down, MotionEvent.ACTION_DOWN, pPoints[0], pPoints[1]);
		for (int i = 2; i + 1 < pPoints.length; i += 2) {
			touch(down, MotionEvent.ACTION_MOVE, pPoints[i], pPoints[i + 1]);
		}
		touch(down, MotionEvent.ACTION_UP, pPoints[pPoints.length - 2], pPoints[pPoints.length - 1]);
		settle();
	}

	/**
	 * The back key. While the on-screen keyboard shows, the views get it first (pre-IME), then the
	 * input method takes it to hide the keyboard, and the game view does not get it, as on a phone.
	 */
	public void back() {
		if (!keyboardShows()) {
			key(KeyEvent.KEYCODE_BACK);
			return;
		}
		View root = mActivity.getWindow().getDecorView();
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		keyboard().hideSoftInputFromWindow(root.getWindowToken(), 0);
		settle();
	}

	private InputMethodManager keyboard() {
		return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Whether the on-screen keyboard shows. */
	private boolean keyboardShows() {
		return shadowOf(keyboard()).isSoftInputVisible();
	}

	public void key(int pKeyCode) {
		View view = mGraphics.getView();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
		frame();
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
		settle();
	}

	/**
	 * Types the text into the game view as the on-screen keyboard does, a character each ('\b' is
	 * a backspace); the focused text field takes it.
	 */
	public void type(String pText) {
		mGraphics.getView().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), pText,
				KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		settle();
	}

	/**
	 * Answers the open account chooser with that account, or cancels it for null; the game comes back
	 * to the front, as it does on a phone.
	 */
	public void account(String pName) {
		ShadowActivity shadow = shadowOf((Activity) mActivity);
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		if (chooser == null) {
			throw new IllegalStateException("no account chooser is open");
		}
		mChooserOpen = false;
		shadow.getNextStartedActivity();
		Intent data = null;
		int result = Activity.RESULT_CANCELED;
		if (pName != null) {
			data = new Intent();
			data.putExtra(AccountManager.KEY_ACCOUNT_NAME, pName);
			data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
			result = Activity.RESULT_OK;
		}
		shadow.receiveResult(chooser.intent, result, data);
		mController.resume();
		settle();
	}

	/**
	 * The game goes to the background and comes back, as when another app is opened in between.
	 */
	public void pauseAndResume() {
		mController.pause();
		frame();
		mController.resume();
		settle();
	}

	/**
	 * The player closes the game and opens it again from the launcher; the phone keeps its data
	 * and services. Returns the device that shows the new game.
	 */
	public Device restart() {
		if (!mEnded) {
			mActivity.finish();
			frame();
		}
		return launch(null);
	}

	/**
	 * The home button: the game goes to the background and stays there.
	 */
	public void home() {
		if (!mBackground && !mEnded) {
			mController.pause().stop();
			mBackground = true;
			frame();
		}
	}

	/** The notifications shown in the status bar, oldest first. */
	public List<Notification> notifications() {
		List<Notification> shown = new ArrayList<Notification>();
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			shown.add(posted.getNotification());
		}
		return shown;
	}

	/**
	 * Taps the newest notification: its intent reaches the game through onNewIntent when the game
	 * runs, or starts it afresh when it ended. Returns the device that shows the game.
	 */
	public Device tapNotification() {
		StatusBarNotification[] posted = notificationManager().getActiveNotifications();
		if (posted.length == 0) {
			throw new IllegalStateException("no notification shows");
		}
		Notification notification = posted[posted.length - 1].getNotification();
		if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			notificationManager().cancel(posted[posted.length - 1].getId());
		}
		mNotificationsSeen = notificationManager().getActiveNotifications().length;
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		if (mEnded) {
			return launch(intent.getExtras());
		}
		if (mBackground) {
			mController.restart();
			mBackground = false;
		} else {
			mController.pause();
		}
		mController.newIntent(intent).resume();
		settle();
		return this;
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Events the device saw since the last call: pages opened, the game ending. */
	public List<String> events() {
		List<String> events = new ArrayList<String>(mEvents);
		mEvents.clear();
		return events;
	}

	/** Sound effects played since the last call, by name (e.g. "timeout"), in order. */
	public List<String> sounds() {
		List<String> sounds = new ArrayList<String>();
		for (int id : ShadowSoundPool.sPlayed) {
			for (String asset : AssetsHandler.assetManager.getAssetNames()) {
				Object sound = AssetsHandler.assetManager.get(asset);
				if (sound instanceof Sound && id == soundId(sound)) {
					sounds.add(asset.substring(asset.lastIndexOf('/') + 1, asset.lastIndexOf('.')));
				}
			}
		}
		ShadowSoundPool.sPlayed.clear();
		return sounds;
	}

	private static int soundId(Object pSound) {
		try {
			Field id = pSound.getClass().getDeclaredField("soundId");
			id.setAccessible(true);
			return id.getInt(pSound);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public Screen screen() {
		if (mEnded || ScreenManager.getInstance().getGame() == null) {
			return null;
		}
		return ScreenManager.getInstance().getGame().getScreen();
	}

	/**
	 * The stage of the current screen: the screen's own Stage field.
	 */
	public Stage stage() {
		Screen screen = screen();
		for (Class<?> type = screen == null ? null : screen.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (Stage.class.isAssignableFrom(field.getType())) {
					try {
						field.setAccessible(true);
						return (Stage) field.get(screen);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
		return null;
	}

	/**
	 * What the screen shows, a line an actor; first a keyboard line while the on-screen keyboard
	 * shows.
	 */
	public String print() {
		StringBuilder out = new StringBuilder();
		Screen screen = screen();
		out.append("screen: ").append(screen == null ? "none (game ended)" : screen.getClass().getSimpleName()).append('\n');
		if (keyboardShows()) {
			out.append("  keyboard\n");
		}
		Stage stage = stage();
		if (stage != null) {
			for (Actor actor : stage.getActors()) {
				print(out, stage, actor, 1f);
			}
		}
		return out.toString();
	}

	/** The actors shown that match: a label's text, or a region name. */
	public List<Actor> find(String pTextOrRegion) {
		List<Actor> found = new ArrayList<Actor>();
		Stage stage = stage();
		if (stage != null) {
			for (Actor actor : stage.getActors()) {
				find(found, actor, 1f, pTextOrRegion);
			}
		}
		return found;
	}

	/** Whether an actor with that text or region shows. */
	public boolean shows(String pTextOrRegion) {
		return !find(pTextOrRegion).isEmpty();
	}

	/** Taps the centre of the first actor shown with that text or region. */
	public void tap(String pTextOrRegion) {
		List<Actor> found = find(pTextOrRegion);
		if (found.isEmpty()) {
			throw new IllegalStateException("nothing shows " + pTextOrRegion + "\n" + print());
		}
		Vector2 centre = centre(stage(), found.get(found.size() - 1));
		tap(centre.x, centre.y);
	}

	/** The centre of an actor in screen pixels, y down. */
	public static Vector2 centre(Stage pStage, Actor pActor) {
		Vector2 point = pActor.localToStageCoordinates(new Vector2(pActor.getWidth() / 2f, pActor.getHeight() / 2f));
		return pStage.stageToScreenCoordinates(point);
	}

	private void find(List<Actor> pFound, Actor pActor, float pAlpha, String pTextOrRegion) {
		float alpha = pAlpha * pActor.getColor().a;
		if (!pActor.isVisible() || alpha < 0.01f) {
			return;
		}
		if (pTextOrRegion.equals(describe(pActor)) && onScreen(centre(stage(), pActor))) {
			pFound.add(pActor);
		}
		if (pActor instanceof Group && !(pActor instanceof Button)) {
			for (Actor child : ((Group) pActor).getChildren()) {
				find(pFound, child, alpha, pTextOrRegion);
			}
		}
	}

	private void print(StringBuilder pOut, Stage pStage, Actor pActor, float pAlpha) {
		float alpha = pAlpha * pActor.getColor().a;
		if (!pActor.isVisible() || alpha < 0.01f) {
			return;
		}
		String what = describe(pActor);
		Vector2 centre = centre(pStage, pActor);
		if (what != null && onScreen(centre)) {
			pOut.append("  ").append(kind(pActor)).append(' ').append(what)
					.append(" @ ").append(Math.round(centre.x)).append(',').append(Math.round(centre.y)).append('\n');
		}
		if (pActor instanceof Group && !(pActor instanceof Button)) {
			for (Actor child : ((Group) pActor).getChildren()) {
				print(pOut, pStage, child, alpha);
			}
		}
	}

	private static String kind(Actor pActor) {
		if (pActor instanceof Label || pActor instanceof TextField) {
			return "text";
		}
		if (pActor instanceof Button) {
			return "button";
		}
		if (pActor instanceof Image) {
			return "image";
		}
		return pActor.getClass().getSimpleName();
	}

	/**
	 * A label's or text field's text, a button's or image's region name; null for plain groups.
	 */
	private static String describe(Actor pActor) {
		if (pActor instanceof Label) {
			return "\"" + ((Label) pActor).getText() + "\"";
		}
		if (pActor instanceof TextField) {
			return "\"" + ((TextField) pActor).getText() + "\"";
		}
		if (pActor instanceof TextButton) {
			return "\"" + ((TextButton) pActor).getText() + "\"";
		}
		if (pActor instanceof ImageButton) {
			ImageButton.ImageButtonStyle style = ((ImageButton) pActor).getStyle();
			return regionName(style.imageUp != null ? style.imageUp : style.up);
		}
		if (pActor instanceof Button) {
			return regionName(((Button) pActor).getStyle().up);
		}
		if (pActor instanceof Image) {
			return regionName(((Image) pActor).getDrawable());
		}
		if (pActor instanceof Group && !(pActor instanceof WinActor)) {
			return null;
		}
		return "";
	}

	private static String regionName(Drawable pDrawable) {
		if (pDrawable instanceof TextureRegionDrawable) {
			TextureRegion region = ((TextureRegionDrawable) pDrawable).getRegion();
			if (region instanceof TextureAtlas.AtlasRegion) {
				return ((TextureAtlas.AtlasRegion) region).name;
			}
			for (String asset : AssetsHandler.assetManager.getAssetNames()) {
				Object loaded = AssetsHandler.assetManager.get(asset);
				if (loaded instanceof TextureAtlas) {
					for (TextureAtlas.AtlasRegion atlasRegion : ((TextureAtlas) loaded).getRegions()) {
						if (atlasRegion.getTexture() == region.getTexture() && atlasRegion.getRegionX() == region.getRegionX()
								&& atlasRegion.getRegionY() == region.getRegionY()) {
							return atlasRegion.name;
						}
					}
				}
			}
			return "picture";
		}
		if (pDrawable instanceof NinePatchDrawable) {
			return "panel";
		}
		return pDrawable == null ? "" : pDrawable.getClass().getSimpleName();
	}

	/** Whether a centre lies on the screen; actors beyond its edges (e.g. other pages) do not show. */
	private static boolean onScreen(Vector2 pCentre) {
		return pCentre.x >= 0 && pCentre.x <= WIDTH && pCentre.y >= 0 && pCentre.y <= HEIGHT;
	}

	private void touch(long pDownTime, int pAction, float pX, float pY) {
		MotionEvent event = MotionEvent.obtain(pDownTime, SystemClock.uptimeMillis(), pAction, pX, pY, 0);
		mGraphics.getView().dispatchTouchEvent(event);
		event.recycle();
		frame();
	}

	/** A few frames after an input, so the screen answers it. */
	private void settle() {
		waitSeconds(0.5f);
	}

	/**
	 * What the system does between frames: an account chooser that the game started is in front of
	 * it, a page it opened shows, and a finished activity is destroyed.
	 */
	private void checkSystem() {
		ShadowActivity shadow = shadowOf((Activity) mActivity);
		// Robolectric logs every started activity for results too, a plain start with request code -1.
		ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
		if (!mChooserOpen && forResult != null && forResult.requestCode >= 0) {
			mChooserOpen = true;
			mEvents.add("account chooser open");
			mController.pause();
		}
		Intent started = shadow.peekNextStartedActivity();
		if (started != null && (forResult == null || forResult.requestCode < 0)) {
			shadow.getNextStartedActivity();
			if (forResult != null) {
				shadow.getNextStartedActivityForResult();
			}
			mEvents.add("opened " + (started.getData() != null ? started.getData() : started.getAction()));
		}
		int effects = effectsPlayed();
		if (effects > mEffects) {
			mEvents.add(effects - mEffects == 1 ? "sound effect" : (effects - mEffects) + " sound effects");
		}
		mEffects = effects;
		if (musicPlaying() != mMusic) {
			mMusic = !mMusic;
			mEvents.add(mMusic ? "music plays" : "music stops");
		}
		if (bannerShown() != mBanner) {
			mBanner = !mBanner;
			mEvents.add(mBanner ? "ad banner shown" : "ad banner hidden");
		}
		if (InterstitialAd.shownCount > mInterstitials) {
			// The ad covers the game until it is closed.
			mInterstitials = InterstitialAd.shownCount;
			mEvents.add("interstitial ad shown");
			pauseAndResume();
		}
		if (WebDialog.lastRequest != mRequestSeen) {
			mRequestSeen = WebDialog.lastRequest;
			mEvents.add("facebook dialog " + mRequestSeen.getString("action") + " to " + mRequestSeen.getString("to"));
		}
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			startService(service);
		}
		checkNotifications();
		if (mActivity.isFinishing() && !mEnded) {
			mController.pause().stop().destroy();
			mEnded = true;
			mEvents.add("game ended");
		}
	}

	/** Notifications posted since the last look, as events. */
	private void checkNotifications() {
		StatusBarNotification[] posted = notificationManager().getActiveNotifications();
		for (int i = mNotificationsSeen; i < posted.length; i++) {
			Notification notification = posted[i].getNotification();
			mEvents.add("notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}
		mNotificationsSeen = posted.length;
	}

	/**
	 * What the system does with a started service: creates it once, then hands it each start.
	 */
	@SuppressWarnings("unchecked")
	private void startService(Intent pIntent) {
		for (ServiceController<? extends Service> running : sServices) {
			if (running.get().getClass().getName().equals(pIntent.getComponent().getClassName())) {
				running.withIntent(pIntent).startCommand(0, 1);
				return;
			}
		}
		try {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(pIntent.getComponent().getClassName());
			sServices.add(Robolectric.buildService(type, pIntent).create().startCommand(0, 1));
			mEvents.add("service started " + type.getSimpleName());
			listRunningServices();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The services that run, as ActivityManager reports them. */
	private static void listRunningServices() {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (ServiceController<? extends Service> service : sServices) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(RuntimeEnvironment.getApplication(), service.get().getClass());
			running.add(info);
		}
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	private static void sleep(long pMillis) {
		try {
			Thread.sleep(pMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
