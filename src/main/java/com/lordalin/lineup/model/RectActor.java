/*
 * Draws a filled, solid-colored rectangle with its own ShapeRenderer, for use as a bar whose drawn
 * width can change. Position and width are kept in private fields that the overridden setters
 * write, so Actor's own x, y and width stay unset. The rectangle is drawn at those fields in the
 * stage camera's space.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

public class RectActor extends Actor {
	
	private float mX, mY;
	private float mWidth;

	private float mInitialWidth;
	
	private float mHeight;
	
	private Color mColor = Color.BLACK;
	
	private ShapeRenderer shapeRenderer = new ShapeRenderer();
	
	public RectActor(float pX, float pY, float pWidth, float pHeight, Color pColor) {
		setPosition(pX, pY);
		setWidth(pWidth);
		setHeight(pHeight);
		mColor = pColor;
		mWidth = pWidth;
		mHeight = pHeight;
		mX = pX;
		mY = pY;
	}
	
	@Override
	public void setColor(Color pRgb) {
		mColor = pRgb;
	}
	
	/**
	 * Writes only the width drawn, not the Actor's own width.
	 */
	@Override
	public void setWidth(float pWidth) {
		mWidth = pWidth;
	}
	
	@Override
	public float getWidth() {
		return mWidth;
	}
	
	@Override
	public void setPosition(float pX, float pY) {
		mX = pX;
		mY = pY;
	}
	
	public float getInitialWidth() {
		return mInitialWidth;
	}
	
	/**
	 * Builds a green bar at the origin and records its width as its initial width.
	 */
	public static RectActor getInstance(float pWidth, float pHeight) {
		Color rgb = new Color(0.41568628f, 0.7607843f, 0, 1);
		RectActor rectActor = new RectActor(0, 0, pWidth, pHeight, rgb);
		rectActor.mInitialWidth = pWidth;
		rectActor.mWidth = pWidth;
		rectActor.mHeight = pHeight;
		return rectActor;
	}

	/**
	 * The sprite batch is ended before the shape pass and restarted after it, because the two
	 * cannot draw at once; blending is on only for this pass. The actor must be on a stage, whose
	 * camera gives the projection.
	 */
	@Override
	public void draw(Batch pBatch, float pParentAlpha) {
		pBatch.end();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		shapeRenderer.setProjectionMatrix(getStage().getCamera().combined);
		shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(mColor);
		shapeRenderer.rect(mX, mY, mWidth, mHeight);
		shapeRenderer.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
		pBatch.begin();		
	}
	
}
