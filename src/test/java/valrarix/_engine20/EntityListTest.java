/*
 * Exercises EntityList's tag queries and touch picking on hand-placed entities. The results are
 * read from the entities themselves: their pond links after removal, and the world point each
 * Tappable records when tapped.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EntityListTest
{
	private static Entity entity( EntityList list, String tag, float x, float y, float z )
	{
		Entity e = new Entity();
		e.tag = tag;
		e.position.set( x, y, z );
		list.add( e );
		return e;
	}

	@Test
	public void tagQueries()
	{
		EntityList list = new EntityList();
		Entity a1 = entity( list, "a", 0, 0, 0 ), b = entity( list, "b", 3, 0, 0 ), a2 = entity( list, "a", 2, 0, 0 );
		assertArrayEquals( new Entity[] { a1, a2 }, list.getByTag( "a" ) );
		assertEquals( 2, list.countByTag( "a" ) );
		assertEquals( 0, list.countByTag( "c" ) );
		// The nearest of the tag within 4 units; other tags do not count.
		assertSame( a1, list.findNear( 0.5f, 0, 0, "a" ) );
		// b is at x = 3: from 1.9 it is 1.1 away, though a2 at x = 2 is nearer; from 6.9 it is 3.9
		// away.
		assertSame( b, list.findNear( 1.9f, 0, 0, "b" ) );
		assertSame( b, list.findNear( 6.9f, 0, 0, "b" ) );
		// Here the distance is exactly 4, and it already finds nothing, so the bound is exclusive.
		assertNull( list.findNear( 7.0f, 0, 0, "b" ) );
		list.removeByTag( "a" );
		assertArrayEquals( new Entity[] { b }, list.getByTag( "b" ) );
		assertEquals( 0, list.countByTag( "a" ) );
		// removeByTag clears each removed entity's pond, while b, which stays, still points at the
		// list.
		assertNull( a1.pond );
		assertSame( list, b.pond );
	}

	static final class Tappable extends Entity
	{
		float[] tap;

		Tappable( EntityList list, float ndcX, float ndcY, float radius, boolean projected )
		{
			this.radius = radius;
			this.projected = projected;
			projectedX = ndcX;
			projectedY = ndcY;
			projectedZ = 0.5f;
			list.add( this );
		}

		@Override
		protected void onTap( float wx, float wy, float wz, int fingerIndex )
		{
			tap = new float[] { wx, wy, wz };
		}
	}

	@Test
	public void touchTapsTheNearestProjectedEntityUnderThePoint()
	{
		// 1000 x 2000 pixels: radius 0.1 reaches 50 pixels; ndc (0, 0) is pixel (500, 1000).
		EntityList list = new EntityList();
		// hidden and flat sit where left does, but one is not projected and the other has radius
		// 0, so neither is ever hit.
		Tappable hidden = new Tappable( list, 0.0f, 0.0f, 0.1f, false ), flat = new Tappable( list, 0.0f, 0.0f, 0.0f, true );
		Tappable left = new Tappable( list, 0.0f, 0.0f, 0.1f, true ), right = new Tappable( list, 0.1f, 0.0f, 0.1f, true );
		Tappable high = new Tappable( list, 0.0f, 0.5f, 0.1f, true );
		// Pixel 520 is ndc x 0.04: left is 20 pixels away and right 30, so the nearer one, left,
		// is tapped.
		list.touch( 520, 1000, 1000, 2000 );
		// Never drawn, the view-projection is the identity: the world point is the ndc point.
		assertArrayEquals( new float[] { 0.04f, 0.0f, 0.5f }, left.tap, 1e-5f );
		// At 540 (ndc 0.08), right at pixel 550 is 10 pixels away and left 40, so right is tapped.
		list.touch( 540, 1000, 1000, 2000 );
		assertArrayEquals( new float[] { 0.08f, 0.0f, 0.5f }, right.tap, 1e-5f );
		list.touch( 500, 1540, 1000, 2000 );
		assertEquals( 0.54f, high.tap[1], 1e-5f );
		left.tap = right.tap = high.tap = null;
		// 1100 is 100 pixels from left's centre and 640 is 90 from right's, both past the 50-pixel
		// reach, so no entity is tapped.
		list.touch( 500, 1100, 1000, 2000 );
		list.touch( 640, 1000, 1000, 2000 );
		assertNull( hidden.tap );
		assertNull( flat.tap );
		assertNull( left.tap );
		assertNull( right.tap );
		assertNull( high.tap );
	}
}
