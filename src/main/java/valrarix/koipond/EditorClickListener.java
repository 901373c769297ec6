package valrarix.koipond;

import android.content.SharedPreferences;
import android.preference.Preference;

public final class EditorClickListener implements Preference.OnPreferenceClickListener
{
	final WallpaperSettings settings;
	private int editorId;
	
	
	/**
	 * eid picks which editor the dialog opens.
	 */
	public EditorClickListener(WallpaperSettings settings, int eid)
	{
		this.settings = settings;
		this.editorId = 0;
		this.editorId = eid;
	}
	
	
	@Override
	public final boolean onPreferenceClick(Preference preference) 
	{
		String name = preference.getKey();
		SharedPreferences preferences = preference.getSharedPreferences();
		
		KoiPickerDialog dialog = new KoiPickerDialog(
			this.settings.context,
			name,
			preferences,
			"Fish Editor",
			this.editorId
		);
		
		dialog.show();		
		
		// Returning true marks the click as handled.
		return true;
	}
}
