/*
 * Shows a splash screen while the generic assets load, then switches to the menu. The constructor
 * adds one to a launch counter kept in preferences and builds the splash and company-name images.
 * It then starts the generic asset load and adds a loading bar. render() advances the asset
 * manager each frame, slides the bar in from the left by the load progress, and changes screen
 * once loading finishes. The back key quits the app instead, and dispose() frees the atlases, the
 * stage and the bar's shape renderer.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.lordalin.lineup.LineUpGame;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.Tools;

public class SplashScreen implements Screen, InputProcessor {
	private TextureAtlas 	mTexAtlasSplash;
	private Stage 			mStage;
	/**
	 * Set once the menu screen is requested or the back key is pressed; render() checks it so the
	 * screen change fires only once, even though update() keeps returning true on later frames.
	 */
	private boolean 		mExecuted;
	private OverlayerLoaderActor loadingBar;
	private TextureAtlas 	mTexAtlasName;
	
	public SplashScreen () {
		ScreenManager.setUserInGame(true);
		Tools.setGameDefinition();
		ScreenManager.getLanguagesManager().init();
		mStage = new Stage(Tools.getViewport());
		
		// The counter is read with a default of 0, so the first launch stores 1; flush() writes it
		// out before the new count is handed to the notification service.
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		int counter = prefs.getInteger("prefs_counter_played" , 0);
		counter++;
		prefs.putInteger("prefs_counter_played", counter);
		prefs.flush();
		
		ScreenManager.getNotificationService().run(counter);
		
		AssetsHandler.assetManager.clear();
		mTexAtlasSplash = new TextureAtlas("gfx/" + Tools.getDefFolder()+"splash.atlas");
		Image imgSplash = new Image(mTexAtlasSplash.findRegion("splash_lordalin"));
		float xOffset = (mStage.getWidth() - imgSplash.getWidth())/2f;
		float yOffset = (mStage.getHeight() - imgSplash.getHeight())/2f;
		imgSplash.setPosition(xOffset , yOffset);
		mTexAtlasName = new TextureAtlas("gfx/" + Tools.getDefFolder()+"splash_extra.atlas");
		Image nameImage = new Image(mTexAtlasName.findRegion("company_name"));
		nameImage.setPosition((mStage.getWidth() - nameImage.getWidth())/2f, 
				(mStage.getHeight() - nameImage.getHeight())/2f);
		
		// Rotating by -90 turns the image clockwise about its bottom-left corner, so it then
		// covers x to x+height and y-width to y; the position below centres that footprint on the
		// stage.
		if(Tools.isLandscape()){
			imgSplash.rotateBy(-90f);
			imgSplash.setPosition(mStage.getWidth()/2f - imgSplash.getHeight()/2f , mStage.getHeight()/2f + imgSplash.getWidth()/2f);
		} else {
			// Scaling also works from the bottom-left corner, so the position is recomputed from
			// the scaled size to keep the name centred; a 500-wide name on a 1000-wide stage gives
			// x = (1000 - 400)/2 = 300.
			float scale = 0.8f;
			nameImage.setScale(scale);
			nameImage.setPosition((mStage.getWidth() - nameImage.getWidth() * scale)/2f, 
					(mStage.getHeight() - nameImage.getHeight() * scale)/2f);
		}

		AssetsHandler.assetManager.clear();
		AssetsHandler.loadGenericAssets();
		
		LineUpGame game = ScreenManager.getInstance().getGame();
		if(Tools.isAndroid()){
			game.getHandler().showAds(false);
		}
		
		// The bar sits 182 scaled pixels above the splash image's bottom edge; in landscape the
		// rotated image's bottom edge is its y minus its width, so the offset starts from there
		// instead.
		float y = imgSplash.getY() + Tools.getScreenPixels(182f);
		if(Tools.isLandscape()){
			y = imgSplash.getY() - imgSplash.getWidth() + Tools.getScreenPixels(57f);
		}
		
		// The bar is one screen wide and starts fully off-screen to the left at x = -width;
		// render() moves it right as loading progresses.
		loadingBar = new OverlayerLoaderActor(-Gdx.graphics.getWidth(), y, Gdx.graphics.getWidth(), 
				Tools.getScreenPixels(7f), new Color(1f, 1f, 1f, 0.5f));
		
		if(game.service != null){
			game.service.start();
		}
		
		
		// Added last, the loading bar is drawn over both images.
		mStage.addActor(imgSplash);
		mStage.addActor(nameImage);
		mStage.addActor(loadingBar);
		
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		mStage.act(delta);
		mStage.draw();
		// update() loads a slice of the queued assets per call and returns true once everything is
		// loaded.
		boolean loaded = AssetsHandler.assetManager.update();

		if(loaded){
			if(!mExecuted){
				mExecuted = true;
				ScreenManager.getInstance().changeScreen(new MenuScreen());
			}
		}else{
			// getProgress() runs from 0 to 1, so x goes from -width to 0; on a 1080-wide screen at
			// 0.5 progress x is -540 and half the bar shows.
			float progress = AssetsHandler.assetManager.getProgress();
			loadingBar.setX(Gdx.graphics.getWidth() * ((-1f) + progress));
		}
	}

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void show() {
		// The stage gets input events first; keys it does not handle reach keyDown() here.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));		
	}

	@Override
	public void hide() {

	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void dispose() {
		mTexAtlasName.dispose();
		mTexAtlasSplash.dispose();
		mStage.dispose();	
		// Disposing the stage does not free the actor's ShapeRenderer, so it is released here.
		loadingBar.shapeRenderer.dispose();
	}

	@Override
	public boolean keyDown(int keycode) {
		boolean handled = true;
		switch (keycode) {
		case Keys.BACK: {
			// Setting mExecuted stops render() from opening the menu while the app shuts down; the
			// queued assets are cleared before exit.
			mExecuted = true;
			AssetsHandler.assetManager.clear();
			Gdx.app.exit();
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		
		return handled;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}


	public class OverlayerLoaderActor extends Actor {
		private ShapeRenderer shapeRenderer;
		
		public OverlayerLoaderActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
			super();
			shapeRenderer = new ShapeRenderer();
			setPosition(pX, pY);
			setWidth(pWidth);
			setHeight(pHeight);
			setColor(pColor);
		}
		
		@Override
	    public void draw(Batch batch, float parentAlpha) {
	        batch.end();
	        Gdx.gl.glEnable(GL20.GL_BLEND);
	        
	        shapeRenderer.setProjectionMatrix(getStage().getCamera().combined);
	        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
	        shapeRenderer.setColor(getColor());
	        shapeRenderer.rect(getX() , getY(), getWidth() , getHeight());
	        shapeRenderer.end();
	        Gdx.gl.glDisable(GL20.GL_BLEND);
	        batch.begin();
	    }
	}
}
