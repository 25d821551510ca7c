package com.lordalin.lineup.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root layout of the activity: the game view fills it and the banner is laid out by its
 * RelativeLayout rules, over a vertical gradient background.
 */
public class LinearLayoutGradient extends RelativeLayout {

	public LinearLayoutGradient(Context pContext) {
		super(pContext);
		setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0xFF2B2B3A, 0xFF101018 }));
	}

	/**
	 * Back while the keyboard is up reaches the views only here, before the input method takes it
	 * to hide the keyboard; the game reads it through isKeyBackPressed.
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent pEvent) {
		if (pEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AndroidPlatformUtils.IS_PRE_IME_BACK_PRESSED = true;
		}
		return super.dispatchKeyEventPreIme(pEvent);
	}
}
