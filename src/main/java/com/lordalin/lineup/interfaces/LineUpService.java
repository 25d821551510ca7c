package com.lordalin.lineup.interfaces;

/**
 * Controls a background service: start and stop, whether the user is in a game, screen refresh
 * flags, and the email it uses.
 */
public interface LineUpService {
    public void start();
    public void stop();
    public void setUserInGame(boolean userInGame);
    public boolean getIsUserInGame();
    public boolean refreshScreen();
    public void setRefresh(boolean value);
    public void setEmail(String email);
}
