package valrarix.koipond;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import valrarix._engine20.EntityList;

/**
 * The host's part of running the live wallpaper: what Android's wallpaper manager does for a
 * WallpaperService and its engine, reduced to what lets the engine run under Robolectric.
 */
final class PondHost
{
	static final int WIDTH = 1080, HEIGHT = 1920;

	final ServiceController<WallpaperService> controller = Robolectric.buildService( WallpaperService.class );
	final WallpaperService service = controller.create().get();
	final PondEngine engine;
	final SurfaceHolder holder;

	PondHost( boolean preview ) throws Exception
	{
		// As on a device, a name that is no image file decodes to nothing (the engine then draws its placeholder).
		ShadowBitmapFactory.setAllowInvalidImageData( false );
		engine = (PondEngine) service.onCreateEngine();
		attach( engine, preview );
		holder = engine.getSurfaceHolder();
		engine.onCreate( holder );
		engine.onSurfaceCreated( holder );
		engine.onSurfaceChanged( holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT );
	}

	/** The system attaches each engine to its connection; isPreview() reads it from there. */
	private static void attach( Engine engine, boolean preview ) throws Exception
	{
		Class<?> wrapperClass = Class.forName( Engine.class.getEnclosingClass().getName() + "$IWallpaperEngineWrapper" );
		Field unsafeField = Class.forName( "sun.misc.Unsafe" ).getDeclaredField( "theUnsafe" );
		unsafeField.setAccessible( true );
		Object unsafe = unsafeField.get( null );
		Object wrapper = unsafe.getClass().getMethod( "allocateInstance", Class.class ).invoke( unsafe, wrapperClass );
		Field isPreview = wrapperClass.getDeclaredField( "mIsPreview" );
		isPreview.setAccessible( true );
		isPreview.setBoolean( wrapper, preview );
		ReflectionHelpers.setField( engine, "mIWallpaperEngine", wrapper );
	}

	void show( boolean visible )
	{
		engine.onVisibilityChanged( visible );
	}

	/** A finger down and up at a screen point; downTime lets two taps come close together. */
	void tap( float x, float y, long downTime )
	{
		MotionEvent down = MotionEvent.obtain( downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0 );
		engine.onTouchEvent( down );
		MotionEvent up = MotionEvent.obtain( downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0 );
		engine.onTouchEvent( up );
		down.recycle();
		up.recycle();
	}

	void doubleTap( float x, float y )
	{
		long now = SystemClock.uptimeMillis();
		tap( x, y, now );
		tap( x, y, now + 150 );
	}

	void destroy()
	{
		show( false );
		engine.onSurfaceDestroyed( holder );
		engine.onDestroy();
		controller.destroy();
	}

	PondWallpaperEngine pond()
	{
		return (PondWallpaperEngine) service.renderer;
	}

	EntityList koiList()
	{
		return ReflectionHelpers.getField( pond(), "koiEntities" );
	}

	FluidSimulation fluid()
	{
		return ReflectionHelpers.getField( pond(), "fluid" );
	}

	/** How far the water is disturbed: the sum of the slopes in the fluid's published map. */
	float waterDisturbance()
	{
		float sum = 0.0f;
		for ( float slope : fluid().getHeights() )
		{
			sum += Math.abs( slope );
		}
		return sum;
	}

	/** Lets the render thread run for a while; the main thread's clock moves on with it. */
	static void sleep( long ms )
	{
		try { Thread.sleep( ms ); } catch ( InterruptedException e ) { throw new RuntimeException( e ); }
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
	}
}
