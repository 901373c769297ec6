/*
 * Keeps the latest seek bar progress as the koi scale for KoiPickerDialog, starting from the
 * stored scale; touch start and stop need no action.
 */
package valrarix.koipond;

import android.widget.SeekBar;

final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener
{
	private int scale;
	final KoiPickerDialog dialog;
	
	public ScaleSeekListener(KoiPickerDialog dialog_, int scale_)
	{
		dialog = dialog_;
		scale = scale_;
	}

	public final int getScale()
	{
		return scale;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		scale = progress;
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
