/*
 * Holds per-surface data (the EGL surface, its holder and its pixel size), marking a missing
 * surface as EGL_NO_SURFACE rather than null.
 */
package valrarix._engine20;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Information about a Surface: its EGL surface, holder and size.
 */
public final class SurfaceState
{
	private EGLSurface surface;
	private SurfaceHolder holder;
	private int width;
	private int height;
			
	public SurfaceState()
	{
		surface = EGL10.EGL_NO_SURFACE;
	}
	
	/**
	 * Clears the surface and size but leaves the holder in place.
	 */
	public final void reset() 
	{
		surface = EGL10.EGL_NO_SURFACE;
		width = 0;
		height = 0;
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}	
	
	public final void setHolder(SurfaceHolder holder) {
		this.holder = holder;
	}

	public final void setSurface(EGLSurface surface) {
		this.surface = surface;
	}

	public final EGLSurface getSurface() {
		return surface;
	}

	public final SurfaceHolder getHolder() {
		return holder;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

}
