package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.lordalin.lineup.interfaces.ILanguagesManager;
import com.lordalin.lineup.model.Profile;

import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the UI strings from lang/languages_<code>.xml assets. Only Spanish keeps the system
 * language; every other locale is forced to English.
 */
public class AndroidLanguagesManager implements ILanguagesManager {
	public static final String DEFAULT_LANGUAGE = "en";
	private static AndroidLanguagesManager		mInstance = null;
	private HashMap<String, String> 			mLanguage = null;
	private HashMap<String, String> 			mOtherLanguages = null;

	private String								mLanguageName = null;
	
	/**
	 * Init the languages reading
	 */
	public void init() {
		mLanguage = new HashMap<String, String>();
		mOtherLanguages = new HashMap<String, String>();
		mLanguageName = Locale.getDefault().getLanguage();
		
		
		if (!"es".equals(mLanguageName)) {
			mLanguageName = DEFAULT_LANGUAGE;
			// The process-wide default locale is also changed, which affects any later
			// locale-dependent formatting.
			Locale.setDefault(new Locale(DEFAULT_LANGUAGE));
		}
		
		// On failure the same load is simply tried one more time; if that also fails the map stays
		// empty and lookups return the keys.
		if (!loadLanguage(mLanguageName, mLanguage)) {
			loadLanguage(mLanguageName, mLanguage);
		}
	}

	@Override
	public String getLanguageName() {
		return mLanguageName;
	}
	
	@Override
	public boolean isPortuguese() {
		return "pt".equals(mLanguageName);
	}
	
	/**
	 * Singleton getter
	 */
	public static AndroidLanguagesManager getInstance() {
		// Lazy creation with no locking; init must be called before lookups return translations.
		if (mInstance == null) {
			mInstance = new AndroidLanguagesManager();
		}
		
		return mInstance;
	}

	@Override
	public String getLanguage() {
		return mLanguageName;
	}
	
	/**
	 * Get a string in the current system language
	 * @param key The key in the xml definition
	 * @return The string in the corresponding language
	 */
	public String getString(String key) {
		String value;
		
		if (mLanguage != null) {
			value = mLanguage.get(key);
			
			if (value != null) {
				return value;
			}
		}
		
		// A missing key comes back as the key itself, so a missing translation shows up as the key
		// text instead of null.
		return key;
	}
	
	/**
	 * getString
	 * @param key
	 * @param profile
	 * @return
	 */
	public String getString(String key, Profile profile) {
		// The profile's language file is parsed again on every call, replacing the previous
		// contents of mOtherLanguages, which are dropped even when it fails to load.
		mOtherLanguages.clear();
		if (!loadLanguage(profile.lang, mOtherLanguages)) {
			loadLanguage(profile.lang, mOtherLanguages);
		}
		
		String value;
		
		if (mOtherLanguages != null) {
			value = mOtherLanguages.get(key);
			
			if (value != null) {
				return value;
			}
		}
		
		return key;
	}
	
	/**
	 * getString with parameters
	 * @param key
	 * @param args
	 * @return
	 */
	public String getString(String key, Profile profile, Object... args) {
		// The translated string is used as the format pattern, so a literal percent sign in a
		// translation must be written as %%.
		return String.format(getString(key, profile), args);
	}
	
	/**
	 * Check if a key exists
	 * @param key
	 * @return
	 */
	public boolean exists(String key) {
		boolean result = false;
		
		if (mLanguage != null) {
			String value = mLanguage.get(key);
			
			if (value != null) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Parse a key and convert some parameters
	 * @param key
	 * @param args
	 * @return
	 */
	public String getString(String key, Object... args) {
		return String.format(getString(key), args);
	}
	
	/**
	 * @param languageName
	 * @param texts
	 * @return
	 */
	public boolean loadLanguage(String languageName, HashMap<String, String> texts) {
		boolean result = false;
		
		try {
			String fileName = "lang/languages_" + languageName + ".xml";
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        
	        FileHandle fileHandle = Gdx.files.internal(fileName);
	        
	        Document doc = db.parse(fileHandle.read());
	        
	        Element root = doc.getDocumentElement();

			//get a nodelist of elements
			NodeList languages = root.getElementsByTagName("language");
			
			int numLanguages = languages.getLength();
			
			for(int i = 0; i < numLanguages; i++) {
				Node language = languages.item(i);
				
				// Only the language element whose name attribute equals the requested code is
				// loaded; the other elements in the file are skipped.
				if(language.getAttributes().getNamedItem("name").getTextContent().equals(languageName)) {
					// Clear the previous language 
			   		texts.clear();
			   		
			   		Element languageElement = (Element) language;
			   		
			   		//get a nodelist of elements
					NodeList strings = languageElement.getElementsByTagName("string");
					
					int numStrings = strings.getLength();
					
					for(int j = 0; j < numStrings; j++) {
						NamedNodeMap attributes = strings.item(j).getAttributes();
						
						// Get the attributes
						String key = attributes.getNamedItem("key").getTextContent();
						// Line breaks in the XML are written as the text <br />, and here they
						// become newline characters.
						String value = attributes.getNamedItem("value").getTextContent().replace("<br />", "\n");
						
						// Put them into the map
						texts.put(key, value);
					}

					// Return true
					result = true;
					
					// Only the first matching language element is read.
					break;
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		return result;
	}
}
