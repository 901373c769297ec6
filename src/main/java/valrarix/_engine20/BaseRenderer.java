/*
 * Base wallpaper renderer that owns the RenderContext, tracks the surface size for the viewport
 * and aspect helpers, and exposes an EGL config chooser. initResources releases the context's meshes,
 * textures and shaders in that order with the context's gl, onSurfaceChanged and resetViewport
 * keep glViewport matched to the stored size, and subclasses supply onDrawFrame().
 */
package valrarix._engine20;

import android.content.Context;

/**
 * Base class for wallpaper renderers. Holds the render context and the current surface size.
 * */
public abstract class BaseRenderer {
	protected final RenderContext renderContext;
	/** Created by createRenderState() when the renderer is constructed */
	private final BaseConfigChooser renderState = this.createRenderState();
	private int width, height;
	private boolean running = true;
	protected final Context context;

	/**
	 * Field initializers, including the createRenderState() call, run before this body, so an
	 * override of createRenderState sees context and renderContext still null and subclass fields
	 * unset.
	 */
	public BaseRenderer( final Context context ) {
		this.context = context;
		this.renderContext = new RenderContext( this, context );
	}

	/** Releases meshes, textures and shaders while the context is current. Subclasses override this to release their own GL objects too. */
	public void initResources() {
		renderContext.meshes.unloadAll( renderContext.gl );
		renderContext.textures.unload( renderContext.gl );
		renderContext.shaders.unloadAll( renderContext.gl );
	} // void

	/** Adjusts the viewport and stores width and height for easy access */
	public final void onSurfaceChanged( int width, int height ) {
		// The stored size starts at 0 by 0, so a first call with 0 by 0 never sets the viewport.
		if( width != this.width || height != this.height ) { // Only react when the size has changed
			Utility.log();
			
			this.width = width;
			this.height = height;
			renderContext.gl.glViewport( 0, 0, this.width, this.height );
		}
	} // onSurfaceChanged
	
	protected final int getWidth()        { return this.width; }
	protected final int getHeight()       { return this.height; }
	/**
	 * Float division: 1080 by 1920 gives 0.5625, and a zero height gives Infinity or NaN.
	 */
	protected final float getAspectRatio() { return (float)this.width / (float)this.height; }
	/**
	 * A square surface counts as portrait.
	 */
	protected final boolean isLandscape() { return this.width > this.height; }
	
	/**
	 * Creates the EGL config chooser used for this renderer.
	 */
	protected BaseConfigChooser createRenderState() { return new DepthRgb565Config( true ); }
	
	public float getRenderFrequencyMax() { return 1080f; }
	
	/**
	 * Returns the render state requirements
	 * */
	public final BaseConfigChooser getRenderState() { return this.renderState; }
	
	/**
	 * Reinitializes the render context and resets the viewport to the full surface.
	 */
	public void resetViewport() {
		this.renderContext.initCapabilities();
		renderContext.gl.glViewport( 0, 0, this.width, this.height );
	}

	public final void setRunning(boolean running) { this.running = running; }
	
	/** A new context is current: the viewport is set again, then the subclass creates its GL objects. */
	public final void onContextCreated() {
		this.resetViewport();
		this.onSurfaceCreated();
	}

	public final void drawFrame() { this.onDrawFrame(); }

	public void onStart(){}
	public void onStop() {}
	public void onPause() {}
	public void onResume() {}
	public void onOffsetsChanged( float offsetX, float offsetY ) {}
	public abstract void onSurfaceCreated();
	public abstract void onDrawFrame();
} // class
