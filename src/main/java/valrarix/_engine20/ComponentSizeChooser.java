/*
 * Picks, from a list of EGL configurations, the one whose red, green, blue and alpha sizes are
 * nearest the requested ones, among configs whose depth and stencil sizes meet the requested
 * minimums. The constructor hands the same six sizes to the base class as an EGL attribute list
 * and also keeps them in fields. chooseConfig then scores each qualifying config by its summed
 * colour differences.
 */
package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Choose the configuration closest to the specified r,g,b,a sizes
 * that has at least the specified d,s sizes
 */
public class ComponentSizeChooser extends BaseConfigChooser {
	protected int red;
	protected int green;
	protected int blue;
	protected int alpha;
	protected int depth;
	protected int stencil;
	/**
	 * One-element out-array that every attribute query on this instance writes into and reads back
	 * from.
	 */
	private int[] configValue = new int[1];
	
	public ComponentSizeChooser( int r, int g, int b, int a, int d, int s ) {
		super(new int[] {
				EGL10.EGL_RED_SIZE, r,
                EGL10.EGL_GREEN_SIZE, g,
                EGL10.EGL_BLUE_SIZE, b,
                EGL10.EGL_ALPHA_SIZE, a,
                EGL10.EGL_DEPTH_SIZE, d,
                EGL10.EGL_STENCIL_SIZE, s,
                EGL10.EGL_NONE
        });
		
		this.red = r;
		this.green = g;
		this.blue = b;
		this.alpha = a;
		this.depth = d;
		this.stencil = s;
	}
	
	/**
     * Get a config attribute
     */
    private int getConfigAttrib(EGL10 egl,
            EGLDisplay display, EGLConfig config, int attribute ) {
        // A failed query reads as 0, so a config whose depth query fails passes the minimum check
        // only when the requested depth is 0.
        return egl.eglGetConfigAttrib(display, config, attribute, configValue)
                ? configValue[0]
                : 0;
    }
    
	// chooses *CLOSEST* config
	@Override
	public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs ) {
		EGLConfig winner = null;
		// Any delta under 1000 replaces the winner, and because the test is strict, ties keep the
		// earlier config. For example, asking for 8,8,8,8 and meeting a 5,6,5,0 config gives
		// 3+2+3+8 = 16.
		int bestDelta = 1000;
		for ( EGLConfig config: configs ) {
			
			int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			
			if ( (d >= this.depth) && (s >= this.stencil) ) {
				int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
				int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
				int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
				int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
				
				// k, sum the differences
				int delta = Math.abs(r - this.red);
				delta += Math.abs(g - this.green);
				delta += Math.abs(b - this.blue);
				delta += Math.abs(a - this.alpha);
				
				if ( delta < bestDelta ) {
					winner = config;
					bestDelta = delta;
				}
			}
		}
		
		// Null when configs is empty or no config meets both the depth and stencil minimums.
		return winner;
	}
}
