package valrarix.koipond;

import valrarix._engine20.FloatColor;
import valrarix._engine20.GameLoopThread;

/**
 * Runs the wave grid on its own loop thread; the renderer reads only the published derivative map
 * through getHeights().
 */
public final class FluidSimulation extends GameLoopThread
{
	private float timeStep;
	private Object lock = new Object(); // Used to lock the height array (not the whole class) when being updated by the rendering thread
	// Rainfall
	private float rainInterval = 0.3f; // How often rain drops hit (in seconds). 0 = no rain.
	private float rainTimer = rainInterval; // Countdown until next rain drop
	private float rainOffsetX = 0.0f; // Set by the rendering thread based on the water scale and position
	private float rainSpread = 1.0f; // Generate rain drops between offsetX and offsetX + range
	private final DropQueue drops = new DropQueue();
	
	private final int gridWidth = 90;
	private final int gridHeight = 45;
	private final float waveSpeed = 0.45f;
	
	/**
	 * All grids are row-major, gridWidth * gridHeight cells, index = y * gridWidth + x.
	 */
	private float heights[] = new float[gridWidth * gridHeight];
	private float nextHeights[] = new float[gridWidth * gridHeight];
	private float velocities[] = new float[gridWidth * gridHeight];
	private float nextVelocities[] = new float[gridWidth * gridHeight];
	/**
	 * Two floats per cell: even slot is the blurred horizontal derivative, odd slot the vertical
	 * derivative.
	 */
	private float blurred[] = new float[gridWidth * gridHeight * 2];
	private float published[] = new float[gridWidth * gridHeight * 2];
	
	FluidSimulation()
	{
		super("FluidSimulation");
		rainSpread = gridWidth;
		resetWaves();
	}
	
	private void resetWaves()
	{
		for ( int i = 0; i < gridWidth * gridHeight; ++i )
		{
			nextHeights[i] = 0.5f;
			nextVelocities[i] = 0.0f;
		}
	}
	
	public final void setRainInterval( float interval )
	{
		rainInterval = interval;
	}
	
	public final void setRainRange( float offsetX, float range )
	{
		rainOffsetX = offsetX;
		rainSpread = range;
	}
	
	public final void addDisturbance( float x, float y, float strength, float radius )
	{
		drops.add( x, y, strength, radius );
	}
	
	@Override
	protected final void onFrame( long elapsedTimeNs )
	{
		float[] temp;
		
		// Swap buffers so last frame's outputs become this frame's inputs without copying.
		temp = heights;
		heights = nextHeights;
		nextHeights = temp;
		
		temp = velocities;
		velocities = nextVelocities;
		nextVelocities = temp;
		
		timeStep = (float) (elapsedTimeNs * 1E-09); // Nanoseconds to seconds
		
		// Add queued disturbances
		FloatColor disturbance;
		while ( (disturbance = drops.take()) != null )
		{
			// Queued strength is scaled down, and the radius grows with strength, so strong
			// touches spread wider.
			float strength = disturbance.b * 0.08f;
			float radius = disturbance.a + strength;
			float radiusSquared = radius * radius;
			// Maps the [-1, 1] disturbance coordinates onto grid cells, e.g. x = 0 gives nx = 45.
			float nx = (disturbance.r + 1.0f) / 2.0f * gridWidth;
			float ny = (disturbance.g + 1.0f) / 2.0f * gridHeight;
			// Bounds are clamped to the grid so drops near an edge never index outside the arrays.
			int xStart = (int) Math.max( 0, nx - radius );
			int xEnd = (int) Math.min( gridWidth, (nx + radius) );
			int yEnd = (int) Math.min( gridHeight, (ny + radius) );
			for ( int y = (int) Math.max( 0, (ny - radius) ); y < yEnd; ++y )
			{
				int index = y * gridWidth + xStart;
				float dySquared = (y - ny) * (y - ny);
				for ( int x = xStart; x < xEnd; ++x )
				{
					float xDistance = x - nx;
					float distanceSquared = (xDistance * xDistance + dySquared);
					// Cells inside the circle get the full strength; there is no falloff toward
					// the rim.
					float velocity = distanceSquared > radiusSquared ? 0.0f : strength;
					velocities[index++] -= velocity;
				}
			}
		}
		
		// Add rain emitters
		if ( 0.0f != rainInterval )
		{
			rainTimer -= timeStep;
			// Written as !(> 0) so a NaN timer still fires a drop instead of stalling.
			if ( !(rainTimer > 0.0f) )
			{
				rainTimer = rainInterval;
				float x = (float) Math.random() * rainSpread + rainOffsetX; // Random X position between offsetX and (offsetX + range)
				float y = (float) Math.random() * gridHeight; // Random Y position for the entire grid range (clamped below grid edges)
				float strength = 0.2f;
				float radiusScale = 0.025f; // 2.5% of the grid height
				// With 45 rows this gives a radius of about 1.1 cells.
				float radius = radiusScale * gridHeight;
				float radiusSquared = radius * radius;
				int xStart = (int) Math.max( 0, (x - radius) );
				int xEnd = (int) Math.min( gridWidth, (x + radius) );
				int yEnd = (int) Math.min( gridHeight, (y + radius) );
				float xDistance, yDistance;
				int index;
				for ( int yPos = (int) Math.max( 0, (y - radius) ); yPos < yEnd; ++yPos )
				{
					index = yPos * gridWidth + xStart;
					yDistance = (yPos - y) * (yPos - y);
					for ( int xPos = xStart; xPos < xEnd; ++xPos )
					{
						xDistance = (xPos - x) * (xPos - x);
						velocities[index++] -= (xDistance + yDistance > radiusSquared) ? 0.0f : strength;
					}
				}
			}
		}
		
		// Simulation STEP!
		float[] in = heights;
		float[] out = nextHeights;
		float[] vin = velocities;
		float[] vout = nextVelocities;
		float[] blur = blurred;
		final float[] w = { 0.3989423f, 0.24197072f, 0.053990968f };
		for ( int y = 0; y < gridHeight; ++y )
		{
			final int row = y * gridWidth;
			// On the first and last rows the missing neighbour is replaced by the row on the other
			// side, mirroring the edge.
			final int up = y > 0 ? -gridWidth : gridWidth;
			final int down = y < (gridHeight - 1) ? gridWidth : -gridWidth;
			final float restLevel = 0.5f;
			float ty5 = 0.0f, ty4 = 0.0f, ty3 = 0.0f, ty2 = 0.0f, ty1 = 0.0f;
			float mid0 = in[row];
			float mid1 = in[row + 1];
			// Calculate the first element so we can take advantage of staggered values for the others (less array reads per loop iteration)
			for ( int x = 0; x < gridWidth; ++x )
			{
				final int i = row + x;
				float mid2 = x < gridWidth - 1 ? in[i + 1] : mid1;
				float midUp = in[i + up];
				float midDown = in[i + down];
				float acceleration;
				// Sum of neighbour differences plus a pull toward the 0.5 rest level, which keeps
				// the surface from drifting.
				acceleration = (mid1 - mid0) + (mid2 - mid0) + (midUp - mid0) + (midDown - mid0) + ((restLevel - mid0) * 0.14f);
				acceleration *= waveSpeed;
				acceleration += vin[i];
				vout[i] = acceleration;
				// The 0.98 factor damps every step so waves die out over time.
				out[i] = 0.98f * (mid0 + 0.4f * acceleration);
				// Texture derivative map
				ty5 = mid1 - mid2;
				blur[i * 2 + 1] = midUp - midDown;
				// The five-tap blur is centred two cells behind x, so output starts at x = 2 (cell 0)
				// and lags two cells behind; taps before the row's start are zero.
				if ( x > 1 )
				{
					int b = i * 2 - 4;
					// Weights follow a normal curve at offsets 0, 1 and 2 and sum to about 0.99.
					blur[b] = w[2] * ty1 + w[1] * ty2 + w[0] * ty3 + w[1] * ty4 + w[2] * ty5;
				}
				// Shift values "left"
				ty1 = ty2;
				ty2 = ty3;
				ty3 = ty4;
				ty4 = ty5;
				mid1 = mid0;
				mid0 = mid2;
			}
			float tmp = w[2] * ty5;
			// The last two cells are filled after the loop because the lagging filter never
			// reaches them inside it.
			blur[(gridWidth - 2 + row) * 2] = w[2] * ty1 + w[1] * ty2 + w[0] * ty3 + w[1] * ty4 + tmp;
			blur[(gridWidth - 1 + row) * 2] = w[2] * ty2 + w[1] * ty3 + w[0] * ty4 + w[1] * ty5 + tmp;
		}
		// Publish the blurred map for drawing
		float[] temp2 = published;
		// Only the reference swap is locked; the renderer keeps reading the old array, which is
		// written again two frames later.
		synchronized ( lock )
		{
			published = blurred;
		}
		blurred = temp2;
	}
	
	public final float[] getHeights()
	{
		synchronized ( lock )
		{
			return published;
		}
	}
	
	public final float getWidth()
	{
		return gridWidth;
	}
	
	public final float getHeight()
	{
		return gridHeight;
	}
}
