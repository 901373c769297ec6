/*
 * Tests the WallpaperSettings activity under Robolectric. open() builds it and runs the main
 * looper, and click() and row() find list rows by preference key. dialog() and press() drive the
 * latest AlertDialog, and pick() answers the image-picker request with a content URI backed by
 * given bytes. The tests check the values stored in the WallpaperPrefs file, the initial state of
 * the dialog widgets and the row thumbnails by drawable resource id. They also check that a picked
 * picture is copied to an app file that a started PondHost loads as a texture. A shadow of
 * showDialog passes the Bundle on, so dialogs created with arguments receive them.
 */
package valrarix.koipond;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import valrarix._engine20.RenderContext;
import valrarix._engine20.TextureManager;
import valrarix._engine20.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperSettingsTest.ShadowManagedDialogActivity.class)
public class WallpaperSettingsTest
{
	/**
	 * Android's Activity.showDialog(id, args): a dialog not yet made comes from
	 * onCreateDialog(id, args), then onPrepareDialog(id, dialog, args) and show. Robolectric's own
	 * hands only the id to onCreateDialog(id) and drops the Bundle.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogActivity extends ShadowActivity
	{
		/**
		 * Keeps Android's caching: the first call creates a dialog and stores it in dialogForId,
		 * and later calls reuse it. onPrepareDialog runs on every call, so a reused dialog is
		 * refreshed each time it is shown.
		 */
		@Implementation
		@Override
		protected boolean showDialog( int id, Bundle args )
		{
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField( this, "dialogForId" );
			Dialog dialog = dialogs.get( id );
			if ( dialog == null )
			{
				dialog = ReflectionHelpers.callInstanceMethod( realActivity, "onCreateDialog", from( int.class, id ), from( Bundle.class, args ) );
				// When onCreateDialog returns null, nothing is cached and the call reports false.
				if ( dialog == null )
					return false;
				dialogs.put( id, dialog );
			}
			ReflectionHelpers.callInstanceMethod( realActivity, "onPrepareDialog", from( int.class, id ), from( Dialog.class, dialog ), from( Bundle.class, args ) );
			dialog.show();
			return true;
		}
	}

	/**
	 * The settings file is opened with the same name and mode the wallpaper uses.
	 */
	private SharedPreferences prefs;
	private WallpaperSettings activity;

	@Before
	public void setUp()
	{
		// Like Android, data that is no picture decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData( false );
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences( "WallpaperPrefs", Context.MODE_PRIVATE );
	}

	private void open()
	{
		activity = Robolectric.buildActivity( WallpaperSettings.class ).setup().get();
		// Runs the tasks posted during creation, so the list and the preferences have settled
		// before the test looks at them.
		shadowOf( getMainLooper() ).idle();
	}

	/** A tap on the settings list row of the preference with this key. */
	private void click( String key )
	{
		// Positions come from the adapter, and performItemClick is given a null view, which is
		// enough for the list to dispatch the click to the preference.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for ( int i = 0; i < adapter.getCount(); ++i )
		{
			Object item = adapter.getItem( i );
			if ( item instanceof Preference && key.equals( ( (Preference) item ).getKey() ) )
			{
				list.performItemClick( null, i, adapter.getItemId( i ) );
				shadowOf( getMainLooper() ).idle();
				return;
			}
		}
		// Fails the test when no preference row carries this key.
		fail( "no row " + key );
	}

	/** The row the list shows for the preference with this key, scrolled into view. */
	private View row( String key )
	{
		ListView list = activity.getListView();
		for ( int i = 0; i < list.getCount(); ++i )
		{
			Object item = list.getItemAtPosition( i );
			if ( item instanceof Preference && key.equals( ( (Preference) item ).getKey() ) )
			{
				// setSelection scrolls the row into view, and the 100 ms idle lets layout happen.
				// The child index is counted from the first visible position.
				list.setSelection( i );
				shadowOf( getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
				return list.getChildAt( i - list.getFirstVisiblePosition() );
			}
		}
		fail( "no row " + key );
		return null;
	}

	private static AlertDialog dialog()
	{
		// The latest dialog must be an AlertDialog that is still showing; any other dialog type
		// fails the cast.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		return dialog;
	}

	private static void press( AlertDialog dialog, int button )
	{
		dialog.getButton( button ).performClick();
		shadowOf( getMainLooper() ).idle();
		// Pressing the button must also dismiss the dialog.
		assertFalse( dialog.isShowing() );
	}

	private static int resId( View row, int viewId )
	{
		ImageView image = row.findViewById( viewId );
		// Identifies the image by the drawable resource it was created from, not by its pixels.
		return shadowOf( image.getDrawable() ).getCreatedFromResId();
	}

	/** What the system's picker hands back for a picked item whose content is these bytes. */
	private void pick( byte[] content, int resultCode )
	{
		IntentForResult started = shadowOf( activity ).getNextStartedActivityForResult();
		assertEquals( Intent.ACTION_GET_CONTENT, started.intent.getAction() );
		assertEquals( "image/*", started.intent.getType() );
		// A counter makes each pick's URI distinct. With null content no stream is registered, so
		// the URI cannot be read.
		Uri uri = Uri.parse( "content://media/external/images/media/" + ( ++picks ) );
		if ( content != null )
			shadowOf( activity.getContentResolver() ).registerInputStream( uri, new ByteArrayInputStream( content ) );
		shadowOf( activity ).receiveResult( started.intent, resultCode, new Intent().setData( uri ) );
	}

	/**
	 * Counts picks so each one gets a new URI.
	 */
	private int picks;

	private static byte[] png( int width, int height ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank RGB image with ImageIO, so the settings get real PNG bytes of a known
		// size to decode.
		ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", out );
		return out.toByteArray();
	}

	@Test
	public void opensOnSettingsXmlInWallpaperPrefs()
	{
		// Non-default values are stored before opening, so the checks show the activity reading
		// them.
		prefs.edit().putBoolean( "pref_input_startle", false ).putString( "pref_bg", "sand" ).commit();
		open();
		for ( String key : new String[] { "pref_bg", "pref_usecustombg", "pref_custombg", "pref_cameraspeed", "pref_koi0", "pref_koi8",
				"pref_plantcount", "pref_flowercount", "pref_rainspeed", "pref_input_startle", "pref_input_pressure", "pref_input_pressure_adjust" } )
			assertNotNull( key, activity.findPreference( key ) );
		assertFalse( ( (CheckBoxPreference) activity.findPreference( "pref_input_startle" ) ).isChecked() );
		assertEquals( "sand", ( (ListPreference) activity.findPreference( "pref_bg" ) ).getValue() );
		// pref_koi0 was never set, yet after opening it holds koi1.
		assertEquals( "koi1", prefs.getString( "pref_koi0", null ) );
	}

	@Test
	public void koiSlotPickerStoresChosenFishAndSize()
	{
		open();
		row( "pref_koi5" ); // the row stays shown under the picker
		click( "pref_koi5" );
		AlertDialog picker = dialog();
		Gallery gallery = picker.findViewById( R.id.dialogkoi_gallery );
		SeekBar size = picker.findViewById( R.id.dialogkoi_sizebar );
		assertEquals( 0, gallery.getSelectedItemPosition() );
		// The size bar starts at this slot's default scale when the slot has no stored size.
		assertEquals( WallpaperSettings.DEFAULT_SCALES[5], size.getProgress() );
		// Gallery position 12 is stored as "koi12".
		gallery.setSelection( 12 );
		size.setProgress( 8 );
		shadowOf( getMainLooper() ).idle();
		press( picker, DialogInterface.BUTTON_POSITIVE );
		assertEquals( "koi12", prefs.getString( "pref_koi5", null ) );
		assertEquals( 8, prefs.getInt( "pref_koi5_scale", -1 ) );
		assertEquals( R.drawable.thumb_koi12, resId( row( "pref_koi5" ), R.id.thumbnail ) );
	}

	@Test
	public void slidersStoreChosenValue()
	{
		open();
		// Each row holds the key, the title resource, the range start and end labels, the bar's
		// maximum and the default value text.
		Object[][] sliders = {
				{ "pref_cameraspeed", R.string.pref_cameraspeed, "Slow", "Fast", 20, "10" },
				{ "pref_plantcount", R.string.pref_plantcount, "Low", "High", 8, "4" },
				{ "pref_flowercount", R.string.pref_flowercount, "Low", "High", 4, "2" },
				{ "pref_rainspeed", R.string.pref_rainspeed, "Slow", "Fast", 10, "5" },
				{ "pref_input_pressure_adjust", R.string.pref_input_pressure_adjust, "0", "10", 10, "5" } };
		for ( Object[] slider : sliders )
		{
			String key = (String) slider[0];
			click( key );
			AlertDialog dialog = dialog();
			assertEquals( activity.getString( (Integer) slider[1] ), shadowOf( dialog ).getTitle().toString() );
			assertEquals( slider[2], ( (TextView) dialog.findViewById( ViewIds.rangeStartText ) ).getText().toString() );
			assertEquals( slider[3], ( (TextView) dialog.findViewById( ViewIds.rangeEndText ) ).getText().toString() );
			assertEquals( slider[5], ( (TextView) dialog.findViewById( ViewIds.valueText ) ).getText().toString() );
			SeekBar bar = dialog.findViewById( ViewIds.seekBar );
			assertEquals( key, slider[4], bar.getMax() );
			// The progress is stored as a string, so progress 1 is stored as "1".
			bar.setProgress( 1 );
			press( dialog, DialogInterface.BUTTON_POSITIVE );
			assertEquals( key, "1", prefs.getString( key, null ) );
		}
	}

	@Test
	public void backgroundsListedWithIconsAndPickedPictureShownByWallpaper() throws Exception
	{
		open();
		assertEquals( R.drawable.pref_bg_pebbles, resId( row( "pref_bg" ), ViewIds.iconImage ) );
		click( "pref_bg" );
		AlertDialog list = dialog();
		// Two backgrounds are listed, and item 1 is sand.
		assertEquals( 2, list.getListView().getCount() );
		list.getListView().performItemClick( null, 1, 1 );
		shadowOf( getMainLooper() ).idle();
		assertEquals( "sand", prefs.getString( "pref_bg", null ) );
		assertEquals( R.drawable.pref_bg_sand, resId( row( "pref_bg" ), ViewIds.iconImage ) );

		click( "pref_custombg" );
		// Tapping the custom background row first shows a toast before the picker opens.
		assertEquals( activity.getString( R.string.bg_bestresults ), ShadowToast.getTextOfLatestToast() );
		pick( png( 300, 200 ), Activity.RESULT_OK );
		String name = prefs.getString( "pref_custombg", null );
		assertNotNull( name );
		// The picture must have been copied to an app file that decodes again.
		Bitmap copy = BitmapFactory.decodeFile( activity.getFileStreamPath( name ).getPath() );
		assertNotNull( copy );
		click( "pref_usecustombg" );

		PondHost host = new PondHost( false );
		host.show( true );
		RenderContext rc = ReflectionHelpers.getField( host.pond(), "renderContext" );
		// Polls for up to 10 s for the render thread to load the picked background.
		for ( long end = System.nanoTime() + 10_000_000_000L; ! rc.textures.isLoaded( name ) && System.nanoTime() < end; )
			PondHost.sleep( 50 );
		boolean loaded = rc.textures.isLoaded( name );
		// Read before destroy(), while the texture is still held.
		TextureManager.TextureInfo background = rc.textures.getTextureInfo( rc.gl, name );
		host.destroy();
		assertTrue( loaded );
		// Compared as "width x height" strings so that a failure shows both sizes.
		assertEquals( copy.getWidth() + "x" + copy.getHeight(), background.getWidth() + "x" + background.getHeight() );
	}

	@Test
	public void switchesStoreState()
	{
		open();
		// Each click toggles its switch. The assertions show pressure and custom background start
		// off and startle starts on.
		click( "pref_input_pressure" );
		click( "pref_input_startle" );
		click( "pref_usecustombg" );
		assertTrue( prefs.getBoolean( "pref_input_pressure", false ) );
		assertFalse( prefs.getBoolean( "pref_input_startle", true ) );
		assertTrue( prefs.getBoolean( "pref_usecustombg", false ) );
	}

	@Test
	public void pickersOpenOnStoredValuesAndCancelStoresNothing()
	{
		// Stored values that differ from the defaults, so the pickers have to open on these
		// values.
		prefs.edit().putString( "pref_koi3", "koi7" ).putInt( "pref_koi3_scale", 2 ).putString( "pref_rainspeed", "3" ).commit();
		open();
		assertEquals( R.drawable.thumb_koi7, resId( row( "pref_koi3" ), R.id.thumbnail ) );
		click( "pref_koi3" );
		AlertDialog picker = dialog();
		Gallery gallery = picker.findViewById( R.id.dialogkoi_gallery );
		SeekBar size = picker.findViewById( R.id.dialogkoi_sizebar );
		assertEquals( 7, gallery.getSelectedItemPosition() );
		assertEquals( 2, size.getProgress() );
		gallery.setSelection( 1 );
		size.setProgress( 9 );
		shadowOf( getMainLooper() ).idle();
		// Cancelling must keep the stored fish and size.
		press( picker, DialogInterface.BUTTON_NEGATIVE );

		click( "pref_rainspeed" );
		AlertDialog slider = dialog();
		assertEquals( "3", ( (TextView) slider.findViewById( ViewIds.valueText ) ).getText().toString() );
		( (SeekBar) slider.findViewById( ViewIds.seekBar ) ).setProgress( 9 );
		press( slider, DialogInterface.BUTTON_NEGATIVE );

		assertEquals( "koi7", prefs.getString( "pref_koi3", null ) );
		assertEquals( 2, prefs.getInt( "pref_koi3_scale", -1 ) );
		assertEquals( "3", prefs.getString( "pref_rainspeed", null ) );
	}

	@Test
	public void pickThatIsNoPictureKeepsBackgroundAndNewPickGetsNewName() throws Exception
	{
		open();
		click( "pref_custombg" );
		pick( png( 64, 64 ), Activity.RESULT_OK );
		String name = prefs.getString( "pref_custombg", null );
		assertNotNull( name );
		Set<String> files = new HashSet<>( Arrays.asList( activity.fileList() ) );

		click( "pref_custombg" );
		// Bytes that do not decode as a picture.
		pick( "no picture".getBytes(), Activity.RESULT_OK );
		click( "pref_custombg" );
		pick( null, Activity.RESULT_OK ); // content that can't be read
		click( "pref_custombg" );
		pick( png( 64, 64 ), Activity.RESULT_CANCELED );
		assertEquals( name, prefs.getString( "pref_custombg", null ) );
		// The same set of files means no copy was kept for any rejected or cancelled pick.
		assertEquals( files, new HashSet<>( Arrays.asList( activity.fileList() ) ) );

		// The wallpaper reloads its background only when the name changes
		click( "pref_custombg" );
		pick( png( 32, 32 ), Activity.RESULT_OK );
		assertNotEquals( name, prefs.getString( "pref_custombg", null ) );
		// A new pick writes under a new name and deletes the old file.
		assertFalse( activity.getFileStreamPath( name ).exists() );
	}
}
