/*
 * Steps a single Koi in an EntityList and reads its private state field to follow its behaviour.
 * With no food it wanders, a dropped pellet puts it into feeding, and when a pellet goes it turns
 * to another one left. A tap starts a flip that carries it over 20 units before it wanders again.
 */
package valrarix.koipond;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import valrarix._engine20.EntityList;

public class KoiTest
{
	private static Object state( Koi koi )
	{
		return ReflectionHelpers.getField( koi, "state" );
	}

	/** Runs the pond in 30 ms steps until done, for at most a minute of pond time. */
	private static void run( EntityList pond, java.util.function.BooleanSupplier done )
	{
		// 2000 steps of 0.03 s make 60 s of pond time.
		for ( int step = 0; step < 2000 && !done.getAsBoolean(); ++step )
		{
			pond.update( 0.03f );
		}
		assertTrue( done.getAsBoolean() );
	}

	@Test
	public void feedsWhileFoodIsLeftThenWanders()
	{
		EntityList pond = new EntityList();
		Koi koi = new Koi( 0.0f, 0.0f );
		pond.add( koi );
		// One update gives the koi its first state.
		pond.update( 0.03f );
		assertTrue( "no food: wander", state( koi ) instanceof WanderState );

		FoodPellet taken = new FoodPellet( 10.0f, 10.0f, 0.5f ), other = new FoodPellet( -10.0f, 5.0f, 0.5f );
		pond.add( taken );
		pond.add( other );
		koi.dropFood( taken );
		// Dropping null must not end feeding.
		koi.dropFood( null );
		assertTrue( state( koi ) instanceof FeedState );
		FeedState feed = (FeedState) state( koi );
		// Another koi eats its pellet first: it turns to the one left.
		taken.eat();
		// The next update moves the feed onto the remaining pellet.
		pond.update( 0.03f );
		assertSame( other, feed.food );
		run( pond, () -> pond.countByTag( "food" ) == 0 );
		// An age under 30 s shows the pellet went by being eaten, not by expiring.
		assertTrue( other.isEaten() && other.age < 30.0f );
		assertTrue( "food gone: wander", state( koi ) instanceof WanderState );
	}

	@Test
	public void tapFlipsAndTheKoiSwimsOn()
	{
		EntityList pond = new EntityList();
		Koi koi = new Koi( 0.0f, 0.0f );
		pond.add( koi );
		pond.update( 0.03f );
		koi.onTap( 0.0f, 20.0f, 0.0f, 0 );
		assertTrue( state( koi ) instanceof FlipState );
		// The dart is measured from where the flip started.
		float x = koi.position.x, y = koi.position.y;
		run( pond, () -> !( state( koi ) instanceof FlipState ) );
		assertTrue( "darted at least 20 units", Math.hypot( koi.position.x - x, koi.position.y - y ) > 20.0f );
		run( pond, () -> state( koi ) instanceof WanderState );
	}
}
