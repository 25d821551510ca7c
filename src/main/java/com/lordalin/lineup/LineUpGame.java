/*
 * Holds the game's platform bridges (background service, platform utilities, Google Play services,
 * Facebook, notifications, languages and XML parsing) as public fields that the Android activity
 * fills in before handing the game to libGDX, so they are set by the time create runs. On start it
 * resets the shared screen stack, captures the back key and opens the splash screen. On shutdown
 * it disposes the screen stack and then empties the shared asset manager.
 */
package com.lordalin.lineup;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.lordalin.lineup.interfaces.IActivityRequestHandler;
import com.lordalin.lineup.interfaces.IFacebook;
import com.lordalin.lineup.interfaces.IGooglePlayServices;
import com.lordalin.lineup.interfaces.ILanguagesManager;
import com.lordalin.lineup.interfaces.INotificationService;
import com.lordalin.lineup.interfaces.IPlatformUtils;
import com.lordalin.lineup.interfaces.IXmlParser;
import com.lordalin.lineup.interfaces.LineUpService;
import com.lordalin.lineup.screens.SplashScreen;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.ScreenManager;

public class LineUpGame extends Game {

	private IActivityRequestHandler myRequestHandler;
	
	public IXmlParser xmlParser;
	
	
	public LineUpGame(IActivityRequestHandler handler){
		myRequestHandler = handler;
	}
	
	public IActivityRequestHandler getHandler() {
		return myRequestHandler;
	}
	
	public LineUpService service;
	public IPlatformUtils platformUtils;
	public IGooglePlayServices googlePlayInterface;
	public IFacebook facebookInterface;
	public INotificationService notificationService;
	public ILanguagesManager languagesManager;
	
	
	@Override
	public void create() {
		// ScreenManager state is static and can survive a previous activity instance in the same
		// process, so it is cleared before the stack is initialized.
		ScreenManager.clear();
		// Without catching the back key, Android would finish the activity on a back press instead
		// of letting the screens handle it.
		Gdx.input.setCatchBackKey(true);
		ScreenManager.getInstance().initialize(this);
		ScreenManager.getInstance().pushScreen(new SplashScreen());
	}
	
	@Override
	public void resize(int width, int height) {
	}
	
	@Override
	public void dispose() {
		super.dispose();
		ScreenManager.getInstance().dispose();
		// Runs after the screens are disposed, so no screen still holds assets when they are
		// unloaded.
		AssetsHandler.assetManager.clear();
	}

}
