/*
 * Opens each activity through Robolectric and checks its texts and what its buttons start or
 * finish. The how-to screen asks the live-wallpaper picker for this WallpaperService, and falls
 * back to HowToNookActivity when no activity handles that intent. The upsell Buy button opens the
 * store page, the test screen's buttons change nothing while reset restarts it, and the how-to
 * pages stop at both ends.
 */
package valrarix.koipond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix._engine20.HowToNookActivity;

/** Each screen of the manifest, opened as Android opens it, and what its buttons start or change. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	private static String text( Activity activity, int id )
	{
		return ( (TextView) activity.findViewById( id ) ).getText().toString();
	}

	@Test
	public void howToNamesThePaidAppAndOpensThePickerOnThisService() throws Exception
	{
		HowToActivity activity = Robolectric.buildActivity( HowToActivity.class ).setup().get();
		String name = activity.getString( R.string.app_name_paid );
		assertEquals( name, activity.getTitle().toString() );
		// The how-to text has the paid app's name formatted into it.
		assertEquals( activity.getString( R.string.howto_text, name ), text( activity, R.id.howto_text ) );

		activity.findViewById( R.id.button_set_wallpaper ).performClick();
		Intent picker = shadowOf( activity ).getNextStartedActivity();
		assertEquals( WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction() );
		ComponentName service = picker.getParcelableExtra( WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT );
		// The manifest declares that service (throws if it does not).
		activity.getPackageManager().getServiceInfo( service, 0 );
		assertEquals( WallpaperService.class.getName(), service.getClassName() );

		// A system without a picker gets the how-to pages instead.
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
		activity.findViewById( R.id.button_set_wallpaper ).performClick();
		assertEquals( HowToNookActivity.class.getName(), shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
	}

	@Test
	public void upsellShowsSixLinesAndBuyOpensTheStorePage()
	{
		UpsellActivity activity = Robolectric.buildActivity( UpsellActivity.class ).setup().get();
		int[] lines = { R.id.upsell_line1, R.id.upsell_line2, R.id.upsell_line3, R.id.upsell_line4, R.id.upsell_line5, R.id.upsell_line6 };
		int[] texts = { R.string.upsell_text1, R.string.upsell_text2, R.string.upsell_text3, R.string.upsell_text4, R.string.upsell_text5, R.string.upsell_text6 };
		for ( int i = 0; i < 6; ++i )
		{
			assertEquals( activity.getString( texts[i] ), text( activity, lines[i] ) );
		}
		// The web button stays hidden; only Buy is offered.
		assertEquals( View.GONE, activity.findViewById( R.id.button_web ).getVisibility() );

		activity.findViewById( R.id.button_buy ).performClick();
		Intent store = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, store.getAction() );
		assertEquals( "market://details?id=valrarix.koipond", store.getDataString() );
	}

	@Test
	public void testScreenButtonsCallTheSceneHookAndResetStartsItAfresh()
	{
		TestActivity activity = Robolectric.buildActivity( TestActivity.class ).setup().get();
		int[] tests = { R.id.button_test1, R.id.button_test2, R.id.button_test3, R.id.button_test4, R.id.button_test5 };
		for ( int i = 0; i < tests.length; ++i )
		{
			View button = activity.findViewById( tests[i] );
			assertEquals( View.VISIBLE, button.getVisibility() );
			assertEquals( "Test " + ( i + 1 ), ( (TextView) button ).getText().toString() );
			// The hook (BaseScene.onDestroy, static) does nothing: the screen stays as it is.
			assertTrue( button.performClick() );
		}
		// None of the five buttons started anything or closed the screen.
		assertNull( shadowOf( activity ).getNextStartedActivity() );
		assertFalse( activity.isFinishing() );

		// Reset finishes this screen and starts a fresh TestActivity.
		activity.findViewById( R.id.button_reset ).performClick();
		assertTrue( activity.isFinishing() );
		Intent again = shadowOf( activity ).getNextStartedActivity();
		assertEquals( TestActivity.class.getName(), again.getComponent().getClassName() );
	}

	@Test
	public void howToPagesStepAndStopAtTheEndsAndCloseFinishes()
	{
		HowToNookActivity activity = Robolectric.buildActivity( HowToNookActivity.class ).setup().get();
		ViewFlipper pages = (ViewFlipper) activity.findViewById( R.id.howto_pages );
		View prev = activity.findViewById( R.id.button_prev ), next = activity.findViewById( R.id.button_next );
		int[] steps = { R.string.howto_nook_page1, R.string.howto_nook_page2, R.string.howto_nook_page3 };
		// Back on the first page, then next three times: the last page stays.
		for ( int i = 0; i <= 3; ++i )
		{
			( i == 0 ? prev : next ).performClick();
			// Prev on the first page stays on page 0; next then shows 1, 2 and again 2.
			int shown = Math.min( i, 2 );
			assertEquals( shown, pages.getDisplayedChild() );
			assertEquals( activity.getString( steps[shown] ), ( (TextView) pages.getCurrentView() ).getText().toString() );
		}
		prev.performClick();
		// From the last page prev steps back to page 1.
		assertEquals( 1, pages.getDisplayedChild() );
		assertFalse( activity.isFinishing() );
		activity.findViewById( R.id.button_close ).performClick();
		assertTrue( activity.isFinishing() );
	}
}
