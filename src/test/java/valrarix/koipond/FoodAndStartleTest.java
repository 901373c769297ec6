package valrarix.koipond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import valrarix._engine20.Entity;

/** Food and startle through the service as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class FoodAndStartleTest
{
	private static SharedPreferences prefs()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences( "WallpaperPrefs", 0 );
	}

	private static void waitFor( String what, long ms, BooleanSupplier done )
	{
		long end = System.currentTimeMillis() + ms;
		while ( !done.getAsBoolean() )
		{
			assertTrue( "timed out: " + what, System.currentTimeMillis() < end );
			PondHost.sleep( 10 );
		}
	}

	private static Object state( Entity koi )
	{
		return ReflectionHelpers.getField( koi, "state" );
	}

	/** Where the last draw put an entity, in screen pixels (y down); null when it was not drawn. */
	private static float[] onScreen( Entity e )
	{
		if ( !(Boolean) ReflectionHelpers.getField( e, "projected" ) )
		{
			return null;
		}
		float x = ReflectionHelpers.<Float>getField( e, "projectedX" ), y = ReflectionHelpers.<Float>getField( e, "projectedY" );
		return new float[] { ( x + 1 ) / 2 * PondHost.WIDTH, ( 1 - y ) / 2 * PondHost.HEIGHT };
	}

	@Test
	public void doubleTapDropsFoodThatKoiEat() throws Exception
	{
		// No rain, and touches without pressure make no ripple: what moves the water is the splashes.
		prefs().edit().putString( "pref_rainspeed", "0" ).putBoolean( "pref_input_pressure", true )
				.putString( "pref_input_pressure_adjust", "0" ).commit();
		PondHost host = new PondHost( false );
		host.show( true );
		Entity[] koi = host.koiList().getByTag( "koi" );
		waitFor( "first frame", 10000, () -> onScreen( koi[0] ) != null );
		PondHost.sleep( 500 ); // the clock starts near 0: a first tap before 225 ms would count as a second
		long now = SystemClock.uptimeMillis();
		for ( long t : new long[] { now, now + 150 } )
		{
			for ( int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP } )
			{
				MotionEvent e = MotionEvent.obtain( t, t, action, 540, 960, 0.0f, 1.0f, 0, 1, 1, 0, 0 );
				host.engine.onTouchEvent( e );
				e.recycle();
			}
		}
		Entity[] food = host.koiList().getByTag( "food" );
		assertEquals( ( koi.length + 1 ) / 2, food.length );
		for ( int i = 0; i < food.length; ++i )
		{
			assertEquals( 0.5f + 2 * i, food[i].position.z, 0.0f );
		}
		for ( Entity k : koi )
		{
			assertTrue( state( k ) instanceof FeedState );
		}
		// The first ripples are at every pellet: in the 90 x 45 grid under its screen point, mapped as
		// touches are (the screen shows the middle 0.5625 of the grid's width).
		waitFor( "splash", 10000, () -> host.waterDisturbance() > 0 );
		float[] slopes = host.fluid().getHeights();
		for ( Entity f : food )
		{
			float[] p = onScreen( f );
			int gx = (int) ( ( ( p[0] / PondHost.WIDTH * 2 - 1 ) * 0.28125f + 1 ) / 2 * 90 ), gy = (int) ( p[1] / PondHost.HEIGHT * 45 );
			float sum = 0;
			for ( int y = gy - 3; y <= gy + 3; ++y )
			{
				for ( int x = gx - 3; x <= gx + 3; ++x )
				{
					sum += Math.abs( slopes[( y * 90 + x ) * 2] ) + Math.abs( slopes[( y * 90 + x ) * 2 + 1] );
				}
			}
			assertTrue( "no splash at pellet " + f.position, sum > 0 );
		}
		WallpaperJobsTest.assertNoPlaceholders();
		// Well before a pellet's 30 s end the koi have eaten them all and wander again.
		waitFor( "koi eat and wander", 25000, () -> {
			for ( Entity k : koi )
			{
				if ( !( state( k ) instanceof WanderState ) ) return false;
			}
			return host.koiList().countByTag( "food" ) == 0;
		} );
		// Many double taps while the render thread splashes the pellets queued before: it goes on.
		for ( int i = 0; i < 750; ++i )
		{
			host.doubleTap( 540, 960 );
		}
		PondHost.sleep( 300 );
		assertTrue( "render thread still drawing", host.service.renderThread.isAlive() );
		host.destroy();
	}

	@Test
	public void tapOnKoiStartlesItOnlyWhenEnabled() throws Exception
	{
		prefs().edit().putBoolean( "pref_input_startle", false ).commit();
		PondHost host = new PondHost( false );
		host.show( true );
		for ( boolean startle : new boolean[] { false, true } )
		{
			prefs().edit().putBoolean( "pref_input_startle", startle ).commit();
			Entity[] hit = new Entity[1];
			waitFor( "a koi alone on screen", 15000, () -> ( hit[0] = loneKoi( host ) ) != null );
			float[] p = onScreen( hit[0] );
			host.tap( p[0], p[1], SystemClock.uptimeMillis() );
			if ( startle )
			{
				waitFor( "flip", 5000, () -> state( hit[0] ) instanceof FlipState );
			}
			else
			{
				PondHost.sleep( 1000 );
				for ( Entity k : host.koiList().getByTag( "koi" ) )
				{
					assertFalse( state( k ) instanceof FlipState );
				}
			}
		}
		host.destroy();
	}

	/** A koi drawn on screen with no other koi within twice its tap radius. */
	private static Entity loneKoi( PondHost host )
	{
		Entity[] koi = host.koiList().getByTag( "koi" );
		float reach = 2 * koi[0].radius * PondHost.WIDTH / 2;
		for ( Entity k : koi )
		{
			float[] p = onScreen( k );
			boolean alone = p != null && p[0] > 0 && p[0] < PondHost.WIDTH && p[1] > 0 && p[1] < PondHost.HEIGHT;
			for ( Entity other : koi )
			{
				float[] q = onScreen( other );
				alone &= other == k || q == null || Math.hypot( p[0] - q[0], p[1] - q[1] ) > reach;
			}
			if ( alone ) return k;
		}
		return null;
	}
}
