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
	private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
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
		rendererThread.finish();
	}

	public void onPause()
	{
		rendererThread.onPause();
	}

	public void onResume()
	{
		rendererThread.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Utility.logD(String.format("RendererSurfaceView.surfaceChanged(%d, %d)", width, height));

		rendererThread.onSurfaceResized(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Utility.logD("RendererSurfaceView.surfaceCreated()");

		// The same EGLSurfaceHolder is reused each time the surface is recreated; it is pointed at
		// the new holder before the thread is told the surface exists.
		eglSurfaceHolder.setSurface(holder);
		rendererThread.onSurfaceCurrent(eglSurfaceHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Utility.logD("RendererSurfaceView.surfaceDestroyed()");

		rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
	}
}
