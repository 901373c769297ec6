/*
 * Click handler for the test activity's five test buttons, each of which calls the scene's
 * onDestroy; views with any other id are ignored.
 */
package valrarix._engine20;

import android.view.View;

final class TestButtonClickListener implements View.OnClickListener
{
	final BaseWallpaperTestActivity activity;
	TestButtonClickListener( BaseWallpaperTestActivity activity ) {
		this.activity = activity;
	}
	@Override public final void onClick( View view ) {
		int vid = view.getId();
		if( vid == ViewIds.firstTestButton ) { this.activity.scene.onDestroy(); }
		else if( vid == ViewIds.secondTestButton ) { this.activity.scene.onDestroy(); }
		else if( vid == ViewIds.thirdTestButton ) { this.activity.scene.onDestroy(); }
		else if( vid == ViewIds.fourthTestButton ) { this.activity.scene.onDestroy(); }
		else if( vid == ViewIds.fifthTestButton ) { this.activity.scene.onDestroy(); }
	} // 
} // class
