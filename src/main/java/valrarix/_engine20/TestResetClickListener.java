/*
 * Click handler that resets the test activity on any view click; the byte constructor argument
 * only selects the package-visible overload.
 */
package valrarix._engine20;

import android.view.View;

final class TestResetClickListener implements View.OnClickListener
{
	final BaseWallpaperTestActivity activity;
	private TestResetClickListener( BaseWallpaperTestActivity activity ) {
		this.activity = activity;
	}
	TestResetClickListener( BaseWallpaperTestActivity activity, byte unused ) {
		this( activity );
	}
	@Override public final void onClick( View view ) {
		activity.reset();
	} // 
} // class
