package valrarix.koipond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import valrarix._engine20.FloatColor;

public class DropQueueTest
{
	@Test
	public void takesInOrderHoldsThirtyNineAndIsNullWhenEmpty()
	{
		DropQueue drops = new DropQueue();
		assertNull( drops.take() );
		// In and out thirty times, so the ring's indices wrap round its end below.
		for ( int i = 0; i < 30; ++i )
		{
			drops.add( i, 0.0f, 0.0f, 0.0f );
			assertEquals( i, drops.take().r, 0.0f );
		}
		assertNull( drops.take() );
		// Full at 39: the six drops after those are left out and the queued ones kept.
		for ( int i = 0; i < 45; ++i )
		{
			drops.add( i, i + 0.25f, i + 0.5f, i + 0.75f );
		}
		for ( int i = 0; i < 39; ++i )
		{
			FloatColor drop = drops.take();
			assertEquals( (float) i + " " + ( i + 0.25f ) + " " + ( i + 0.5f ) + " " + ( i + 0.75f ), drop.r + " " + drop.g + " " + drop.b + " " + drop.a );
		}
		assertNull( drops.take() );
	}
}
