/*
 * A floating food pellet with a random tilt, rotation angle and uniform scale of 0.6 to 0.9,
 * tagged "food" so koi code can find it. It spins every update, is claimed through eat(), and
 * removes itself via destroy() once eaten or after 30 seconds of age.
 */
package valrarix.koipond;

import valrarix._engine20.Entity;
import valrarix._engine20.EntityList;
import valrarix._engine20.MathUtil;

public final class FoodPellet extends Entity
{
	private boolean eaten = false;
	private int lockCount = 0;
	
	public FoodPellet( float x, float y, float depth )
	{
		meshName = "food";
		shaderName = "simple";
		textureName = "food";
		float angle = MathUtil.randomRange( 0.0f, 360.0f );
		rotation.set( MathUtil.randomRange( -1.0f, 1.0f ), MathUtil.randomRange( -1.0f, 1.0f ), 0.0f, angle );
		float scaleScalar = MathUtil.randomRange( 0.6f, 0.9f ); // uniform scale
		scale.setAll( scaleScalar );
		position.set( x, y, depth );
		tag = "food";
	}
	
	/**
	 * Returns null when no uneaten pellet lies within 1.0 depth units of the koi. The first match
	 * is always taken. Each later match replaces it only when MathUtil.randomBoolean() returns
	 * false, so the result is a random eligible pellet rather than the closest. Every
	 * "food"-tagged entity is cast to FoodPellet.
	 */
	public static FoodPellet findNearestFood( EntityList entities, Koi koi )
	{
		FoodPellet pellet = null;
		for ( Entity entity : entities.getByTag("food") )
		{
			float maxSeparation = 1.0f; // Only food within this depth distance of the koi is tracked.
			FoodPellet foodEntity = ( FoodPellet) entity;
			if ( foodEntity == null || foodEntity.eaten || !(Math.abs( foodEntity.position.z - koi.position.z ) < maxSeparation) )
			{
				continue;
			}
			if ( pellet != null && MathUtil.randomBoolean() )
			{
				continue;
			}
			pellet = foodEntity;
		}
		return pellet;
	}
	
	@Override
	public final void update( float t )
	{
		super.update( t );
		if ( eaten )
		{
			destroy();
		}
		// Larger pellets spin faster: a pellet with scale 0.8 turns 288 degrees per second.
		rotation.angle += 360.0f * t * scale.x;
		if ( age > 30.0f )
		{
			eaten = true;
			destroy();
		}
	}
	
	public final boolean isEaten()
	{
		return eaten;
	}
	
	/**
	 * Zero scale hides the pellet until the next update sees eaten and destroys it.
	 */
	public final void eat()
	{
		eaten = true;
		unlock();
		// Don't render hidden sprites.
		scale.set( 0.0f, 0.0f, 0.0f );
	}
	
	public final void lock()
	{
		lockCount++;
	}
	
	public final void unlock()
	{
		lockCount--;
	}
}
