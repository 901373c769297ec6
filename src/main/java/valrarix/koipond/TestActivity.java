/*
 * Uses the shared base test activity as it stands, adding nothing.
 */
package valrarix.koipond;

import valrarix._engine20.BaseWallpaperTestActivity;

public class TestActivity extends BaseWallpaperTestActivity
{
	// Nothing
}
