/*
 * Settings screen for the wallpaper, which also holds the static koi tables that other classes
 * index into. KOI_NAMES and THUMB_IDS are parallel arrays of 21 entries each, so one index gives
 * both a koi's stored name and its thumbnail; index 0 is "nofish". onCreate points the preference
 * manager at the same "WallpaperPrefs" file that getWallpaperPreferences returns and loads the
 * screen from R.xml.settings. It then attaches click listeners to the pref_custombg entry, the
 * nine koi editors and the five sliders.
 */
package valrarix.koipond;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine20.BaseWallpaperSettingsActivity;
import valrarix._engine20.BestResultsClickListener;
import valrarix._engine20.SliderPreferenceClickListener;

public class WallpaperSettings extends BaseWallpaperSettingsActivity
{
	// Koi type names
	public static final String[] KOI_NAMES = {
			"nofish", "koi1", "koi2", "koi3", "koi4", "koi5", "koi6", "koi7", "koi8", "koi9",
			"koi10", "koi11", "koi12", "koi13", "koi14", "koi15", "koi16", "koi17", "koi18", "koi19",
			"koi20"};
	
	// Corresponding thumbnail IDs
	public static final int[] THUMB_IDS = {
			R.drawable.thumb_nofish, R.drawable.thumb_koi1, R.drawable.thumb_koi2,
			R.drawable.thumb_koi3, R.drawable.thumb_koi4, R.drawable.thumb_koi5,
			R.drawable.thumb_koi6, R.drawable.thumb_koi7, R.drawable.thumb_koi8,
			R.drawable.thumb_koi9, R.drawable.thumb_koi10, R.drawable.thumb_koi11,
			R.drawable.thumb_koi12, R.drawable.thumb_koi13, R.drawable.thumb_koi14,
			R.drawable.thumb_koi15, R.drawable.thumb_koi16, R.drawable.thumb_koi17,
			R.drawable.thumb_koi18, R.drawable.thumb_koi19, R.drawable.thumb_koi20};
	
	/**
	 * Default koi name for each of the nine slots 0 to 8, the slot numbers given to
	 * EditorClickListener in onCreate. Slot 0 starts as "koi1", slots 1 and 2 as "koi2", slots 3
	 * and 4 as "koi3", and slots 5 to 8 as "nofish". Each entry is one of the KOI_NAMES, so it
	 * maps to a gallery position.
	 */
	public static final String[] DEFAULT_KOI = {
			"koi1", "koi2", "koi2", "koi3", "koi3", "nofish", "nofish", "nofish", "nofish"};
	
	/**
	 * Default scale for each slot: 5, the middle of the picker's 0 to 10 seek bar range.
	 */
	public static final int[] DEFAULT_SCALES = {5, 5, 5, 5, 5, 5, 5, 5, 5};
	
	// Listeners for handling setting changes
    private EditorClickListener editorListener;
	private BestResultsClickListener bestResultsListener;
    private SliderPreferenceClickListener cameraSpeedListener;
    private SliderPreferenceClickListener plantCountListener;
    private SliderPreferenceClickListener flowerCountListener;
    private SliderPreferenceClickListener rainSpeedListener;
    private SliderPreferenceClickListener pressureListener;

    // Shared preferences used by the wallpaper
	@Override
	protected final SharedPreferences getWallpaperPreferences()
	{
		// Uses the same file name that onCreate gives the preference manager, so the wallpaper and
		// this screen read and write the same values.
		return getSharedPreferences("WallpaperPrefs", MODE_PRIVATE);
	}

	// Called when the settings activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The name must be set before addPreferencesFromResource, because preferences bind to the
        // manager's file as they are inflated and would otherwise use the default file.
        getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
		addPreferencesFromResource(R.xml.settings);

        Resources resources = getResources();

		// ----------------------------------------
		// General Options
		// ----------------------------------------
        
        Preference bestResults =
        		getPreferenceScreen().findPreference("pref_custombg");
        // Each key passed to findPreference must exist in R.xml.settings; a missing key returns
        // null, and the next call would then throw.
        bestResultsListener = new BestResultsClickListener(this);
        bestResults.setOnPreferenceClickListener(bestResultsListener);
        
		// Editor for the first koi
        editorListener = new EditorClickListener(this, 0);
        // The editor for slot 0 is bound to pref_koi0, and each following block repeats this for
        // slots 1 to 8. The editorListener field ends up holding only the slot 8 listener, while
        // each preference keeps its own.
        Preference koi1 = getPreferenceScreen().findPreference("pref_koi0");
        koi1.setOnPreferenceClickListener(editorListener);
        
        // Editor for the second koi
        editorListener = new EditorClickListener(this, 1);
        Preference koi2 = getPreferenceScreen().findPreference("pref_koi1");
        koi2.setOnPreferenceClickListener(editorListener);
        
        // Editor for the third koi
        editorListener = new EditorClickListener(this, 2);
        Preference koi3 = getPreferenceScreen().findPreference("pref_koi2");
        koi3.setOnPreferenceClickListener(editorListener);

        // Editor for the fourth koi
        editorListener = new EditorClickListener(this, 3);
        Preference koi4 = getPreferenceScreen().findPreference("pref_koi3");
        koi4.setOnPreferenceClickListener(editorListener);
        
        // Editor for the fifth koi
        editorListener = new EditorClickListener(this, 4);
        Preference koi5 = getPreferenceScreen().findPreference("pref_koi4");
        koi5.setOnPreferenceClickListener(editorListener);
        
        // Editor for the sixth koi
        editorListener = new EditorClickListener(this, 5);
        Preference koi6 = getPreferenceScreen().findPreference("pref_koi5");
        koi6.setOnPreferenceClickListener(editorListener);
        
        // Editor for the seventh koi
        editorListener = new EditorClickListener(this, 6);
        Preference koi7 = getPreferenceScreen().findPreference("pref_koi6");
        koi7.setOnPreferenceClickListener(editorListener);
        
        // Editor for the eighth koi
        editorListener = new EditorClickListener(this, 7);
        Preference koi8 = getPreferenceScreen().findPreference("pref_koi7");
        koi8.setOnPreferenceClickListener(editorListener);
        
        // Editor for the ninth koi
        editorListener = new EditorClickListener(this, 8);
        Preference koi9 = getPreferenceScreen().findPreference("pref_koi8");
        koi9.setOnPreferenceClickListener(editorListener);
        
        // Camera speed
        Preference cameraSpeed =
        		getPreferenceScreen().findPreference("pref_cameraspeed");
        // Each slider gets its title, its default as a string, a minimum and maximum parsed from
        // string resources, and labels for its low and high ends. Integer.parseInt throws
        // NumberFormatException if a min or max resource is not a whole number.
        cameraSpeedListener = new SliderPreferenceClickListener(this,
        		resources.getString(R.string.pref_cameraspeed),
        		resources.getString(R.string.pref_cameraspeed_def),
        		Integer.parseInt(resources.getString(R.string.pref_cameraspeed_min)),
        		Integer.parseInt(resources.getString(R.string.pref_cameraspeed_max)),
        		resources.getString(R.string.slow),
        		resources.getString(R.string.fast));
        cameraSpeed.setOnPreferenceClickListener(cameraSpeedListener);
        
        // Plant count
        Preference plants =
        		getPreferenceScreen().findPreference("pref_plantcount");
        // The plant and flower counts label their ends low and high, while the two speed sliders
        // use slow and fast.
        plantCountListener = new SliderPreferenceClickListener(this,
        		resources.getString(R.string.pref_plantcount),
        		resources.getString(R.string.pref_plantcount_def),
        		Integer.parseInt(resources.getString(R.string.pref_plantcount_min)),
        		Integer.parseInt(resources.getString(R.string.pref_plantcount_max)),
        		resources.getString(R.string.low),
        		resources.getString(R.string.high));
        plants.setOnPreferenceClickListener(plantCountListener);
        
        // Flower count
        Preference flowers =
        		getPreferenceScreen().findPreference("pref_flowercount");
        flowerCountListener = new SliderPreferenceClickListener(this,
        		resources.getString(R.string.pref_flowercount),
        		resources.getString(R.string.pref_flowercount_def),
        		Integer.parseInt(resources.getString(R.string.pref_flowercount_min)),
        		Integer.parseInt(resources.getString(R.string.pref_flowercount_max)),
        		resources.getString(R.string.low),
        		resources.getString(R.string.high));
        flowers.setOnPreferenceClickListener(flowerCountListener);
        
        // Rain speed
        Preference rainSpeed =
        		getPreferenceScreen().findPreference("pref_rainspeed");
        rainSpeedListener = new SliderPreferenceClickListener(this,
        		resources.getString(R.string.pref_rainspeed),
        		resources.getString(R.string.pref_rainspeed_def),
        		Integer.parseInt(resources.getString(R.string.pref_rainspeed_min)),
        		Integer.parseInt(resources.getString(R.string.pref_rainspeed_max)),
        		resources.getString(R.string.slow),
        		resources.getString(R.string.fast));
        rainSpeed.setOnPreferenceClickListener(rainSpeedListener);
        
        // Input pressure adjustment
        Preference pressure =
        		getPreferenceScreen().findPreference("pref_input_pressure_adjust");
        // The pressure slider passes its min and max strings themselves as the end labels, where
        // the other sliders pass words.
        pressureListener = new SliderPreferenceClickListener(this,
        		resources.getString(R.string.pref_input_pressure_adjust),
        		resources.getString(R.string.pref_input_pressure_adjust_def),
        		Integer.parseInt(resources.getString(R.string.pref_input_pressure_adjust_min)),
        		Integer.parseInt(resources.getString(R.string.pref_input_pressure_adjust_max)),
        		resources.getString(R.string.pref_input_pressure_adjust_min),
        		resources.getString(R.string.pref_input_pressure_adjust_max));
        pressure.setOnPreferenceClickListener(pressureListener);
    }
    
    /**
     * Adds nothing to the base class's handling.
     */
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    /*
     * Called when returning to the settings activity
     */
    @Override
    protected void onResume()
    {
        // Also calls only the base class.
        super.onResume();
    }
}
