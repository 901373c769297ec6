/*
 * Maps EGL error codes to their constant names and holds an Android SurfaceHolder with the EGL
 * surface made for it. The EGL surface starts as EGL_NO_SURFACE and returns to it on destroy, so
 * callers can compare against that constant to see whether a surface is live.
 */
package valrarix._engine20;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLUtil {
	
	/**
	 * Codes with no case fall to the default and print in lowercase hex, so 255 gives "Unknown
	 * (ff)".
	 */
	public static String getErrorString(int error) {
		switch (error) {
			case EGL10.EGL_SUCCESS:
				return "EGL_SUCCESS";
			case EGL10.EGL_NOT_INITIALIZED:
				return "EGL_NOT_INITIALIZED";
			case EGL10.EGL_BAD_ACCESS:
				return "EGL_BAD_ACCESS";
			case EGL10.EGL_BAD_ALLOC:
				return "EGL_BAD_ALLOC";
			case EGL10.EGL_BAD_ATTRIBUTE:
				return "EGL_BAD_ATTRIBUTE";
			case EGL10.EGL_BAD_CONTEXT:
				return "EGL_BAD_CONTEXT";
			case EGL10.EGL_BAD_CONFIG:
				return "EGL_BAD_CONFIG";
			case EGL10.EGL_BAD_CURRENT_SURFACE:
				return "EGL_BAD_CURRENT_SURFACE";
			case EGL10.EGL_BAD_DISPLAY:
				return "EGL_BAD_DISPLAY";
			case EGL10.EGL_BAD_SURFACE:
				return "EGL_BAD_SURFACE";
			case EGL10.EGL_BAD_MATCH:
				return "EGL_BAD_MATCH";
			case EGL10.EGL_BAD_PARAMETER:
				return "EGL_BAD_PARAMETER";
			case EGL10.EGL_BAD_NATIVE_PIXMAP:
				return "EGL_BAD_NATIVE_PIXMAP";
			case EGL10.EGL_BAD_NATIVE_WINDOW:
				return "EGL_BAD_NATIVE_WINDOW";
			// This one constant comes from EGL11, not EGL10.
			case EGL11.EGL_CONTEXT_LOST:
				return "EGL_CONTEXT_LOST";
			default:
				return String.format("Unknown (%x)", error);
		}
	}
	
	/**
	 * The SurfaceHolder and the EGL surface are set separately, and neither setter changes the
	 * other.
	 */
	public static final class EGLSurfaceHolder {
		private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
		private SurfaceHolder surface;
		
        public void onEGLSurfaceCreated(EGLSurface sfc) {
        	eglSurface = sfc;
        }

        /**
         * Only resets the field; it does not release the EGL surface.
         */
        public void onEGLSurfaceDestroyed() {
        	eglSurface = EGL10.EGL_NO_SURFACE;
        }

        public EGLSurface getEGLSurface() {
        	return eglSurface;
        }
		
		public void setSurface(SurfaceHolder surface) {
			this.surface = surface;
		}
		public SurfaceHolder getSurface() { return surface; }

	}

}
