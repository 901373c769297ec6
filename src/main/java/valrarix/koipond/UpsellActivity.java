/*
 * Supplies this app's package name and six upsell strings to the shared base activity, then hides
 * the web button on the screen it builds.
 */
package valrarix.koipond;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import valrarix._engine20.BaseUpsellActivity;

public class UpsellActivity extends BaseUpsellActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Set strings specific to this compilation
		packageName = "valrarix.koipond";
		// All fields are set before super.onCreate, so they are in place when it runs.
		upsellText1 = getBaseContext().getString(R.string.upsell_text1);
		upsellText2 = getBaseContext().getString(R.string.upsell_text2);
		upsellText3 = getBaseContext().getString(R.string.upsell_text3);
		upsellText4 = getBaseContext().getString(R.string.upsell_text4);
		upsellText5 = getBaseContext().getString(R.string.upsell_text5);
		upsellText6 = getBaseContext().getString(R.string.upsell_text6);

        super.onCreate(savedInstanceState);
        
        // Hide the web button
        Button webButton = (Button) findViewById(R.id.button_web);
        // GONE also frees the button's space in the layout.
        webButton.setVisibility(View.GONE);
    }
}
