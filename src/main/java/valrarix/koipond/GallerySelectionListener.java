/*
 * Records the gallery position last selected in a KoiPickerDialog, starting from the index it is
 * built with, so the dialog can read the choice when OK is pressed.
 */
package valrarix.koipond;

import android.view.View;
import android.widget.AdapterView;

final class GallerySelectionListener implements AdapterView.OnItemSelectedListener
{
	private int selectedIndex;
	final KoiPickerDialog dialog;
	
	public GallerySelectionListener(KoiPickerDialog dialog_,
			int selectedIndex_)
	{
		dialog = dialog_;
		selectedIndex = selectedIndex_;
	}
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	@Override
	public final void onItemSelected(AdapterView parent, View view, int position,
			long id)
	{
		selectedIndex = position;
	}
	
	@Override
	public final void onNothingSelected(AdapterView parent)
	{
		// Clearing the selection falls back to position 0, the first gallery entry.
		selectedIndex = 0;
	}
}
