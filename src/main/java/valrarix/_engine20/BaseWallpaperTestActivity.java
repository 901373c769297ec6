package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Screen for trying out scene calls by hand: five test buttons handled by TestButtonClickListener
 * and a reset button that starts the screen over.
 */
public class BaseWallpaperTestActivity extends Activity
{
	/** The scene the test buttons act on; its hooks are static, so none need be set. */
	protected BaseScene scene;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(LayoutIds.testScreen);
		
		TestButtonClickListener testListener = new TestButtonClickListener(this);
		findViewById(ViewIds.firstTestButton).setOnClickListener(testListener);
		findViewById(ViewIds.secondTestButton).setOnClickListener(testListener);
		findViewById(ViewIds.thirdTestButton).setOnClickListener(testListener);
		findViewById(ViewIds.fourthTestButton).setOnClickListener(testListener);
		findViewById(ViewIds.fifthTestButton).setOnClickListener(testListener);
		
		findViewById(ViewIds.resetButton).setOnClickListener(new TestResetClickListener(this));
	}
	
	/**
	 * Starts this screen over: a fresh instance from the same intent replaces this one.
	 */
	public void reset()
	{
		Intent restart = getIntent();
		finish();
		startActivity(restart);
	}
}
