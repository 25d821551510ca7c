/*
 * Plays and stops sound effects and music that are loaded through AssetsHandler.assetManager,
 * gated by a three-value sound setting kept in libGDX preferences. The setting is read from
 * preferences on first use and cached in the single shared instance, and saveState and
 * saveNextState write it back and refresh that cache. Effects play under both ON and FX, while
 * music plays only under ON. Asset names map to paths such as sfx/<name>.mp3 and
 * mfx/gameplay_<name>.mp3, which must already be loaded in the asset manager.
 */
package com.lordalin.lineup.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

public class SoundsPlayer {
	/**
	 * Key under which the state's enum name is stored in the PREFS_LINEUP preferences.
	 */
	private static String PREF_STATE = "sounds_state";
	/**
	 * Cached setting; stays null until getState or one of the save methods fills it.
	 */
	private SoundsState mSoundState;

	public static enum SoundsState {
		ON, FX, OFF
	}

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static SoundsPlayer instance = null;

	private SoundsPlayer() {
	}

	public static SoundsPlayer getInstance() {
		if (instance == null) {
			instance = new SoundsPlayer();
		}
		return instance;
	}

	public SoundsState getState() {

		// Preferences are read only once, so later changes reach this cache only through saveState
		// or saveNextState.
		if (mSoundState == null) {
			mSoundState = getStateFromPrefs();
		}
		return mSoundState;
	}

	public SoundsState getStateFromPrefs() {
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		// Falls back to ON when nothing has been saved; valueOf throws if the stored text is not
		// exactly ON, FX or OFF.
		String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());
		return SoundsState.valueOf(strState);
	}

	public void saveState(SoundsState pSoundsState) {
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		prefs.putString(PREF_STATE, pSoundsState.toString());
		// The value is flushed to storage before the cache is updated, so getState then matches
		// what was saved.
		prefs.flush();

		mSoundState = pSoundsState;
	}

	// Cycles the stored state ON -> FX -> OFF -> ON and persists it.
	public SoundsState saveNextState() {

		// Reads the persisted value rather than the cache, so the cycle always continues from what
		// was last saved.
		Preferences prefs = Gdx.app.getPreferences("PREFS_LINEUP");
		String strState = prefs.getString(PREF_STATE, SoundsState.ON.toString());
		SoundsState soundsState = SoundsState.valueOf(strState);

		if (soundsState == SoundsState.ON) {
			soundsState = SoundsState.FX;
		} else if (soundsState == SoundsState.FX) {
			soundsState = SoundsState.OFF;
		} else if (soundsState == SoundsState.OFF) {
			soundsState = SoundsState.ON;
		}

		prefs.putString(PREF_STATE, soundsState.toString());
		prefs.flush();

		mSoundState = soundsState;

		return soundsState;
	}

	public void playSound(final String name) {
		playSound(AssetsHandler.assetManager.get("sfx/" + name + ".mp3", Sound.class));
	}

	public void playSound(final String name, final float volume, boolean loop) {
		playSound(AssetsHandler.assetManager.get("sfx/" + name + ".mp3", Sound.class), volume, loop);
	}

	public void stopSound(final String name) {
		final String asset = "sfx/" + name + ".mp3";
		stopSound(AssetsHandler.assetManager.get(asset, Sound.class));
	}

	/**
	 * Stops every playing instance of the sound, whatever the state.
	 */
	public void stopSound(final Sound pSound) {
		stopSound(pSound, SoundsState.ON);
	}

	public void playPitchedSound(final String name, final float pitch) {
		playPitchedSound(AssetsHandler.assetManager.get("sfx/" + name + ".mp3", Sound.class), pitch);
	}

	public void playPitchedSound(final Sound pSound, final float pitch) {

		if (getState() != SoundsState.OFF) {
			try {
				pSound.play(1, pitch, 0);
			} catch (Exception e) {
			}
		}
	}

	public void playSound(final Sound pSound, boolean ignoreState) {
		playSound(pSound, SoundsState.ON, ignoreState);
	}

	public void playSound(final Sound pSound) {
		playSound(pSound, SoundsState.ON, false);
	}

	public void playSound(final Sound pSound, SoundsState pSoundsState) {
		playSound(pSound, pSoundsState, false);
	}

	public void playSound(final Sound pSound, SoundsState pSoundsState, boolean ignoreState) {

		// Only OFF blocks playback, so under FX effects still play; passing ignoreState as true
		// plays even when the setting is OFF.
		if (getState() != SoundsState.OFF || ignoreState) {
			try {
				pSound.play();
			} catch (Exception e) {
			}
		}
	}

	public void playSound(final Sound pSound, float volume, boolean loop) {

		if (getState() != SoundsState.OFF) {
			long id = pSound.play(volume);
			// The id returned by play names this one playing instance, so only that instance is
			// set to loop.
			if (loop)
				pSound.setLooping(id, loop);
		}
	}

	public void stopSound(final Sound pSound, SoundsState pSoundsState) {

		// A sound started before sound was turned OFF still plays, so the state is not asked.
		try {
			pSound.stop();
		} catch (Exception e) {
		}
	}

	public void playMusic(final Music pMusic) {
		playMusic(pMusic, SoundsState.ON);
	}

	public void playMenuMusic() {
		playMusic(AssetsHandler.assetManager.get("mfx/music.mp3", Music.class));
	}

	public void playMusic(final Music pMusic, SoundsState pSoundsState) {

		// Music starts only when the current setting equals the requested one, and the default
		// request is ON. For example, with the setting at FX, playMenuMusic does nothing. Music
		// that is already playing is not restarted.
		if (pSoundsState == getState() && pMusic != null && !pMusic.isPlaying()) {
			pMusic.setLooping(true);
			pMusic.play();
		}
	}

	public void stopMusic(final Music pMusic) {
		if (pMusic != null && pMusic.isPlaying()) {
			pMusic.stop();
		}
	}

	public void pauseMenuMusic() {
		// On iOS the music is stopped directly; elsewhere it goes through pauseMusic, which pauses
		// it.
		if (Tools.isIOS()) {
			stopMusic(AssetsHandler.assetManager.get("mfx/music.mp3", Music.class));
		} else {
			pauseMusic(AssetsHandler.assetManager.get("mfx/music.mp3", Music.class));
		}
	}

	public void stopMenuMusic() {
		stopMusic(AssetsHandler.assetManager.get("mfx/music.mp3", Music.class));
	}

	public void pauseMusic(final Music pMusic) {
		if (pMusic != null && pMusic.isPlaying()) {
			// On iOS the music is stopped rather than paused, so the next playMusic call starts it
			// from the beginning.
			if (Tools.isIOS()) {
				pMusic.stop();
			} else {
				pMusic.pause();
			}
		}
	}

	public void playGameplayMusic(String name) {
		playMusic(AssetsHandler.assetManager.get("mfx/gameplay_" + name + ".mp3", Music.class));
	}

	public void pauseGameplayMusic(String name) {
		if (Tools.isIOS()) {
			stopMusic(AssetsHandler.assetManager.get("mfx/gameplay_" + name + ".mp3", Music.class));
		} else {
			pauseMusic(AssetsHandler.assetManager.get("mfx/gameplay_" + name + ".mp3", Music.class));
		}
	}
}
