/*
 * Lets the user pick a koi image and a size for one koi slot, and saves both to shared
 * preferences. The constructor reads the stored texture name and scale and uses them to set the
 * gallery and seek bar. Two listeners record each change as it happens. When the positive button
 * is pressed, onClick reads those recorded values, maps the gallery position back to a name in
 * KOI_NAMES and commits both values. The adapter fills the gallery from THUMB_IDS.
 */
package valrarix.koipond;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.SeekBar;

import valrarix._engine20.Utility;

/**
 * This dialog shows a panel that allows the user to choose from various koi images.
 * 
 * The Gallery used here is deprecated, but is simple and works.
 */
public class DialogKoi extends AlertDialog implements
  DialogInterface.OnClickListener
{
  private SharedPreferences _prefs;
  private String _prefName;
  private int _prefIndex;
  /**
   * Holds the gallery position the user last selected, which onClick turns back into a texture
   * name.
   */
  private GalleryItemSelectedListener gallerySelectedListener;
  /**
   * Holds the last seek bar progress, which onClick saves as the scale.
   */
  private SeekBarChangedListener seekBarScale;
  
  public DialogKoi(
    Context context,
    String keyName,          // Key name for this group of values
    SharedPreferences prefs, // Preferences system to manage and store values
    String galleryTitle,
    int keyIndex             // Index of this key within array
  ) {
    super(context);
    _prefName = keyName;    _prefs = prefs;
    _prefIndex = keyIndex;
    Resources r = context.getResources();
    this.setTitle(galleryTitle);
    // Both buttons send their clicks to this dialog's onClick, which tells them apart by their
    // button constant.
    setButton(DialogInterface.BUTTON_POSITIVE, r.getText(android.R.string.yes), this);
    setButton(DialogInterface.BUTTON_NEGATIVE, r.getText(android.R.string.cancel), this);
    LayoutInflater inflater = LayoutInflater.from(context);
    View layout = inflater.inflate(R.layout.dialogkoi_layout, null);
    setView(layout);

    // The stored value is a texture file name, not an index; it is mapped back to a gallery
    // position through KOI_NAMES, so that list and THUMB_IDS must stay in the same
    // order.
    String currFile = prefs.getString(_prefName, WallpaperSettings.DEFAULT_KOI[_prefIndex]);
    int currNum = Utility.indexOf(
      WallpaperSettings.KOI_NAMES,
      currFile);
    Gallery g = (Gallery) layout.findViewById(R.id.dialogkoi_gallery);
    g.setAdapter(new ImageAdapter(context));
    gallerySelectedListener = new GalleryItemSelectedListener(currNum);
    g.setOnItemSelectedListener(gallerySelectedListener);
    // The listener is already attached, so this call also stores the starting position in
    // gallerySelectedListener before the user touches anything.
    g.setSelection(currNum);
    
    // The scale key is the slot key plus "_scale"; onClick must write the same key for the value
    // to be found again here.
    int currScale = prefs.getInt(
      _prefName + "_scale",
      WallpaperSettings.DEFAULT_SCALES[_prefIndex]);
    seekBarScale = new SeekBarChangedListener(currScale);
    SeekBar seekBar = (SeekBar) layout.findViewById(R.id.dialogkoi_sizebar);
    // Scale is a step from 0 to 10, so a stored value of 4 shows the thumb at 4 of 10 notches.
    seekBar.setMax(10);
    seekBar.setProgress(currScale);
    seekBar.setOnSeekBarChangeListener(seekBarScale);
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Only the positive button writes anything; cancel falls through to dismiss and leaves the
    // stored values unchanged.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      SharedPreferences.Editor editor = _prefs.edit();
      editor.putString(
        _prefName,
        WallpaperSettings.KOI_NAMES[gallerySelectedListener.getCurrentValue()]);
      editor.putInt(
        _prefName + "_scale",
        seekBarScale.getCurrentValue());
      editor.commit();
    }
    // Runs for both buttons so the dialog closes either way.
    dismiss();
  }
  
  private class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {
    private int currentValue;
    public GalleryItemSelectedListener(int currentDefault) {
      currentValue = currentDefault;
    }
    public int getCurrentValue() {
      return currentValue;
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
      currentValue = position;
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // With nothing selected, position 0 is kept, so confirming would save the first entry of
      // KOI_NAMES.
      currentValue = 0;
    }
  }
  
  private class SeekBarChangedListener implements SeekBar.OnSeekBarChangeListener {
    private int currentValue = 0;
    
    public SeekBarChangedListener(int current) {
      currentValue = current;
    }
    
    public int getCurrentValue() {
      return currentValue;
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Records both user drags and the setProgress call in the constructor, since fromUser is not
      // checked.
      this.currentValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }

  public class ImageAdapter extends BaseAdapter {
    
    public ImageAdapter(Context c) {
      mContext = c;
    }

    public int getCount() {
      return WallpaperSettings.THUMB_IDS.length;
    }

    public Object getItem(int position) {
      return position;
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView i = new ImageView(mContext);
      // A gallery position indexes THUMB_IDS here and KOI_NAMES in onClick, so both arrays must
      // list the koi in the same order.
      i.setImageResource(WallpaperSettings.THUMB_IDS[position]);
      // Each call builds a new view with a fixed 132 by 96 cell, and the thumbnail is scaled to
      // fit inside it.
      i.setLayoutParams(new Gallery.LayoutParams(132, 96));
      i.setScaleType(ImageView.ScaleType.FIT_CENTER);
      return i;
    }

    private Context mContext;
    int mGalleryItemBackground;
  }
}
