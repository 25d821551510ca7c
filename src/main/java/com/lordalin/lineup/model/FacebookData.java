/*
 * Pairs an id with its image; two instances are equal when their ids match, whatever image they
 * hold.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class FacebookData {
	
	public String id;
	public Image image;
	
	public FacebookData(String pId, Image pImage) {
		this.id = pId;
		this.image = pImage;
	}
	
	@Override
	public boolean equals(Object obj) {
		FacebookData data = (FacebookData) obj;
		return this.id.equals(data.id); 
	}
	
	@Override
	public String toString() {
		return this.id;
	}
	
}
