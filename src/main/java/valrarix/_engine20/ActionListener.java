/*
 * Handles taps on the dialog's action button by passing the owning ReleasableDialog's context, app
 * name and three resource ids to Utility.performDialogAction.
 */
package valrarix._engine20;

import android.view.View;

/**
*
* Listener for the dialog action button.
*
*/

final class ActionListener implements View.OnClickListener
{
	final ReleasableDialog dialog;
	ActionListener(ReleasableDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view)
	{
		Utility.performDialogAction(dialog.context, dialog.appName, dialog.soundResId, dialog.titleResId,
				dialog.extraResId);
	}
}
