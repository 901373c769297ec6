package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Screen that shows six lines about the full version, with a button that opens its store page and
 * one that opens the same page on the web. Subclasses set packageName and upsellText1..6 before
 * calling onCreate.
 */
public class BaseUpsellActivity extends Activity implements View.OnClickListener
{
	protected String packageName;
	protected String upsellText1;
	protected String upsellText2;
	protected String upsellText3;
	protected String upsellText4;
	protected String upsellText5;
	protected String upsellText6;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.upsell);
		
		((TextView)findViewById(ViewIds.upsellLine1)).setText(upsellText1);
		((TextView)findViewById(ViewIds.upsellLine2)).setText(upsellText2);
		((TextView)findViewById(ViewIds.upsellLine3)).setText(upsellText3);
		((TextView)findViewById(ViewIds.upsellLine4)).setText(upsellText4);
		((TextView)findViewById(ViewIds.upsellLine5)).setText(upsellText5);
		((TextView)findViewById(ViewIds.upsellLine6)).setText(upsellText6);
		
		Button buy = (Button)findViewById(ViewIds.buyButton);
		buy.setOnClickListener(this);
		Button web = (Button)findViewById(ViewIds.webButton);
		web.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		Uri page;
		if (view.getId() == ViewIds.webButton)
			page = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
		else
			page = Uri.parse("market://details?id=" + packageName);
		
		startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
