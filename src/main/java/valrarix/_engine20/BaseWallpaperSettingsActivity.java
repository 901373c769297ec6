package valrarix._engine20;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settings screen base for a wallpaper. Subclasses name the preferences the wallpaper reads; the
 * slider dialog (402) and the picture pick for a preference are handled here.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity
{
	/** Id of the managed slider dialog that SliderPreferenceClickListener shows. */
	public static final int DIALOG_INT_SLIDER = 402;
	
	/** handlePreferenceClick mode: let the user pick a picture for the preference. */
	public static final int MODE_PICK_IMAGE = 1;
	
	private static final int REQUEST_PICK_IMAGE = 1;
	
	/** The context dialogs are built in: this activity. */
	public Context context;
	
	/** Key of the preference waiting for a picked picture. */
	private String pickImageKey;
	
	/** The preferences the wallpaper reads. */
	protected abstract SharedPreferences getWallpaperPreferences();
	
	public SharedPreferences getPrefs()
	{
		return getWallpaperPreferences();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		if (id == DIALOG_INT_SLIDER)
		{
			// The Bundle is the one SliderPreferenceClickListener packs
			IntPrefSaver sliderSaver = new IntPrefSaver(this, getPrefs());
			return new IntSliderDialog(this, args.getString("key"),
					args.getString("labelTitle"),
					args.getString("labelLeft"),
					args.getString("labelRight"),
					args.getInt("sliderMinValue"),
					args.getInt("sliderMaxValue"),
					args.getInt("sliderStartValue"),
					sliderSaver);
		}
		return super.onCreateDialog(id, args);
	}
	
	/**
	 * Acts on a preference click for the given mode. MODE_PICK_IMAGE opens the system's picture
	 * picker; the picture chosen is copied into the app's files and its name stored under the
	 * preference's key.
	 */
	public static void handlePreferenceClick(BaseWallpaperSettingsActivity activity, int mode, Preference preference)
	{
		if (mode == MODE_PICK_IMAGE)
		{
			activity.pickImageKey = preference.getKey();
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null && pickImageKey != null)
		{
			storePickedImage(pickImageKey, data.getData());
		}
	}
	
	/**
	 * Copies the picture at uri into the app's files under a name stamped with the time and stores
	 * that name under key, so the wallpaper sees a changed name and reloads its background. The
	 * picture copied before is deleted. If the picture can't be read, nothing changes.
	 */
	private void storePickedImage(String key, Uri uri)
	{
		// copyImageToCache reads a file path, so the picked content is first copied to one
		File picked = new File(getCacheDir(), "picked_image");
		try
		{
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(picked);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		}
		catch (Exception e)
		{
			Log.v("KF Engine", "Picked image unreadable: " + uri);
			picked.delete();
			return;
		}
		
		SharedPreferences prefs = getPrefs();
		String oldName = prefs.getString(key, null);
		String cachedName = key + "_" + System.currentTimeMillis();
		
		boolean copied = TextureManager.copyImageToCache(this, picked.getPath(), cachedName);
		picked.delete();
		if (!copied)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, cachedName);
		editor.commit();
		
		if (oldName != null)
		{
			deleteFile(oldName);
			deleteFile(oldName + "_size");
		}
	}
}
