/*
 * Drives the pond wallpaper and the app's activities under Robolectric and prints what they show
 * instead of asserting anything. wallpaper() turns rain off in the shared preferences and starts
 * and shows a PondHost. Once a second for six seconds it prints the koi, the food pellets and the
 * water disturbance, adding a tap after the second report and a double tap after the third, and
 * then destroys the host. activities() builds each activity the package declares and prints its
 * preference tree and the texts of its visible views.
 */
package valrarix.koipond;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix._engine20.Entity;
import valrarix._engine20.EntityList;

/**
 * The start: runs the live wallpaper as Android would (Start#wallpaper), or opens each activity of
 * the manifest and prints what it shows (Start#activities). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void wallpaper() throws Exception
	{
		// Rain off, so that what moves the water is the touch and the food's splashes.
		RuntimeEnvironment.getApplication().getSharedPreferences( "WallpaperPrefs", 0 ).edit().putString( "pref_rainspeed", "0" ).commit();
		PondHost host = new PondHost( false );
		host.show( true );
		// Each second reports before it acts, so the t=2 line shows the pond before the touch and
		// the t=3 line shows the first effects of it.
		for ( int second = 1; second <= 6; ++second )
		{
			PondHost.sleep( 1000 );
			report( second, host );
			if ( second == 2 )
			{
				System.out.println( "-- touch at (540, 960)" );
				// The current uptime is passed as the event time, so this tap counts as happening
				// now.
				host.tap( 540, 960, android.os.SystemClock.uptimeMillis() );
			}
			if ( second == 3 )
			{
				System.out.println( "-- double tap at (300, 700)" );
				host.doubleTap( 300, 700 );
			}
		}
		host.destroy();
		// Printed after destroy() returns, which shows whether destroying the service also ended
		// its render thread.
		System.out.println( "service destroyed; render thread alive: " + host.service.renderThread.isAlive() );
	}

	/**
	 * Prints one line per second: the koi count, each koi's position to one decimal, the food
	 * pellet count and the disturbance to two decimals.
	 */
	private static void report( int second, PondHost host )
	{
		EntityList pond = host.koiList();
		StringBuilder line = new StringBuilder( "t=" + second + "s koi " + pond.countByTag( "koi" ) + ":" );
		for ( Entity koi : pond.getByTag( "koi" ) )
		{
			line.append( String.format( " (%.1f, %.1f)", koi.position.x, koi.position.y ) );
		}
		line.append( String.format( " | food pellets %d | water disturbed %.2f", pond.countByTag( "food" ), host.waterDisturbance() ) );
		System.out.println( line );
	}

	@Test
	public void activities() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// GET_ACTIVITIES is required here; without it PackageInfo.activities is left null and the
		// loop would have nothing to walk.
		ActivityInfo[] infos = context.getPackageManager().getPackageInfo( context.getPackageName(), PackageManager.GET_ACTIVITIES ).activities;
		for ( ActivityInfo info : infos )
		{
			System.out.println( "== " + info.name );
			// The class comes from the manifest name. asSubclass throws ClassCastException for a
			// class that is not an Activity, and setup() runs the lifecycle up to a resumed,
			// visible activity.
			Activity activity = Robolectric.buildActivity( Class.forName( info.name ).asSubclass( Activity.class ) ).setup().get();
			if ( activity instanceof PreferenceActivity )
			{
				printPreferences( ( (PreferenceActivity) activity ).getPreferenceScreen(), "  " );
			}
			printViews( activity.getWindow().getDecorView(), "  " );
		}
	}

	/**
	 * Recurses into nested groups, adding two spaces of indent per level, so a screen's categories
	 * show their children one step further in.
	 */
	private static void printPreferences( PreferenceGroup group, String indent )
	{
		for ( int i = 0; i < group.getPreferenceCount(); ++i )
		{
			Preference preference = group.getPreference( i );
			System.out.println( indent + preference.getClass().getSimpleName() + " " + preference.getKey() + ": " + preference.getTitle() + " / " + preference.getSummary() );
			if ( preference instanceof PreferenceGroup )
			{
				printPreferences( (PreferenceGroup) preference, indent + "  " );
			}
		}
	}

	private static void printViews( View view, String indent )
	{
		// A view that is not VISIBLE is skipped together with its whole subtree, so hidden layouts
		// print nothing.
		if ( view.getVisibility() != View.VISIBLE )
		{
			return;
		}
		// Text views with empty text are left out to keep the output to what the user actually
		// reads.
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 )
		{
			System.out.println( indent + view.getClass().getSimpleName() + ": " + ( (TextView) view ).getText() );
		}
		if ( view instanceof ViewGroup )
		{
			ViewGroup group = (ViewGroup) view;
			for ( int i = 0; i < group.getChildCount(); ++i )
			{
				// Children keep the parent's indent, so the view output is a flat list in tree
				// order, not a nested outline.
				printViews( group.getChildAt( i ), indent );
			}
		}
	}
}
