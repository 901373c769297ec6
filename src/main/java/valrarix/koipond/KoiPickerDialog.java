/*
 * Lets the user pick the image and size for one koi slot. The constructor reads the slot's current
 * name and scale from the given preferences and shows them in a gallery and a seek bar, each with
 * a listener that tracks changes. onClick writes both listeners' values back, but only for the
 * positive button.
 */
package valrarix.koipond;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.SeekBar;

import valrarix._engine20.Utility;

public final class KoiPickerDialog extends AlertDialog
implements android.content.DialogInterface.OnClickListener
{
	private SharedPreferences prefs;
	private String prefKey;
	private int index;
	private GallerySelectionListener galleryListener;
	private ScaleSeekListener scaleListener;
	
	public KoiPickerDialog(Context context, String prefKey_,
			SharedPreferences prefs_, String title, int index_)
	{
		super(context);

		prefKey = prefKey_;
		prefs = prefs_;
		index = index_;
		
		Resources res = context.getResources();
		
		setTitle(title);
		setButton(DialogInterface.BUTTON_POSITIVE,
				res.getText(android.R.string.yes), this); 
		setButton(DialogInterface.BUTTON_NEGATIVE,
				res.getText(android.R.string.cancel), this); 
		
		View content = LayoutInflater.from(context).inflate(
				R.layout.dialogkoi_layout, null);
		setView(content);

		// Set default gallery item
		String koiName = prefs.getString(prefKey, WallpaperSettings.DEFAULT_KOI[index]);
		// The stored koi name, or the slot's default when none is saved, is turned into a gallery
		// position through KOI_NAMES; for example "koi2" gives position 2.
		int koiIndex = Utility.indexOf(WallpaperSettings.KOI_NAMES, koiName);
		
		Gallery gallery = (Gallery) content.findViewById(R.id.dialogkoi_gallery);
		gallery.setAdapter(new KoiImageAdapter(this, context));
		// Seeding the listener with the same position keeps the stored koi if OK is pressed
		// without scrolling.
		galleryListener = new GallerySelectionListener(this, koiIndex);
		gallery.setOnItemSelectedListener(galleryListener);
		gallery.setSelection(koiIndex);

		// How large should this koi be?
		int scale = prefs.getInt(prefKey + "_scale", WallpaperSettings.DEFAULT_SCALES[index]);
		scaleListener = new ScaleSeekListener(this, scale);
		
		SeekBar seekBar = (SeekBar) content.findViewById(R.id.dialogkoi_sizebar);
		// The seek bar runs from 0 to 10. The scale is stored under prefKey plus "_scale" and
		// defaults to 5 from DEFAULT_SCALES.
		seekBar.setMax(10);
		seekBar.setProgress(scale);
		seekBar.setOnSeekBarChangeListener(scaleListener);
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// This only happens if the user clicks "OK"
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(prefKey, WallpaperSettings.KOI_NAMES[galleryListener.getSelectedIndex()]);
			editor.putInt(prefKey + "_scale", scaleListener.getScale());
			// commit writes synchronously, so the values are stored before the dialog closes.
			editor.commit();
		}
		
		// Cancel also reaches this line, so both buttons close the dialog but only OK saves.
		dismiss();
	}
}
