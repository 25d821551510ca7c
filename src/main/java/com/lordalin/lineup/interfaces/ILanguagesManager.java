package com.lordalin.lineup.interfaces;

import com.lordalin.lineup.model.Profile;

import java.util.HashMap;

/**
 * Looks up localized text by key for the current language. The getString overloads add format
 * arguments, a Profile, or both, and loadLanguage takes a language code with a map of texts.
 */
public interface ILanguagesManager {
    public void init();
    public boolean isPortuguese();
    public boolean loadLanguage(String lang, HashMap<String, String> texts);
    public boolean exists(String txt);
    public String getString(String s, Object... args);
    public String getString(String s, Profile user); 
    public String getString(String s, Profile user, Object... args);
    public String getString(String s);
    public String getLanguage();
    public String getLanguageName();
}
