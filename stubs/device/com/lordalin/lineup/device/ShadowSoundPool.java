package com.lordalin.lineup.device;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

/**
 * Device stand-in: the phone's sound pool. Each sound loaded from the assets gets a sound id of its
 * own, and the ids of the sounds played are kept in order, so the device can tell which played.
 */
@Implements(SoundPool.class)
public class ShadowSoundPool extends org.robolectric.shadows.ShadowSoundPool {

	static final List<Integer> sPlayed = new ArrayList<Integer>();

	/** Sounds played since the start. */
	static int sTotal;

	@Implementation
	protected int load(AssetFileDescriptor pDescriptor, int pPriority) {
		return load("asset@" + pDescriptor.getStartOffset(), pPriority);
	}

	@Implementation
	protected int _play(int pSoundId, float pLeftVolume, float pRightVolume, int pPriority, int pLoop, float pRate) {
		sPlayed.add(pSoundId);
		sTotal++;
		return super._play(pSoundId, pLeftVolume, pRightVolume, pPriority, pLoop, pRate);
	}
}
