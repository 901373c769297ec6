/*
 * Manages one EGL display, config, context and window surface for GL rendering, with config
 * choice, context creation and surface creation done by the GLSurfaceView factory objects passed
 * in. start() lazily gets EGL, the default display, an initialized config and a context, reusing
 * whichever are already held. createSurface() then builds a window surface for a holder and makes
 * the context current. swapBuffers() presents frames, destroySurface() releases only the surface,
 * and finish() releases context and display; all are synchronized on the instance, so these steps
 * never interleave across threads.
 */
package valrarix._engine20;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * An EGL helper class.
 */
final class EglHelper 
{
	private EGL10 egl;
	private EGLDisplay display;
	private EGLSurface surface;
	private EGLContext context;
	/**
	 * Package-visible so callers can read the chosen config; once it is set, start() skips both
	 * display initialization and config choice.
	 */
	EGLConfig config;

	private GLSurfaceView.EGLConfigChooser configChooser;
	private GLSurfaceView.EGLContextFactory contextFactory;
	private GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory;
	/**
	 * May be null; when present, its GL object is returned by createSurface() in place of the
	 * context's own.
	 */
	private GlWrapper renderer; 
	
	public EglHelper(GLSurfaceView.EGLConfigChooser configChooser, GLSurfaceView.EGLContextFactory contextFactory, GLSurfaceView.EGLWindowSurfaceFactory surfaceFactory, GlWrapper renderer) 
	{
		this.configChooser = configChooser;
		this.contextFactory = contextFactory;
		this.surfaceFactory = surfaceFactory;
		this.renderer = renderer;
	}

	/**
	 * Needs start() to have run first, since it uses egl, display, config and context directly.
	 */
	public synchronized GL createSurface(SurfaceHolder holder)
	{
		if (surface != null && surface != EGL10.EGL_NO_SURFACE) 
		{
	        // old surface must be unbound before it is destroyed
	        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);	        
            surfaceFactory.destroySurface(egl, display, surface);
        }

        // A failed creation throws instead of leaving the helper without a surface.
        surface = surfaceFactory.createWindowSurface(egl, display, config, holder);
        if (surface == null || surface == EGL10.EGL_NO_SURFACE) 
        {
			throw new RuntimeException("createWindowSurface failed");
        }
        // A failed bind is only logged; the GL object is still returned.
        if (egl.eglMakeCurrent(display, surface, surface, context) == false)
        {
        	Log.v("GLWallpaperService", "ERROR: MakeCurrent failed!");
        }
        GL gl = context.getGL();
        if (renderer != null)
        	gl = renderer.getGL();
        return gl;
	}
	
	public synchronized void start()
	{
		if(egl == null)
            egl = (EGL10) EGLContext.getEGL();

        if (display == null) 
        {
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (display == null || display == EGL10.EGL_NO_DISPLAY) 
            {
    			throw new RuntimeException("eglGetDisplay failed");
            }
        }
        
        // Display initialization and config choice happen together, and only while no config is
        // held.
        if (config == null) 
        {
        	int[] version = new int[2];
    		if (egl.eglInitialize(display, version) == false || egl.eglGetError() == EGL10.EGL_BAD_DISPLAY || egl.eglGetError() == EGL10.EGL_NOT_INITIALIZED)
            {
    			throw new RuntimeException("initDisplay failed");
            }
            config = configChooser.chooseConfig(egl, display);
        }
        
        if (context == null) 
        {
            context = contextFactory.createContext(egl, display, config);
                    
            if (context == null || context == EGL10.EGL_NO_CONTEXT)
            {
            	throw new RuntimeException("createContext failed");
            }
	        if (egl.eglGetError() == EGL10.EGL_BAD_DISPLAY)
	        {
	        	throw new RuntimeException("createContext Bad Display");
	        }
	        if (egl.eglGetError() == EGL10.EGL_NOT_INITIALIZED)
	        {
	        	throw new RuntimeException("createContext EGL Not Initialized");
	        }
	        if (egl.eglGetError() == EGL10.EGL_BAD_CONFIG)
	        {
	        	throw new RuntimeException("createContext Bad Config");
	        }
	        if (egl.eglGetError() == EGL10.EGL_BAD_CONTEXT)
	        {
	        	throw new RuntimeException("createContext Bad Context");
	        }
	        if (egl.eglGetError() == EGL10.EGL_BAD_ATTRIBUTE)
	        {
	        	throw new RuntimeException("createContext Bad Attribute");
	        }
	        if (egl.eglGetError() == EGL10.EGL_BAD_ALLOC)
	        {
	        	throw new RuntimeException("createContext Bad Allocation");
	        }
        }
        
		// Forgets any earlier surface reference, so the next createSurface() neither unbinds nor
		// destroys one.
		surface = null;
	}
	
	public synchronized boolean swapBuffers()
	{
		egl.eglSwapBuffers(display, surface);
        // Returns true only when the error read after the swap is EGL_CONTEXT_LOST; any other
        // error gives false.
        return egl.eglGetError() == EGL11.EGL_CONTEXT_LOST;
	}
	
	public synchronized void destroySurface()
	{
		if (surface != null && surface != EGL10.EGL_NO_SURFACE) 
		{
	        // Unbinds first, as createSurface() does, so the surface is not current when it is
	        // destroyed.
	        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, display, surface);
            surface = null;
        }
	}

	public synchronized void finish()
	{
		if (context != null)
		{
			contextFactory.destroyContext(egl, display, context);
	        context = null;
	    }
	    if (display != null) 
	    {
	    	egl.eglTerminate(display);
	        display = null;
	    }
	}

}
