package com.lordalin.lineup.utils;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class ImageUtils {

	/**
	 * Crops the centre of the pixmap to the aspect of width x height and scales it to that size in a
	 * new texture. The pixmap is left to the caller; null on failure.
	 */
	public static TextureRegion getCroppedTextureRegion(Pixmap pPixmap, int pWidth, int pHeight) {
		if (pPixmap == null || pWidth <= 0 || pHeight <= 0) {
			return null;
		}
		Pixmap cropped = null;
		try {
			float scale = Math.max(pWidth / (float) pPixmap.getWidth(), pHeight / (float) pPixmap.getHeight());
			int srcWidth = Math.round(pWidth / scale);
			int srcHeight = Math.round(pHeight / scale);
			int srcX = (pPixmap.getWidth() - srcWidth) / 2;
			int srcY = (pPixmap.getHeight() - srcHeight) / 2;
			cropped = new Pixmap(pWidth, pHeight, Pixmap.Format.RGBA8888);
			cropped.setFilter(Pixmap.Filter.BiLinear);
			cropped.drawPixmap(pPixmap, srcX, srcY, srcWidth, srcHeight, 0, 0, pWidth, pHeight);
			return new TextureRegion(new Texture(cropped));
		} catch (Exception e) {
			LogUtil.e(e);
			return null;
		} finally {
			if (cropped != null) {
				cropped.dispose();
			}
		}
	}
}
