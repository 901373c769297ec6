/*
 * Slider result callback that stores the int as a decimal string under the String key and commits
 * at once; SliderPreferenceClickListener reads it back with getString and parseInt.
 */
package valrarix._engine20;

import android.content.SharedPreferences;

public final class IntPrefSaver implements OnValueSetListener
{

	SharedPreferences prefs;
	final BaseWallpaperSettingsActivity activity;
	
	public IntPrefSaver(BaseWallpaperSettingsActivity activity, SharedPreferences prefs)
	{
		this.activity = activity;
		this.prefs = prefs;
	}
	
	@Override
	public final void onValueSet(Object key, int value)
	{
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString( (String)key, Integer.toString( value ) );
		prefsEditor.commit();
	}

}
