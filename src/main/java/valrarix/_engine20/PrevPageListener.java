/*
 * Click handler for the how-to pages' previous button: steps back one page, staying on the first.
 */
package valrarix._engine20;

import android.view.View;
import android.widget.ViewFlipper;

final class PrevPageListener implements View.OnClickListener
{
	final HowToNookActivity activity;
	
	PrevPageListener( HowToNookActivity activity ) {
		this.activity = activity;
	}
	
	@Override public final void onClick( View view ) {
		ViewFlipper pages = (ViewFlipper) activity.findViewById( ViewIds.howToPages );
		if( pages.getDisplayedChild() > 0 ) {
			pages.showPrevious();
		}
	}
} // class
