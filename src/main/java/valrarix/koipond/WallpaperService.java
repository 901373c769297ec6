/*
 * Plugs this app's renderer and engine into the shared base wallpaper service.
 */
package valrarix.koipond;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.BaseWallpaperService;

public final class WallpaperService extends BaseWallpaperService
{
	@Override
	protected final BaseRenderer createRenderer()
	{
		return new PondWallpaperEngine(this);
	}

	/**
	 * The platform Engine type is fully qualified because the simple name WallpaperService refers
	 * to this class here.
	 */
	@Override
	public final android.service.wallpaper.WallpaperService.Engine onCreateEngine()
	{
		return new PondEngine(this);
	}
}
