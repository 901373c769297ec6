/*
 * Preference row that shows a title, a summary and a thumbnail of the koi named by its persisted
 * string value. applyThumbnail turns the value into a drawable id by name. The image is set once
 * the row's view exists, and again whenever the shared preferences report a change to this
 * preference's key, so edits stored elsewhere appear in the row.
 */
package valrarix.koipond;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferenceThumbnail extends Preference
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ImageView thumbnail;
	private Context context;
	
	public PreferenceThumbnail(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}
    
    public PreferenceThumbnail(Context context, AttributeSet attrs,
    		int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    /**
     * Builds the name "thumb_" plus the value, so "koi3" looks up thumb_koi3; getIdentifier
     * returns 0 when the package has no drawable of that name.
     */
    private void applyThumbnail(String value)
    {
    	// Set preview image to match new value of koi image
    	int resId = context.getResources().getIdentifier(
    			"thumb_" + value, "drawable", "valrarix.koipond");
    	// thumbnail stays null until onCreateView runs, so an earlier call changes no image;
    	// onCreateView applies the value itself.
    	if (thumbnail != null)
    	{
    		thumbnail.setImageResource(resId);
    	}
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
		LayoutInflater inflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.preferencethumbnail_layout, null);
		
        // Set up main preference text
        TextView mainText = (TextView) layout.findViewById(R.id.label_main);
        mainText.setText(getTitle());
        
        // Set up helper text for the user
        TextView helperText = (TextView) layout.findViewById(R.id.label_summary);
        helperText.setText(getSummary());
        
        // Get thumbnail image
        thumbnail = (ImageView) layout.findViewById(R.id.thumbnail);
        // Uses the persisted value, or "default" when nothing is stored, and then registers for
        // changes so that later edits refresh the image.
        applyThumbnail(getPersistedString("default"));
        
        // Register shared preference listener
        getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        return layout;
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        String item = a.getString(index);
        // A preference declared without a default value gets "default".
        if (item == null)
        {
        	item = "default";
        }
    	
        return item;
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
    	String value;
        // On restore the saved value is used. Otherwise the XML default is saved first, so the
        // stored value and the image agree.
        if (restoreValue)
        {
            value = getPersistedString("default");
        }
        else
        {
            value = (String) defaultValue;
            persistString(value);
        }
        
        applyThumbnail(value);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		// Only changes to this preference's own key reload the image, and a null key is skipped.
		if (key != null && key.contentEquals(getKey()))
		{
			String value = sharedPreferences.getString(key, "default");
			applyThumbnail(value);
		}
	} 
}
