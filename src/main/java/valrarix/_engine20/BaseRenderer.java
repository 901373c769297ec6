/*
 * Base wallpaper renderer that owns the RenderContext, tracks the surface size for the viewport
 * and aspect helpers, and exposes an EGL config chooser. initResources fills the context's meshes,
 * textures and shaders in that order with the context's gl, onSurfaceChanged and resetViewport
 * keep glViewport matched to the stored size, and subclasses supply render().
 */
package valrarix._engine20;

import android.content.Context;

/**
 * Base class for wallpaper renderers. Holds the render context and the current surface size.
 * */
public abstract class BaseRenderer {
	protected final RenderContext renderContext;
	/** Created by createRenderState() when the renderer is constructed */
	private final EglConfigChooser renderState = this.createRenderState();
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

	/** Initializes meshes, textures and shaders. Subclasses override this to create their static assets. */
	public void initResources() {
		renderContext.meshes.init( renderContext.gl );
		renderContext.textures.init( renderContext.gl );
		renderContext.shaders.init( renderContext.gl );
	} // void

	/** Adjusts the viewport and stores width and height for easy access */
	public final void onSurfaceChanged( int width, int height ) {
		// The stored size starts at 0 by 0, so a first call with 0 by 0 never sets the viewport.
		if( width != this.width || height != this.height ) { // Only react when the size has changed
			String message = "BaseRenderer.onSurfaceChanged( " + width + ", " + height + " )";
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
	protected EglConfigChooser createRenderState() { return new EglConfigChooser(); }
	
	public float getAspectBase() { return 1080f; }
	
	/**
	 * Returns the render state requirements
	 * */
	public final EglConfigChooser getRenderState() { return this.renderState; }
	
	/**
	 * Reinitializes the render context and resets the viewport to the full surface.
	 */
	public void resetViewport() {
		this.renderContext.initCapabilities();
		renderContext.gl.glViewport( 0, 0, this.width, this.height );
	}

	public final void setRunning(boolean running) { this.running = running; }
	
	public void onStart(){}
	public void onStop() {}
	public void onOffsetsChanged( float offsetX, float offsetY ) {}
	public abstract void render();
} // class
