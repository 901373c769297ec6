/*
 * Alert dialog that edits a colour with three seek bars read as hue, saturation and value. The
 * start colour is converted to HSV to position the bars, and every bar change recomputes the
 * colour, the rounded swatch and the bar tints through updateColor. The positive button passes the
 * final ARGB int and the key to the ResultCallback, and the alpha bar is hidden.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

public final class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private SeekBar hueBar, saturationBar, valueBar, alphaBar;
	private Object key;
	private ResultCallback listener;
	private GradientDrawable swatch;
	private TintedBitmapDrawable preview;
	private int color;
	private boolean hasAlpha = false;
	
	public ColorPickerDialog(Context context, String title, Object key, int startColor, ResultCallback listener ) {
		super(context);
		this.key = key;
		this.listener = listener;
		
		Resources r = context.getResources();
		if( title == null ) { setTitle( r.getText( StringIds.colorPickerTitle ) ); }
		else { setTitle( title ); }
		
		setButton( AlertDialog.BUTTON_POSITIVE, r.getText( android.R.string.yes ), this );
		setButton( AlertDialog.BUTTON_NEGATIVE, r.getText( android.R.string.cancel ), this );
		
		LayoutInflater inflater = LayoutInflater.from( context );
		View v = inflater.inflate( LayoutIds.colorPicker, null );
		setView( v );
		
		View sv = v.findViewById( ViewIds.colorSwatch );
		// The corner radius is 12 raw pixels, not scaled for screen density.
		int radiusPx = 12;
		this.swatch = new GradientDrawable();
		this.swatch.setCornerRadius( radiusPx );
		Drawable [] layers = { this.swatch, r.getDrawable( ResourceIds.swatchOverlay ) };
		sv.setBackgroundDrawable( new LayerDrawable( layers ) );
		
		hueBar = (SeekBar)v.findViewById( ViewIds.hueBar );
		saturationBar = (SeekBar)v.findViewById( ViewIds.saturationBar );
		valueBar = (SeekBar)v.findViewById( ViewIds.valueBar );
		alphaBar = (SeekBar)v.findViewById( ViewIds.alphaBar );
		
		this.color = startColor;
		float [] hsv = new float [3];
		Color.colorToHSV( startColor, hsv );
		// Bars hold integers, so hue 180 on a bar with max 100 becomes 50, and the start colour
		// may come back slightly changed after truncation.
		int hueProgress = (int)( hsv[ 0 ] * this.hueBar.getMax() / 360 );
		int saturationProgress = (int)( hsv[ 1 ] * this.saturationBar.getMax() );
		int valueProgress = (int)( hsv[ 2 ] * valueBar.getMax() );
		
		initSeekBar(this.hueBar, hueProgress );
		initSeekBar(this.saturationBar, saturationProgress );
		initSeekBar(this.valueBar, valueProgress );
		
		this.alphaBar.setVisibility( View.GONE );

		// Called once here because each bar's initial setProgress ran before its listener was
		// attached.
		this.updateColor();
	}
	
	private void updateColor()
	{
		int color;
		float [] hsv = new float[3];
		// Hue is scaled back to 0 to 360 and the other two values to 0 to 1.
		hsv[0] = (float)( 360 * this.hueBar.getProgress() ) / this.hueBar.getMax();
		hsv[1] = (float)this.saturationBar.getProgress() / this.saturationBar.getMax();
		hsv[2] = (float)this.valueBar.getProgress() / this.valueBar.getMax();
		if( this.hasAlpha ) {
			color = Color.HSVToColor( this.alphaBar.getProgress() * 255 / this.alphaBar.getMax(), hsv );
		}
		else {
			color = Color.HSVToColor( hsv );
		}
		this.color = color;
		
		if( this.hasAlpha ) {
			this.preview.setColorFilter( color, PorterDuff.Mode.SRC_ATOP );
			color = 0xFF000000 | color;
		}
		this.swatch.setColor( color );
		this.swatch.invalidateSelf();
		
		// The tints show each bar's range. Value is forced to 1 first and then saturation too, so
		// for hue 120, saturation 0.5 and value 0.3 the value bar gets HSV(120, 0.5, 1) and the
		// saturation bar gets HSV(120, 1, 1).
		hsv[ 2 ] = 1;
		int valueTint = Color.HSVToColor( hsv );
		hsv[ 1 ] = 1;
		int saturationTint = Color.HSVToColor( hsv );
		
		this.saturationBar.getProgressDrawable().setColorFilter( saturationTint, PorterDuff.Mode.MULTIPLY );
		this.valueBar.getProgressDrawable().setColorFilter( valueTint, PorterDuff.Mode.MULTIPLY );
	}
	
	private void initSeekBar( SeekBar seekBar, int startProgress ) {
		// Progress is set before the listener, so setting up a bar does not call updateColor while
		// the other bars are still unset.
		seekBar.setProgress( startProgress );
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		// Only the positive button reports a result; both buttons dismiss the dialog.
		if( which == AlertDialog.BUTTON_POSITIVE )
		{
			int result = this.color;
			this.listener.onResult( key, result );
		}
		this.dismiss();
	}

	@Override public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
		updateColor();
	}

	@Override public final void onStartTrackingTouch( SeekBar seekBar ) { }
	@Override public final void onStopTrackingTouch( SeekBar seekBar ) { }
}
