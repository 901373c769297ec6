/*
 * Starts the wallpaper through PondHost and checks that the render thread runs from creation. Once
 * the wallpaper is shown, a koi's position differs between two samples taken 500 ms apart.
 * Destroying the host stops the thread.
 */
package valrarix.koipond;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valrarix._engine20.Entity;

@RunWith(RobolectricTestRunner.class)
public class PondServiceTest
{
	@Test
	public void startedServiceDrawsFramesAndKoiMove() throws Exception
	{
		PondHost host = new PondHost( false );
		assertTrue( host.service.renderThread.isAlive() );
		host.show( true );
		PondHost.sleep( 500 );
		Entity koi = host.koiList().getByTag( "koi" )[0];
		float x = koi.position.x, y = koi.position.y;
		PondHost.sleep( 500 );
		// Comparing "x,y" strings lets a change in either coordinate pass.
		assertNotEquals( x + "," + y, koi.position.x + "," + koi.position.y );
		host.destroy();
		assertFalse( host.service.renderThread.isAlive() );
	}
}
