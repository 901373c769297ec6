package valrarix._engine20;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import valrarix.koipond.R;

/**
 * Launcher screen that tells how to set the live wallpaper, naming the app by appNameId, and whose
 * button opens the system's live wallpaper picker on this package's service. Subclasses set
 * packageName, isFree and appNameId before calling onCreate.
 */
public class HowToActivity extends Activity implements View.OnClickListener
{
	protected String packageName;
	protected boolean isFree;
	protected int appNameId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.howTo);
		
		String appName = getString(appNameId);
		setTitle(appName);
		TextView text = (TextView)findViewById(ViewIds.howToText);
		text.setText(getString(R.string.howto_text, appName));
		
		Button setWallpaper = (Button)findViewById(ViewIds.setWallpaperButton);
		setWallpaper.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		Intent intent;
		// API 16 and up can open the preview of this wallpaper directly; older systems only have
		// the list of live wallpapers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(packageName, packageName + ".WallpaperService"));
		}
		else
		{
			intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}
		
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// No picker on this device (e.g. a Nook): show the steps to set it by hand instead
			startActivity(new Intent(this, HowToNookActivity.class));
		}
	}
}
