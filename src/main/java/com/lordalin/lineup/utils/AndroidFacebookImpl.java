/*
 * Connects the game's IFacebook calls to the Facebook Android SDK session, and answers the game
 * through the one callback given to setCallback with LOGGED_IN, LOGGED_OUT or ERROR. The
 * constructor restores or creates the active session, and every later change of state reaches
 * SessionStatusCallback. On OPENED it asks /me for the player, whose answer goes to onAuthSucceed
 * or onAuthFail, unless mOpeningSession marks a quiet reopen of a cached token. doHttp and
 * loadFriends block the calling thread until the SDK has run their callbacks. The player's id and
 * short name are kept in the PREFS_LINEUP preferences between login and logout.
 */
package com.lordalin.lineup.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.model.Gender;
import com.lordalin.lineup.model.LoginInfo;
import com.lordalin.lineup.model.LoginMode;
import com.lordalin.lineup.model.User;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AndroidFacebookImpl implements IFacebook {
	private Activity mContext;
	private Callback<Object> callback;
	
	/**
	 * Set just before a cached token is reopened, so that the OPENED state that follows skips the
	 * /me request and the login callback; it is cleared on OPENED or CLOSED_LOGIN_FAILED.
	 */
	private boolean mOpeningSession; 
	
	private WebDialog dialog;

	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	public AndroidFacebookImpl(Activity pContext, Bundle savedInstanceState) {
		mContext = pContext;
		
		Session session = Session.getActiveSession();
		// Setup runs only when the SDK has no active session yet; otherwise the existing one is
		// kept as it is.
		if (session == null) {
			Session.restoreSession(mContext, null, statusCallback, null);
			if (savedInstanceState != null) {
				session = Session.restoreSession(mContext, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				// Nothing could be restored, so a new session is created in the CREATED state.
				session = new Session(mContext);
			}
			Session.setActiveSession(session);
			// CREATED_TOKEN_LOADED means a token was cached, so the session is opened without
			// asking the player to log in.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
	            mOpeningSession = true;
	            
	            session.openForRead(new Session.OpenRequest(mContext).setCallback(statusCallback));
			}
		}
	}
	
	/**
	 * Do a FB request to get info
	 * @param session
	 */
	public void doFacebookRequest(Session session) {
		// make request to the /me API
		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							onAuthSucceed(user);
						} else {
							onAuthFail(response);
						}
					}
				});
		// Returns at once; the answer arrives later in onCompleted.
		request.executeAsync();
	}
	
	@Override
	public void logout() {
		 Session session = Session.getActiveSession();
	        // If the session is already closed, ERROR is reported instead, so setCallback must
	        // have been called before logout.
	        if (!session.isClosed()) {
	        	// Erase the Facebook ID we have saved in the preferences
	        	Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
	        	prefs.putString("prefs_facebook_id", "");
	        	prefs.putString("prefs_name", "");
	        	prefs.flush();
	        	
	        	// Finally close the session
	            session.closeAndClearTokenInformation();
	            onLogoutFinish();
	        } else {
	        	callback.onCallback(IFacebook.ERROR);
	        }
	}

	@Override
	public void openSession() {
		// Only a session holding a cached token is opened here; any other state is left alone.
		if (Session.getActiveSession().getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			mOpeningSession = true;
			 Session.getActiveSession().openForRead(new Session.OpenRequest(mContext).setCallback(statusCallback));
		}	
	}

	@Override
	public void restore() {
		Session.restoreSession(mContext, null, statusCallback, null);
	}

	@Override
	public void doHttp(String url, String method,
			final HashMap<String, String> parameters, final Callback<Object> callback) {

		// Add the parameters to the request
		Bundle params = new Bundle();
		// parameters is read directly and must not be null; each entry becomes a string in the
		// request bundle.
		for (String key : parameters.keySet()) {
			params.putString(key, parameters.get(key));
		}
		
		Request request = new Request(Session.getActiveSession(), url, params,
				getHttpMethod(method), new Request.Callback() {
		            public void onCompleted(Response response) {
		                // A failed request has no graph object and is reported as null.
		                String json = response.getGraphObject() != null
		                		? response.getGraphObject().getInnerJSONObject().toString() : null;
		                
		                if (callback != null) {
		                	callback.onCallback(json);
		                }
		            }
		        });
		// Blocks the calling thread until onCompleted has run, so the callback fires on that same
		// thread.
		request.executeAndWait();
		
	}
	
	/**
	  * Return the HttpMethod that corresponds to this method as string.
	 * @param m
	 * @return
	 */
	private HttpMethod getHttpMethod(String m) {
		// Any other text falls back to GET, so "PUT" and null both give a GET request.
		return "GET".equals(m) ? HttpMethod.GET : "POST".equals(m) ? HttpMethod.POST : "DELETE".equals(m) ? HttpMethod.DELETE : HttpMethod.GET;
	}

	
	@Override
	public void loadFriends(final Callback<Object> callback) {
		Session.restoreSession(mContext, null, statusCallback, null);

		Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
		
		    // callback after Graph API response with user object
		    @Override
		    public void onCompleted(List<GraphUser> users, Response response) {
		    	// An empty list is passed when the SDK returns no users, so the callback gets a
		    	// list in both branches and must not be null.
		    	ArrayList<User> finalUsers = new ArrayList<User>();
		    	
		    	if (users != null) {
		        	for (GraphUser user: users) {
		        		User u = new User();
		        		u.facebookId = user.getId();
		        		u.name = user.getName();
		        		
		        		finalUsers.add(u);
		        	}
		        	
		        	callback.onCallback(finalUsers);
		    	} else {
		    		// Whops, something happened here
		    		LogUtil.i("Friends api didnt work!");
		    		callback.onCallback(finalUsers);
		    	}
		    }
		});
		request.executeAndWait();
	}

	@Override
	public boolean isSessionValid() {
		return Session.getActiveSession().isOpened();
	}

	@Override
	public void login() {
		// Opening the session is done on the Android UI thread.
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				
				// A session that is neither opened nor closed, such as a new one, is opened with
				// the game and publish permissions; any other session goes through
				// openActiveSession, which may show the login UI.
				if (!session.isOpened() && !session.isClosed()) {
		            session.openForPublish(new Session.OpenRequest(mContext)
		                    .setPermissions(Arrays.asList("user_games_activity",
		    						"friends_games_activity", "publish_actions"))
		                    	.setCallback(statusCallback));
		        } else {
		            Session.openActiveSession(mContext, true, statusCallback);
		        }
			}
		});
	}

	@Override
	public void sendAppRequest(final String id) {
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Bundle params = new Bundle();
			    // The invitation text is looked up in the game's language strings.
			    params.putString("message", Tools.getString("try_it_out"));
			    params.putString("to", id);
			    params.putString("title", "LineUp!");
			    
			    showDialogWithoutNotificationBar("apprequests", params);
			}
		});
	}

	/**
	 * Show a window dialog without notification bar
	 */
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
	    dialog = new WebDialog.Builder(mContext, Session.getActiveSession(),
	    		action, params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// error is null when the dialog ends without failure.
						LogUtil.i("Error: " + error);
					}
				}).build();
	    Window dialogWindow = dialog.getWindow();
	    // Full-screen flags keep the dialog from showing the notification bar.
	    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    dialog.show();
	}
	
	private void onAuthSucceed(GraphUser user) {
		LogUtil.i("Facebook logged in");
		
		try {
			String facebookId = user.getId();
			String name = Tools.getShortLastName(user.getName());
			String email = user.getUsername() + "@facebook.com";
			String gender = (String) user.getProperty("gender");
			// A gender of "male" becomes "MALE", which must name a Gender constant; a missing or
			// unknown gender throws, and the catch below reports it as ERROR.
			Gender sex = Gender.valueOf(gender.toUpperCase());
			
			// Finally, save the whole login info and notify the callback
	        LoginInfo fInfo = new LoginInfo(facebookId, name, sex, email);
	        fInfo.login = true;
	        
	        // Kept for the scores, which find the player by them; logout clears them.
	        Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
	        prefs.putString("prefs_facebook_id", facebookId);
	        prefs.putString("prefs_name", name);
	        prefs.flush();
	        
	        // The shared login state in LoginUtils is set before callbackInfo is handed the new
	        // LoginInfo.
	        LoginUtils.loginAction = true;
	        LoginUtils.loginMode = LoginMode.FACEBOOK;
	        LoginUtils.callbackInfo(fInfo);
	        
	        if (callback != null) {
	            callback.onCallback(IFacebook.LOGGED_IN);
	        }
		} catch (Exception e) {
			LogUtil.e("Error trying to login: " + e);
			
			if (callback != null) {
                callback.onCallback(IFacebook.ERROR);
            }
		}
	}
	
	public void onAuthFail(Response error) {
		LogUtil.i("Facebook error: " + error);
		
		if (callback != null) {
            callback.onCallback(IFacebook.ERROR);
        }
	}
	
	public void onLogoutFinish() {
		LogUtil.i("Facebook logged out");
		
		// Unlike the login paths, this does not check for a null callback.
		callback.onCallback(IFacebook.LOGGED_OUT);
	}
	
	@Override
	public boolean isAvailable() {
		// The SDK is always treated as available on Android.
		return true;
	}

	@Override
	public void setCallback(Callback<Object> callback) {
		this.callback = callback;
		
	}
	
	@Override
	public String getAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}
	
	private class SessionStatusCallback implements Session.StatusCallback {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        LogUtil.i("State is: " + state);
	        LogUtil.i("Exception is: " + exception);
	        
	        switch (state) {
	        	case OPENED: {
	        		// A quiet reopen ends here, so no /me request and no LOGGED_IN is sent for it.
	        		if (mOpeningSession) {
	        			LogUtil.i("Fb session just opened. Avoid callback process.");
	        			
	        			mOpeningSession = false;
	        		} else {
	        			// An interactive login has finished; the /me request decides between
	        			// LOGGED_IN and ERROR.
	        			doFacebookRequest(session);
	            	}
	        	} break;
	        		
	        	case CLOSED_LOGIN_FAILED: {
	        		// A failed quiet reopen is not reported as an error, and ends the reopen.
	        		if (callback != null && !mOpeningSession) {
	                    callback.onCallback(IFacebook.ERROR);
	                }
	        		mOpeningSession = false;
	        	} break;
	        		
	        	// A plain close needs no action here, since logout reports LOGGED_OUT itself.
	        	case CLOSED: 
	        		break;
	        		
	        	default:break;
	    	}
	    }
	}
}
