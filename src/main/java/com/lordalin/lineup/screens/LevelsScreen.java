/*
 * Shows a level-selection menu. Levels parsed by the XML parser are laid out as pages of up to 32
 * boxes inside a horizontal sliding pane, with one colored dot per page and a colored title.
 * show() routes input to the stage first and then to this screen's key handling, clears the stage,
 * rebuilds every actor through loadLevels and then jumps to the page of the level stored under
 * prefs_last_level_made. render() draws the stage and then calls updateSlider, which restyles the
 * dots and the title only when the current section differs from mPreviousSection. Actors are found
 * again by name ("slidingMenu", "menu_dot_N"), so the names set in loadLevels must match the
 * lookups in goToLastLevelMade and updateSlider.
 */
package com.lordalin.lineup.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.lordalin.lineup.enums.LevelEnum;
import com.lordalin.lineup.model.Level;
import com.lordalin.lineup.ui.HorizontalSlidingPane;
import com.lordalin.lineup.utils.AssetsHandler;
import com.lordalin.lineup.utils.Callback;
import com.lordalin.lineup.utils.Configuration;
import com.lordalin.lineup.utils.ScreenManager;
import com.lordalin.lineup.utils.SoundsPlayer;
import com.lordalin.lineup.utils.Tools;

import java.util.ArrayList;

public class LevelsScreen implements Screen, InputProcessor {
	
	/**
	 * Name given to the sliding pane so that goToLastLevelMade and updateSlider can find it with
	 * findActor instead of keeping a field.
	 */
	private static final String SLIDING_PANEL = "slidingMenu";
	
	/**
	 * Starts at -1, which differs from any section, so the first updateSlider after layout always
	 * styles the dots and the title.
	 */
	private int mPreviousSection = -1;
	private Image mImageLine;
	private Label mTitleLabel;
	/**
	 * Layout below uses this stage's width and height, which come from the shared viewport.
	 */
	private Stage mStage = new Stage(Tools.getViewport());
	/**
	 * All styles share one font. Black marks a level that is not completed, white a completed one,
	 * and the four colors are used by the title of each section.
	 */
	private LabelStyle mLblStyleWhite, mLblStyleBlack, mLblStylePurple, mLblStyleGreen, mLblStyleBlue, mLblStyleMagenta;
	private ArrayList<Level> mLevels;
	
	public LevelsScreen() {
		
		BitmapFont fnt = AssetsHandler.findBitmapFont("klavika_med");
		
		mLblStyleWhite = new LabelStyle(fnt, Color.WHITE);
		mLblStyleBlack = new LabelStyle(fnt, Color.BLACK);
		mLblStylePurple = new LabelStyle(fnt, new Color(150f / 255f, 0f / 255f, 219f / 255f, 1.0f));
		mLblStyleGreen = new LabelStyle(fnt, new Color(77f / 255f, 153 / 255f, 0f / 255f, 1.0f));
		mLblStyleBlue = new LabelStyle(fnt, new Color(0f / 255f, 152f / 255f, 217f / 255f, 1.0f));
		mLblStyleMagenta = new LabelStyle(fnt, new Color(255f / 255f, 0f / 255f, 136f / 255f, 1.0f));
	}
	
	/**
	 * Builds the whole menu: the back button, one page group per 32 levels added to the sliding
	 * pane, one dot per page, and the title label and line. show() calls it after clearing the
	 * stage, so each showing rebuilds the layout and reads completion state afresh.
	 */
	private void loadLevels() {
		
		mLevels = ScreenManager.getXmlParser().parseLevels();
		
		// create a grid of boxes of levels
		final int LEVELS_PER_SCREEN = 32;
		
		int levelsNumber = mLevels.size();
		// Rounds up so a partial page still gets its own page, e.g. 70 levels / 32 = 2.19 → 3
		// pages, the last holding 6 boxes.
		int totalPages = MathUtils.ceil(((float)levelsNumber) / ((float)LEVELS_PER_SCREEN));
		
		// Either way a page holds 32 boxes: 8 columns × 4 rows in landscape, 4 columns × 8 rows in
		// portrait.
		int maxPerLine = (Tools.isLandscape()) ? 8 : 4;
		
		// Narrower aspect ratios (1.5 or less) shrink both the center group and every page to 90%.
		float scale = (Tools.getAspectRatio() <= 1.5f) ? 0.9f : 1f;
		float levelBoxWidth = AssetsHandler.findRegion("level_box_green").getRegionWidth();
		// Width of one full row, with each box followed by a 25-pixel gap.
		float groupWidth = (levelBoxWidth + Tools.getScreenPixels(25f)) * maxPerLine;
		
		Group centerGroup = new Group();
		centerGroup.setSize(groupWidth * scale, Tools.BASELINE_HEIGHT * scale);
		// Centers the group horizontally; with scale 0.9 the group is narrower, so the margin
		// grows.
		float centerGroupX = (mStage.getWidth() - centerGroup.getWidth()) / 2f;
		centerGroup.setPosition(centerGroupX, 0);
		
		ImageButton back = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion("back")), new TextureRegionDrawable(AssetsHandler.findRegion("back_over")));
		back.setPosition(Tools.getScreenPixels(40f), Tools.getScreenPixels(20f));
		back.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				Tools.playGenericClick();
				ScreenManager.getInstance().popScreen();
			}
        });
		mStage.addActor(back);
		
		// hide the back button on Android
		if(Tools.isAndroid())
			back.setVisible(false);
		
		mStage.addActor(centerGroup);
		
		// Each page is as big as the stage. The callback forwards the selected section to
		// sliderCallback.
		HorizontalSlidingPane slidingPanel = new HorizontalSlidingPane(mStage.getWidth(), mStage.getHeight(), 
				new Callback<Integer>() {
				
				@Override
				public void onCallback(Integer pSection) {
					sliderCallback(pSection);
				}
			});
		slidingPanel.setName(SLIDING_PANEL);
		slidingPanel.setSpeed(Tools.getScreenPixels(2500f));
		slidingPanel.setFlingSpeed(Tools.getScreenPixels(500));
		
		boolean isLandscape = Tools.isLandscape();
		
		// Same preferences store that goToLastLevelMade reads; used here for completion and unlock
		// checks.
		Preferences settings = Gdx.app.getPreferences("PREFS_LINEUP");
		
		// create each page
		for(int i = 0; i < totalPages; i++) {
			
			int firstLevel = i * LEVELS_PER_SCREEN;
				
			Group levelsGroup = new Group();
			
			for(int l = 0; l < LEVELS_PER_SCREEN; l++) {
			
				// move downwards and update x when needed
				int thisX = l % maxPerLine;
				int thisY = l / maxPerLine;
				
				int thisLevel = firstLevel + l;
				
				// Ends the last, partial page, e.g. with 70 levels, page index 2 stops at l = 6
				// because 64 + 6 = 70.
				if(thisLevel == mLevels.size()) // level data not available, stop here
					break;
				
				final Level level = mLevels.get(thisLevel);
				
				// Assumes level numbers start at 1 and run without gaps, so every page is labelled
				// 1 to 32, e.g. level 33 on page index 1 shows 1.
				final int levelOnPage = level.number - (i * LEVELS_PER_SCREEN); // subtract the levels that are before the first of this group
				
				// Final copy of the page index for the click listener; it selects the LevelEnum by
				// ordinal, so page 0 maps to ordinal 0.
				final int indexSection = i;
				
				
				// check if locked/unlocked
				
				// the first level of each page is always unlocked; any other level is unlocked if the player completed it or one of the previous two levels
				boolean unlocked = (level.number == 1 || level.number == (i * LEVELS_PER_SCREEN + 1) || Tools.isLevelCompleted(level.number, settings)
							|| Tools.isLevelCompleted(level.number - 1, settings) || Tools.isLevelCompleted(level.number - 2, settings) || Configuration.testMode);
					
				
				// create the group containing box and number
				Group levelGroup = new Group();
				
				// getSceneColor maps pages 1 to 4 to the color names used in the texture region
				// names.
				String sceneColor = getSceneColor(i + 1);
				String diff = "level_box_" + sceneColor.toString().toLowerCase();
				String diffOver = diff;
				
				// A locked box shows the _locked texture but keeps the normal _over texture.
				// Example of the rule above: level 10 unlocks once level 8, 9 or 10 is completed.
				if(!unlocked)
					diff += "_locked";
				
				// create image button for level
				ImageButton levelImage = new ImageButton(new TextureRegionDrawable(AssetsHandler.findRegion(diff)), new TextureRegionDrawable(AssetsHandler.findRegion(diffOver + "_over")));
				// The name uses the number within the page, so the same names repeat on every
				// page.
				levelImage.setName("level_box_" + levelOnPage);
				levelImage.setY(-Tools.getScreenPixels(6f));
				
				levelGroup.setWidth(levelImage.getWidth());
				levelGroup.setHeight(levelImage.getHeight());
				
				// disable level boxes that haven't been unlocked yet
				if(!unlocked) {
					
					// A locked box cannot be touched, and below it gets no click listener either.
					levelImage.setTouchable(Touchable.disabled);
				}
				
				// create label for level number
				Label label = new Label(levelOnPage + "", mLblStyleBlack);
				label.setTouchable(Touchable.disabled); // the label must not catch touches meant for the box
				label.setPosition(levelGroup.getWidth() / 2f - label.getWidth() / 2f, levelGroup.getHeight() / 2f - label.getHeight() / 2f - Tools.getScreenPixels(10f));
				
				if(unlocked) {
					
					levelImage.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							Tools.playGenericClick();
							Tools.saveLevelPlayed(level.number);
							// Resetting to 0 makes the next updateSlider differ from the current
							// section, so the dots and the title are restyled once the screen is
							// shown again.
							mPreviousSection = 0;
							// Sets the difficulty on the shared Level object before the gameplay
							// screen receives it.
							level.levelEnum = LevelEnum.getByOrdinal(indexSection);
							// move to the GameplayScreen with the chosen level
							ScreenManager.getInstance().pushScreen(new GameplayScreen(mLevels, level));
						}
			        });
				}
				
				// finally add everything to the group
				
				if(Tools.isLevelCompleted(level.number, settings))
					label.setStyle(mLblStyleWhite);
				
				// Gap from the top of the stage to the first row; it drops to 10 pixels on aspect
				// ratios of 1.5 or less.
				float xMargin = Tools.getScreenPixels(130f);
				
				if(Tools.getAspectRatio() <= 1.5f)
					xMargin = Tools.getScreenPixels(10f);
				
				// Column offset: box width plus the 25-pixel gap per column, with a 10-pixel nudge
				// in landscape.
				float xPos = ((levelImage.getWidth() + Tools.getScreenPixels(25f)) * thisX);
				
				if(isLandscape)
					xPos += Tools.getScreenPixels(10f);
				
				// Rows grow downward from the top, e.g. row 0 sits one box height plus 25 pixels
				// below the top margin.
				float yPos = mStage.getHeight() - xMargin - ((levelImage.getHeight() + Tools.getScreenPixels(25f)) * (thisY + 1));
				levelGroup.setPosition(xPos, yPos);
				
				levelGroup.addActor(levelImage);
				levelGroup.addActor(label);
				
				// add this rectangle
				levelsGroup.addActor(levelGroup);
			}
			
			// Scaling is done per page, so the positions above are in unscaled units.
			levelsGroup.setScale(scale);
			slidingPanel.addWidget(levelsGroup);
		}
		
		centerGroup.addActor(slidingPanel);
		
		// -- now add a small dot for each page for the sliding dots
		for(int i = 0; i < totalPages; i++) {
		
			String col = getSceneColor(i + 1);
			
			// create the little dots
			Image imgDotSmall = new Image(AssetsHandler.findRegion("dot_" + col));
			imgDotSmall.setName("menu_dot_" + (i + 1));
			// Dots are 45 pixels apart, with the first one 90 pixels left of the group's center.
			imgDotSmall.setPosition(centerGroup.getWidth() / 2f + Tools.getScreenPixels(i * 45 - 90), Tools.getScreenPixels(30f));
			centerGroup.addActor(imgDotSmall);
		}
		
		// now add the line of the title
		mImageLine = new Image(AssetsHandler.findRegion("line_green"));
		
		// create the title label
		mTitleLabel = new Label("", mLblStyleGreen);
		mTitleLabel.setAlignment(Align.center);
		// The title fills a 150-pixel band at the top of the stage, as wide as the center group,
		// and the line sits 35 pixels above its bottom.
		mTitleLabel.setBounds(0f, mStage.getHeight() - Tools.getScreenPixels(150f), centerGroup.getWidth(), Tools.getScreenPixels(150f));
		mImageLine.setPosition(centerGroup.getWidth() / 2f - mImageLine.getWidth() / 2f, mTitleLabel.getY() + Tools.getScreenPixels(35f));
		
		// finally add these actors to the centerGroup
		centerGroup.addActor(mTitleLabel);
		centerGroup.addActor(mImageLine);
				
		// The center group was added after the back button, so without this it would draw over the
		// button and catch its touches first.
		back.toFront();
	}
	
	/**
	 * Shows the page of the stored level; the lookup depends on loadLevels having already added
	 * the pane.
	 */
	private void goToLastLevelMade() {
		
		HorizontalSlidingPane slidingPanel = mStage.getRoot().findActor(SLIDING_PANEL);
		
		if(slidingPanel != null) {
		
			// get last level made
			Preferences settings = Gdx.app.getPreferences("PREFS_LINEUP");
			int lastCompletedLevel = settings.getInteger("prefs_last_level_made", 1); // default is 1
			
			// 32 matches LEVELS_PER_SCREEN, e.g. level 40 → ceil(1.25) = 2 → setDirectSection(1),
			// since the pane index counts from 0.
			int sectionToGo = MathUtils.ceil((float)lastCompletedLevel / (float)32);
			
			// go to this section only if it exists
			if(sectionToGo <= slidingPanel.getSectionsCount())
				slidingPanel.setDirectSection(sectionToGo - 1);
		}
	}
	
	/**
	 * Receives the pane's section callback but does nothing; dot and title changes come from
	 * polling in updateSlider.
	 */
	protected void sliderCallback(Integer pSection) {
	
		// nothing
	}
	
	@Override
	public boolean keyDown(int keycode) {

		boolean consumed = false;
		
		// The stage sees each key first through the multiplexer; returning true stops the back key
		// there.
		if (keycode == Keys.BACK) {
            
			ScreenManager.getInstance().popScreen();
			
			consumed = true;
        }
		
		return consumed;
	}
		
	@Override
	public boolean keyUp(int keycode) {
		// The other input methods return false so the events stay unhandled here.
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}

	@Override
	public void render(float delta) {
		
		Gdx.gl.glClearColor(25f / 255f, 28f / 255f, 38f / 255f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT); 
		
		mStage.act(delta);
		mStage.draw();
		
		// Runs after drawing, so a change of section shows up on the next frame.
		updateSlider();
	}
	
	/**
	 * Polls the pane's current section and, only when it changes, resets the other dots to their
	 * normal texture, switches the current dot to its _over texture, and updates the title.
	 */
	private void updateSlider() {
	
		HorizontalSlidingPane slidingPanel = mStage.getRoot().findActor(SLIDING_PANEL);
		
		if(slidingPanel != null) {
			
			final int currentSection = slidingPanel.calculateCurrentSection();
			
			if(mPreviousSection != currentSection) {
			
				for(int i = 1; i <= slidingPanel.getSectionsCount(); i++) {
				
					String colSec = getSceneColor(i);
					
					// remove "over" image from dots and set all to "normal"
					Image imgDotSmall = mStage.getRoot().findActor("menu_dot_" + i);
					
					if(imgDotSmall != null) {
					
						// The current dot is skipped here because it is given its _over texture
						// below.
						if(i != currentSection)
							imgDotSmall.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("dot_" + colSec)));
					}
				}
				
				String col = getSceneColor(currentSection);
				
				// change current image to "over"
				Image imgDotBig = mStage.getRoot().findActor("menu_dot_" + currentSection);
				
				if(imgDotBig != null) 
					imgDotBig.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("dot_" + col + "_over")));
				
				updateTitle(currentSection);
				
				mPreviousSection = currentSection;
			}
		}
	}
	
	/**
	 * Returns null for any section other than 1 to 4.
	 */
	private String getSceneColor(int pSection) {
	
		String col = null;
		
		switch(pSection) {
			
			case 1: // section 1 = green
				col = "green";
				break;
				
			case 2: // section 2 = blue
				col = "blue";
				break;
				
			case 3: // section 3 = purple
				col = "purple";
				break;
				
			case 4: // section 4 = magenta
				col = "magenta";
				break;
		}
		
		return col;
	}
	
	/**
	 * Sets the style, the line texture and the localized text together for a section; any other
	 * value leaves the title unchanged.
	 */
	private void updateTitle(int pSection) {
		
		switch(pSection) {
		
			case 1:
				mTitleLabel.setStyle(mLblStyleGreen);
				mImageLine.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("line_green")));
				// The text key is the lowercase enum name, looked up by the languages manager.
				mTitleLabel.setText(ScreenManager.getLanguagesManager().getString(LevelEnum.BEGINNER.toString().toLowerCase()));
				break;
				
			case 2:
				mTitleLabel.setStyle(mLblStyleBlue);
				mImageLine.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("line_blue")));
				mTitleLabel.setText(ScreenManager.getLanguagesManager().getString(LevelEnum.INTERMEDIATE.toString().toLowerCase()));
				break;
				
			case 3:
				mTitleLabel.setStyle(mLblStylePurple);
				mImageLine.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("line_purple")));
				mTitleLabel.setText(ScreenManager.getLanguagesManager().getString(LevelEnum.ADVANCED.toString().toLowerCase()));
				break;
				
			case 4:
				mTitleLabel.setStyle(mLblStyleMagenta);
				mImageLine.setDrawable(new TextureRegionDrawable(AssetsHandler.findRegion("line_magenta")));
				mTitleLabel.setText(ScreenManager.getLanguagesManager().getString(LevelEnum.EXPERT.toString().toLowerCase()));
				break;
		}
	}

	@Override
	public void resize(int width, int height) {}

	@Override
	public void show() {
		
		// The stage comes first so that buttons and the pane get touches before this screen's
		// handlers.
		Gdx.input.setInputProcessor(new InputMultiplexer(mStage, this));
		
		// clear scene
		mStage.clear();
		
		// The clear above must happen first, or a second showing would add a second set of actors
		// and a second pane with the same name.
		loadLevels();
		
		// Must follow loadLevels because it looks up the pane that loadLevels just added.
		goToLastLevelMade();
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
		
		// Pausing marks the user as not in game and pauses the menu music; resume undoes both.
		ScreenManager.setUserInGame(false);
		
		SoundsPlayer.getInstance().pauseMenuMusic();
	}

	@Override
	public void resume() {
		
		ScreenManager.setUserInGame(true);
		
		SoundsPlayer.getInstance().playMenuMusic();
	}

	@Override
	public void dispose() {
		// Frees the stage and its batch; show() must not be called again after this.
		mStage.dispose();
	}

}
