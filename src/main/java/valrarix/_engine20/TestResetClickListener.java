/*
 * Click handler that resets the test activity on any view click.
 */
package valrarix._engine20;

import android.view.View;

final class TestResetClickListener implements View.OnClickListener
{
	final BaseWallpaperTestActivity activity;
	TestResetClickListener( BaseWallpaperTestActivity activity ) {
		this.activity = activity;
	}
	@Override public final void onClick( View view ) {
		activity.reset();
	} // 
} // class
