/*
 * Builds click listeners for the sound toggle button. Each click plays the generic click sound,
 * advances and saves the sounds state, and restyles the clicked ImageButton with regions named
 * from the prefix plus the lowercase state name. It then plays or pauses the music according to
 * the new state. The two factories differ only in the pressed image: getSoundsListener uses the
 * region with an "_over" suffix, while the other reuses the up region.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class ListenersUtil {

	public static ClickListener getSoundsListener(final String pBtnPrefix) {

		return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance()
						.saveNextState();

				// For example, prefix "sound_" with state ON gives region "sound_on" and pressed
				// region "sound_on_over".
				String soundsStateRegion = pBtnPrefix
						+ soundsState.toString().toLowerCase();
				Drawable drawUp = new TextureRegionDrawable(
						AssetsHandler.findRegion(soundsStateRegion));
				Drawable drawDown = new TextureRegionDrawable(
						AssetsHandler.findRegion(soundsStateRegion + "_over"));

				// The listener must be attached to an ImageButton; any other actor makes this cast
				// throw ClassCastException.
				ImageButton imgButton = (ImageButton) event.getListenerActor();
				imgButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
						drawUp, drawDown, null));

				// Any state other than ON pauses the music. The music asset must already be
				// loaded, because AssetManager.get throws when it is not.
				if (SoundsPlayer.SoundsState.ON.equals(soundsState)) {
					SoundsPlayer.getInstance().playMusic(
							AssetsHandler.assetManager
									.get("mfx/music.mp3", Music.class));
				} else {
					SoundsPlayer.getInstance().pauseMusic(
							AssetsHandler.assetManager
									.get("mfx/music.mp3", Music.class));
				}
			}
		};
	}

	public static ClickListener getNotOverMenuSoundsListener(
			final String pBtnPrefix) {

		return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				SoundsPlayer.SoundsState soundsState = SoundsPlayer.getInstance()
						.saveNextState();

				String soundsStateRegion = pBtnPrefix
						+ soundsState.toString().toLowerCase();
				Drawable drawUp = new TextureRegionDrawable(
						AssetsHandler.findRegion(soundsStateRegion));
				Drawable drawDown = new TextureRegionDrawable(
						AssetsHandler.findRegion(soundsStateRegion));

				ImageButton imgButton = (ImageButton) event.getListenerActor();
				imgButton.setStyle(new ImageButton.ImageButtonStyle(null, null, null,
						drawUp, drawDown, null));

				if (SoundsPlayer.SoundsState.ON.equals(soundsState)) {
					SoundsPlayer.getInstance().playMusic(
							AssetsHandler.assetManager
									.get("mfx/music.mp3", Music.class));
				} else {
					SoundsPlayer.getInstance().pauseMusic(
							AssetsHandler.assetManager
									.get("mfx/music.mp3", Music.class));
				}
			}
		};
	}

}
