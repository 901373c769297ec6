/*
 * STAND-IN for android-all's EGLContextImpl, beside the EGLImpl stand-in (see there why these come
 * first on the test and start class path). android-all's constructor makes the context's GL10
 * binding, a GLImpl, whose class init is native: EGL10's own EGL_NO_CONTEXT is such an object, so
 * touching EGL10 throws UnsatisfiedLinkError off a device. Here the GLImpl is made on the first
 * getGL() instead; everything else is android-all's class as it is.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    private GLImpl mGLContext;
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public synchronized GL getGL() {
        if (mGLContext == null) mGLContext = new GLImpl();
        return mGLContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EGLContextImpl that = (EGLContextImpl) o;
        return mEGLContext == that.mEGLContext;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (int) (mEGLContext ^ (mEGLContext >>> 32));
        return result;
    }
}
