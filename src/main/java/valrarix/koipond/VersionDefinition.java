package valrarix.koipond;

/**
 * Constant values that differ between the "full" and "free" versions.
 */
public class VersionDefinition {

	// Debugging values
	static final String TAG = "KoiPond";

	// Settings
	static final String SHARED_PREFS_NAME = "WallpaperPrefs";
	
	/**
	 * Flag checked where behavior differs between the free and full builds; both package names
	 * below are the same here.
	 */
	static final boolean IS_FREE_VERSION = false;
	
	static final String PACKAGE_NAME = "valrarix.koipond";
	static final String FULL_VERSION_PACKAGE = "valrarix.koipond";
}
