/*
 * Tests the running live wallpaper end to end under Robolectric. start() builds a PondHost, wraps
 * the render context's GL in a GlSpy proxy before showing it, and waits for three frames. The spy
 * counts one frame per water draw and hashes the 90 by 45 slope grid uploaded in that frame. From
 * these the tests measure frame rate, detect fluid changes, locate a ripple and list deleted GL
 * objects. Tests steer the pond through preferences, offsets, touches and visibility, read private
 * pond fields by reflection, and poll with waitFor. Each host is recorded so that @After can end
 * the threads of any host still running.
 */
package valrarix.koipond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import valrarix._engine20.Entity;
import valrarix._engine20.EntityList;
import valrarix._engine20.FloatColor;
import valrarix._engine20.GameLoopThread;
import valrarix._engine20.GlApi;
import valrarix._engine20.RenderContext;
import valrarix._engine20.RendererThread;
import valrarix._engine20.TextureManager;

/** The live wallpaper's jobs, through the service as Android starts it (PondHost). */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest
{
	/**
	 * The same preference file the settings and Start write, so edits made here reach the
	 * wallpaper the test starts.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences( "WallpaperPrefs", 0 );
	private final List<PondHost> hosts = new ArrayList<PondHost>();

	@After
	public void destroyLeftHosts()
	{
		for ( PondHost host : hosts )
		{
			// Only hosts whose render thread is still alive are destroyed, so a test that already
			// called destroy() is not destroyed a second time.
			if ( host.service.renderThread.isAlive() )
			{
				host.destroy();
			}
		}
	}

	/** A started, shown wallpaper whose GL calls are watched, once it has drawn a few frames. */
	private GlSpy start( boolean preview ) throws Exception
	{
		PondHost host = new PondHost( preview );
		hosts.add( host );
		// The spy is installed before show(true), so every frame, including the first, passes
		// through it and frames() counts from zero.
		GlSpy gl = new GlSpy( host );
		host.show( true );
		waitFor( "first frames", () -> gl.frames() >= 3 );
		return gl;
	}

	@Test
	public void pondRendersWhileShownAndRestsWhileHidden() throws Exception
	{
		GlSpy gl = start( false );
		PondHost host = gl.host;
		Entity pad = plants( host ).getByTag( "plant" )[0];
		float padX = pad.position.x, padY = pad.position.y;
		int first = gl.frames();
		long begin = System.nanoTime();
		PondHost.sleep( 1000 );
		int drawn = gl.frames() - first;
		// The rate uses the measured elapsed time, not the nominal second, because the sleep can
		// run over. For example, 30 frames in 1.02 s gives about 29.4.
		float rate = drawn / ( ( System.nanoTime() - begin ) * 1e-9f );
		assertTrue( "frames a second: " + rate, rate >= 15 && rate <= 45 );
		// Each frame's water shows the fluid as its own thread has moved it since the last frame.
		Set<Integer> maps;
		synchronized ( gl.heights )
		{
			// Copied while holding the list's lock, because the render thread keeps appending and
			// a synchronizedList must be locked by hand while a view of it is iterated.
			maps = new HashSet<Integer>( gl.heights.subList( first, first + drawn ) );
		}
		// More than half the frames must carry distinct height maps. For 30 frames, that means at
		// least 16 different hashes.
		assertTrue( maps.size() + " height maps in " + drawn + " frames", maps.size() > drawn / 2 );
		// The default settings: five koi (four slots hold no fish), four lily pads and two flowers.
		assertEquals( 5, host.koiList().countByTag( "koi" ) );
		assertEquals( "[lilypad, lilypad, lilypad, lilypad, flower, flower]", meshKinds( plants( host ) ) );
		// The pad's position was captured before the one-second wait, so any change shows the
		// plants animate while the pond is shown.
		assertTrue( "a pad bobs", padX != pad.position.x || padY != pad.position.y );

		host.show( false );
		// Both threads parked in WAITING is the sign that hiding paused rendering and the fluid
		// simulation alike.
		waitFor( "both threads paused", () -> host.service.renderThread.getState() == Thread.State.WAITING
				&& host.fluid().getState() == Thread.State.WAITING );
		int hidden = gl.frames();
		// The clone keeps a fixed snapshot to compare against, whatever later happens to the array
		// getHeights returns.
		float[] still = host.fluid().getHeights().clone();
		PondHost.sleep( 300 );
		assertEquals( hidden, gl.frames() );
		assertTrue( Arrays.equals( still, host.fluid().getHeights() ) );

		host.show( true );
		// Both conditions must hold: drawing resumed and the fluid moved again after showing.
		waitFor( "frames and fluid again", () -> gl.frames() > hidden + 3 && !Arrays.equals( still, host.fluid().getHeights() ) );
		assertNoPlaceholders();
		// The engine's matrix-stack mode draws too.
		RenderContext.useMatrixStack = true;
		try
		{
			int plain = gl.frames();
			waitFor( "frames with the matrix stack", () -> gl.frames() > plain + 3 );
		}
		finally
		{
			RenderContext.useMatrixStack = false;
		}
	}

	@Test
	public void scrollingEasesCameraAndWaterAndMovesTheRainButNotInPreview() throws Exception
	{
		// A slow camera speed makes the easing slow enough to catch part way.
		prefs.edit().putString( "pref_cameraspeed", "2" ).commit();
		GlSpy gl = start( false );
		PondHost host = gl.host;
		// The pan starts at 0.5. An x offset of 0 sets the target to the left end, with one scroll
		// step being 0.25.
		host.engine.onOffsetsChanged( 0.0f, 0.0f, 0.25f, 0.0f, 0, 0 );
		waitFor( "camera moves", () -> field( host, "cameraPan" ) < 0.5f );
		// A value below 0.5 but above 0.1 shows the camera moving without having jumped to its
		// target.
		assertTrue( "eases, does not jump: " + field( host, "cameraPan" ), field( host, "cameraPan" ) > 0.1f );
		// Hidden half way for a while, then shown: the ease goes on from where it stopped.
		host.show( false );
		waitFor( "paused", () -> host.service.renderThread.getState() == Thread.State.WAITING );
		PondHost.sleep( 1500 );
		host.show( true );
		int shown = gl.frames();
		waitFor( "frames", () -> gl.frames() > shown + 2 );
		// After a 1.5 s pause the first frames must not push either value below 0 to make up for
		// the time spent hidden.
		assertTrue( "no overshoot: " + field( host, "cameraPan" ) + " " + field( host, "waterPhase" ),
				field( host, "cameraPan" ) >= 0.0f && field( host, "waterPhase" ) >= 0.0f );
		// 0.02 is the tolerance for counting the left end as reached.
		waitFor( "camera and water reach the left end", () -> field( host, "cameraPan" ) < 0.02f && field( host, "waterPhase" ) < 0.02f );
		// The screen now shows the grid's left columns: the rain falls there.
		PondHost.sleep( 2000 );
		float[] slopes = host.fluid().getHeights();
		// The left third, columns 0 to 29, must show more than three times the slope of the right
		// third, columns 60 to 89.
		assertTrue( "rain on the left", columnsDisturbance( slopes, 0, 30 ) > 3 * columnsDisturbance( slopes, 60, 90 ) );
		// The first host is destroyed before the preview host starts, so only one wallpaper runs.
		host.destroy();

		GlSpy previewGl = start( true );
		PondHost preview = previewGl.host;
		int frame = previewGl.frames();
		preview.engine.onOffsetsChanged( 0.0f, 0.0f, 0.25f, 0.0f, 0, 0 );
		waitFor( "frames after the scroll", () -> previewGl.frames() > frame + 10 );
		// A delta of 0 demands exact equality: in preview the scroll is ignored and both values
		// stay at their starting 0.5.
		assertEquals( 0.5f, field( preview, "cameraPan" ), 0.0f );
		assertEquals( 0.5f, field( preview, "waterPhase" ), 0.0f );
	}

	@Test
	public void touchRipplesTheWaterWhereTouched() throws Exception
	{
		// With rain off, any slope in the grid comes from the touch alone.
		prefs.edit().putString( "pref_rainspeed", "0" ).commit();
		GlSpy gl = start( false );
		assertNull( gl.firstRipple );
		gl.host.tap( 810, 480, 10_000 ); // long after the time 0 of the last tap: not a double tap
		waitFor( "a ripple drawn", () -> gl.firstRipple != null );
		// The screen shows grid columns 32 to 57 left to right and rows 44 to 0 top to bottom.
		float[] slopes = gl.firstRipple;
		float sum = 0.0f, column = 0.0f, row = 0.0f;
		// Computes the slope-weighted centroid of the grid. Each cell has two slope floats, and
		// cells are stored row by row, 90 columns wide and 45 rows high.
		for ( int cell = 0; cell < 90 * 45; ++cell )
		{
			float weight = Math.abs( slopes[cell * 2] ) + Math.abs( slopes[cell * 2 + 1] );
			sum += weight;
			column += weight * ( cell % 90 );
			row += weight * ( cell / 90 );
		}
		// Screen x 810 of 1080 is 75 percent across the 25 visible columns, so the expected column
		// is 32 + 18.75 = 50.75, within 3 cells.
		assertEquals( 32 + 25 * 810 / 1080.0f, column / sum, 3.0f );
		// Screen y 480 of 1920 is a quarter down. Rows run 44 at the top to 0 at the bottom, so
		// the expected row is 44 × 0.75 = 33.
		assertEquals( 44 * ( 1 - 480 / 1920.0f ), row / sum, 3.0f );
	}

	/** The queued ripple of one touch on a hidden wallpaper, whose fluid waits and leaves it queued. */
	@Test
	public void touchStrengthIsSquaredAndTakesPressurePlusAdjustWhenOn() throws Exception
	{
		// The wallpaper is hidden so its fluid thread waits and does not take the queued drop
		// before the test reads it.
		PondHost host = start( false ).host;
		host.show( false );
		waitFor( "fluid paused", () -> host.fluid().getState() == Thread.State.WAITING );
		DropQueue drops = ReflectionHelpers.getField( host.fluid(), "drops" );
		// Each touch uses a down time 10 s after the last, so none of them counts as a double tap.
		FloatColor drop = touch( host, drops, 0.3f, 10_000 );
		assertEquals( 0.140625f, drop.r, 1e-5f ); // half way right on a water 0.5625 wide
		assertEquals( 0.5f, drop.g, 1e-5f );      // half way up
		assertEquals( 1.0f, drop.b, 1e-5f );      // pressure off: 1 squared
		prefs.edit().putBoolean( "pref_input_pressure", true ).commit();
		// With pressure on and the default adjust, the strength is (0.5 + 0.3)² = 0.64.
		assertEquals( ( 0.5f + 0.3f ) * ( 0.5f + 0.3f ), touch( host, drops, 0.3f, 20_000 ).b, 1e-5f );
		prefs.edit().putString( "pref_input_pressure_adjust", "10" ).commit();
		// Adjust "10" raises the added base from 0.5 to 1.0, giving (1.0 + 0.7)² = 2.89.
		assertEquals( ( 1.0f + 0.7f ) * ( 1.0f + 0.7f ), touch( host, drops, 0.7f, 30_000 ).b, 1e-5f );
	}

	private static FloatColor touch( PondHost host, DropQueue drops, float pressure, long downTime )
	{
		// In this obtain overload, pressure is the argument after x and y and size is the one
		// after it. The event is recycled once the engine has handled it.
		MotionEvent down = MotionEvent.obtain( downTime, downTime, MotionEvent.ACTION_DOWN, 810, 480, pressure, 1.0f, 0, 1.0f, 1.0f, 0, 0 );
		host.engine.onTouchEvent( down );
		down.recycle();
		FloatColor drop = drops.take();
		// Exactly one drop must be queued per down event. A second take() has to find the queue
		// empty.
		assertNull( drops.take() );
		return drop;
	}

	@Test
	public void settingsChangeTheRunningPond() throws Exception
	{
		// With rain and camera speed both 0, the first state is still and predictable.
		prefs.edit().putString( "pref_rainspeed", "0" ).putString( "pref_cameraspeed", "0" ).commit();
		GlSpy gl = start( false );
		PondHost host = gl.host;
		// With camera speed 0, even a scroll to the right end leaves the pan at its starting 0.5.
		host.engine.onOffsetsChanged( 1.0f, 0.0f, 0.25f, 0.0f, 0, 0 );
		int scrolled = gl.frames();
		waitFor( "frames", () -> gl.frames() > scrolled + 3 );
		assertEquals( 0.5f, field( host, "cameraPan" ), 0.0f );
		assertEquals( 0.0f, host.waterDisturbance(), 0.0f );

		// All the changes are committed in one edit while the pond runs, so the next frames must
		// apply every one of them.
		prefs.edit().putString( "pref_koi5", "koi4" ).putInt( "pref_koi0_scale", 0 ).putString( "pref_plantcount", "1" )
				.putString( "pref_flowercount", "3" ).putString( "pref_rainspeed", "10" ).putString( "pref_cameraspeed", "10" )
				.putString( "pref_bg", "sand" ).commit();
		int changed = gl.frames();
		waitFor( "the next frame", () -> gl.frames() > changed + 1 );
		Entity[] koi = host.koiList().getByTag( "koi" );
		assertEquals( 6, koi.length );
		// A stored scale of 0 still gives a koi scale of 1.0.
		assertEquals( 1.0f, koi[0].scale.x, 0.0f );
		assertEquals( "koi4", koi[5].textureName );
		assertEquals( "[lilypad, flower, flower, flower]", meshKinds( plants( host ) ) );
		TextureManager textures = ReflectionHelpers.getField( ReflectionHelpers.getField( host.pond(), "renderContext" ), "textures" );
		assertTrue( textures.isLoaded( "sand" ) && textures.isLoaded( "koi4" ) );
		// Pebbles, the default background, must be unloaded once sand replaces it.
		assertFalse( textures.isLoaded( "pebbles" ) );
		assertNoPlaceholders();
		// Camera speed is now 10, so the pan moves from 0.5 toward the scrolled target at 1.0.
		assertTrue( field( host, "cameraPan" ) > 0.5f );
		waitFor( "rain", () -> host.waterDisturbance() > 0.0f );
	}

	@Test
	public void destroyingTheServiceReleasesGlAndEndsItsThreads() throws Exception
	{
		// Threads already alive before the start are recorded so they are not blamed on this
		// wallpaper.
		Set<Thread> before = new HashSet<Thread>( Thread.getAllStackTraces().keySet() );
		GlSpy gl = start( false );
		gl.host.destroy();
		assertFalse( gl.host.service.renderThread.isAlive() );
		assertFalse( gl.host.fluid().isAlive() );
		for ( Thread thread : Thread.getAllStackTraces().keySet() )
		{
			// Only the engine's own threads count; Android's wallpaper service starts some of its own.
			boolean engineThread = thread instanceof RendererThread || thread instanceof GameLoopThread;
			assertTrue( "left running: " + thread, before.contains( thread ) || !engineThread || !thread.isAlive() );
		}
		// The water's framebuffer, the textures, shaders and meshes are deleted.
		assertEquals( "[glDeleteBuffers, glDeleteFramebuffers, glDeleteProgram, glDeleteRenderbuffers, glDeleteShader, glDeleteTextures]",
				new java.util.TreeSet<String>( gl.deleted ).toString() );
	}

	/** No texture or model that the pond loaded took the engine's built-in placeholder. */
	static void assertNoPlaceholders()
	{
		// Checks every engine log line for the messages written when loading fell back or failed.
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( "KF Engine" ) )
		{
			assertFalse( item.msg, item.msg.matches( ".*(default image|ERROR (opening|reading)|ERROR, encoding).*" ) );
		}
	}

	private static EntityList plants( PondHost host )
	{
		return ReflectionHelpers.getField( host.pond(), "plantEntities" );
	}

	/** The kind of each plant, lily pad or flower, by its mesh name without the number. */
	private static String meshKinds( EntityList plants )
	{
		List<String> kinds = new ArrayList<String>();
		for ( Entity plant : plants.getByTag( "plant" ) )
		{
			// Digits are removed from the mesh name, so "lilypad3" becomes "lilypad".
			kinds.add( plant.meshName.replaceAll( "[0-9]", "" ) );
		}
		return kinds.toString();
	}

	private static float field( PondHost host, String name )
	{
		// The field is read as a Float and unboxed, so it must be a float field of the pond.
		return ReflectionHelpers.<Float>getField( host.pond(), name );
	}

	private static float columnsDisturbance( float[] slopes, int from, int to )
	{
		float sum = 0.0f;
		// Sums the absolute slopes of the columns in the half-open range from to to, over all 45
		// rows.
		for ( int cell = 0; cell < 90 * 45; ++cell )
		{
			if ( cell % 90 >= from && cell % 90 < to )
			{
				sum += Math.abs( slopes[cell * 2] ) + Math.abs( slopes[cell * 2 + 1] );
			}
		}
		return sum;
	}

	static void waitFor( String what, BooleanSupplier condition )
	{
		// Polls every 20 ms. Once 10 s have passed without the condition, the assertion fails with
		// what was awaited.
		long deadline = System.nanoTime() + 10_000_000_000L;
		while ( ! condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.nanoTime() < deadline );
			PondHost.sleep( 20 );
		}
	}

	/**
	 * Stands between the renderer and its GL (RenderContext.gl): each water draw ends a frame; it
	 * keeps a hash of the height map each frame uploaded, the first map that was not flat and the
	 * names of the delete calls.
	 */
	static final class GlSpy implements InvocationHandler
	{
		final PondHost host;
		/**
		 * A synchronized list, because the render thread appends while the test thread reads.
		 */
		final List<Integer> heights = Collections.synchronizedList( new ArrayList<Integer>() );
		final Set<String> deleted = ConcurrentHashMap.newKeySet();
		/**
		 * Volatile, so the test thread sees the array the render thread stores.
		 */
		volatile float[] firstRipple;
		private final Object gl;
		/**
		 * Touched only inside invoke, on the thread making GL calls.
		 */
		private float[] lastHeights;

		GlSpy( PondHost host )
		{
			this.host = host;
			Object renderContext = ReflectionHelpers.getField( host.pond(), "renderContext" );
			gl = ReflectionHelpers.getField( renderContext, "gl" );
			// The proxy replaces the context's gl field. The original is kept in gl so every call
			// is still passed through to it.
			ReflectionHelpers.setField( renderContext, "gl", Proxy.newProxyInstance( GlApi.class.getClassLoader(), new Class<?>[] { GlApi.class }, this ) );
		}

		int frames()
		{
			return heights.size();
		}

		@Override
		public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
		{
			String name = method.getName();
			// An upload of 90 × 45 × 2 × 4 = 32400 bytes is taken to be the slope grid.
			// duplicate() reads it without moving the position of the buffer the real call
			// receives.
			if ( name.equals( "glBufferData" ) && (Integer) args[1] == 90 * 45 * 2 * 4 )
			{
				float[] data = new float[90 * 45 * 2];
				( (FloatBuffer) args[2] ).duplicate().get( data );
				lastHeights = data;
			}
			else if ( name.equals( "glDrawElements" ) && (Integer) args[0] == GLES20.GL_TRIANGLE_STRIP )
			{
				heights.add( Arrays.hashCode( lastHeights ) );
				// A grid equal to an all-zero array of the same length is flat. The first one that
				// differs is kept as the ripple.
				if ( firstRipple == null && ! Arrays.equals( lastHeights, new float[lastHeights.length] ) )
				{
					firstRipple = lastHeights;
				}
			}
			else if ( name.startsWith( "glDelete" ) )
			{
				deleted.add( name );
			}
			try
			{
				// Each call is forwarded to the real GL. The reflection wrapper is unwrapped so
				// the caller sees the original exception.
				return method.invoke( gl, args );
			}
			catch ( InvocationTargetException e )
			{
				throw e.getCause();
			}
		}
	}
}
