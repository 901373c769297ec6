/*
 * Shows a color preference as a swatch tinted by a color parsed from a stored string, with "1 1 1
 * 1" as the fallback. The string is persisted or restored when the preference initializes. Once
 * the row's view exists, the class listens to shared preferences, so a change to its own key
 * retints the swatch.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class PreferenceColor extends Preference implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ImageView swatchView;
	private FloatColor color = new FloatColor();
	private String defaultValue = "1 1 1 1";
	
	/**
	 * Parses into the shared color even before any view exists; onCreateView applies that color to
	 * the swatch later.
	 */
	private void applyColor(String str)
	{
		color.parse(str);
		if (swatchView != null)
			swatchView.setColorFilter(color.toArgb(), PorterDuff.Mode.SRC_ATOP);		
	}
	
	public PreferenceColor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PreferenceColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			setWidgetLayoutResource(LayoutIds.colorWidgetLegacy);
		else
			setWidgetLayoutResource(LayoutIds.colorWidget);
		View v = super.onCreateView(parent);
		swatchView = (ImageView)v.findViewById(ViewIds.colorSwatch);
		swatchView.setColorFilter(color.toArgb(), PorterDuff.Mode.SRC_ATOP);
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		return v;
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		defaultValue = a.getString(index);
		if (defaultValue == null)
			defaultValue = "1 1 1 1";
		return defaultValue;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		String c;
		// A fresh default is persisted at once, so later reads of the key find it.
		if (restoreValue)
			c = getPersistedString("1 1 1 1");
		else
		{
			c = (String)defaultValue;
			persistString(c);
		}
		applyColor(c);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		String k = getKey();
		// Null keys are ignored, and other keys belong to other preferences in the same file.
		if (key != null)
		{
			if (key.contentEquals(k))
			{
				applyColor(sharedPreferences.getString(k, defaultValue));
			}					
		}
	}
	
}
