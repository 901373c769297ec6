package valrarix._engine20;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for every config that meets a spec, then lets the subclass pick one of them.
 * The spec also asks for OpenGL ES 2 rendering, since RendererThread makes an ES 2 context on the
 * config chosen.
 */
public abstract class BaseConfigChooser {
	protected final int[] configSpec;
	
	public BaseConfigChooser( int[] configSpec ) {
		// The spec ends with EGL_NONE: the ES 2 pair goes in its place and EGL_NONE after it.
		int n = configSpec.length - 1;
		this.configSpec = new int[n + 3];
		System.arraycopy( configSpec, 0, this.configSpec, 0, n );
		this.configSpec[n] = EGL10.EGL_RENDERABLE_TYPE;
		this.configSpec[n + 1] = EGL14.EGL_OPENGL_ES2_BIT;
		this.configSpec[n + 2] = EGL10.EGL_NONE;
	}
	
	/**
	 * Asks for the number of matching configs first, then for the list, and hands the list on.
	 */
	public EGLConfig chooseConfig( EGL10 egl, EGLDisplay display ) {
		int[] count = new int[1];
		if ( !egl.eglChooseConfig( display, this.configSpec, null, 0, count ) || count[0] <= 0 ) {
			throw new IllegalArgumentException( "No EGL config matches the spec" );
		}
		
		EGLConfig[] configs = new EGLConfig[count[0]];
		if ( !egl.eglChooseConfig( display, this.configSpec, configs, configs.length, count ) ) {
			throw new IllegalArgumentException( "eglChooseConfig failed" );
		}
		return chooseConfig( egl, display, configs );
	}
	
	public abstract EGLConfig chooseConfig( EGL10 egl, EGLDisplay display, EGLConfig[] configs );
}
