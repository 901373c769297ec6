/*
 * Shows an alert dialog with a seek bar for choosing an integer in a range, turning the bar's
 * zero-based progress into a value by adding minValue. The value is tracked as the bar moves and
 * shown in a text view. Only the positive button hands it, along with the caller's target object,
 * to the listener; either button dismisses the dialog.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class IntSliderDialog extends AlertDialog implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener 
{
	private Object target;
	private OnValueSetListener listener;
	private SeekBar seekBar;
	private int minValue;
	private TextView valueView;
	private int value = 0;
	
	public IntSliderDialog(Context context, 
			               Object target,
			               String title, 
			               String rangeStart, 
			               String rangeEnd, 
			               int minValue, 
			               int maxValue, 
			               int currentValue, 
			               OnValueSetListener listener)
	{
		super(context);
		
		this.target = target;
		this.listener = listener;
		
		Resources res = context.getResources();
		
		setTitle(title);

		setButton(AlertDialog.BUTTON_POSITIVE, res.getText(android.R.string.yes), this);
		setButton(AlertDialog.BUTTON_NEGATIVE, res.getText(android.R.string.cancel), this);
		
		LayoutInflater inf = LayoutInflater.from(context);
		View view = inf.inflate(LayoutIds.intSliderDialog, null);
		setView(view);
		
		seekBar = (SeekBar)view.findViewById(ViewIds.seekBar);
		// The bar always starts at 0, so the range is shifted: with minValue 5 and maxValue 20 the
		// bar runs 0 to 15, and a currentValue of 8 sets progress 3.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue-minValue);
		seekBar.setOnSeekBarChangeListener(this);
		
		this.minValue = minValue;
		// Seeded with currentValue so that confirming without moving the bar returns it unchanged.
		value = currentValue;
		TextView t = (TextView)view.findViewById(ViewIds.rangeStartText);
		t.setText(rangeStart);
		t = (TextView)view.findViewById(ViewIds.rangeEndText);
		t.setText(rangeEnd);
		valueView = (TextView)view.findViewById(ViewIds.valueText);
		valueView.setText(Integer.toString(currentValue));
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Cancel only dismisses.
		if (which == DialogInterface.BUTTON_POSITIVE)
			listener.onValueSet(target, value);
		dismiss();
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Undoes the shift: progress 3 with minValue 5 gives 8. This also runs for programmatic
		// changes, since fromUser is not checked.
		value = progress + minValue;
		valueView.setText(Integer.toString(value));
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

}
