/*
 * Click handler for the how-to pages' next button: steps on one page, staying on the last.
 */
package valrarix._engine20;

import android.view.View;
import android.widget.ViewFlipper;

final class NextPageListener implements View.OnClickListener
{
	final HowToNookActivity activity;
	
	NextPageListener( HowToNookActivity activity ) {
		this.activity = activity;
	}
	
	@Override public final void onClick( View view ) {
		ViewFlipper pages = (ViewFlipper) activity.findViewById( ViewIds.howToPages );
		if( pages.getDisplayedChild() < pages.getChildCount() - 1 ) {
			pages.showNext();
		}
	}
} // class
