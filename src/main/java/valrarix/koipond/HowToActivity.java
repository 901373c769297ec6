/*
 * Fills in this app's package name and the string id of its name, then hands over to the shared
 * base HowToActivity.
 */
package valrarix.koipond;

import android.os.Bundle;

public class HowToActivity extends valrarix._engine20.HowToActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set strings specific to this compilation
		packageName = "valrarix.koipond";
		isFree = false;
		if (isFree)
		{
			appNameId = R.string.app_name;
		}
		else
		{
			appNameId = R.string.app_name_paid;
		}

        super.onCreate(savedInstanceState);

	}
}
