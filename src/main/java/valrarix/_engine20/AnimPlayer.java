package valrarix._engine20;

import android.util.Log;

/**
 * Simple helper class to play back basic animations along any timeline
 * 
 */
public final class AnimPlayer
{
	private int startFrame;
	private int currentFrame;
	private int nextFrame;
	private int endFrame;
	private float halfStepTime;
	private float remainder;
	private int frameCount;
	private float elapsed;
	private float duration;
	private boolean looping;
	private int cycles;
	private boolean reverse;
	
	private boolean paused;
	
	/**
	 * Creates a default animation player
	 * 
	 * @param duration duration to cover all frames
	 */
    public AnimPlayer(float duration)
	{
    	// These first assignments are all overwritten below; the values that count are those from
    	// startFrame = 0 on.
    	startFrame = 0;
    	currentFrame = 0;
    	nextFrame = 0;
    	endFrame = 19;
    	remainder = 0.0f;
    	frameCount = endFrame - startFrame + 1;
    	elapsed = 0;
    	this.duration = 1.0f;
    	looping = true;
    	cycles = 0;
    	reverse = false;
    	
    	paused = false;
    	
    	startFrame = 0;
    	endFrame = 23;
    	this.duration = duration;
    	looping = true;
    	reverse = false;
    	// Here frameCount is endFrame - startFrame, 23 rather than 24, so the last frame is
    	// reached only at the clamp.
    	frameCount = endFrame - startFrame;
    	// Half a frame's time, e.g. duration 2.3 gives 2.3 / 23 * 0.5 = 0.05. It is computed
    	// before the duration check, so a zero duration leaves it infinite or NaN.
    	halfStepTime = this.duration / frameCount * 0.5f;
    	
    	if (this.duration <= 0)
    	{
    		Log.v("KF Engine", "AnimPlayer WARNING: Duration shouldn't be zero, setting to 0.01f");
    		this.duration = 0.01f;
    	}
    	elapsed = 0.0f;
    	cycles = 0;
    	remainder = 0.0f;
    	if (reverse == true)
    	{
    		currentFrame = endFrame;
        	nextFrame = endFrame;    			
    	}
    	else
    	{
        	currentFrame = startFrame;
        	nextFrame = startFrame;    			    		
    	}
    }  
    
    /**
     * Returns the current frame
     * 
     * @return current animation frame index
     */
    public final int getCurrentFrame()
    {
    	return currentFrame;    	
    }

    /**
     * Increments frame, must be called every frame
     * 
     * @param elapsed elapsed time since last frame 
     */
    public final void update(float elapsed)
    {
    	if (paused == false)
    	{
	    	this.elapsed += elapsed;
	    	// A cycle ends half a frame past duration, so the last frame shows for its full slot.
	    	if (this.elapsed >= duration+halfStepTime)
	    	{
	    		if (looping == true)
	    		{
	    	    	// Subtracts duration plus a whole frame, so the next cycle starts half a frame
	    	    	// early, at -halfStepTime.
	    	    	this.elapsed -= duration+(halfStepTime*2.0f);
	    	    	cycles++;	    			
	    		}
	    		else
	    		{
	    			if (reverse == true)
	    				currentFrame = startFrame;
	    			else
	    				currentFrame = endFrame;
	    			cycles = 1;
	    	    	// A finished non-looping animation reports next frame 0 with no blend.
	    	    	nextFrame = 0;
	    	    	remainder = 0;
	    			return; 				
	    		}
	    	}
		    // Maps time to a fractional frame, e.g. elapsed 1.0 of duration 2.3 with 23 frames
		    // gives 10.0.
		    float index = this.elapsed / duration * (frameCount);
		    int iIndex = Utility.toInt(index);
		    if (reverse == true)
		    	currentFrame = endFrame - iIndex;
		    else
		    	currentFrame = startFrame + iIndex;
		    if (currentFrame > endFrame)
		    	currentFrame = endFrame;
		    else if (currentFrame < startFrame)
		    	currentFrame = startFrame;
		    // Reverse playback and exact frame hits both take the backward branch, where the
		    // remainder is zero or negative.
		    if (index > iIndex && reverse == false)
		    {
		    	remainder = index - iIndex;
		    	nextFrame = currentFrame + 1;
		    	if (nextFrame > endFrame)
		    	{
		    		if (looping == false)
		    			nextFrame = endFrame;
		    		else
		    			nextFrame = startFrame;
		    	}
		    }	    	
		    else
		    {
		    	remainder = iIndex - index;
		    	nextFrame = currentFrame - 1;
		    	if (nextFrame < startFrame)
		    	{
		    		if (looping == true)
		    			nextFrame = endFrame;
		    		else
		    			nextFrame = startFrame;
		    	}
		    }
		    if (nextFrame > endFrame)
		    	nextFrame = endFrame;
		    else if (nextFrame < startFrame)
		    	nextFrame = startFrame;			    		    
    	}
    }
    
    /**
     * Gets the next frame in the animation.
     * To be used to support alpha transitions between the current and next frames.
     * 
     * @return next animation frame index
     */
    public final int getNextFrame() {
		return nextFrame;
	}
    
    /**
     * Returns the remainder of elapsed frames part way between the current frame
     * and the next frame, to be used with getNextFrame
     * 
     * @return remainder between current and next frame
     */
    public final float getRemainder() {
		return remainder;
	}	
    
}
