package com.lordalin.lineup.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Timer;

/**
 * A score label
 */
public class ScoreLabel extends Label {
    
    /**
     * Milliseconds between counting steps.
     */
    private static final long DEFAULT_SPEED = 5;
    
    private int mFinalScore;
    protected boolean mFinished;
    
    private long mSpeed;
    private int mInitScore;
    
    /**
     * Runs the counting task; a new spin clears the task of the one before.
     */
    private Timer mTimer = new Timer();
    
    /**
     * Constructor
     * @param pScore
     * @param pLabelStyle
     */
    public ScoreLabel(int pScore, LabelStyle pLabelStyle) {
        super(String.valueOf(pScore), pLabelStyle);
        
        mInitScore = pScore;
        mSpeed = DEFAULT_SPEED;
    }
    
    /**
     * Constructor
     * @param pLabelStyle
     */
    public ScoreLabel(LabelStyle pLabelStyle) {
        super("", pLabelStyle);
        
        mSpeed = DEFAULT_SPEED;
    }
    
    /**
     * Constructor
     * @param pLabelStyle
     * @param pFinalScore
     */
    public ScoreLabel(LabelStyle pLabelStyle, int pFinalScore) {
        super("", pLabelStyle);
        mFinalScore = pFinalScore;
        
        mSpeed = DEFAULT_SPEED;
    }
    
    /**
     * Spin text
     * @param pInitScore
     * @param pFinalScore
     */
    public void spin(int pInitScore, int pFinalScore) {
        spin(pInitScore, pFinalScore, DEFAULT_SPEED);
    }
    
    /**
     * Spin text
     * @param pInitScore
     * @param pFinalScore
     * @param pSpeed
     */
    public void spin(int pInitScore, int pFinalScore, long pSpeed) {
        
        this.setVisible(true);
        
        mInitScore = pInitScore;
        mFinalScore = pFinalScore;
        mSpeed = pSpeed;
        
        mFinished = false;
        
        // Schedule timer animation
        mTimer.clear();
        // The task moves the shown value one unit per tick toward the target and cancels itself
        // once equal. Going from 10 to 15 at speed 5 takes five steps, about 25 ms.
        mTimer.scheduleTask(new Timer.Task() {
                
            @Override
            public void run() {
                
                if (mInitScore < mFinalScore) {
                    
                    mInitScore++;
                    
                } else if (mInitScore > mFinalScore) {
                    
                    mInitScore--;
                    
                } else {
                    
                    mFinished = true;
                    
                    // When the start already equals the target, the first tick marks the spin
                    // finished.
                    this.cancel();
                    
                }
                
            }
            
        }, 0, ((float) pSpeed / 1000f));
    }
    
    /* (non-Javadoc)
     * @see com.badlogic.gdx.scenes.scene2d.ui.Label#draw(com.badlogic.gdx.graphics.g2d.Batch, float)
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The text is refreshed on every draw, so the value the timer moves appears on the next
        // frame without any other update.
        setText(String.valueOf(mInitScore));
        
        super.draw(batch, parentAlpha);
    }
    
    /**
     * Returns whether the spin action is finished or not
     * @return
     */
    public boolean isFinished() {
        return mFinished;
    }
    
    /**
     * Returns how much time the transition takes (in seconds)
     * @return
     */
    public float getTime() {
        
        // This is the time to count from zero, not from mInitScore. A final score of 200 at speed
        // 5 gives 1.0 second.
        return (mFinalScore * mSpeed) / 1000f;
    }
}
