/*
 * Shows a list preference with an icon, choosing the drawable named by a prefix, an underscore and
 * the selected value. The prefix comes from the first custom attribute, or from the preference key
 * when that attribute is absent.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ListPreferenceWithIcon extends ListPreference implements Preference.OnPreferenceChangeListener
{
	private ImageView iconView;
	private String iconPrefix = "";
	
	public ListPreferenceWithIcon(Context context, AttributeSet attr) 
	{
		super(context, attr);
		
		TypedArray arr = context.obtainStyledAttributes(attr, StyleableIds.customAttrs);
		iconPrefix = arr.getString(0);
		if (iconPrefix == null)
			iconPrefix = getKey();
		arr.recycle();		
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			setWidgetLayoutResource(LayoutIds.listIconWidgetLegacy);
		else
			setWidgetLayoutResource(LayoutIds.listIconWidget);
		View v = super.onCreateView(parent);
		iconView = (ImageView)v.findViewById(ViewIds.iconImage);
		setOnPreferenceChangeListener(this);
		// Applies the stored value at once so the icon is right when the row first appears.
		onPreferenceChange(this, getValue());
		
		return v;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		// For example, prefix "theme" and value "dark" look up drawable theme_dark; a name that is
		// not found gives id 0.
		int resId = getContext().getResources().getIdentifier(iconPrefix + "_" + newValue, "drawable", getContext().getPackageName());
		iconView.setImageResource(resId);
		return true;
	}
	
}
