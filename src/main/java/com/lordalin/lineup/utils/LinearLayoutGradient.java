package com.lordalin.lineup.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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
}
