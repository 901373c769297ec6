/*
 * Click handler that opens an integer slider for a preference stored as a decimal string. The
 * current value comes from the preference's SharedPreferences, falling back to defaultValue, and
 * the slider is shown either as a plain dialog whose IntPrefSaver writes the result back, or as
 * activity-managed dialog 402 with its settings packed in a Bundle.
 */
package valrarix._engine20;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

public final class SliderPreferenceClickListener implements Preference.OnPreferenceClickListener
{
	final BaseWallpaperSettingsActivity activity;
	String title;
	String defaultValue = "0";
	String leftLabel, rightLabel;
	int minValue, maxValue;
	
	/**
	 * @param title The title displayed for the slider
	 * @param defaultValue The value used when the preference has not been set
	 * @param minValue the smallest number the slider can be set to
	 * @param maxValue the largest number the slider can be set to
	 * @param leftLabel The text displayed for the left side small value.
	 * @param rightLabel The text displayed for the right side big value.
	 */
	public SliderPreferenceClickListener(BaseWallpaperSettingsActivity activity, String title, String defaultValue, int minValue, int maxValue, String leftLabel, String rightLabel)
	{
		this.activity = activity;
		this.defaultValue = defaultValue;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		this.title = title;
	}
	
	@Override
	public final boolean onPreferenceClick( Preference preference )
	{
		final String key = preference.getKey();
		SharedPreferences prefs = preference.getSharedPreferences();
		// The value is kept as a string, the way IntPrefSaver writes it; a stored or default value
		// that is not an integer throws NumberFormatException here.
		int startValue = Integer.parseInt( prefs.getString( key, defaultValue ) );

	    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
	    { // Before API 8: unmanaged dialog
	    	IntPrefSaver sliderSaver = new IntPrefSaver( activity, activity.getPrefs() );
			Dialog d = new IntSliderDialog( activity.context, key, this.title, leftLabel, rightLabel, minValue, maxValue, startValue, sliderSaver );
			d.setOwnerActivity( this.activity );
			d.show();
	    }
	    else
	    { // API 8+: managed dialog
			Bundle argsStartValueAndTranslations = new Bundle();
			argsStartValueAndTranslations.putString( "key", key );
			argsStartValueAndTranslations.putString( "labelTitle", this.title );
			argsStartValueAndTranslations.putString( "labelLeft", leftLabel );
			argsStartValueAndTranslations.putString( "labelRight", rightLabel );
			argsStartValueAndTranslations.putInt( "sliderMinValue", minValue );
			argsStartValueAndTranslations.putInt( "sliderMaxValue", maxValue );
			argsStartValueAndTranslations.putInt( "sliderStartValue", startValue );

			// Managed dialogs are cached by id, so the old one is removed first so that showDialog
			// builds a fresh dialog from these arguments instead of showing stale values.
			activity.removeDialog( BaseWallpaperSettingsActivity.DIALOG_INT_SLIDER );
			activity.showDialog( BaseWallpaperSettingsActivity.DIALOG_INT_SLIDER, argsStartValueAndTranslations );
	    }// API 8+: managed dialog

		return true;
	}

} // class
