/*
 * Lazily created singleton that keeps a stack of screens over the game given to initialize, and
 * exposes the game's platform interfaces through static getters. The top of the stack is the shown
 * screen. pushScreen adds a screen, changeScreen replaces the top, and popScreen and
 * doublePopScreen remove one or two screens, disposing what they remove. initialize must run
 * first: the getters dereference the game without a check, and push and change do nothing while no
 * game is set.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Screen;
import com.lordalin.lineup.LineUpGame;
import com.lordalin.lineup.interfaces.IActivityRequestHandler;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.interfaces.IGooglePlayServices;
import com.lordalin.lineup.interfaces.ILanguagesManager;
import com.lordalin.lineup.interfaces.INotificationService;
import com.lordalin.lineup.interfaces.IPlatformUtils;
import com.lordalin.lineup.interfaces.IXmlParser;
import com.lordalin.lineup.interfaces.LineUpService;

import java.util.Stack;

public class ScreenManager {

	private static ScreenManager instance = null;

	private LineUpGame mGame;
	public Stack<Screen> mScreens = new Stack<Screen>();
	public IPlatformUtils platformUtils;
	public IFacebook facebookInterface;
	public INotificationService notificationService;
	/**
	 * Set whenever showInterAds is called; nothing in this class resets it.
	 */
	public boolean resumeFromInterAd;

	public static boolean goToLobby = false;
	public static String matchKey;

	public static ScreenManager getInstance() {
		if (instance == null) {
			instance = new ScreenManager();
		}

		return instance;
	}

	public void initialize(LineUpGame pGame) {
		mGame = pGame;
	}

	public void pushScreen(Screen pScreen) {
		if (mGame != null) {
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);
		}
	}

	public void changeScreen(Screen pScreen) {
		if (mGame != null) {
			Screen prevScreen = null;
			if (!mScreens.empty()) {
				prevScreen = mScreens.pop();
			}

			// The new screen is set before the old one is disposed, so the game hides the old
			// screen first.
			mScreens.push(pScreen);
			mGame.setScreen(pScreen);

			if (prevScreen != null) {
				prevScreen.dispose();
			}
		}
	}

	/**
	 * Throws EmptyStackException when the stack is empty.
	 */
	public Screen peekScreen() {
		return mScreens.peek();
	}

	public void popScreen() {
		Screen prevScreen = null;
		if (!mScreens.empty()) {
			prevScreen = mScreens.pop();
		}

		if (!mScreens.empty()) {
			mGame.setScreen(mScreens.peek());
		}

		if (prevScreen != null) {
			prevScreen.dispose();
		}
	}

	public void doublePopScreen() {
		Screen topScreen = null;
		if (!mScreens.empty()) {
			topScreen = mScreens.pop();
		}

		Screen prevScreen = null;
		if (!mScreens.empty()) {
			prevScreen = mScreens.pop();
		}

		// For example, the stack [menu, lobby, game] becomes [menu]. lobby is disposed, menu is
		// set, and game is disposed after being hidden.
		if (prevScreen != null)
			prevScreen.dispose();

		if (!mScreens.empty()) {
			mGame.setScreen(mScreens.peek());
		}

		// The shown screen is disposed after the next one is set, which hides it first.
		if (topScreen != null)
			topScreen.dispose();
	}

	public void dispose() {
		while (!mScreens.empty()) {
			Screen screen = mScreens.pop();
			screen.dispose();
		}

		// Resetting instance makes the next getInstance build a fresh manager with no game.
		instance = null;
	}

	public LineUpGame getGame() {
		return mGame;
	}

	public static IFacebook getFacebook() {
		return getInstance().mGame.facebookInterface;
	}

	public static IPlatformUtils getPlatformUtils() {
		return getInstance().mGame.platformUtils;
	}

	public static INotificationService getNotificationService() {
		return getInstance().mGame.notificationService;
	}

	public static IXmlParser getXmlParser() {
		return getInstance().mGame.xmlParser;
	}
	
	public static IActivityRequestHandler getHandler() {
		return getInstance().mGame.getHandler();
	}
	
	public boolean showInterAds() {
		resumeFromInterAd = true;
		return getInstance().mGame.getHandler().showInterAds();
	}

	public static ILanguagesManager getLanguagesManager() {
		return getInstance().mGame.languagesManager;
	}

	public static IGooglePlayServices getGooglePlayServices() {
		return getInstance().mGame.googlePlayInterface;
	}

	public static LineUpService getService() {
		return getInstance().mGame.service;
	}

	/**
	 * Any exception, such as one from a null game, is ignored, so callers need no guard.
	 */
	public static void setUserInGame(boolean val) {
		try {
			if (getInstance().getGame().service != null) {
				getInstance().getGame().service.setUserInGame(val);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Drops the singleton without disposing its screens, unlike dispose.
	 */
	public static void clear() {
		instance = null;

	}

	public boolean isEmptyStack() {
		return mScreens.isEmpty();
	}

	/**
	 * Clears the stack without disposing the screens.
	 */
	public void empty() {
		mScreens.clear();
	}
}
