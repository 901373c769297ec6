/*
 * Checks a quadratic CurvedPath against values worked by hand: points at four offsets, unit
 * tangents at both ends and the middle, and the arc length.
 */
package valrarix._engine20;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CurvedPathTest
{
	private static void assertVector( float x, float y, float z, Vector3 v )
	{
		assertEquals( x, v.x, 1e-4f );
		assertEquals( y, v.y, 1e-4f );
		assertEquals( z, v.z, 1e-4f );
	}
	
	@Test
	public void quadraticCurvePointTangentAndLength()
	{
		// From (0,0,0) to (2,0,0), pulled up by the control point (1,2,0)
		CurvedPath path = new CurvedPath( 0, 0, 0, 2, 0, 0, 1, 2, 0 );
		assertVector( 0, 0, 0, path.solveForOffset( 0f ) );
		// At offset 0.5 the weights are 0.25, 0.5 and 0.25, so 0.25·(0,0,0) + 0.5·(1,2,0) +
		// 0.25·(2,0,0) gives (1,1,0).
		assertVector( 1, 1, 0, path.solveForOffset( 0.5f ) );
		assertVector( 1.5f, 0.75f, 0, path.solveForOffset( 0.75f ) );
		assertVector( 2, 0, 0, path.solveForOffset( 1f ) );
		
		float s = (float) ( 1 / Math.sqrt( 5 ) );
		// The end tangents run along the control legs (1,2,0) and (1,-2,0), each √5 long, so
		// dividing by √5 makes them unit length.
		assertVector( s, 2 * s, 0, path.tangentAtOffset( 0f ) );
		assertVector( 1, 0, 0, path.tangentAtOffset( 0.5f ) );
		assertVector( s, -2 * s, 0, path.tangentAtOffset( 1f ) );
		
		// Arc length of this curve is 2.958 (20 chords give 2.956)
		assertEquals( 2.958f, path.getLength(), 0.01f );
	}
}
