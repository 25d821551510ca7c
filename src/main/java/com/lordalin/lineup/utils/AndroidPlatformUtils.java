/*
 * Android side of the platform interface, backed by `MainActivity`. Connectivity checks go through
 * `ConnectivityManager`. Score JSON is parsed and filtered by a fixed application id. Remote
 * images are downloaded and re-encoded as PNG, purchases are handed to `AndroidBillingHelper` on
 * the UI thread, and device facts come from `Build`. Several methods return fixed values. The
 * static key flags are shared: `init` clears both, and `isKeyBackPressed` reads the back flag.
 */
package com.lordalin.lineup.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.lordalin.lineup.MainActivity;
import com.lordalin.lineup.billing.AndroidBillingHelper;
import com.lordalin.lineup.interfaces.IPlatformUtils;
import com.lordalin.lineup.model.User;
import com.lordalin.lineup.service.AndroidLineUpService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidPlatformUtils implements IPlatformUtils {

	private MainActivity mContext;
	/**
	 * Assigned from outside; `setInAppCallback` and `requestPurchase` both check it for null.
	 */
	public AndroidBillingHelper inAppHelper;
	public static boolean IS_KEY_ENTER_PRESSED;
	/**
	 * Starts true, so `isKeyBackPressed` returns true until `init` runs.
	 */
	public static boolean IS_PRE_IME_BACK_PRESSED = true;
	
	public AndroidPlatformUtils(MainActivity pContext) {
		mContext = pContext;
	}
	
	@Override
	public boolean hasInternetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// `getActiveNetworkInfo` yields null when there is no active network, which counts as
		// offline.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	public boolean hasWifiConnection() {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifi != null && wifi.isConnected()) {
            return true;
        }
        return false;
	}

	@Override
	public ArrayList<User> parseScores(String scores) {
		ArrayList<User> users = new ArrayList<User>();
		try {
			JSONObject json = new JSONObject(scores);
			LogUtil.i("JSON: "+json);
			JSONArray array = json.getJSONArray("data");
			for (int i=0; i<array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if ("YOUR_FACEBOOK_APP_ID".equals(obj.getJSONObject("application").getString("id"))) {
					JSONObject objUser = obj.getJSONObject("user");
					User user = new User(objUser.getString("name")
										, objUser.getString("id")
										, obj.getInt("score"));
					users.add(user);
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return users;
	}

	@Override
	public int parsePersonalScore(String scores) {
		try {
			JSONObject json = new JSONObject(scores);
			JSONArray array = json.getJSONArray("data");
			for (int i=0; i<array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				if ("YOUR_FACEBOOK_APP_ID".equals(obj.getJSONObject("application").getString("id"))) {
					return obj.getInt("score");
				}
			}
		} catch (Exception e) {}
		return -1;
	}

	@Override
	public String getPhoneId() {
		return null;
	}
	
	@Override
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// `Integer.MAX_VALUE` lifts the cap on listed services; a match is found by comparing the
		// class name of `AndroidLineUpService`.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (AndroidLineUpService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isKeyboardHidden() {
		return false;
	}

	@Override
	public boolean isKeyEnterPressed() {		
		return false;
	}

	@Override
	public boolean isKeyBackPressed() {
		return IS_PRE_IME_BACK_PRESSED;
	}

	@Override
	public void init() {
		IS_KEY_ENTER_PRESSED = false;
		IS_PRE_IME_BACK_PRESSED = false;		
	}

	@Override
	public int getVersionCode() {
		// Stays 0 if the package lookup fails.
		int version = 0;
		try {
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}

	@Override
	public byte[] getRemoteData(String pUrl) {
		Bitmap bitmap = null;
		ByteArrayOutputStream outStream = null;
        try {
        	URL url = new URL(pUrl);          
            InputStream in = (InputStream)url.getContent();
            Drawable d = Drawable.createFromStream(in, "src");
            in.close();
			bitmap = ((BitmapDrawable)d).getBitmap();
			outStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			return outStream.toByteArray();
        } catch (Exception e) {
        	LogUtil.e(e);
        } finally {
        	try {bitmap.recycle();outStream.close();}catch (Exception x) {};
        }
        return null;
	}
	
	@Override
	public Pixmap getRemotePixmap(String pUrl) {
		Bitmap bitmap = null;
		ByteArrayOutputStream outStream = null;
        try {
        	URL url = new URL(pUrl);          
            HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
            ucon.setInstanceFollowRedirects(false);
            URL secondURL = new URL(ucon.getHeaderField("Location"));
            ucon.disconnect();
            InputStream in = secondURL.openStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// The initial buffer capacity is two bytes per pixel, e.g. 100×100 gives 20000. Each
			// failed compress grows it by half (20000 → 30000) and retries with a new stream,
			// looping until compress succeeds.
			int size = bitmap.getWidth() * bitmap.getHeight() * 2;
			do {
				outStream = new ByteArrayOutputStream(size);
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream)) {
					byte[] byteArray = outStream.toByteArray();
					return new Pixmap(byteArray, 0, byteArray.length);
				}
				size = size * 3 / 2;
			} while (true);
        } catch (Exception e) {
        	LogUtil.e(e);
        } finally {
        	try {bitmap.recycle();outStream.close();}catch (Exception x) {};
        }
        return null;
	}

	@Override
	public void setInAppCallback(Callback<Object> pCallback) {
		if (inAppHelper!=null) {
			inAppHelper.inAppCallback = pCallback;
		}
	}

	@Override
	public boolean isBillingSupported() {
		return true;
	}

	@Override
	public boolean isBigPhoneScreen() {
		return false;
	}

	@Override
	public void restorePurchase() throws Exception {
	}

	@Override
	public void requestPurchase() throws Exception {
		if (inAppHelper==null) {
			throw new Exception();
		} else {
			mContext.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					inAppHelper.doInApp();					
				}
			});
		}
	}

	@Override
	public String getCarrierName() {
		return null;
	}
	
	public boolean isXLarge(Context context) {
		// Masks `screenLayout` down to its size bits. `isTablet` is true for both the large and
		// xlarge classes.
		return (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	public boolean isLarge(Context context) {
		return (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	@Override
	public boolean isTablet() {
		return isXLarge(mContext) || isLarge(mContext);
	}

	@Override
	public void trackPageView(String page) {}

	@Override
	public void trackEvent(String category, String action, String label) {}

	@Override
	public boolean isCarrierPersonal() {
		return false;
	}

	@Override
	public int getAndroidSDKNumber() {
		return Build.VERSION.SDK_INT;	
	}

	@Override
	public boolean isFroyo() {
		// True only on exactly the Froyo API level, not later ones.
		return Build.VERSION.SDK_INT==Build.VERSION_CODES.FROYO;
	}

	@Override
	public void exitGame() {
		Gdx.app.exit();
	}

	@Override
	public void showInputModal(String pTitle, String pOk, String pCancel, String pDefaultText, Callback<Object> pOnOk, Callback<Object> pOnCancel) {
	}

	@Override
	public String getModel() {
		return android.os.Build.MODEL;
	}

	@Override
	public int getSDKVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public boolean isSamsungDevice() {
		// Matches any manufacturer string containing "samsung", ignoring case.
		String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
		String searchString = "samsung".toLowerCase();
		return manufacturer.toLowerCase().contains(searchString);
	}
}
