package valrarix._engine20;

/**
 * Slow back-and-forth drift, e.g. for things floating on water.
 */
public final class Wobble
{
	private Wobble()
	{
	}
	
	
	/**
	 * Offset at time t (seconds) of a sway at freq cycles per second, between -0.65 and 0.65.
	 */
	public static float offset(float t, float freq)
	{
		return 0.65f * (float)Math.sin(2.0 * Math.PI * freq * t);
	}
}
