package com.lordalin.lineup.device;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.badlogic.gdx.backends.android.AndroidGraphics;

/**
 * Device stand-in: the phone's side of libGDX's AndroidGraphics. It answers the OpenGL ES check that
 * would reach the native EGL, and does the pause and destroy hand-over at once on the calling thread,
 * where the frames are drawn, instead of waiting for a GL thread that does not run here.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

	@RealObject
	private AndroidGraphics mReal;

	@Implementation
	protected boolean checkGL20() {
		return true;
	}

	@Implementation
	protected void pause() {
		if (flag("running")) {
			setFlag("running", false);
			setFlag("pause", true);
			mReal.onDrawFrame((javax.microedition.khronos.opengles.GL10) Device.GL);
		}
	}

	@Implementation
	protected void destroy() {
		setFlag("running", false);
		setFlag("destroy", true);
		mReal.onDrawFrame((javax.microedition.khronos.opengles.GL10) Device.GL);
	}

	private boolean flag(String pName) {
		try {
			return field(pName).getBoolean(mReal);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void setFlag(String pName, boolean pValue) {
		try {
			field(pName).setBoolean(mReal, pValue);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String pName) {
		try {
			Field field = AndroidGraphics.class.getDeclaredField(pName);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}
}
