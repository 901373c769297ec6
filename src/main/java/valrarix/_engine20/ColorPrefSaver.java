/*
 * Dialog result callback that stores a packed ARGB colour under the given key as FloatColor text,
 * four space-separated floats from 0 to 1, so that FloatColor.parse can read it back.
 */
package valrarix._engine20;

import android.content.SharedPreferences;
import android.util.Log;

public final class ColorPrefSaver implements ResultCallback
{
	SharedPreferences prefs;
	final BaseWallpaperSettingsActivity activity;
	
	public ColorPrefSaver(BaseWallpaperSettingsActivity activity, SharedPreferences prefs)
	{
		this.activity = activity;
		this.prefs = prefs;
	}
	
	@Override
	public final void onResult( Object key, int color )
	{
		FloatColor colorToSave = new FloatColor((byte) 0);
		colorToSave.setArgb(color);
		String colorString = colorToSave.toString();
		Log.v( "KF Engine", "Color Result: " + colorString );
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The key must be a String or this cast throws ClassCastException.
		prefsEditor.putString( (String)key, colorString );
		prefsEditor.commit();
	}

}
