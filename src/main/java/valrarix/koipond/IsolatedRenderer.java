/*
 * Draws a live wallpaper in two passes. First, koi, food and floating plants are rendered with a
 * perspective camera into an offscreen framebuffer. Then that image is drawn through a
 * fluid-simulated water plane with an orthographic camera. Touches and food pellets become drops
 * on the FluidSimulation, with food positions projected from pond space into the water plane's
 * coordinates. Both cameras ease toward the launcher offset at a speed set by preferences.
 * Preference changes update cached values and respawn fish and plants at once, while a background
 * change only raises a flag so assets are rebuilt at the start of the next frame; onDrawFrame
 * relies on the plane and framebuffer that onContextChanged creates.
 */
package valrarix.koipond;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.opengl.GLES20;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.FrameBuffer;
import valrarix._engine20.GlobalRand;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Matrix4;
import valrarix._engine20.Mesh;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

import java.util.ArrayList;

/*************************************************************************************************
** Renderer for the koi pond and the fluid-simulated water surface above it.
*************************************************************************************************/
public final class IsolatedRenderer extends BaseRenderer implements OnSharedPreferenceChangeListener
{
    /**
     * Unit-length light direction built from (-0.5, -1, 1); public and static, so one instance is
     * shared.
     */
    public static final Vector3 lightDirection = Vector3.createNormalized(-0.5f, -1.0f, 1.0f);
    /**
     * Created in the constructor with the same segment counts that onContextChanged gives
     * waterPlane.
     */
    private final FluidSimulation waterSim;
    private FluidPlane waterPlane;

    /** Scratch storage */
    Matrix4 sspsScratchMatrix = new Matrix4();
    /**
     * Reused by addBloops as the output of each projection; its z and a are then overwritten with
     * drop strength and size.
     */
    Vector4 scratchVector4 = new Vector4();

    /**
     * Set by backgroundFromPrefs when the background name changes; checkAssetReload acts on it at
     * the start of a frame and precacheAssets clears it.
     */
    private boolean reloadAssets = false;

    /** Things */
    private ThingManager _thingsUnderwater = new ThingManager();
    /**
     * Holds lily pads and flowers; rendered before the underwater manager into the same
     * framebuffer.
     */
    private ThingManager _thingsFloating = new ThingManager();
    private final int waterSegsX = 90;
    private final int waterSegsY = 45;
    /**
     * Reused each frame to pass (translation, width, 0) to the water shader.
     */
    private Vector3 offset = new Vector3();
    /**
     * Offscreen target for the pond pass whose colour texture the water plane samples; null until
     * onContextChanged.
     */
    private FrameBuffer pondFB;
    /**
     * World size of the water plane; drawWater divides by waterWidth to turn view extents into
     * simulation columns.
     */
    private float waterWidth = 4;
    private float waterHeight = 2;
    /**
     * Pond-space positions of food waiting to become water drops; filled by onDoubleTap and
     * drained once per frame by addBloops, both under the list's own lock.
     */
    ArrayList<Vector3> _pondBloops = new ArrayList<Vector3>();

    /**
     * Half the pond camera's horizontal travel: an offset of 0 puts the camera at x = -24, 0.5 at
     * 0 and 1 at +24.
     */
    private static final float POND_CAMERA_RANGE = 24.0f;

    /**
     * Orthographic camera x translation from drawWater's last frame; onTouch and
     * surfaceSpaceFromPondSpace use it to shift x into simulation space.
     */
    private float waterCameraPos = 0.0f;
    /**
     * Water and pond cameras ease toward offsetDesired separately, each starting centred at 0.5.
     */
    private float waterCameraOffset = 0.5f;
    private float pondCameraOffset = 0.5f;
    /**
     * Launcher offset both cameras are pulled toward; starts at 0.5 to match them.
     */
    private float offsetDesired = waterCameraOffset;

    /** Preferences **/
    private float prefCameraSpeed;
    /**
     * Pressure used when per-touch pressure is off; onSharedPreferenceChanged fixes it at 1.0.
     */
    private float prefTouchPressureDefault;
    private boolean prefTouchPressureEnabled;
    private float prefTouchPressureAdjust;
    private String prefBackground = "default";
    /**
     * One texture name and one scale step per koi slot 0 to 8, seeded from defaults so the first
     * pondFromPrefs has values to compare against.
     */
    private String[] prefKoiTexture = new String[9];
    private int[] prefKoiScale = new int[9];

    /** Private data */
    private final GlobalTime time = new GlobalTime();
    private boolean isPaused = false;
    private Context context;


    //=========================================================================================
    // Constructor.
    //=========================================================================================
    public IsolatedRenderer(Context context)
    {
        super(context);
        this.context = context;

        // Create simulation.
        waterSim = new FluidSimulation(waterSegsX, waterSegsY);

        // Load default preference state.
        for(int i = 0; i < 9; i++)
        {
            // Filled before any preference is read so pondFromPrefs never compares against null
            // strings.
            prefKoiTexture[i] = WallpaperSettings.DEFAULT_KOI_TEXTURE[i];
            prefKoiScale[i] = WallpaperSettings.DEFAULT_KOI_SCALE[i];
        }
        SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Applies stored preferences once; the key is not inspected, so a null key still reads
        // every value.
        onSharedPreferenceChanged(prefs, null);

        // Start the simulation.
        waterSim.start();
    }

    //=========================================================================================
    // Android Lifecycle Functions.
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    public void onDestroy()
    {
        // The framebuffer exists only after onContextChanged, so destruction before any context
        // was created skips it.
        if(pondFB != null)
        {
            pondFB.destroy(rm.gl);
        }

        waterSim.finish();
        // Uses the same preference file name as the constructor so this listener stops receiving
        // callbacks.
        context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }
    //-----------------------------------------------------------------------------------------
    public void onPause()
    {
        // The simulation pauses with rendering; onResume lifts it.
        waterSim.pause(true);

        super.onPause();
    }
    //-----------------------------------------------------------------------------------------
    public void onResume()
    {
        waterSim.pause(false);

        super.onResume();
    }
    //-----------------------------------------------------------------------------------------
    /** Called when a whole new GL context has been created. */
    public void onContextChanged()
    {
        // Create plane.
        waterPlane = new FluidPlane(rm.gl, waterWidth, waterHeight, waterSegsX, waterSegsY);

        // Create framebuffer for underwater objects.
        pondFB = new FrameBuffer(rm.gl, surfaceWidth(), surfaceHeight(), GLES20.GL_TEXTURE_2D,
                                 GLES20.GL_RGBA, GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, 0);

        // Shaders, mesh and background load after the plane and framebuffer; precacheAssets also
        // clears any pending reload flag.
        precacheAssets();
    }

    //-----------------------------------------------------------------------------------------
    public void onTouch(float screenXPos, float screenYPos, float pressure)
    {
        // Maps the touch to -1..1 on both axes with y flipped so up is positive; x = 540 on a
        // 1080-pixel-wide surface gives 0.
        float screenXFrac = (screenXPos / surfaceWidth()) * 2.0f - 1.0f;
        float screenYFrac = -((screenYPos / surfaceHeight()) * 2.0f - 1.0f);
        float dropYPos = screenYFrac * getViewExtentY();
        // x spans half the view extent, then the camera shift is removed: (waterCameraPos /
        // xExtent) * (xExtent / 2) reduces to waterCameraPos / 2, the same shift
        // surfaceSpaceFromPondSpace applies.
        float dropXPos = screenXFrac * (getViewExtentX() / 2);
        dropXPos -= (waterCameraPos / getViewExtentX()) * (getViewExtentX() / 2);
        // With pressure input on, raw pressure plus the adjustment is used, otherwise 1.0; the
        // value is squared below, so 0.5 yields a strength of 0.25.
        float f = (prefTouchPressureEnabled ? pressure + prefTouchPressureAdjust : prefTouchPressureDefault);
        // Drop size is 5% of the simulation's height().
        float size = 0.05f * waterSim.height();
        waterSim.drop(dropXPos, dropYPos, f * f, size);
    }

    //=========================================================================================
    // Action Functions.
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    public void onDoubleTap()
    {
        Thing[] fishList = _thingsUnderwater.getByTargetname("koi");

        // Throw specific amount of food right away.
        int numFood = ((fishList.length + 1) / 2);
        // Half the koi, rounded up, get a pellet each: 9 fish give 5 pellets, 1 gives 1 and none
        // gives 0.
        for(int i = 0; i < numFood; i++)
        {
            float xPos = GlobalRand.floatRange(-40.0f, 40.0f);
            float yPos = GlobalRand.floatRange(-20.0f, 20.0f);
            // The ±40 by ±20 pick shrinks to ±10 on both axes and is centred on the pond camera's
            // current x, so food lands in view.
            xPos *= 0.25f;
            yPos *= 0.5f;
            xPos += -POND_CAMERA_RANGE + (pondCameraOffset * POND_CAMERA_RANGE * 2.0f);
            // Pellets sit at z 0.5, 2.5, 4.5 and so on while koi sit at z 0 to 8 in steps of 1, so
            // each pellet is within foodForFish's 1.0 depth tolerance of two koi layers, e.g. 2.5
            // serves koi at 2 and 3.
            float zPos = 0.5f + ((float)i * SceneSpawner.KOI_INCREMENT_Z * 2.0f);
            ThingFood food = new ThingFood(xPos, yPos, zPos);
            _thingsUnderwater.add(food);
            // Queued so addBloops ripples the water above it on the next frame; the render thread
            // walks the queue, so both hold its lock.
            synchronized(_pondBloops)
            {
                _pondBloops.add(food.origin);
            }
        }

        // Immediately let the fish eat it!
        for(Thing f : fishList)
        {
            // Each koi is paired straight away with a pellet foodForFish picks near its depth.
            ThingKoi fish = (ThingKoi)f;
            ThingFood food = ThingFood.foodForFish(_thingsUnderwater, fish);
            fish.eat(food);
        }
    }
    //-----------------------------------------------------------------------------------------
    private void surfaceSpaceFromPondSpace(Vector4 dest, Vector3 pondPos)
    {
        // Starts from the origin with w = 1 so the model translation alone places the point at
        // pondPos.
        dest.set(0.0f, 0.0f, 0.0f, 1.0f);
        rm.matModel.setIdentity();
        rm.matModel.translate(pondPos);
        // Uses whatever camera and projection rm holds, so this must run while updatePondCamera's
        // matrices are still set; it also overwrites rm.matModel.
        Utility.combineModelViewProj(sspsScratchMatrix, rm.matModel, rm.matCamera, rm.matProject);

        // Untransform from clip space.
        Matrix4.vec4Multiply(dest, dest, sspsScratchMatrix);
        // Dividing by w gives normalized device coordinates in -1..1.
        dest.divide(dest.a);
        // x is scaled by half the x extent and shifted by half waterCameraPos, the same mapping
        // onTouch uses; y is then negated and scaled by the y extent.
        dest.x *= getViewExtentX() * 0.5f;
        dest.x -= waterCameraPos * 0.5f;
        dest.y *= -1.0f;
        dest.y *= getViewExtentY();
    }
    //-----------------------------------------------------------------------------------------
    @Override
    public void onOffsetsChanged(float offsetX, float offsetY)
    {
        super.onOffsetsChanged(offsetX, offsetY);
        // Only the target changes here; updatePondCamera and drawWater ease their own offsets
        // toward it each frame.
        offsetDesired = offsetX;
    }
    //-----------------------------------------------------------------------------------------
    @Override
    public float getRenderFrequencyMax()
    {
        return 30;
    }

    //=========================================================================================
    // Cyclic Functions.
    //=========================================================================================
    public void onDrawFrame()
    {
        // Check for asset reload before starting draw.
        checkAssetReload();

        // Update time.
        time.updateTime();

        // Update all things.
        float timeDelta = time.sTimeDelta;
        // Things advance once per frame, before either pass renders them.
        _thingsUnderwater.update(timeDelta);
        _thingsFloating.update(timeDelta);

        // Enable alpha-blending, depth test, and backface culling.
        rm.gl.glEnable(GLES20.GL_BLEND);
        rm.gl.glEnable(GLES20.GL_DEPTH_TEST);
        rm.gl.glEnable(GLES20.GL_CULL_FACE);

        // The pond pass fills pondFB, which the water pass samples as a texture, so it must come
        // first.
        drawPond(timeDelta);

        // Runs after drawPond, while rm still holds the pond camera and projection that
        // surfaceSpaceFromPondSpace needs, and before drawWater replaces them with orthographic
        // ones.
        addBloops();

        // Disable alpha blending, depth test, and backface culling.
        rm.gl.glDisable(GLES20.GL_BLEND);
        rm.gl.glDisable(GLES20.GL_DEPTH_TEST);
        rm.gl.glDisable(GLES20.GL_CULL_FACE);

        // The water plane is drawn with blending, depth test and culling off.
        drawWater(timeDelta);
    }
    //-----------------------------------------------------------------------------------------
    private void addBloops()
    {
        // Held across the whole walk and the clear so a position added by onDoubleTap cannot slip
        // in between and be lost.
        synchronized(_pondBloops)
        {
            if(!_pondBloops.isEmpty())
            {
                for(Vector3 bloopPos : _pondBloops)
                {
                    Vector4 pondSurfacePos = scratchVector4;
                    surfaceSpaceFromPondSpace(pondSurfacePos, bloopPos);
                    // Food drops use a fixed strength of 2.5 and size of 1.5, passed through the
                    // vector's z and a slots.
                    pondSurfacePos.z = 2.5f;
                    pondSurfacePos.a = 1.5f;
                    waterSim.drop(pondSurfacePos.x, pondSurfacePos.y, pondSurfacePos.z, pondSurfacePos.a);
                }
                // Cleared so each position makes only one drop.
                _pondBloops.clear();
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    private void updatePondCamera(float timeDelta)
    {
        // prefCameraSpeed is the stored value times 0.5, so 10 gives 5; at a 1/30 s frame the
        // camera closes about 17% of the remaining gap.
        float lerpSpeed = timeDelta * prefCameraSpeed;
        float delta = (offsetDesired - pondCameraOffset) * lerpSpeed;
        pondCameraOffset += delta;
        float xPos = -POND_CAMERA_RANGE + (POND_CAMERA_RANGE * 2.0f * pondCameraOffset);
        rm.matCamera.setIdentity();
        // Looks down -z from 45 units away at the same x, so the camera slides sideways without
        // turning.
        rm.matCamera.lookAt(xPos, 0.0f, 45.0f, xPos, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        // Landscape uses a 50-degree field of view and portrait 60, with near and far planes at 1
        // and 100.
        float f = (isLandscape() ? 50.0f : 60.0f);
        rm.matProject.matrixPerspective(f, surfaceAspectRatio(), 1.0f, 100.0f);
    }

    //-----------------------------------------------------------------------------------------
    private void drawPond(float timeDelta)
    {
        // Clears colour and depth of the offscreen target before the camera and background go in.
        rm.bindFrameBuffer(pondFB);
        rm.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        updatePondCamera(timeDelta);

        // Render background.
        drawPondBackground();

        // Render things.
        _thingsFloating.render(rm);
        _thingsUnderwater.render(rm);

        // Reset the blend function.
        rm.gl.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ZERO);
    }

    //-----------------------------------------------------------------------------------------
    private void drawPondBackground()
    {
        rm.matModel.setIdentity();
        rm.matModel.scale(62.0f, 27.0f, 0.0f);

        ShaderProgram prog = rm.shaderManager.getProgram("simple");
        rm.bind(prog);
        prog.setSample(rm.gl, 12, 0);
        // The texture is looked up by the background preference name that precacheAssets loaded.
        rm.texManager.bindTextureID(rm.gl, prefBackground);
        Mesh plane = rm.meshManager.getMeshByName(rm.gl, "plane_2x2");
        rm.render(plane);
    }

    //-----------------------------------------------------------------------------------------
    private void drawWater(float timeDelta)
    {
        // Binding null returns to the default framebuffer, so this pass draws to the screen.
        rm.bindFrameBuffer(null);
        rm.gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        rm.matModel.setIdentity();
        float yExtent = getViewExtentY();
        float xExtent = getViewExtentX();
        // The view spans ±xExtent by ±yExtent, e.g. ±0.5625 by ±1 for a 0.5625 portrait aspect.
        Matrix4.matrixOrtho(rm.matProject, -xExtent, xExtent, -yExtent, yExtent, -1.0f, 1.0f);

        // Calculate camera position offset.
        float lerpSpeed = timeDelta * prefCameraSpeed;
        waterCameraOffset += (offsetDesired - waterCameraOffset) * lerpSpeed;
        // Offset 0 maps to +(2 - xExtent), 0.5 to 0 and 1 to -(2 - xExtent); with xExtent 0.5625
        // that is ±1.4375.
        waterCameraPos = -((waterCameraOffset * 2.0f - 1.0f) * (2.0f - xExtent));
        rm.matCamera.setIdentity();
        rm.matCamera.translate(waterCameraPos, 0, 0);

        // Calculate rainfall range.
        float rainRange = ((2.0f * xExtent) / waterWidth) * (float)waterSim.width();
        // Left edge of the view in columns: offset 0 gives 0 and offset 1 gives 0.71875 of
        // width(), so offset plus range ends exactly at the full width.
        float rainOffset = (-waterCameraPos + 2.0f - xExtent) / waterWidth * (float)waterSim.width();
        waterSim.setRainRange(rainOffset, rainRange);

        ShaderProgram prog = rm.shaderManager.getProgram("water");
        rm.bind(prog);
        prog.setSample(rm.gl, 12, 0);
        // The pond pass's colour texture is what the water plane shows.
        rm.gl.glBindTexture(GLES20.GL_TEXTURE_2D, pondFB.getColorTexture());
        float width = 2.0f / surfaceAspectRatio();
        // width is 2 over the aspect ratio and the shift scales with the water camera offset, e.g.
        // 3.556 and offset * -2.556 at aspect 0.5625.
        float translation = waterCameraOffset * (1.0f - width);
        offset.set(translation, width, 0.0f);
        prog.setUniform(rm.gl, 27, offset);
        waterPlane.render(rm, waterSim);
    }

    //-----------------------------------------------------------------------------------------
    private float getViewExtentY()
    {
        // Landscape narrows the vertical extent to 0.9.
        return (isLandscape() ? 0.9f : 1.0f);
    }

    //-----------------------------------------------------------------------------------------
    private float getViewExtentX()
    {
        // x extent is y extent times aspect, e.g. 0.9 * 1.78 = 1.6 in landscape.
        return getViewExtentY() * surfaceAspectRatio();
    }



    //=========================================================================================
    //=========================================================================================
    //=========================================================================================
    //=========================================================================================
    // Asset Functions.
    //=========================================================================================
    //-----------------------------------------------------------------------------------------
    private void precacheAssets()
    {
        // Builds the three shader programs, the koi mesh and the current background texture, then
        // clears reloadAssets so a reload runs once per change.
        rm.shaderManager.createProgram(rm.gl, "simple", "simple_vs", "simple_ps");
        rm.shaderManager.createProgram(rm.gl, "water", "water_vs", "water_ps");
        rm.shaderManager.createProgram(rm.gl, "koi", "koi_vs", "koi_ps");
        rm.meshManager.createMeshFromFile(rm.gl, "koi");
        rm.texManager.loadTextureFromPath(rm.gl, prefBackground);
        reloadAssets = false;
    }

    //-----------------------------------------------------------------------------------------
    private void checkAssetReload()
    {
        if(reloadAssets)
        {
            // Everything is unloaded and recreated, not just the background; these GL calls happen
            // here at the start of onDrawFrame rather than in the preference callback.
            rm.texManager.unload(rm.gl);
            rm.meshManager.unload(rm.gl);
            rm.shaderManager.unload(rm.gl);
            precacheAssets();
        }
    }

    //-----------------------------------------------------------------------------------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Cache pref values.
        Resources resources = context.getResources();
        String svalue = prefs.getString("pref_cameraspeed", resources.getString(R.string.pref_cameraspeed_def));
        // Stored values are strings; "10" becomes 10 / 10 * 5 = 5.
        prefCameraSpeed = ((Float.parseFloat(svalue) / 10.0f) * 5.0f);
        prefTouchPressureEnabled = prefs.getBoolean("pref_input_pressure", false);
        // The adjustment is stored in tenths, so "2" adds 0.2 to touch pressure.
        prefTouchPressureAdjust = Float.parseFloat(prefs.getString("pref_input_pressure_adjust",
                                  resources.getString(R.string.pref_input_pressure_adjust_def))) / 10.0f;
        prefTouchPressureDefault = 1.0f;

        // Update change frequency of rain drops.
        svalue = prefs.getString("pref_rainspeed", resources.getString(R.string.pref_rainspeed_def));
        // A rain value of 5 becomes 0.05 and then 0.1 - 0.05 + 0.05 = 0.1, while 10 gives 0.05; a
        // value of 0 stays 0 and skips the remap.
        float f = Float.parseFloat(svalue) / 100.0f;
        if(f > 0.0f) f = ((0.1f - f) + 0.05f);
        waterSim.setRainDelay(f);

        // Update individual fish textures and sizes.
        pondFromPrefs(prefs);

        // Update plants.
        plantsFromPrefs(prefs, resources);

        // Update the background image.
        backgroundFromPrefs(prefs, resources);
    }

    //---------------------------------------------------------------------
    private void pondFromPrefs(SharedPreferences prefs)
    {
        // Compare with previous.
        boolean force = false;

        // Reads slots from keys pref_koi0..pref_koi8 and their _scale twins, flagging a rebuild if
        // any name or scale differs from the cached copy.
        for(int i = 0; i < 9; i++)
        {
            String texName = prefs.getString("pref_koi" + i, WallpaperSettings.DEFAULT_KOI_TEXTURE[i]);
            int scale = prefs.getInt("pref_koi" + i + "_scale", WallpaperSettings.DEFAULT_KOI_SCALE[i]);

            if(!prefKoiTexture[i].contentEquals(texName) || (prefKoiScale[i] != scale))
            {
                prefKoiTexture[i] = texName;
                prefKoiScale[i] = scale;
                // One changed slot rebuilds all koi; spawnPond also builds them when none exist,
                // which covers the first call.
                force = true;
            }
        }

        // New preferences were detected, so force consistency.
        SceneSpawner.spawnPond(_thingsUnderwater, prefKoiTexture, prefKoiScale, force);
    }

    //---------------------------------------------------------------------
    private void plantsFromPrefs(SharedPreferences prefs, Resources resources)
    {
        String svalue = prefs.getString("pref_plantcount", resources.getString(R.string.pref_plantcount_def));
        // Counts arrive as strings; spawnPlants rebuilds only when their total changes.
        int prefPlantCount = Integer.parseInt(svalue);
        svalue = prefs.getString("pref_flowercount", resources.getString(R.string.pref_flowercount_def));
        int prefFlowerCount = Integer.parseInt(svalue);
        SceneSpawner.spawnPlants(_thingsFloating, prefPlantCount, prefFlowerCount);
    }

    //---------------------------------------------------------------------
    private void backgroundFromPrefs(SharedPreferences prefs, Resources resources)
    {
        String svalue = prefs.getString("pref_bg", resources.getString(R.string.pref_bg_def));
        boolean useCustom = prefs.getBoolean("pref_usecustombg", false);
        if(useCustom)
        {
            // The custom background name replaces the chosen one when enabled.
            svalue = prefs.getString("pref_custombg", resources.getString(R.string.pref_bg_def));
        }

        // Only a real name change requests a reload, so unrelated preference edits don't rebuild
        // assets.
        if(!svalue.contentEquals(prefBackground))
        {
            prefBackground = svalue;
            reloadAssets = true;
        }
    }

    //-----------------------------------------------------------------------------------------
}
