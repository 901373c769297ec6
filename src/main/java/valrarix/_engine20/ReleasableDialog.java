package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
* 
* Dialog holding a sound that can be played and paused; the player is
* released when the dialog is closed, whichever way.
*
*/

public final class ReleasableDialog extends AlertDialog
{
	/**
	 * Package-visible so the button listeners can read the player and the constructor arguments.
	 */
	Context context;
	String appName;
	int soundResId;
	int titleResId;
	int extraResId;
	MediaPlayer player;
	
	public ReleasableDialog(Context context_, String appName_, int soundResId_, int titleResId_,
			int extraResId_)
	{
		super(context_);

		context = context_;
		appName = appName_;
		soundResId = soundResId_;
		titleResId = titleResId_;
		extraResId = extraResId_;
				
		setTitle(titleResId);

		// The layout must contain the play, action and close buttons that onCreate looks up.
		View content = LayoutInflater.from(context).inflate(LayoutIds.releasableDialog, null);
		
		setView(content);
		setCancelable(true);
	}
	
	@Override
	public final void onBackPressed()
	{
		super.onBackPressed();
		// super.onBackPressed has already cancelled the dialog, so onStop released the player;
		// a second release and dismiss change nothing.
		player.release();
		dismiss();
	}
	
	/**
	 * Runs however the dialog goes away: back, a tap outside, the close button or dismiss().
	 */
	@Override
	protected final void onStop()
	{
		super.onStop();
		player.release();
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Set up media player
        player = MediaPlayer.create(context, soundResId);
        // The sound plays once per start.
        player.setLooping(false);
        
        // Initialize the play/pause button
        Button play = (Button) findViewById(ViewIds.playButton);
        play.setOnClickListener(new PlayPauseListener(this));
        
        Button action = (Button) findViewById(ViewIds.actionButton);
        action.setOnClickListener(new ActionListener(this));
        
        Button close = (Button) findViewById(ViewIds.closeButton);
        close.setOnClickListener(new DismissClickListener(this));
	}
}
