/*
 * Gives the engine fixed names for view ids in the app's layouts, grouped by screen. HowToActivity
 * looks up howToText and setWallpaperButton after setContentView(LayoutIds.howTo), so both must be
 * in that layout or the calls on the found views throw. NextPageListener and PrevPageListener look
 * up howToPages through the HowToNookActivity they hold, on every click.
 */
package valrarix._engine20;

import valrarix.koipond.R;

/*==========================================================================
 * ViewIds
 *   The views the engine's screens and widgets look up in the app's layouts.
 *==========================================================================*/
public final class ViewIds
{
	// How-to screen
	public static final int howToText = R.id.howto_text;
	/**
	 * Its click reaches HowToActivity.onClick only because onCreate sets the activity as this
	 * button's listener.
	 */
	public static final int setWallpaperButton = R.id.button_set_wallpaper;

	// How-to pages (Nook)
	public static final int howToPages = R.id.howto_pages;
	/**
	 * PrevPageListener and NextPageListener move howToPages back and forward one page and stop at
	 * its ends instead of wrapping.
	 */
	public static final int prevButton = R.id.button_prev;
	public static final int nextButton = R.id.button_next;
	public static final int closeButton = R.id.button_close;

	// Upsell screen
	public static final int upsellLine1 = R.id.upsell_line1;
	public static final int upsellLine2 = R.id.upsell_line2;
	public static final int upsellLine3 = R.id.upsell_line3;
	public static final int upsellLine4 = R.id.upsell_line4;
	public static final int upsellLine5 = R.id.upsell_line5;
	public static final int upsellLine6 = R.id.upsell_line6;
	public static final int buyButton = R.id.button_buy;
	public static final int webButton = R.id.button_web;

	// Test screen
	public static final int firstTestButton = R.id.button_test1;
	public static final int secondTestButton = R.id.button_test2;
	public static final int thirdTestButton = R.id.button_test3;
	public static final int fourthTestButton = R.id.button_test4;
	public static final int fifthTestButton = R.id.button_test5;
	public static final int resetButton = R.id.button_reset;

	// Slider dialog
	public static final int seekBar = R.id.slider_bar;
	public static final int valueText = R.id.slider_value;
	public static final int rangeStartText = R.id.slider_range_start;
	public static final int rangeEndText = R.id.slider_range_end;

	// Icon list preference widget
	public static final int iconImage = R.id.list_icon;
}
