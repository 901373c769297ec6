/*
 * Names the app's layout resource ids for the engine's screens, so the engine imports R.layout in
 * one place; HowToActivity, for one, passes LayoutIds.howTo to setContentView.
 */
package valrarix._engine20;

import valrarix.koipond.R;

/*==========================================================================
 * LayoutIds
 *   The app's own layouts used by the engine's screens and widgets.
 *==========================================================================*/
public final class LayoutIds
{
	public static final int howTo = R.layout.howto;
	public static final int howToNook = R.layout.howto_nook;
	public static final int upsell = R.layout.upsell;
	public static final int testScreen = R.layout.test_screen;
	public static final int intSliderDialog = R.layout.int_slider_dialog;
	public static final int listIconWidget = R.layout.list_icon_widget;
	public static final int listIconWidgetLegacy = R.layout.list_icon_widget_legacy;
}
