/*
 * Shows a title-less screen from the howToNook layout and attaches previous, next and close click
 * listeners, each built with this activity, to its three buttons.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

public class HowToNookActivity extends Activity
{
	PrevPageListener prevListener;
	NextPageListener nextListener;
	ClosePageListener closeListener;
	Context appContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The buttons are looked up only after this, because findViewById searches the inflated
		// layout and would return null before it.
		setContentView(LayoutIds.howToNook);
		
		// Wire up listeners
		Button prev = (Button)findViewById(ViewIds.prevButton);		
		prevListener = new PrevPageListener(this);
		prev.setOnClickListener(prevListener);
		
		Button next = (Button)findViewById(ViewIds.nextButton);		
		nextListener = new NextPageListener(this);
		next.setOnClickListener(nextListener);
		
		Button close = (Button)findViewById(ViewIds.closeButton);		
		closeListener = new ClosePageListener(this);
		close.setOnClickListener(closeListener);
		
		appContext = getBaseContext();
	}

}
