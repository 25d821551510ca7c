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
	 * @param pUrl
	 * @param pMethod
	 * @param pParameters
	 * @param pCallback
	 */
	public static void doHttp(final String pUrl, final String pMethod, 
						final HashMap<String, String> pParameters, final Callback<Object> pCallback) {
		LogUtil.i("URL: " + pUrl);
		LogUtil.i("Method: " + pMethod);
		// Only the parameter names are logged, values may hold the access token
		LogUtil.i("Parameters: " + (pParameters != null ? pParameters.keySet() : null));
		// The request blocks until its answer, so it runs on a thread of its own: this method
		// returns at once and the callback fires later on that thread.
		new Thread(new Runnable() {
			
			public void run() {
				ScreenManager.getFacebook().doHttp(pUrl, pMethod, pParameters, pCallback);
			}
		}).start();
		
	}
	
	public static void updateScore(final int pScore) {
	    // With no open session nothing is sent and nothing is reported back to the caller.
	    if (ScreenManager.getFacebook().isSessionValid() == false) {
	        
	        LogUtil.i("Fb session is invalid");
	        
	    } else {
	        
	        LogUtil.i("Updating scores");

	        // Create the callback
	        Callback<Object> callback = new Callback<Object>() {
	            
	            @SuppressWarnings("unchecked")
	            @Override
	            public void onCallback(Object pCallbackValue) {
	                
	                if (pCallbackValue != null) {
	                    
	                    ArrayList<User> userList = null;
	                    
	                    // The result may come either as raw JSON text or as an already parsed
	                    // list, so both shapes are handled.
	                    if (pCallbackValue instanceof String) {
	                        
	                        userList = ScreenManager.getPlatformUtils().parseScores(pCallbackValue.toString());
	                         
	                    } else {
	                        
	                        userList = (ArrayList<User>) pCallbackValue;
	                        
	                    }
	                    
	                    // If no user matching the player is found in the list, the score is left
	                    // unchanged on the server.
	                    User user = Tools.findUser(userList);
	                    
	                    if (user != null) {
	                        
    	                    int currentScore = user.score;
    	                    
    	                    LogUtil.i("Current score: " + currentScore);
    	                    LogUtil.i("Score to sum: " + pScore);
    	                    
    	                    // The new score is the stored score plus pScore, for example 120 stored
    	                    // plus 30 earned posts 150.
    	                    currentScore += pScore;
    	                    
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
            ScreenManager.getFacebook().doHttp("/me/scores", "GET", parameters, callback);
	        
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
            Callback<Object> callback = new Callback<Object>() {
                
                @Override
                public void onCallback(Object pCallbackValue) {
                    
                    LogUtil.i("saveScore(): " + pCallbackValue);
                    
                }
            };
            
            // The current score
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("score", String.valueOf(pScore));
            parameters.put("access_token", ScreenManager.getFacebook().getAccessToken());
            
            doHttp("/me/scores", "POST", parameters, callback);
        }
    }
	
}
