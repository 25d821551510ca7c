package com.lordalin.lineup.services;

import com.lordalin.lineup.model.User;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.LogUtil;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers that talk to the Facebook Graph scores endpoint through the facebook object held
 * by ScreenManager.
 */
public class WebService {

	/**
	 * Do HTTP request
	 * @param URL
	 * @param METHOD
	 * @param PARAMETERS
	 * @param CALLBACK
	 */
	public static void doHttp(final String URL, final String METHOD, 
						final HashMap<String, String> PARAMETERS, final Callback<Object> CALLBACK) {
		LogUtil.i("URL: " + URL);
		LogUtil.i("Method: " + METHOD);
		// Only the parameter names are logged, values may hold the access token
		LogUtil.i("Parameters: " + (PARAMETERS != null ? PARAMETERS.keySet() : null));
		// The request blocks until its answer, so it runs on a thread of its own: this method
		// returns at once and the callback fires later on that thread.
		new Thread(new Runnable() {
			
			public void run() {
				ScreenManager.getFacebook().doHttp(URL, METHOD, PARAMETERS, CALLBACK);
			}
		}).start();
		
	}
	
	public static void updateScore(final int SCORE) {
	    // With no open session nothing is sent and nothing is reported back to the caller.
	    if (ScreenManager.getFacebook().isSessionValid() == false) {
	        
	        LogUtil.i("Fb session is invalid");
	        
	    } else {
	        
	        LogUtil.i("Updating scores");

	        // Create the callback
	        Callback<Object> mCallback = new Callback<Object>() {
	            
	            @SuppressWarnings("unchecked")
	            @Override
	            public void onCallback(Object pCallbackValue) {
	                
	                if (pCallbackValue != null) {
	                    
	                    ArrayList<User> mUserList = null;
	                    
	                    // The result may come either as raw JSON text or as an already parsed
	                    // list, so both shapes are handled.
	                    if (pCallbackValue instanceof String) {
	                        
	                        String USER_JSON = pCallbackValue.toString();
	                        
	                        mUserList = ScreenManager.getPlatformUtils().parseScores(USER_JSON);
	                         
	                    } else {
	                        
	                        mUserList = (ArrayList<User>) pCallbackValue;
	                        
	                    }
	                    
	                    // If no user matching the player is found in the list, the score is left
	                    // unchanged on the server.
	                    User mUser = Tools.findUser(mUserList);
	                    
	                    if (mUser != null) {
	                        
    	                    int currentScore = mUser.score;
    	                    
    	                    LogUtil.i("Current score: " + currentScore);
    	                    LogUtil.i("Score to sum: " + SCORE);
    	                    
    	                    // The new score is the stored score plus SCORE, for example 120 stored
    	                    // plus 30 earned posts 150.
    	                    currentScore += SCORE;
    	                    
    	                    // Configure parameters for the request
    	                    HashMap<String, String> parameters = new HashMap<String, String>();
    	                    parameters.put("score", String.valueOf(currentScore));
    	                    parameters.put("access_token", ScreenManager.getFacebook().getAccessToken());
    	                    
    	                    // This POST is made directly on the facebook object, not through
    	                    // doHttp above, so it runs on the callback's own thread and its result
    	                    // is dropped.
    	                    ScreenManager.getFacebook().doHttp("/me/scores", "POST", parameters, null);
	                    
	                    }
	                    
	                }
	                
	            }
	            
	        };
	        
	        // Configure parameters for the request
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("access_token", ScreenManager.getFacebook().getAccessToken());
            
            // The read comes first; the POST only happens inside its callback, once the current
            // total is known.
            ScreenManager.getFacebook().doHttp("/me/scores", "GET", parameters, mCallback);
	        
	    }
	}

	/**
	 * Save the user's score
	 * @param pScore
	 */
    public static void saveScore(final int pScore) {
        
        // Unlike updateScore, this overwrites the stored score with pScore instead of adding to
        // it.
        if (ScreenManager.getFacebook().isSessionValid()) {
            
            // Create the request callback
            Callback<Object> mCallback = new Callback<Object>() {
                
                @Override
                public void onCallback(Object pCallbackValue) {
                    
                    LogUtil.i("saveScore(): " + pCallbackValue);
                    
                }
            };
            
            // The current score
            HashMap<String, String> mParam = new HashMap<String, String>();
            mParam.put("score", String.valueOf(pScore));
            mParam.put("access_token", ScreenManager.getFacebook().getAccessToken());
            
            doHttp("/me/scores", "POST", mParam, mCallback);
        }
    }
	
}
