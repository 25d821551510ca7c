package com.lordalin.lineup.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Filled rectangle in a colour (its alpha included), used for overlays behind modals and for bars.
 * Its bounds are the actor's own, so it catches the touches inside them.
 */
public class OverlayerActor extends Actor {
	private ShapeRenderer mShapeRenderer;

	public OverlayerActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
		super();
		mShapeRenderer = new ShapeRenderer();
		setBounds(pX, pY, pWidth, pHeight);
		setColor(pColor);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The stage batch is ended while the ShapeRenderer draws, and restarted afterwards.
		batch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		mShapeRenderer.setTransformMatrix(batch.getTransformMatrix());
		mShapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		Color color = getColor();
		mShapeRenderer.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		mShapeRenderer.rect(getX(), getY(), getWidth(), getHeight());
		mShapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		batch.begin();
	}
}
