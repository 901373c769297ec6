/*
 * Random numbers for scene setup and behaviour, from one shared java.util.Random.
 */
package valrarix._engine20;

import java.util.Random;

public final class MathUtil
{
	private static final Random random = new Random();
	
	private MathUtil() {}
	
	/** A float from min (included) up to max (excluded). */
	public static float randomRange( float min, float max )
	{
		return min + random.nextFloat() * ( max - min );
	}
	
	public static boolean randomBoolean()
	{
		return random.nextBoolean();
	}
	
	/** An int from 0 to count - 1. */
	public static int randomInt( int count )
	{
		return random.nextInt( count );
	}
}
