/*
 * Preference click handler that passes the click to the settings activity with MODE_PICK_IMAGE,
 * then shows the bg_bestresults string as a long, centred toast.
 */
package valrarix._engine20;

import android.preference.Preference;
import android.view.Gravity;
import android.widget.Toast;

import valrarix.koipond.R;

public final class BestResultsClickListener implements Preference.OnPreferenceClickListener
{
	private String message = null;
	final BaseWallpaperSettingsActivity activity;
	private int mode = BaseWallpaperSettingsActivity.MODE_PICK_IMAGE;
	
	public BestResultsClickListener( BaseWallpaperSettingsActivity activity ) {
		this.activity = activity;
		message = activity.getResources().getString( R.string.bg_bestresults );
	}
	
	@Override
	public final boolean onPreferenceClick( Preference preference )
	{
		BaseWallpaperSettingsActivity.handlePreferenceClick( activity, mode, preference );
		
		if( message != null ) {
			Toast toast = Toast.makeText( activity.context, message, Toast.LENGTH_LONG );
			// Centred with half the default x offset and 200 pixels down; the true returned below
			// marks the click as handled.
			toast.setGravity( Gravity.CENTER, toast.getXOffset() / 2, 200 );
			toast.show();
		}
		
		return true;
	}

}
