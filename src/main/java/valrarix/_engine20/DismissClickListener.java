package valrarix._engine20;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {

	final ReleasableDialog dialog;  	
	
	DismissClickListener(ReleasableDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) 
	{
		// The player is released before the dialog goes away.
		dialog.player.release();
		dialog.dismiss();
	}
	
}
