/*
 * Measures the time between frames. update() is called once per frame and sets deltaTime to the
 * seconds since the previous update; the first update, and the first after reset(), gives 0.
 */
package valrarix._engine20;

public final class FrameTimer
{
	public float deltaTime = 0f;
	private long lastTime;
	private boolean started = false;
	
	public final void update()
	{
		long now = System.nanoTime();
		if( !started ) {
			deltaTime = 0f;
			started = true;
		}
		else {
			deltaTime = ( now - lastTime ) / 1000000000f;
		}
		lastTime = now;
	}
	
	/** The next update gives 0, as the first does, so time spent paused is not taken as a frame. */
	public final void reset()
	{
		started = false;
	}
}
