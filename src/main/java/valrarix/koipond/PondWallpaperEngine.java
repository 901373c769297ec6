/*
 * Renders the koi pond live wallpaper and keeps it in step with the wallpaper's SharedPreferences.
 * A FluidSimulation runs on its own thread and receives ripples from touches, rain and dropped
 * food. Each frame updates the koi and plants, draws the background, plants and koi into
 * waterTexture, and then draws the water to the screen with an orthographic projection. Settings
 * and touch arrive on other threads. A background change is passed over through backgroundChanged,
 * and food positions through foodQueue, which both sides lock.
 */
package valrarix.koipond;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.Entity;
import valrarix._engine20.EntityList;
import valrarix._engine20.FloatColor;
import valrarix._engine20.FrameBuffer;
import valrarix._engine20.FrameTimer;
import valrarix._engine20.MathUtil;
import valrarix._engine20.Matrix;
import valrarix._engine20.Mesh;
import valrarix._engine20.RenderState;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public final class PondWallpaperEngine extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Started in the constructor, paused and resumed with the wallpaper, and halted in
	 * initResources.
	 */
	private final FluidSimulation fluid;
	Matrix transform = new Matrix();
	private final int fluidWidth = 90;
	private final int fluidHeight = 45;
	private WaterRenderer waterRenderer;
	private Vector3 waterOffset = new Vector3();
	private FrameBuffer waterTexture;
	/**
	 * Horizontal size of the water mesh. It is also used to convert view-space x into fluid grid
	 * columns for the rain range.
	 */
	private float waterScaleX = 4.0f;
	private float waterScaleY = 2.0f;
	public static final Vector3 lightDirection = Vector3.createDefault();
	FloatColor pelletPoint = new FloatColor();
	/**
	 * Holds positions of pellets added by spawnFood until onDrawFrame turns them into water
	 * disturbances and clears the list.
	 */
	ArrayList<Vector3> foodQueue = new ArrayList<Vector3>();
	private boolean backgroundChanged = false;
	private final FrameTimer frameTimer = new FrameTimer();
	
	// Settings
	private EntityList koiEntities = new EntityList();
	private EntityList plantEntities = new EntityList();
	private float cameraSpeed;
	private boolean pressureEnabled;
	private float pressureScale;
	private float pressureBase;
	private boolean startleEnabled;
	private float waterShiftX = 0.0f;
	/**
	 * Like cameraPan, this eases toward cameraTarget on every frame. It drives the water scroll
	 * instead of the 3D camera.
	 */
	private float waterPhase = 0.5f;
	private float cameraPan = 0.5f;
	private float cameraTarget = cameraPan;
	private String backgroundName = "default";
	private String koiNames[] = new String[9];
	private int koiScales[] = new int[9];
	
	/**
	 * The defaults are copied in before the first settings pass, so that pass counts any stored
	 * koi that differ from them as a change. Settings are applied before the simulation thread
	 * starts.
	 */
	public PondWallpaperEngine( Context context )
	{
		super( context );
		fluid = new FluidSimulation();
		for ( int i = 0; i < 9; ++i )
		{
			koiNames[i] = WallpaperSettings.DEFAULT_KOI[i];
			koiScales[i] = WallpaperSettings.DEFAULT_SCALES[i];
		}
		SharedPreferences settings = context.getSharedPreferences( "WallpaperPrefs", Context.MODE_PRIVATE );
		settings.registerOnSharedPreferenceChangeListener( this );
		// A null key makes the listener read every setting once.
		onSharedPreferenceChanged( settings, null );
		fluid.start();
	}
	
	private float getVerticalScale()
	{
		return isLandscape() ? 0.9f : 1.0f;
	}
	
	/**
	 * Used as the half-width of the orthographic water view.
	 */
	private float getViewHeight()
	{
		return getVerticalScale() * getAspectRatio();
	}
	
	/**
	 * Also loads the koi mesh and the current background texture, then clears the reload flag.
	 */
	private void loadShaders()
	{
		renderContext.shaders.loadProgram( renderContext.gl, "simple", "simple_vs", "simple_ps" );
		renderContext.shaders.loadProgram( renderContext.gl, "water", "water_vs", "water_ps" );
		renderContext.shaders.loadProgram( renderContext.gl, "koi", "koi_vs", "koi_ps" );
		renderContext.meshes.load( renderContext.gl, "koi" );
		renderContext.textures.loadTextureFromPath( renderContext.gl, backgroundName );
		backgroundChanged = false;
	}
	
	/**
	 * Releases the framebuffer, halts the fluid thread and unregisters the settings listener
	 * before the base class runs.
	 */
	@Override
	public final void initResources()
	{
		if ( waterTexture != null )
		{
			waterTexture.destroy( renderContext.gl );
		}
		fluid.halt();
		context.getSharedPreferences( "WallpaperPrefs", Context.MODE_PRIVATE ).unregisterOnSharedPreferenceChangeListener( this );
		super.initResources();
	}
	
	@Override
	public final void onOffsetsChanged( float xOffset, float yOffset )
	{
		super.onOffsetsChanged( xOffset, yOffset );
		// The new page offset only sets the target. The camera and water scroll ease toward it in
		// onDrawFrame.
		cameraTarget = xOffset;
	}
	
	private boolean pendingStartle = false;
	private final Vector3 touchPoint = new Vector3();
	
	public final void onTouch( float x, float y, float pressure )
	{
		//screen coord: x == [0, getWidth()], y == [0, getHeight()]
		
		// Convert screen to camera-centered view space
		float nx = x / getWidth() * 2.0f - 1.0f;
		// The y axis is flipped so that up is positive, then scaled like the orthographic view.
		float ny = ( y / getHeight() ) * 2.0f - 1.0f;
		ny *= -getVerticalScale();
		
		// Account for width < 2.0f and horizontal water translation
		float xOffset = nx * (getViewHeight() / 2.0f) - (waterShiftX / getViewHeight()) * ( getViewHeight() / 2.0f );
		// Worked example: with pressureScale 0.5 and a touch pressure of 0.3, the sum 0.8 squares
		// to 0.64. With pressure input off, pressureBase gives 1.0. The radius is 0.05 × 45 = 2.25
		// cells.
		float strength = pressureEnabled ? pressureScale + pressure : pressureBase;
		strength *= strength;
		float radius = 0.05f * fluid.getHeight();
		
		fluid.addDisturbance( xOffset, ny, strength, radius );
		
		// The startle runs later on the render thread. The screen coordinates are kept for it.
		pendingStartle = startleEnabled;
		touchPoint.set( x, y, 0.0f );
	}
	
	@Override
	public final void onResume()
	{
		fluid.setPaused( false );
		frameTimer.reset();
		super.onResume();
	}
	
	@Override
	public final void onPause()
	{
		fluid.setPaused( true );
		super.onPause();
	}
	
	@Override
	public final void onSurfaceCreated()
	{
		waterRenderer = new WaterRenderer( renderContext.gl, waterScaleX, waterScaleY );
		waterTexture = new FrameBuffer( renderContext.gl, getWidth(), getHeight() );
		loadShaders();
	}
	
	@Override
	public final void onDrawFrame()
	{
		// Check for changes to global settings (happens on a separate thread so deferred to graphics thread)
		if ( backgroundChanged )
		{
			// Reset state trackers to uninitialized values
			renderContext.textures.unload( renderContext.gl );
			renderContext.meshes.unloadAll( renderContext.gl );
			renderContext.shaders.unloadAll( renderContext.gl );
			loadShaders();
		}
		
		// Calculate time step
		frameTimer.update();
		float timeStep = frameTimer.deltaTime;
		// Entity updates use the same time step as the camera and water easing further down.
		koiEntities.update( timeStep );
		plantEntities.update( timeStep );
		if ( pendingStartle )
		{
			pendingStartle = false;
			// The touch y is subtracted from the height so that the koi see a bottom-up
			// coordinate.
			koiEntities.touch( touchPoint.x, getHeight() - touchPoint.y, getWidth(), getHeight() );
		}
		
		renderContext.gl.glEnable( GL10.GL_BLEND );
		renderContext.gl.glEnable( GL10.GL_DEPTH_TEST );
		renderContext.gl.glEnable( GL10.GL_CULL_FACE );
		
		// The 3D pass starts from waterTexture, and the screen is selected later with null before
		// the water pass.
		renderContext.clearFramebuffer( waterTexture, GL10.GL_DEPTH_BUFFER_BIT );
		// Scroll the camera
		float pan = cameraSpeed * timeStep * ( cameraTarget - cameraPan ) + cameraPan;
		cameraPan = pan;
		// Maps a pan of 0..1 onto a camera x of -24..24.
		float cameraX = 48.0f * cameraPan - 24.0f;
		renderContext.viewMatrix.setIdentity();
		renderContext.viewMatrix.lookAt( cameraX, 0.0f, 45.0f, cameraX, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f );
		// Background
		float fov = isLandscape() ? 50.0f : 60.0f;
		// The projection is stored in inverseViewMatrix, which computeMvp later takes as its third
		// matrix.
		renderContext.inverseViewMatrix.perspective( fov, getAspectRatio(), 1.0f, 100.0f );
		// With depth writes off, the background quad cannot hide the plants and koi drawn after
		// it.
		renderContext.gl.glDepthMask(false);
		renderContext.modelMatrix.setIdentity();
		renderContext.modelMatrix.scale( 62.0f, 27.0f, 0.0f );
		ShaderProgram simpleShader = renderContext.shaders.getProgram( "simple" );
		renderContext.useProgram( simpleShader );
		simpleShader.bindDiffuseSampler( renderContext.gl );
		renderContext.textures.bindTextureID( renderContext.gl, backgroundName );
		Mesh fullscreenMesh = renderContext.meshes.getMesh( this.renderContext.gl, "koibg_2x2" );
		renderContext.drawMesh( fullscreenMesh );
		renderContext.gl.glDepthMask(true);
		
		plantEntities.draw( renderContext );
		koiEntities.draw( renderContext );
		
		renderContext.gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ZERO );
		// The touch thread queues pellets while this thread walks the queue, so both hold its lock.
		synchronized ( foodQueue )
		{
			// Each pellet position is projected through the current MVP into normalized device
			// coordinates. It is then mapped into the fluid's input space with the same formula
			// onTouch uses.
			if ( ! foodQueue.isEmpty() )
			{
				for ( Iterator<Vector3> iter = foodQueue.iterator(); iter.hasNext(); )
				{
					renderContext.modelMatrix.setIdentity();
					renderContext.modelMatrix.translate( iter.next() );
					Utility.computeMvp( transform, renderContext.modelMatrix, renderContext.viewMatrix, renderContext.inverseViewMatrix );
					pelletPoint.set( 0.0f, 0.0f, 0.0f, 1.0f ); // reusable expression buffer
					Matrix.transform( pelletPoint, pelletPoint, transform );
					// Perspective divide by w.
					pelletPoint.scale( 1.0f / pelletPoint.a );
					// This equals onTouch's xOffset: the scale by half the view height and the
					// shift by half of waterShiftX.
					pelletPoint.r *= getViewHeight() * 0.5f;
					pelletPoint.r -= waterShiftX * 0.5f;
					pelletPoint.g *= -1.0f;
					pelletPoint.g *= getVerticalScale();
					// The fluid multiplies this strength by 0.08 and adds the result to the
					// radius, giving a disturbance 1.7 cells wide.
					pelletPoint.b = 2.5f;
					pelletPoint.a = 1.5f;
					fluid.addDisturbance( pelletPoint.r, pelletPoint.g, pelletPoint.b, pelletPoint.a );
				}
				// The list is cleared while still locked, so a pellet queued during the loop is
				// neither lost nor handled twice.
				foodQueue.clear();
			}
		}
		
		
		renderContext.gl.glDisable( GL10.GL_BLEND );
		renderContext.gl.glDisable( GL10.GL_DEPTH_TEST );
		renderContext.gl.glDisable( GL10.GL_CULL_FACE );
		renderContext.clearFramebuffer( null, 0 );
		renderContext.modelMatrix.setIdentity();
		float ortho = getVerticalScale();
		float orthoX = getViewHeight();
		// Bounds are ±orthoX horizontally and ±the vertical scale vertically.
		Matrix.ortho( renderContext.inverseViewMatrix, -orthoX, orthoX, -ortho, ortho );
		
		// Scroll the water (positive scroll is left, aka the camera is moving right)
		float shift = cameraSpeed * timeStep * ( cameraTarget - waterPhase ) + waterPhase;
		waterPhase = shift;
		// Phase 0 shifts the water by +(2 − orthoX), phase 1 by −(2 − orthoX), and phase 0.5 by
		// nothing.
		waterShiftX = -(waterPhase * 2.0f - 1.0f) * (2.0f - orthoX);
		renderContext.viewMatrix.setIdentity();
		renderContext.viewMatrix.translate( waterShiftX, 0.0f, 0.0f );
		// Water sim parameters
		float range = 2.0f * orthoX / waterScaleX * fluid.getWidth();
		float offset = (-waterShiftX + 2.0f - orthoX) / waterScaleX * fluid.getWidth();
		fluid.setRainRange( offset, range );
		// Render water
		ShaderProgram waterShader = renderContext.shaders.getProgram( "water" );
		renderContext.useProgram( waterShader );
		waterShader.bindDiffuseSampler( renderContext.gl );
		renderContext.gl.glBindTexture( GL10.GL_TEXTURE_2D, waterTexture.getTextureId() );
		float edge = 2.0f / getAspectRatio();
		// Both values go to the water shader as one vec3.
		float start = waterPhase * ( 1.0f - edge );
		waterOffset.set( start, edge, 0.0f );
		waterShader.setVec3( renderContext.gl, 27, waterOffset );
		waterRenderer.draw( renderContext, fluid );
	}
	
	@Override
	public final float getRenderFrequencyMax()
	{
		return 30.0f;
	}
	
	@Override
	protected final RenderState createRenderState()
	{
		return new RenderState();
	}
	
	/**
	 * Spawns ceil(koi/2) pellets: 5 for 9 koi and none when there are no koi. Pellet x centres on
	 * the camera's −24..24 range ±10. Pellet depths are 0.5, 2.5, 4.5 and so on, so each lies
	 * within 1.0 of the koi layers on either side. Each pellet joins koiEntities and is queued for
	 * a ripple. Then every koi gets a pellet from findNearestFood, which may be null.
	 */
	public final void spawnFood()
	{
		Entity[] koi = koiEntities.getByTag("koi");
		int iterations = ( koi.length + 1 ) / 2;
		for ( int i = 0; i < iterations; ++i )
		{
			float halfWidth = 40.0f;
			float halfHeight = 20.0f;
			float x = MathUtil.randomRange( -halfWidth, halfWidth );
			float y = MathUtil.randomRange( -halfHeight, halfHeight );
			float range = 24.0f;
			x = x * 0.25f + (-range + cameraPan * range * 2.0f);
			y *= 0.5f;
			FoodPellet pellet = new FoodPellet( x, y, i * 2.0f + 0.5f );
			koiEntities.add( pellet );
			synchronized ( foodQueue )
			{
				foodQueue.add( pellet.position );
			}
		}
		for ( Entity entity : koi )
		{
			Koi fish = (Koi) entity;
			FoodPellet pellet = FoodPellet.findNearestFood( koiEntities, fish );
			fish.dropFood( pellet );
		}
	}
	
	/**
	 * Every setting is re-read on every call, whatever the key. Integer.parseInt and
	 * Float.parseFloat throw NumberFormatException on non-numeric strings.
	 */
	@Override
	public final void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
	{
		Resources resources = context.getResources();
		String cameraSpeedString = sharedPreferences.getString( "pref_cameraspeed", resources.getString( R.string.pref_cameraspeed_def ) );
		cameraSpeed = Float.parseFloat( cameraSpeedString );
		// A stored speed of "5" becomes 2.5.
		cameraSpeed = cameraSpeed / 10.0f * 5.0f;
		pressureEnabled = sharedPreferences.getBoolean( "pref_input_pressure", false );
		String pressureString = sharedPreferences.getString( "pref_input_pressure_adjust", resources.getString( R.string.pref_input_pressure_adjust_def ) );
		pressureScale = Float.parseFloat( pressureString );
		pressureScale /= 10.0f;
		pressureBase = 1.0f;
		startleEnabled = sharedPreferences.getBoolean( "pref_input_startle", true );
		
		// Adjust water sim parameters
		String rainSpeedString = sharedPreferences.getString( "pref_rainspeed", resources.getString( R.string.pref_rainspeed_def ) );
		float rainSpeed = Float.parseFloat( rainSpeedString );
		rainSpeed = rainSpeed / 100.0f;
		
		// A stored rain speed of 3 gives 0.03 and then an interval of 0.12 s. A stored 0 stays 0,
		// which FluidSimulation treats as no rain.
		if ( rainSpeed > 0.0f )
		{
			// Faster rain means a shorter interval between drops
			float variance = 0.05f;
			rainSpeed = 0.10f - rainSpeed + variance;
		}
		fluid.setRainInterval( rainSpeed );
		
		// Check for updated koi
		boolean koiChange = false;
		for ( int i = 0; i < 9; ++i )
		{
			String fishName = sharedPreferences.getString( "pref_koi" + i, WallpaperSettings.DEFAULT_KOI[i] );
			int scaleInt = sharedPreferences.getInt( "pref_koi" + i + "_scale", WallpaperSettings.DEFAULT_SCALES[i] );
			// A slot counts as changed if either its fish name or its scale differs.
			boolean changeNeededForThisKoi = ! koiNames[i].contentEquals( fishName ) || koiScales[i] != scaleInt;
			if ( changeNeededForThisKoi )
			{
				koiNames[i] = fishName;
				koiScales[i] = scaleInt;
				koiChange = true;
			}
		}
		
		// Update koi population
		PondPopulator.spawnKoi( koiEntities, koiNames, koiScales, koiChange );
		
		// Update plants population
		String plantCountString = sharedPreferences.getString( "pref_plantcount", resources.getString( R.string.pref_plantcount_def ) );
		int plantCount = Integer.parseInt( plantCountString );
		String flowerCountString = sharedPreferences.getString( "pref_flowercount", resources.getString( R.string.pref_flowercount_def ) );
		int flowerCount = Integer.parseInt( flowerCountString );
		PondPopulator.spawnPlants( plantEntities, plantCount, flowerCount );
		
		// Background texture
		String bg = sharedPreferences.getString( "pref_bg", resources.getString( R.string.pref_bg_def ) );
		// When the custom background is enabled, it replaces the preset choice.
		if ( sharedPreferences.getBoolean( "pref_usecustombg", false ) )
		{
			bg = sharedPreferences.getString( "pref_custombg", resources.getString( R.string.pref_bg_def ) );
		}
		if ( ! bg.contentEquals( backgroundName ) )
		{
			backgroundName = bg;
			// Only the flag is set here. The GL reload happens on the render thread.
			backgroundChanged = true; // Reload background, shaders, etc. during next frame
		}
	}
}
