/*
 * STAND-IN for the EGL device behind javax.microedition.khronos.egl.EGL10, which these machines lack.
 * EGLContext.getEGL() makes a com.google.android.gles_jni.EGLImpl; android-all's EGLImpl binds a
 * native EGL library in its class init (_nativeClassInit), so off a device it throws
 * UnsatisfiedLinkError. Robolectric never loads javax.* classes in its sandbox, so EGLContext and
 * the EGLImpl it makes come from the plain class path, where no shadow reaches them: this class of
 * the same name takes android-all's place there by coming first on the class path (the tests' and
 * the start run's, never the app's).
 * It answers as a device with one display (EGL_DEFAULT_DISPLAY) and two configs would: RGBA8888 with
 * depth 24 and stencil 8, and RGB565 with depth 16, both for ES 1 and ES 2 windows. Every call
 * that the engine does not make (queries, pbuffers, pixmaps, waits and the rest) fails with
 * EGL_BAD_PARAMETER.
 * Contexts and surfaces are kept per handle with the thread they are current on; errors are kept
 * per thread. Nothing is drawn: a swap stands for no pixels. A native window is any object handed in
 * (a SurfaceHolder, a Surface): the class path's android classes are not the sandbox's, so it is not
 * looked into.
 */
package com.google.android.gles_jni;

import static javax.microedition.khronos.egl.EGL10.*;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final int EGL_OPENGL_ES_BIT = 1;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /** The configs' attributes, in the order eglChooseConfig sorts them (more colour bits first). */
    private static final int[][] CONFIG_ATTRIBS = {
        { EGL_CONFIG_ID, 1, EGL_BUFFER_SIZE, 32, EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8,
          EGL_ALPHA_SIZE, 8, EGL_DEPTH_SIZE, 24, EGL_STENCIL_SIZE, 8, EGL_SAMPLE_BUFFERS, 0, EGL_SAMPLES, 0,
          EGL_CONFIG_CAVEAT, EGL_NONE, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
          EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT },
        { EGL_CONFIG_ID, 2, EGL_BUFFER_SIZE, 16, EGL_RED_SIZE, 5, EGL_GREEN_SIZE, 6, EGL_BLUE_SIZE, 5,
          EGL_ALPHA_SIZE, 0, EGL_DEPTH_SIZE, 16, EGL_STENCIL_SIZE, 0, EGL_SAMPLE_BUFFERS, 0, EGL_SAMPLES, 0,
          EGL_CONFIG_CAVEAT, EGL_NONE, EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
          EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT | EGL_OPENGL_ES2_BIT },
    };

    /** A context or a surface: what it was made with and the thread it is current on. */
    private static final class Binding {
        final int config;
        final Object window;    // a window surface's native window
        Thread boundTo;
        boolean destroyed;      // deletion waits until it is no longer current
        EGLSurface draw, read;  // a context's surfaces while it is current

        Binding(int config, Object window) { this.config = config; this.window = window; }
    }

    private final EGLDisplay display = new EGLDisplayImpl(1);
    private final EGLConfig[] configs = new EGLConfig[CONFIG_ATTRIBS.length];
    private boolean initialized;
    private long nextHandle = 1;
    private final Map<EGLContext, Binding> contexts = new HashMap<>();
    private final Map<EGLSurface, Binding> surfaces = new HashMap<>();
    private final ThreadLocal<EGLContext> current = new ThreadLocal<>();
    private final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> EGL_SUCCESS);

    public EGLImpl() {
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new EGLConfigImpl(CONFIG_ATTRIBS[i][1]);
        }
    }

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return nativeDisplay == EGL_DEFAULT_DISPLAY ? display : EGL_NO_DISPLAY;
    }

    public synchronized boolean eglInitialize(EGLDisplay dpy, int[] majorMinor) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        initialized = true;
        if (majorMinor != null && majorMinor.length >= 2) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return ok();
    }

    public synchronized boolean eglTerminate(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        initialized = false;
        // Everything made on the display goes; what is current goes when it is released.
        for (Binding b : contexts.values()) b.destroyed = true;
        for (Binding b : surfaces.values()) b.destroyed = true;
        dropReleased();
        return ok();
    }

    public synchronized String eglQueryString(EGLDisplay dpy, int name) {
        return fail(EGL_BAD_PARAMETER, null);
    }

    public synchronized boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] out, int size, int[] count) {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglChooseConfig(EGLDisplay dpy, int[] spec, EGLConfig[] out, int size, int[] count) {
        if (!ready(dpy)) return false;
        if (count == null || count.length < 1 || (out != null && size < 0)) return fail(EGL_BAD_PARAMETER);
        for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL_NONE; i += 2) {
            if (attrib(0, spec[i]) == null) return fail(EGL_BAD_ATTRIBUTE);
        }
        int n = 0;
        for (int c = 0; c < configs.length; c++) {
            if (!matches(c, spec)) continue;
            if (out != null) {
                if (n >= size) break;
                out[n] = configs[c];
            }
            n++;
        }
        count[0] = n;
        return ok();
    }

    public synchronized boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
        if (!ready(dpy)) return false;
        int c = indexOf(config);
        if (c < 0) return fail(EGL_BAD_CONFIG);
        Integer v = attrib(c, attribute);
        if (v == null) return fail(EGL_BAD_ATTRIBUTE);
        value[0] = v;
        return ok();
    }

    public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share, int[] attribs) {
        if (!ready(dpy)) return EGL_NO_CONTEXT;
        int c = indexOf(config);
        if (c < 0) return fail(EGL_BAD_CONFIG, EGL_NO_CONTEXT);
        if (share != null && !EGL_NO_CONTEXT.equals(share) && live(contexts.get(share)) == null) {
            return fail(EGL_BAD_CONTEXT, EGL_NO_CONTEXT);
        }
        int version = 1;
        for (int i = 0; attribs != null && i + 1 < attribs.length && attribs[i] != EGL_NONE; i += 2) {
            if (attribs[i] != EGL_CONTEXT_CLIENT_VERSION) return fail(EGL_BAD_ATTRIBUTE, EGL_NO_CONTEXT);
            version = attribs[i + 1];
        }
        int bit = version == 1 ? EGL_OPENGL_ES_BIT : version == 2 ? EGL_OPENGL_ES2_BIT : 0;
        if (bit == 0 || (attrib(c, EGL_RENDERABLE_TYPE) & bit) == 0) return fail(EGL_BAD_MATCH, EGL_NO_CONTEXT);
        EGLContext context = new EGLContextImpl(nextHandle++);
        contexts.put(context, new Binding(c, null));
        ok();
        return context;
    }

    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object window, int[] attribs) {
        if (window == null) return fail(EGL_BAD_NATIVE_WINDOW, EGL_NO_SURFACE);
        for (Binding b : surfaces.values()) {
            if (b.window == window && !b.destroyed) return fail(EGL_BAD_ALLOC, EGL_NO_SURFACE); // one EGL surface per window
        }
        return createSurface(dpy, config, EGL_WINDOW_BIT, window);
    }

    public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribs) {
        return fail(EGL_BAD_PARAMETER, EGL_NO_SURFACE);
    }

    public synchronized EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object pixmap, int[] attribs) {
        return fail(EGL_BAD_PARAMETER, EGL_NO_SURFACE);
    }

    public synchronized boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object pixmap) {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        Thread me = Thread.currentThread();
        if (context == null || EGL_NO_CONTEXT.equals(context)) {
            if (!EGL_NO_SURFACE.equals(draw) || !EGL_NO_SURFACE.equals(read)) return fail(EGL_BAD_MATCH);
            release();
            return ok();
        }
        if (!initialized) return fail(EGL_NOT_INITIALIZED);
        Binding ctx = live(contexts.get(context));
        if (ctx == null) return fail(EGL_BAD_CONTEXT);
        Binding d = live(surfaces.get(draw));
        Binding r = live(surfaces.get(read));
        if (d == null || r == null) return fail(EGL_BAD_SURFACE);
        if (d.config != ctx.config || r.config != ctx.config) return fail(EGL_BAD_MATCH);
        for (Binding b : new Binding[] { ctx, d, r }) {
            if (b.boundTo != null && b.boundTo != me) return fail(EGL_BAD_ACCESS);
        }
        release();
        ctx.boundTo = d.boundTo = r.boundTo = me;
        ctx.draw = draw;
        ctx.read = read;
        current.set(context);
        return ok();
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return fail(EGL_BAD_PARAMETER, EGL_NO_CONTEXT);
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return fail(EGL_BAD_PARAMETER, EGL_NO_DISPLAY);
    }

    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return fail(EGL_BAD_PARAMETER, EGL_NO_SURFACE);
    }

    public synchronized boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) return false;
        EGLContext mine = current.get();  // a swap needs the surface to be this thread's draw surface
        if (mine == null || !contexts.get(mine).draw.equals(surface)) return fail(EGL_BAD_SURFACE);
        return ok();
    }

    public synchronized boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (!ready(dpy)) return false;
        Binding s = live(surfaces.get(surface));
        if (s == null) return fail(EGL_BAD_SURFACE);
        s.destroyed = true;
        dropReleased();
        return ok();
    }

    public synchronized boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (!ready(dpy)) return false;
        Binding ctx = live(contexts.get(context));
        if (ctx == null) return fail(EGL_BAD_CONTEXT);
        ctx.destroyed = true;
        dropReleased();
        return ok();
    }

    public synchronized boolean eglReleaseThread() {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglWaitGL() {
        return fail(EGL_BAD_PARAMETER);
    }

    public synchronized boolean eglWaitNative(int engine, Object bindTarget) {
        return fail(EGL_BAD_PARAMETER);
    }

    /** The error of this thread's last EGL call; reading it resets it to EGL_SUCCESS. */
    public int eglGetError() {
        int e = error.get();
        error.set(EGL_SUCCESS);
        return e;
    }

    private EGLSurface createSurface(EGLDisplay dpy, EGLConfig config, int type, Object window) {
        if (!ready(dpy)) return EGL_NO_SURFACE;
        int c = indexOf(config);
        if (c < 0) return fail(EGL_BAD_CONFIG, EGL_NO_SURFACE);
        if ((attrib(c, EGL_SURFACE_TYPE) & type) == 0) return fail(EGL_BAD_MATCH, EGL_NO_SURFACE);
        EGLSurface surface = new EGLSurfaceImpl(nextHandle++);
        surfaces.put(surface, new Binding(c, window));
        ok();
        return surface;
    }

    /** Makes nothing current on this thread. */
    private void release() {
        EGLContext mine = current.get();
        if (mine == null) return;
        Binding ctx = contexts.get(mine);
        ctx.boundTo = null;
        surfaces.get(ctx.draw).boundTo = null;
        surfaces.get(ctx.read).boundTo = null;
        ctx.draw = ctx.read = null;
        current.remove();
        dropReleased();
    }

    /** Forgets what was destroyed and is current nowhere. */
    private void dropReleased() {
        contexts.values().removeIf(b -> b.destroyed && b.boundTo == null);
        surfaces.values().removeIf(b -> b.destroyed && b.boundTo == null);
    }

    private static Binding live(Binding b) {
        return (b == null || b.destroyed) ? null : b;
    }

    private boolean ready(EGLDisplay dpy) {
        if (!display.equals(dpy)) return fail(EGL_BAD_DISPLAY);
        if (!initialized) return fail(EGL_NOT_INITIALIZED);
        return true;
    }

    private int indexOf(EGLConfig config) {
        for (int i = 0; i < configs.length; i++) {
            if (configs[i] == config) return i;
        }
        return -1;
    }

    private static Integer attrib(int config, int attribute) {
        int[] list = CONFIG_ATTRIBS[config];
        for (int i = 0; i < list.length; i += 2) {
            if (list[i] == attribute) return list[i + 1];
        }
        return null;
    }

    /** Sizes are minimums, the type masks must hold every bit asked for, the rest match exactly. */
    private static boolean matches(int config, int[] spec) {
        for (int i = 0; spec != null && i + 1 < spec.length && spec[i] != EGL_NONE; i += 2) {
            int want = spec[i + 1];
            if (want == EGL_DONT_CARE) continue;
            int have = attrib(config, spec[i]);
            switch (spec[i]) {
                case EGL_BUFFER_SIZE: case EGL_RED_SIZE: case EGL_GREEN_SIZE: case EGL_BLUE_SIZE:
                case EGL_ALPHA_SIZE: case EGL_DEPTH_SIZE: case EGL_STENCIL_SIZE:
                case EGL_SAMPLE_BUFFERS: case EGL_SAMPLES:
                    if (have < want) return false;
                    break;
                case EGL_SURFACE_TYPE: case EGL_RENDERABLE_TYPE:
                    if ((have & want) != want) return false;
                    break;
                default:
                    if (have != want) return false;
            }
        }
        return true;
    }

    private boolean fail(int code) {
        error.set(code);
        return false;
    }

    private <T> T fail(int code, T none) {
        error.set(code);
        return none;
    }

    private boolean ok() {
        error.set(EGL_SUCCESS);
        return true;
    }
}
