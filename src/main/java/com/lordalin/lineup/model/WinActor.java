/*
 * Plays a Spine animation once as a scene2d group. The constructor takes "win.atlas" from the
 * asset manager, so that atlas must already be loaded. It then reads the skeleton JSON named by
 * the argument, scales it to screen pixels and queues the animation called "animation" on track 0
 * without looping.
 */
package com.lordalin.lineup.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Tools;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;

public class WinActor extends Group {

	private SkeletonRenderer mSkeletonRenderer;
	private Skeleton mSpineSkeleton;
	private AnimationState mAnimationState;
	
	public WinActor(String pAnimation) {
		TextureAtlas atlas = AssetsHandler.assetManager.get("gfx/"+Tools.getDefFolder()+"win.atlas");
		SkeletonJson skeletonJson = new SkeletonJson(atlas);
		skeletonJson.setScale(Tools.getScreenPixels(0.7f));
		
		mSkeletonRenderer = new SkeletonRenderer();
		SkeletonData skeletonData = skeletonJson.readSkeletonData(Gdx.files.internal("gfx/"+Tools.getDefFolder()+"spine/"+pAnimation+".json"));
		
		mSpineSkeleton = new Skeleton(skeletonData);
		mSpineSkeleton.setToSetupPose();
		mSpineSkeleton.updateWorldTransform();
		
		AnimationStateData animStateData = new AnimationStateData(skeletonData);
		mAnimationState = new AnimationState(animStateData);
		mAnimationState.setAnimation(0, "animation", false);
	}

	/**
	 * Time advances only while the actor is drawn, by the frame delta on each call. The root bone
	 * follows the actor's position minus its origin, and children are drawn after the skeleton, so
	 * they appear on top.
	 */
	@Override
	public void draw(Batch pBatch, float pParentAlpha) {
		
		mAnimationState.update(Gdx.graphics.getDeltaTime());
		
		float gx = getX() - this.getOriginX();
		float gy = getY() - this.getOriginY();
		Bone rootBone = mSpineSkeleton.getRootBone();
		rootBone.setX(gx);
		rootBone.setY(gy);
		
		mAnimationState.apply(mSpineSkeleton);
		mSpineSkeleton.updateWorldTransform();
		mSkeletonRenderer.draw(pBatch, mSpineSkeleton);
		
		super.draw(pBatch, pParentAlpha);
	}	
	
}
