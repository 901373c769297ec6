/*
 * Click handler for the how-to pages' close button: closes the how-to screen.
 */
package valrarix._engine20;

import android.view.View;

final class ClosePageListener implements View.OnClickListener
{
	final HowToNookActivity activity;
	
	ClosePageListener( HowToNookActivity activity ) {
		this.activity = activity;
	}
	
	@Override public final void onClick( View view ) {
		activity.finish();
	}
} // class
