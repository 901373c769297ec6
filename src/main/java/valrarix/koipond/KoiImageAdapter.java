/*
 * Supplies the koi picker gallery with one thumbnail per entry of WallpaperSettings.THUMB_IDS, so
 * a gallery position is also an index into the parallel KOI_NAMES array.
 */
package valrarix.koipond;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public final class KoiImageAdapter extends BaseAdapter
{
	private Context context;
	final KoiPickerDialog dialog;
	
	public KoiImageAdapter(KoiPickerDialog dialog_, Context context_)
	{
		context = context_;
		dialog = dialog_;
	}
	
	@Override
	public final int getCount()
	{
		return WallpaperSettings.THUMB_IDS.length;
	}

	@Override
	public final Object getItem(int position)
	{
		// The item and its id are both just the position.
		return position;
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// A new ImageView is built on every call, sized 132 by 96 pixels, and FIT_CENTER scales
		// the thumbnail to fit while keeping its aspect ratio.
		ImageView view = new ImageView(context);
	    view.setImageResource(WallpaperSettings.THUMB_IDS[position]);
	    Gallery.LayoutParams lp = new Gallery.LayoutParams(132, 96);
	    view.setLayoutParams(lp);
	    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    
	    return view;
	}
}
