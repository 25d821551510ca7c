/*
 * Launches the game on Android. It builds a LineUpGame, gives it Android implementations of each
 * platform interface, starts the background service, copies any notification extras into
 * ScreenManager statics, and places the libGDX view inside a gradient layout with an AdMob banner
 * and an interstitial unless a purchase was made. Banner visibility and interstitial display go
 * through a Handler bound to the main thread, so the game thread can request them safely.
 * Lifecycle callbacks keep ScreenManager's in-game flag current. Activity results go to the
 * Facebook session first, then the billing helper, then Google Play services.
 */
package com.lordalin.lineup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.lordalin.lineup.billing.AndroidBillingHelper;
import com.lordalin.lineup.enums.Provider;
import com.lordalin.lineup.interfaces.IActivityRequestHandler;
import com.lordalin.lineup.screens.LobbyScreen;
import com.lordalin.lineup.service.AndroidLineUpService;
import com.lordalin.lineup.utils.AndroidFacebookImpl;
import com.lordalin.lineup.utils.AndroidLanguagesManager;
import com.lordalin.lineup.utils.AndroidNotificationService;
import com.lordalin.lineup.utils.AndroidPlatformUtils;
import com.lordalin.lineup.utils.AndroidXmlParser;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.GooglePlayServicesImpl;
import com.lordalin.lineup.utils.LinearLayoutGradient;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;
import com.facebook.Session;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AndroidApplication implements IActivityRequestHandler {

	/**
	 * Tracks whether the banner is currently visible; onCreate resets it, the handler updates it,
	 * and setupAdMob reapplies it to a new banner.
	 */
	public static boolean ADS_ON;
	
	/**
	 * Request code that onActivityResult uses to send results to GooglePlayServicesImpl.
	 */
	public static final int REQUEST_GOOGLE_SERVICES = 4;

	public static final int REQUEST_FACEBOOK = 5;
	
	private LinearLayoutGradient mLayout;
	
	protected View mAdView;
	
	private AndroidPlatformUtils mPlatformUtilsImpl;
	
	private GooglePlayServicesImpl mGooglePlayServicesImpl;
	
	/**
	 * Set by onAdLoaded and cleared on close or load failure, so showInterAds only shows a loaded
	 * ad; after a close, loadInterstitial must run again before another show.
	 */
	private boolean interAdReceived;
	private InterstitialAd interstitial;
	
	/**
	 * Values for Message.what that the handler switches on.
	 */
	private final int SHOW_INTER = 2;
	private final int SHOW_ADS = 1;
	private final int HIDE_ADS = 0;
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        // Keeps the screen awake while the game view is active.
        cfg.useWakelock = true;
        
        mPlatformUtilsImpl = new AndroidPlatformUtils(this);
        
        mGooglePlayServicesImpl = new GooglePlayServicesImpl(this);
    	
        // Every bridge field is assigned before initializeForView, so the game's create sees them.
        LineUpGame game = new LineUpGame(this); 
        game.service = new AndroidLineUpService();
    
        game.platformUtils = mPlatformUtilsImpl;
        game.googlePlayInterface = mGooglePlayServicesImpl;
        game.xmlParser = new AndroidXmlParser();
        game.facebookInterface = new AndroidFacebookImpl(this, savedInstanceState);
        game.notificationService = new AndroidNotificationService();
        game.languagesManager = new AndroidLanguagesManager();
        
        // Starts the background service that takes the player's notices, unless it already runs.
        if (!mPlatformUtilsImpl.isServiceRunning()) {
        	startService(new Intent(this, AndroidLineUpService.class));
        }
        
        // Extras are present when a notification launched the activity.
        Bundle bundle = getIntent().getExtras();
        
        Log.i("LineUp", "********** bundle: " + bundle);
        Log.i("LineUp", "********** getBooleanExtra: " + getIntent().getBooleanExtra("goToLobby", false));
        
        // matchKey may be null.
        if (bundle != null) {
        	boolean goToLobby = bundle.getBoolean("goToLobby");
        	String key = bundle.getString("match_key");
        	Log.i("LineUp", "********** Go to lobby: " + goToLobby);
        	ScreenManager.goToLobby = goToLobby;
        	ScreenManager.matchKey = key;
        }
        else {
        	// Resets the statics so a lobby request from an earlier launch in the same process
        	// does not carry over.
        	ScreenManager.goToLobby = false;
        	ScreenManager.matchKey = null;
        }
        
        mLayout = new LinearLayoutGradient(this);
        
       View gameView = initializeForView(game, cfg);  
       
       mLayout.addView(gameView);
       
       // A billing helper exists only for the Google Play provider; otherwise inAppHelper stays
       // null and onActivityResult skips its billing and Google services branch.
       if (Provider.GOOGLE_PLAY.equals(Configuration.provider)) {
	       AndroidBillingHelper inAppHelper = new AndroidBillingHelper(this);
	       mPlatformUtilsImpl.inAppHelper = inAppHelper;
       }
        
        try {
            // Must come before setContentView, which is why the content view is set last; any
            // failure is ignored so startup continues with a normal window.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        catch (Exception ex) {

        }
        
        // Banners start hidden; setupAdMob then passes this false value to showAds.
        ADS_ON = false;
        
        //Init ads
        setupAds();
        
        if(Tools.isLandscape(mPlatformUtilsImpl))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(mLayout);
	}
	
	/**
	 * setIntent makes later getIntent calls see the new extras rather than the launch ones.
	 */
	protected void onNewIntent(Intent intent) {
		Log.i("LineUp", "********** onNewIntent: " + intent.getExtras());
		setIntent(intent);
		// A notification tap while the game runs: the lobby opens that match, shown again when
		// it is in front, or else opened over the current screen.
		if (intent.getBooleanExtra("goToLobby", false)) {
			ScreenManager.matchKey = intent.getStringExtra("match_key");
			// Runs on the libGDX render thread, where screen changes are made.
			postRunnable(new Runnable() {
				@Override
				public void run() {
					Screen screen = ScreenManager.getInstance().peekScreen();
					// If a LobbyScreen is already on top, it is set again rather than pushed a
					// second time; for example, two taps in a row leave one lobby on the stack.
					if (screen instanceof LobbyScreen) {
						ScreenManager.getInstance().getGame().setScreen(screen);
					} else {
						ScreenManager.getInstance().pushScreen(new LobbyScreen());
					}
				}
			});
		}
	}
	
	protected void onDestroy() {
		// Clears the static screen stack before the activity is torn down, so a later launch
		// starts empty.
		ScreenManager.clear();
		super.onDestroy();
	}
	 
    private void setupAdMob() {
    
	    RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Anchors the banner at the bottom centre of the layout.
        adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
	    AdView admobView = new AdView(this);
        admobView.setAdSize(AdSize.SMART_BANNER);
        admobView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest.Builder().build();
        admobView.loadAd(adRequest);
        
        // Removing the previous banner keeps repeated calls from stacking banners in the layout.
        if (mAdView != null) {
        	mLayout.removeView(mAdView);
        }
        
        mLayout.addView(admobView, adParams);
        
        mAdView = admobView;
        
        // Reapplies the current visibility to the new banner through the handler.
        showAds(ADS_ON);
	}
    
	private void setupAdmobInterstitial() {
		
		try {
		
			// Any exception here is swallowed and interstitial may stay null; showInterAds and
			// loadInterstitial check for that.
			interstitial = new InterstitialAd(MainActivity.this);
			
			interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

			interstitial.setAdListener(new AdListener() {

	
				  @Override
				  public void onAdClosed() {
					  interAdReceived = false;
					  
					  super.onAdClosed();
				  }
	
				  @Override
				  public void onAdFailedToLoad(int errorCode) {
					  interAdReceived = false;
					  super.onAdFailedToLoad(errorCode);
				  }
	
				  @Override
				  public void onAdOpened() {
					    super.onAdOpened();
				  }
	
				  @Override
				  public void onAdLeftApplication() {
					  super.onAdLeftApplication();
				  }
	
				  @Override
				  public void onAdLoaded() {
					  LogUtil.i("onReceiveAd insterstitial..");
					  
					  interAdReceived = true;  
				  }
							   
				  
			});
			
		// Just in case any Exception occurs
		} catch (Exception e) {
			
		}
	}
    
	private void setupAds() {
		// After a purchase no ad objects are created, and mAdView and interstitial stay null.
		if (!Tools.hasPurchased()) { 
			setupAdmobInterstitial();
			setupAdMob();
		}
	}
	
	public void showAds(boolean show) {
		if (!Tools.hasPurchased()) {
			LogUtil.i("Showing ads: " + show);
			// Visibility changes are posted to the main-thread handler because callers may be on
			// the render thread.
			handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);
		}
	}
   
    /**
     * Returns true when the show request is queued, not when the ad appears; interAdReceived stays
     * true until the ad closes or fails.
     */
    public boolean showInterAds() {
    	boolean shown = false;
    	
    	
    	if (interstitial != null && interAdReceived && !Tools.hasPurchased()) {
    		
    		LogUtil.i("Showing insterstitial..");
    		
    		handler.sendEmptyMessage(SHOW_INTER);
    		
    		shown = true;
    	}
    	
    	return shown;
    }
    
    public void updateAds() {
    }
    
	public void removeAds() {
	}  
    
    protected Handler handler = null;
    
    {
        // Created in an instance initializer while the activity is constructed on the main thread,
        // so the no-argument Handler uses the main looper.
        handler = new Handler() {
			@Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
					case HIDE_ADS: {
						ADS_ON = false;
						
						// GONE also frees the banner's space in the layout, unlike INVISIBLE.
						mAdView.setVisibility(View.GONE);
						break;
					}
					case SHOW_ADS: {
						mAdView.setVisibility(View.VISIBLE);
						
						ADS_ON = true;
						break;
					}
					case SHOW_INTER:{
						interstitial.show();
						
						break;
					}
				default:
					break;
                }    		
            }
        };    
        
    }
	
	@Override
	protected void onPause() {
		// onPause and onStop clear the in-game flag, and onStart and onResume set it.
		ScreenManager.setUserInGame(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		ScreenManager.setUserInGame(true);
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		ScreenManager.setUserInGame(false);
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		ScreenManager.setUserInGame(true);
		super.onStart();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
	        case KeyEvent.KEYCODE_ENTER:
	        	// Enter is consumed and recorded in a static flag for AndroidPlatformUtils to
	        	// read; other keys return false without calling super.
	        	AndroidPlatformUtils.IS_KEY_ENTER_PRESSED = true;
	            return true;
	        default:
	            return false;
	    }
	}
	
	public void loadInterstitial() {
		
		if (!Tools.hasPurchased()) {
		 	// The ad request is issued on the UI thread; its onAdLoaded callback then sets
		 	// interAdReceived.
		 	MainActivity.this.runOnUiThread(new Runnable() {
	    		public void run() {	
				 	LogUtil.i("Loading interstitial ad request!");
				 	
					if (interstitial != null) {
		    			AdRequest adRequest = new AdRequest.Builder().build();
		    			interstitial.loadAd(adRequest);
					}
	    		}
	    		});
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // The Facebook session sees every result first, whatever the request code.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    
	    // The billing helper gets the next chance; only when it is present and declines the result
	    // is REQUEST_GOOGLE_SERVICES routed to Google Play services.
	    if (mPlatformUtilsImpl.inAppHelper != null && mPlatformUtilsImpl.inAppHelper.helper != null &&
	    		!mPlatformUtilsImpl.inAppHelper.helper.handleActivityResult(requestCode, resultCode, data)) {
	    
	    	switch (requestCode) {
	        	case REQUEST_GOOGLE_SERVICES:
	        		mGooglePlayServicesImpl.processCallback(resultCode, data);
	        		break;
	    	}
	    }
	}
}
