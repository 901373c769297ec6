/*
 * Switches the dialog's MediaPlayer between playing and paused on each tap, and relabels the
 * tapped button with the action the next tap will take; the player's own isPlaying state decides
 * which way each tap goes.
 */
package valrarix._engine20;

import android.view.View;
import android.widget.Button;

/**
* 
* Listener for the dialog button that toggles playback of the sound.
*
*/

final class PlayPauseListener implements View.OnClickListener
{
	final ReleasableDialog dialog;
	PlayPauseListener(ReleasableDialog dialog)
	{
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View view)
	{
		Button button = (Button) view;
		
		if (dialog.player.isPlaying())
		{
			button.setText(StringIds.play);
			dialog.player.pause();
		}
		else
		{
			button.setText(StringIds.pause);
			dialog.player.start();
		}
	}
}
