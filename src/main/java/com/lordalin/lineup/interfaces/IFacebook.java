package com.lordalin.lineup.interfaces;

import com.lordalin.lineup.utils.Callback;

import java.util.HashMap;

/**
 * Platform bridge to Facebook: session login, logout, restore and validity, Graph requests by path
 * and HTTP method, friend loading and app requests. Results come back through Callback objects
 * rather than return values.
 */
public interface IFacebook {
    
    /**
     * Session status codes, declared as boxed Integer constants.
     */
    public static final Integer LOGGED_IN = 1;
    public static final Integer LOGGED_OUT = 2;
    public static final Integer ERROR = 3;
    
    public void login();
    public void logout();
    public void setCallback(Callback<Object> pCallback);
    public boolean isSessionValid();
    public void doHttp(String graphPath, String httpMethod, HashMap<String, String> params, Callback<Object> onResult);
    public void loadFriends(final Callback<Object> onFriendsLoaded);
    public String getAccessToken();
    public void restore();
    public void openSession();
    public void sendAppRequest(final String id);
    public boolean isAvailable();
}
