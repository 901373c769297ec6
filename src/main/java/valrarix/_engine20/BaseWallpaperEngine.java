/*
 * Wallpaper engine that forwards surface events to its own SurfaceState and to the owning
 * service's shared render thread and renderer. Several engines can share one service, and only the
 * one most recently made visible is recorded as activeEngine, which decides who may pause
 * rendering.
 */
package valrarix._engine20;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class BaseWallpaperEngine extends WallpaperService.Engine
{
	final BaseWallpaperService owner;
	private final SurfaceState surfaceState = new SurfaceState();
	
	protected BaseWallpaperEngine(BaseWallpaperService owner)
	{
		// WallpaperService.Engine is an inner class, so it must be constructed through the
		// enclosing service instance.
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onOffsetsChanged( final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset )
	{
		super.onOffsetsChanged( xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset );

		// Preview engines do not move the shared renderer's scroll offsets.
		if( !this.isPreview() ) {	owner.renderer.onOffsetsChanged( xOffset, yOffset ); }
	}
	
	@Override
	public void onSurfaceChanged( SurfaceHolder holder, int format, int width, int height )
	{
		Utility.log();
		surfaceState.setSize( width, height );
	}

	@Override
	public void onSurfaceCreated( SurfaceHolder holder )
	{
		Utility.log();
		super.onSurfaceCreated( holder );
		surfaceState.setHolder( holder );
	}

	@Override
	public void onSurfaceDestroyed( SurfaceHolder holder )
	{
		Utility.log();
		// The render thread drops this surface before super handles the destruction.
		owner.renderThread.onSurfaceDestroyed(this.surfaceState);
		
		super.onSurfaceDestroyed( holder );
		
	}

	@Override
	public void onVisibilityChanged( boolean visible )
	{
		super.onVisibilityChanged( visible );
		
		Utility.log();

		if( visible ) {
			owner.activeEngine = this;
			owner.renderThread.setSurface(this.surfaceState);
			owner.renderThread.resumeRendering();
			owner.renderer.setRunning( this.isPreview() );
		} // visible
		else if( this == owner.activeEngine ) {
			// Only the active engine may pause the thread, so a hidden engine that another has
			// already replaced leaves rendering running.
			owner.renderThread.pause();
		}
	}
}
