package com.lordalin.lineup.enums;

/**
 * Store or platform the app is sold on, each with a display name and store links for the free and
 * full editions. An empty string means there is no link, and every provider shown uses the same
 * link for both editions.
 */
public enum Provider {
    GOOGLE_PLAY("Google Play","market://details?id=com.lordalin.lineup","market://details?id=com.lordalin.lineup"), 
    AMAZON_APPSTORE("Amazon","",""), 
    SAMSUNG("Samsung","samsungapps://ProductDetail/com.lordalin.lineup","samsungapps://ProductDetail/com.lordalin.lineup"), 
    PLUS_MOBILE("Plus Mobile","",""), 
    iTUNES("iTunes Store","https://itunes.apple.com/us/app/lineup!/id841019371?ls=1&mt=8","https://itunes.apple.com/us/app/lineup!/id841019371?ls=1&mt=8"),
    DESKTOP("Desktop", "", "");
    
    public String uriFree;
    public String uriFull;
    /**
     * Holds the display label, such as "Google Play", while Enum.name() still returns the constant
     * identifier, such as GOOGLE_PLAY.
     */
    public String name;
    
    Provider(String pName, String pUriFree, String pUriFull){
        this.uriFree = pUriFree;
        this.uriFull = pUriFull;
        this.name = pName;
    }
}
