/*
 * Opens a KoiPickerDialog when a settings preference is clicked, passing the preference's key and
 * shared preferences along with the stored editor id.
 */
package valrarix.koipond;

import android.content.SharedPreferences;
import android.preference.Preference;

public final class EditorClickListener implements Preference.OnPreferenceClickListener
{
	final WallpaperSettings settings;
	private int editorId;
	
	
	/**
	 * editorId picks which editor the dialog opens.
	 */
	public EditorClickListener(WallpaperSettings settings, int editorId)
	{
		this.settings = settings;
		this.editorId = editorId;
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
		
		// Returning true tells Android the click was handled, so no default preference action
		// runs.
		return true;
	}
}
