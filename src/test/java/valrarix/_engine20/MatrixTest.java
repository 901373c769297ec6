package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The projections that place food splashes on the water and find the entity under a touch. */
public class MatrixTest
{
	private static final float TAN30 = (float) Math.tan( Math.toRadians( 30.0 ) );

	/** The pond's camera (view, then projection): 45 above the water at x = 10, seeing 60 degrees up a 0.5625 wide screen. */
	private static Matrix[] camera()
	{
		Matrix view = new Matrix();
		view.lookAt( 10.0f, 0.0f, 45.0f, 10.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f );
		Matrix projection = new Matrix();
		projection.perspective( 60.0f, 0.5625f, 1.0f, 100.0f );
		return new Matrix[] { view, projection };
	}

	/** Where a world point lands on screen, as a splash is placed: model, view, projection, then / w. */
	private static FloatColor project( float x, float y, float z )
	{
		Matrix model = new Matrix();
		model.translate( x, y, z );
		Matrix mvp = new Matrix();
		Utility.computeMvp( mvp, model, camera()[0], camera()[1] );
		FloatColor point = new FloatColor();
		point.set( 0.0f, 0.0f, 0.0f, 1.0f );
		Matrix.transform( point, point, mvp );
		point.scale( 1.0f / point.a );
		return point;
	}

	@Test
	public void projectionMapsTheCameraViewOntoTheScreen()
	{
		FloatColor centre = project( 10.0f, 0.0f, 0.0f );
		assertEquals( 0.0f, centre.r, 1e-5f );
		assertEquals( 0.0f, centre.g, 1e-5f );
		// At 45 below the eye the view is 45 tan 30 high each way and 0.5625 of that wide.
		FloatColor corner = project( 10.0f + 45.0f * TAN30 * 0.5625f, 45.0f * TAN30, 0.0f );
		assertEquals( 1.0f, corner.r, 1e-4f );
		assertEquals( 1.0f, corner.g, 1e-4f );
		// Depth runs from -1 at the near plane to 1 at the far one.
		assertEquals( -1.0f, project( 10.0f, 0.0f, 44.0f ).b, 1e-4f );
		assertEquals( 1.0f, project( 10.0f, 0.0f, -55.0f ).b, 1e-4f );
		// The water's flat view: 0.5625 either side and 1 up and down fill the screen.
		Matrix ortho = new Matrix();
		Matrix.ortho( ortho, -0.5625f, 0.5625f, -1.0f, 1.0f );
		FloatColor edge = new FloatColor();
		edge.set( 0.5625f, -1.0f, 0.0f, 1.0f );
		Matrix.transform( edge, edge, ortho );
		assertEquals( "1.0 -1.0 0.0 1.0", edge.toString() );
	}

	@Test
	public void inverseTakesAScreenPointBackAndASingularMatrixGivesIdentity()
	{
		// As a touch finds its entity: projection x view, inverted.
		Matrix forward = new Matrix();
		Matrix.multiply( forward, camera()[1], camera()[0] );
		Matrix inverse = new Matrix();
		Matrix.invert( inverse, forward );
		FloatColor point = new FloatColor();
		point.set( 13.0f, -7.0f, 2.0f, 1.0f );
		Matrix.transform( point, point, forward );
		point.scale( 1.0f / point.a );
		point.a = 1.0f;
		Matrix.transform( point, point, inverse );
		point.scale( 1.0f / point.a );
		assertEquals( 13.0f, point.r, 1e-3f );
		assertEquals( -7.0f, point.g, 1e-3f );
		assertEquals( 2.0f, point.b, 1e-3f );
		// In place, and back: the inverse of the inverse is the matrix.
		Matrix.invert( inverse, inverse );
		for ( int i = 0; i < 16; ++i )
		{
			assertEquals( forward.values[i], inverse.values[i], 1e-5f * Math.max( 1.0f, Math.abs( forward.values[i] ) ) );
		}
		Matrix flat = new Matrix();
		flat.scale( 62.0f, 27.0f, 0.0f );
		Matrix.invert( flat, flat );
		assertArrayEquals( new Matrix().values, flat.values, 0.0f );
	}
}
