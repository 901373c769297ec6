/*
 * Live wallpaper service that owns one renderer and the thread that draws it. Every engine the
 * service makes shares both; the engine shown most recently is recorded as activeEngine.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;

public abstract class BaseWallpaperService extends WallpaperService
{
	public BaseRenderer renderer;
	public RendererThread renderThread;
	public BaseWallpaperEngine activeEngine;
	
	protected abstract BaseRenderer createRenderer();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The thread starts paused; an engine that becomes visible gives it a surface and resumes it.
		this.renderer = this.createRenderer();
		this.renderThread = new RendererThread( this.renderer );
		this.renderThread.start();
	}
	
	@Override
	public void onDestroy()
	{
		// Blocks until the thread has released the renderer's resources and its context.
		this.renderThread.requestExit();
		super.onDestroy();
	}
}
