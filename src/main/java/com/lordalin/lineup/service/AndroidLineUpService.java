package com.lordalin.lineup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lordalin.lineup.MainActivity;
import com.lordalin.lineup.R;
import com.lordalin.lineup.interfaces.LineUpService;
import com.lordalin.lineup.model.BarNotif;
import com.lordalin.lineup.model.Profile;
import com.lordalin.lineup.services.JedisService;
import com.lordalin.lineup.utils.Configuration;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Android service behind LineUpService; in-game state and the refresh flag are static, so every
 * instance shares them.
 */
public class AndroidLineUpService extends Service implements LineUpService {

	/**
	 * Seconds a pop waits for a notice, in and out of the game.
	 */
	private static  final int QUEUE_TIMEOUT_IN_GAME = 15;
	private static  final int QUEUE_TIMEOUT_OFF_GAME = 1;
	
	/** Hilos de tiempo de espera **/
	private static final long THREAD_SLEEP_TIME_IN_GAME = 3000;
	private static final long THREAD_SLEEP_TIME_OFF_GAME = 60000;
	
	/**
	 * Public and static, so this set is shared across the whole process.
	 */
	public static Set<String> cachedIds = new HashSet<String>();
	
	/** Dice si el usuario esta en juego o no **/
	public static boolean userIsInGame = false;
	
	/** Dice si la pantalla se tiene que actualizar **/
	private static boolean screenUpdate = false;
	
	private volatile boolean mRunThread;
	
	private ConnectivityManager mConnectivityManager;
	private SharedPreferences mPrefs;
	
	private static String userEmail;
	
	public AndroidLineUpService() {
		
	}
	@Override
	public IBinder onBind(Intent intent) {
		logInfo("AndroidLineUpService onBind()");
		return null;
	}
	
	/**
	 * Starts the polling thread; only an instance the system created (onCreate) has the context
	 * it needs, so the plain instance the game holds does nothing here.
	 */
	@Override
	public void start() {
		if (mPrefs == null || mRunThread) {
			return;
		}
		mRunThread = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				runLoop();
			}
		};
		t.start();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		logInfo("AndroidLineUpService onCreate()");
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The preferences libGDX keeps for the game (Gdx.app.getPreferences("PREFS_LINEUP")).
		mPrefs = getSharedPreferences("PREFS_LINEUP", Context.MODE_PRIVATE);
		start();
	}
	
	/**
	 * Takes the player's notices off lineup_queue_<email>: while the game is in front it only
	 * raises the refresh flag, otherwise it posts a notification when the player has them on.
	 * No libGDX calls here: the service also runs without the game.
	 */
	private void runLoop() {
		while (mRunThread) {
			boolean inGame = userIsInGame;
			try {
				String email = getEmail();
				NetworkInfo network = mConnectivityManager.getActiveNetworkInfo();
				if (email != null && network != null && network.isConnected()) {
					String json = JedisService.popNotification(email,
							inGame ? QUEUE_TIMEOUT_IN_GAME : QUEUE_TIMEOUT_OFF_GAME);
					BarNotif notif = json == null ? null : BarNotif.toNotification(json);
					if (notif != null && mRunThread) {
						if (userIsInGame) {
							screenUpdate = true;
						} else if (mPrefs.getBoolean("prefs_notifications", false)) {
							addNotification(notif);
						}
					}
				}
			} catch (Exception e) {
				logError(exceptionToString(e));
			}
			try {
				Thread.sleep(inGame ? THREAD_SLEEP_TIME_IN_GAME : THREAD_SLEEP_TIME_OFF_GAME);
			} catch (InterruptedException e) {
				mRunThread = false;
			}
		}
		logInfo("AndroidLineUpService loop stopped");
	}
	
	/**
	 * The email set at login, or else the one of the stored profile; null while logged out.
	 */
	private String getEmail() {
		String mode = mPrefs.getString("prefs_login_mode", "LOGGED_OUT");
		if ("LOGGED_OUT".equals(mode) || "".equals(mode)) {
			return null;
		}
		if (userEmail == null) {
			Profile profile = Profile.toProfile(mPrefs.getString("prefs_profile", null));
			return profile == null ? null : profile.emailId;
		}
		return userEmail;
	}
	
	private void logError(String message) {
		if (Configuration.testMode) {
			Log.e("LineUp", message);
		}
	}
	
	private void logInfo(String message) {
		if (Configuration.testMode) {
			Log.i("LineUp", message);
		}
	}

	public static String exceptionToString(Exception e) {
		StringWriter errors = new StringWriter();
		e.printStackTrace(new PrintWriter(errors));
		return errors.toString();
	}
	
	private void addNotification(BarNotif notifData) throws JSONException {	
		
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.icon)
		        .setContentTitle(notifData.title)
		        .setContentText(notifData.body);
		
		Bitmap bitmap = getRemoteImage(notifData);
		if(bitmap != null) mBuilder.setLargeIcon(bitmap);
		
		// The blue LED blinks 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS below is needed for it
		// to light.
		mBuilder.setLights(0xFF0000FF, 300, 1000);


		Intent notificationIntent = new Intent(this, MainActivity.class);

		notificationIntent.putExtra("goToLobby", true);
		notificationIntent.putExtra("match_key", notifData.key);
		// SINGLE_TOP sends the tap to a MainActivity already on top through onNewIntent instead of
		// starting a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 together with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so the
		// extras always point at the newest match key.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(contentIntent);

		NotificationManager manager;
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = mBuilder.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed id 1 means each new notification replaces the previous one instead of
		// stacking.
		manager.notify(1, notification);
	}
	
	
	
	public Bitmap getRemoteImage(BarNotif data) {
		
		Bitmap bmp = null;
		
		try {
			final int IMAGE_MAX_SIZE = 64;

			String facebookId = null;
			
			if(data.facebookId != null && !"".equals(data.facebookId)){
				facebookId = data.facebookId;
			}
			
			if(facebookId != null && !"".equals(facebookId)){
				
				URL url = new URL(String.format("http://graph.facebook.com/%s/picture?type=large", facebookId));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        // Redirects are turned off so the Location header can be read by hand; if it is
		        // missing, new URL fails, the exception is logged and null is returned.
		        connection.setInstanceFollowRedirects(false);
		        URL secondURL = new URL(connection.getHeaderField("Location"));
		        connection.disconnect();
	
				InputStream in = secondURL.openStream();
				Bitmap b = BitmapFactory .decodeStream(in);
				in.close();
				// The picture is scaled to 64 dp square without filtering; any failure leaves the
				// notification without a large icon.
				bmp = Bitmap.createScaledBitmap(b, dipToPixel(IMAGE_MAX_SIZE), dipToPixel(IMAGE_MAX_SIZE), false);
			}
		} catch (Exception e) {
			logError(e.toString());
		} 

		return bmp;
	}
	
	/**
	 * Convierte una cantidad de DPs en pixeles segun la resolución de pantalla
	 */	
	protected int dipToPixel(int dip) {
		// Adding 0.5 rounds to the nearest pixel, e.g. 64 dp at density 1.5 gives 96.
		return (int) (((dip * getResources().getDisplayMetrics().density) + 0.5f));
	}

	@Override
	public void stop() {
		// The system calls onDestroy once the service has stopped.
		stopSelf();
	}
	

	@Override
	public void onDestroy(){

		logInfo("AndroidLineUpService onDestroy()");
		mRunThread = false;
		
	    super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logInfo("AndroidLineUpService onStartCommand()");
		// START_STICKY asks the system to restart the service after it is killed.
		return Service.START_STICKY;
	}
	
	@Override
	public boolean getIsUserInGame() {
		return userIsInGame;
	}
	
	@Override
	public void setUserInGame(boolean userInGame) {
		this.userIsInGame = userInGame;
	}
	
	@Override
	public void setEmail(String email) {
		userEmail = email;
	}
	
	@Override
	public boolean refreshScreen() {
		return screenUpdate;
	}
	
	@Override
	public void setRefresh(boolean value) {
		screenUpdate = value;
	}
}
