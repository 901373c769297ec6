/*
 * Tests FoodPellet against a plain EntityList, with no Android needed. findNearestFood must choose
 * only uneaten pellets within one depth unit of the koi. A pellet must leave the list on the
 * update after it is eaten, or once its age passes 30 seconds.
 */
package valrarix.koipond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import valrarix._engine20.EntityList;

public class FoodPelletTest
{
	@Test
	public void koiChoosesAnUneatenPelletWithinOneDepthUnit()
	{
		EntityList pond = new EntityList();
		// At depth 2, the pellets at 1.2 and 2.9 are in reach; those at 0.5 and at 3.0, a whole
		// unit off, are not.
		Koi koi = new Koi( 0.0f, 2.0f );
		FoodPellet below = new FoodPellet( 0.0f, 0.0f, 1.2f ), above = new FoodPellet( 0.0f, 0.0f, 2.9f );
		FoodPellet eaten = new FoodPellet( 0.0f, 0.0f, 2.0f );
		eaten.eat();
		pond.add( new FoodPellet( 0.0f, 0.0f, 0.5f ) );
		pond.add( below );
		pond.add( new FoodPellet( 0.0f, 0.0f, 3.0f ) );
		pond.add( eaten );
		pond.add( above );
		Set<FoodPellet> chosen = new HashSet<>();
		// A hundred calls collect every pellet the search can return, so the set must be exactly
		// the two in reach.
		for ( int i = 0; i < 100; ++i )
		{
			chosen.add( FoodPellet.findNearestFood( pond, koi ) );
		}
		assertEquals( Set.of( below, above ), chosen );
		// At depth 5 no pellet is within a unit, so the search gives null.
		assertNull( FoodPellet.findNearestFood( pond, new Koi( 0.0f, 5.0f ) ) );
	}

	@Test
	public void pelletGoesWhenEatenOrAfterThirtySeconds()
	{
		EntityList pond = new EntityList();
		FoodPellet old = new FoodPellet( 0.0f, 0.0f, 0.5f ), eaten = new FoodPellet( 1.0f, 0.0f, 0.5f );
		pond.add( old );
		pond.add( eaten );
		eaten.eat();
		// The eaten pellet is gone after a single update.
		pond.update( 0.5f );
		assertEquals( 1, pond.countByTag( "food" ) );
		// With the first update, sixty steps of 0.5 s make exactly 30 s; the old pellet is still
		// kept at that age.
		for ( int i = 0; i < 59; ++i )
		{
			pond.update( 0.5f );
		}
		assertFalse( old.isEaten() );
		assertEquals( 1, pond.countByTag( "food" ) );
		// The step to 30.5 s marks it eaten and removes it.
		pond.update( 0.5f );
		assertTrue( old.isEaten() );
		assertEquals( 0, pond.countByTag( "food" ) );
	}
}
