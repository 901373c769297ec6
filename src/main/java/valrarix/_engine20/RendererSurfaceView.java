/*
 * Wraps an Android SurfaceView and forwards both the host's lifecycle calls and the SurfaceHolder
 * callbacks to a RendererThread that does the drawing. onCreate must be called to start that
 * thread, and onDestroy finishes it.
 */
package valrarix._engine20;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class RendererSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private final SurfaceState surfaceState = new SurfaceState();
	private final RendererThread rendererThread;

	public RendererSurfaceView(Context c, BaseRenderer owner)
	{
		super(c);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		rendererThread = new RendererThread(owner);
	}

	public void onCreate()
	{
		rendererThread.start();
	}

	public void onDestroy()
	{
		rendererThread.requestExit();
	}

	public void onPause()
	{
		rendererThread.pause();
	}

	public void onResume()
	{
		rendererThread.resumeRendering();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Utility.log();

		// The render thread reads the new size from the surface state before its next frame.
		surfaceState.setSize(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Utility.log();

		// The same SurfaceState is reused each time the surface is recreated; it is pointed at
		// the new holder before the thread is told the surface exists.
		surfaceState.setHolder(holder);
		rendererThread.setSurface(surfaceState);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Utility.log();

		rendererThread.onSurfaceDestroyed(surfaceState);
	}
}
