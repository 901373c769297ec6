/*
 * Drives the preset ChoiceDialog, with a PrefsSaveLoader as its listener, on a real settings
 * activity. The neutral button saves every preference into slot 2, negative leaves them untouched,
 * and positive restores the saved values with their types. A second test stores an ARGB colour
 * through ColorPrefSaver and checks that FloatColor parses the stored text back to the same value.
 */
package valrarix._engine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valrarix.koipond.WallpaperSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsSaversTest
{
	/** Shows the preset dialog with slot 2 chosen and presses one of its buttons. */
	private static void press( BaseWallpaperSettingsActivity activity, int button )
	{
		ChoiceDialog dialog = new ChoiceDialog( activity, "preset", android.R.string.dialog_alert_title,
				android.R.string.ok, android.R.string.copy, android.R.string.cancel,
				new String[] { "Preset 1", "Preset 2", "Preset 3" }, 2, null );
		dialog.setListener( new PrefsSaveLoader( activity, activity.getPrefs() ) );
		dialog.show();
		dialog.getButton( button ).performClick();
		// Runs the posted main-thread work so the dialog has been dismissed before it is checked.
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( dialog.isShowing() );
	}
	
	@Test
	public void presetDialogSavesRestoresAndCancels()
	{
		WallpaperSettings activity = Robolectric.buildActivity( WallpaperSettings.class ).setup().get();
		SharedPreferences prefs = activity.getPrefs();
		// The Java literal yields koi,carp\\pond,C:\dir\ — commas and backslashes, one of them at
		// the very end — so the saved blob must keep separators and escapes apart.
		String text = "koi,carp\\\\pond,C:\\dir\\";
		prefs.edit().clear().putBoolean( "b", true ).putFloat( "f", 1.5f ).putInt( "i", -7 )
				.putLong( "l", 1L << 40 ).putString( "s", text ).commit();
		
		// The neutral button saves: slot 2 is recorded and its data key appears.
		press( activity, DialogInterface.BUTTON_NEUTRAL );
		assertEquals( 2, prefs.getInt( "preset", -1 ) );
		assertTrue( prefs.contains( "preset_saveload_savedata2" ) );
		
		prefs.edit().putBoolean( "b", false ).putFloat( "f", 0f ).putInt( "i", 0 ).putLong( "l", 0L )
				.putString( "s", "" ).remove( "preset" ).commit();
		Map<String, ?> changed = new HashMap<String, Object>( prefs.getAll() );
		// Cancel must leave every value exactly as changed above.
		press( activity, DialogInterface.BUTTON_NEGATIVE );
		assertEquals( changed, prefs.getAll() );
		
		press( activity, DialogInterface.BUTTON_POSITIVE );
		Map<String, ?> all = prefs.getAll();
		assertEquals( Boolean.TRUE, all.get( "b" ) );
		assertEquals( Float.valueOf( 1.5f ), all.get( "f" ) );
		assertEquals( Integer.valueOf( -7 ), all.get( "i" ) );
		assertEquals( Long.valueOf( 1L << 40 ), all.get( "l" ) );
		assertEquals( text, all.get( "s" ) );
		assertEquals( Integer.valueOf( 2 ), all.get( "preset" ) );
	}
	
	@Test
	public void colourStoredAsTextParsesBack()
	{
		WallpaperSettings activity = Robolectric.buildActivity( WallpaperSettings.class ).setup().get();
		SharedPreferences prefs = activity.getPrefs();
		// Alpha 0x80 and a low byte of 01 test that each channel survives the float round trip;
		// hex strings make a mismatch readable.
		int argb = 0x80FF4001;
		new ColorPrefSaver( activity, prefs ).onResult( "pref_tint", argb );
		
		FloatColor color = new FloatColor();
		color.parse( prefs.getString( "pref_tint", "" ) );
		assertEquals( Integer.toHexString( argb ), Integer.toHexString( color.toArgb() ) );
	}
}
