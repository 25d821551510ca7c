package com.lordalin.lineup.interfaces;

public interface LineUpService {
    public void start();
    public void stop();
    public void setUserInGame(boolean r);
    public boolean getIsUserInGame();
    public boolean refreshScreen();
    public void setRefresh(boolean r);
    public void setEmail(String format);
}
