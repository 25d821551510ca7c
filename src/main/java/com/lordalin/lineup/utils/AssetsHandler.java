package com.lordalin.lineup.utils;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

/**
 * Shared asset manager: queues what the game uses from the menu on, and finds regions and fonts in
 * what it loaded.
 */
public class AssetsHandler {

	public static AssetManager assetManager = new AssetManager();

	private static final String[] ATLASES = { "menu.atlas", "win.atlas" };

	private static final String[] FONTS = { "klavika", "klavika_med", "klavika_small" };

	private static final String[] SOUNDS = { "click", "drag_over", "timeout", "matrix_change", "falling",
			"win_game", "lose_game", "lose_life", "refresh" };

	/**
	 * Only queues; the caller drives the loading with assetManager.update().
	 */
	public static void loadGenericAssets() {
		for (String atlas : ATLASES) {
			assetManager.load("gfx/" + Tools.getDefFolder() + atlas, TextureAtlas.class);
		}
		for (String font : FONTS) {
			assetManager.load("fonts/" + font + ".fnt", BitmapFont.class);
		}
		for (String sound : SOUNDS) {
			assetManager.load("sfx/" + sound + ".mp3", Sound.class);
		}
		assetManager.load("mfx/music.mp3", Music.class);
	}

	/**
	 * The region of that name in the loaded atlases, or null when none has it.
	 */
	public static TextureAtlas.AtlasRegion findRegion(String pName) {
		for (String atlas : ATLASES) {
			String path = "gfx/" + Tools.getDefFolder() + atlas;
			if (assetManager.isLoaded(path)) {
				TextureAtlas.AtlasRegion region = assetManager.get(path, TextureAtlas.class).findRegion(pName);
				if (region != null) {
					return region;
				}
			}
		}
		LogUtil.i("Region not found: " + pName);
		return null;
	}

	/**
	 * One shared font per name, so a change to its metrics is seen by every caller.
	 */
	public static BitmapFont findBitmapFont(String pName) {
		return assetManager.get("fonts/" + pName + ".fnt", BitmapFont.class);
	}
}
