/*
 * Static helpers that rebuild the plant and koi entity lists so they match the current settings.
 * Plants are placed by random rejection sampling, and koi are laid out one per depth slot. Both
 * methods return early without touching the list when its contents already match.
 */
package valrarix.koipond;

import valrarix._engine20.EntityList;
import valrarix._engine20.MathUtil;

public final class PondPopulator
{
	/**
	 * Rebuilds only when the number of "plant"-tagged entities differs from the requested total. A
	 * change that keeps the sum the same leaves the existing plants in place.
	 */
	public static void spawnPlants( EntityList plantEntities, int waterlilyCount, int flowerCount )
	{
		int count = plantEntities.countByTag( "plant" );
		if ( count != waterlilyCount + flowerCount )
		{
			plantEntities.removeByTag( "plant" );
			int total = waterlilyCount + flowerCount;
			Lilypad pad;
			for ( int i = 0; i < total; ++i )
			{
				float x, y, z;
				// Retries random positions until findNear reports no plant near the spot. After
				// the 0.85 scale, pads land within ±34 on x and ±17 on y.
				while ( true )
				{
					float rangeX = 40.0f;
					float rangeY = 20.0f;
					x = MathUtil.randomRange( -rangeX, rangeX );
					y = MathUtil.randomRange( -rangeY, rangeY );
					z = MathUtil.randomRange( 14.0f, 16.0f );
					float scale = 0.85f;
					x *= scale;
					y *= scale;
					if ( plantEntities.findNear( x, y, z, "plant" ) == null )
					{
						break;
					}
				}
				float padScale = MathUtil.randomRange( 1.0f, 1.5f );
				pad = new Lilypad( x, y, z );
				pad.scale.setAll( padScale );
				// The first waterlilyCount pads get one of the "lilypad" meshes and the rest get
				// flowers. The total is captured before the decrement.
				if ( waterlilyCount > 0 )
				{
					pad.meshName = "lilypad" + MathUtil.randomInt( 5 );
					waterlilyCount--;
				}
				else
				{
					pad.meshName = "flower" + MathUtil.randomInt( 3 );
				}
				plantEntities.add( pad );
			}
		}
	}
	
	/**
	 * Slots are indexed 0 to 8, so both arrays need at least 9 entries. Koi are created only when
	 * the list holds none. Setting koiChange clears the list first, which forces a full respawn.
	 */
	public static void spawnKoi( EntityList koiEntities, String fishNames[], int koiScales[], boolean koiChange )
	{
		if ( koiChange )
		{
			koiEntities.removeByTag( "koi" );
		}
		if ( koiEntities.countByTag("koi") == 0 )
		{
			for ( int order = 0; order < 9; ++order )
			{
				float scale = 1.0f + koiScales[order] * 0.10f; // 0 = 1.0, 1 = 1.1, 2 = 1.2, 3 = 1.3, 4 = 1.4, 5 = 1.5
				String fishName = fishNames[order];
				// The slot index becomes the koi depth, giving one fish per layer from 0 to 8.
				float depth = order;
				if ( ! fishName.contentEquals( "nofish" ) )
				{
					float maxWidth = 40.0f;
					float x = MathUtil.randomRange( -maxWidth, maxWidth );
					Koi koi = new Koi( x, depth );
					koi.textureName = fishName;
					// Scale index 3, for example, gives 1.3 on x and y and 0.858 on z.
					koi.scale.set( scale, scale, 0.66f * scale ); // z = 66% of the x/y scale
					koi.rotation.set( 0.0f, 0.0f, 1.0f, 0.0f );
					koiEntities.add( koi );
				}
			}
		}
	}
}
