/*
 * Represents one colored grid cell as an image that sits inside its own Group, so extra images
 * such as the red dot can be layered over it. The grid position i/j gives both the actor names and
 * equality, and the color picks the texture region "box_" plus the color in lower case.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.lineup.enums.ColorBox;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Tools;

public class Box extends Image {
	
	public ColorBox colorBox;
	public int i;
	public int j;
	public Group group;
	public boolean sequence;
	
	public int size;
	
	public boolean wildcard;
	
	public boolean hasBended;
	
	/**
	 * The group takes the region's unscaled pixel size, while the scale is applied only to the box
	 * image; for example, cell 2,3 in RED gives the group name "2_3_RED" and the image name "2_3".
	 */
	public Box(ColorBox pColor, int pI, int pJ, float scale) {
		super(AssetsHandler.findRegion("box_"+pColor.toString().toLowerCase()));
		TextureRegion region = AssetsHandler.findRegion("box_"+pColor.toString().toLowerCase()); 
		this.i = pI;
		this.group = new Group();
		this.group.setName(pI+"_"+pJ+"_"+pColor);
		this.group.setWidth(region.getRegionWidth());
		this.group.setHeight(region.getRegionHeight());
		this.j = pJ;
		this.size = 1;
		this.colorBox = pColor;
		this.setScale(scale);
		this.setName(pI+"_"+pJ);
	}
	
	public void setColorDrawable(ColorBox pColorBox) {
		this.colorBox = pColorBox;
		this.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("box_"+this.colorBox.toString().toLowerCase())));
	}
	
	@Override
	public boolean equals(Object obj) {
		Box box = (Box) obj;
		return box.i == this.i && box.j == this.j;
	}
	
	/**
	 * In landscape the image is put in its group, but the group is not attached to the stage here.
	 */
	public void addActor(Stage stage) {
		this.group.addActor(this);
		if (!Tools.isLandscape()) {
			stage.addActor(this.group);	
		}
	}
	
	public void addDot() {
		if (ColorBox.RED.equals(this.colorBox)) {
			Image dot = new Image(AssetsHandler.findRegion("dot_box"));
			dot.setPosition(this.group.getWidth() / 2 - dot.getWidth() / 2, this.group.getHeight() / 2 - dot.getHeight() / 2);
			this.group.addActor(dot);
			dot.toFront();
		}
	}
	
	public void addActor(Image image) {
		this.group.addActor(image);
	}
	
	public void setGroupPosition(float x, float y) {
		this.group.setPosition(x, y);
	}
	
	public boolean removeGroup() {
		return this.group.remove();
	}
	
	@Override
	public String toString() {
		return i+""+j+": "+this.colorBox;
	}

	public Image getImage(String name) {
		return this.group.findActor(name);
	}
	
	@Override
	public Box clone() {
		Box box = new Box(this.colorBox, this.i, this.j, this.getScaleX());
		box.i = this.i;
		box.j = this.j;
		box.colorBox = this.colorBox;
		return box;
	}
	
}
