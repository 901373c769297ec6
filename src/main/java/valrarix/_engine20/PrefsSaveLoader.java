/*
 * Saves a chosen set of preferences into one string slot and restores them later. onItemsAction
 * encodes each kept entry as key, a comma, a one-letter type tag (b, f, i, l, otherwise s)
 * followed by the value with backslashes doubled and commas escaped as backslash-comma, and a
 * trailing comma; it stores the result under choiceKey_saveload_savedataN and records N under
 * choiceKey. onItemConfirmed splits slot N back into key and value pairs and writes each one with
 * its original type.
 */
package valrarix._engine20;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.Map;

public final class PrefsSaveLoader implements ChoiceListener
{
	final SharedPreferences prefs;
	final BaseWallpaperSettingsActivity activity;
	
	/**
	 * @param activity A BaseWallpaperSettingsActivity
	 * @param prefs SharedPreferences to save to and load from
	 */
	public PrefsSaveLoader( BaseWallpaperSettingsActivity activity, SharedPreferences prefs ) {
		this.activity = activity;
		this.prefs = prefs;
	}
	
	@Override
	public final void onItemsAction( int choiceId, List selectedItems, String choiceKey ) {
		Map<String, ?> prefsMap = prefs.getAll();
		String outputString = "";
		
		for( Map.Entry<String, ?> entry : prefsMap.entrySet() )
		{
			String prefKey = entry.getKey();
			
			// Earlier save slots and the slot index itself are left out, so a save never contains
			// other saves.
			if(    prefKey.startsWith( choiceKey + "_saveload_savedata" )
					|| prefKey.equals( choiceKey )
			){
				{
					// Skip saved data and the choice key itself
				}
			}
			else {
				// A null selectedItems keeps every remaining preference.
				if( selectedItems == null || selectedItems.contains( prefKey ))
				{
					Object value = entry.getValue();
					String valueType = "s";
					
					if     ( value instanceof Boolean ) { valueType = "b"; }
					else if( value instanceof Float   ) { valueType = "f"; }
					else if( value instanceof Integer ) { valueType = "i"; }
					else if( value instanceof Long    ) { valueType = "l"; }
					
					// For an int speed of 5 and a string name of a,b this gives
					// speed,i5,name,sa\,b, and the escaping applies only to the value text, not to
					// the key or the tag.
					String prefLine = prefKey + "," + valueType + value.toString()
					.replaceAll( "\\\\", "\\\\\\\\" ) // \ --> \\
					.replaceAll( ",", "\\\\," ) // , --> \,
					+ "," ;
					
					outputString += prefLine;
				}
			}
		}
		
		if( outputString != "" ) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString( choiceKey + "_saveload_savedata" + choiceId, outputString );
			if( choiceKey != "" ) { prefsEditor.putInt( choiceKey, choiceId ); }
			prefsEditor.commit();
		}
	}

	@Override
	public final void onItemConfirmed( int itemIndex, String choiceKey ) {
		String storedString = prefs.getString( choiceKey + "_saveload_savedata" + itemIndex, "" );
		if( storedString != "" ) {
			// Each doubled backslash becomes \_ first, so the only backslashes left before a comma
			// escape it and every other comma splits; split drops the empty piece after the last.
			storedString = storedString.replace( "\\\\", "\\_" );
			String[] prefLines = storedString.split( "(?<!\\\\)," );
			
			Log.d("KF Engine", "Saved prefs split to length [" + prefLines.length + "]" );
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			// Steps two pieces at a time; an odd leftover piece is ignored.
			for( int splitIndex = 0; splitIndex < ( prefLines.length - 1 ); splitIndex += 2 )
			{
				String prefKey = prefLines[ splitIndex ];
				String prefValue = prefLines[ splitIndex + 1 ];
				String prefValueType = prefValue.substring(0, 1); // One character long prefix
				String prefValueString = prefValue.substring(1)
						.replaceAll( "\\\\,", "," ) // \, --> ,
						.replace( "\\_", "\\" ); // \_ (was \\) --> \
				
				if( prefValueType.equals( "b" ))      {
					prefsEditor.putBoolean( prefKey, Boolean.parseBoolean( prefValueString ));
				}
				else if( prefValueType.equals( "f" )) {
					prefsEditor.putFloat( prefKey, Float.parseFloat( prefValueString ) );
				}
				else if( prefValueType.equals( "i" )) {
					prefsEditor.putInt( prefKey, Integer.parseInt( prefValueString ) );
				}
				else if( prefValueType.equals( "l" )) {
					prefsEditor.putLong( prefKey, Long.parseLong( prefValueString ) );
				}
				else { // String
					prefsEditor.putString( prefKey, prefValueString );
				}
			}
			
			if( choiceKey != "" ) { prefsEditor.putInt( choiceKey, itemIndex ); }
			// A parse error throws before this commit, so a bad slot leaves the stored preferences
			// unchanged.
			prefsEditor.commit();
		}
	}

}
