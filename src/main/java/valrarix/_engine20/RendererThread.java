/*
 * Owns the EGL display, context and window surface, and runs the render loop on its own thread,
 * calling back into BaseRenderer to draw. Each pass waits while paused. Then, holding bindLock, it
 * creates a context or window surface if one is missing, makes them current together, runs the
 * host's setup once per new context, and draws at most one frame, paced by the host's maximum
 * frequency. Surface changes from other threads take bindLock, which the loop holds for its whole
 * pass, so they wait for the frame in progress. requestExit ends the loop and waits for EGL
 * teardown.
 */
package valrarix._engine20;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/***************************************************************************
 * RendererThread
 *
 * Handles the rendering loop.
 ***************************************************************************/
public final class RendererThread extends Thread {
    /**
     * Static, so every instance shares one EGL handle and default display; run terminates that
     * display when it exits.
     */
    private static final EGL10 egl = (EGL10)EGLContext.getEGL();
    private static final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    private static final int[] contextAttribs = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
    
    
    /**
     * Starts true, so run parks until resumeRendering is called.
     */
    private boolean paused = true;
    private boolean finished = false;
    private EGLConfig config;
    private SurfaceState renderSurface; 
    private final BaseRenderer host;
    
    
    /**
     * bindLock guards renderSurface and the EGL work in run; lock guards paused and carries its
     * wake-ups.
     */
    private final Object bindLock = new Object();
    private final Object lock = new Object();
    
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLContext currentContext = EGL10.EGL_NO_CONTEXT;
    private EGLContext initializedContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface currentSurface = EGL10.EGL_NO_SURFACE;
    
    
    /***********************************************************************
     * construct
     ***********************************************************************/
    public RendererThread(BaseRenderer host) {
        super(RendererThread.class.getName());
        this.host = host;
    }
    
    
    /***********************************************************************
     * pause
     *   Requests that the rendering loop pause.
     ***********************************************************************/
    public void pause() {
        Utility.trace();
        // Only the flag is set. The loop notices it at the start of its next pass, and pause
        // returns without waiting for that.
        synchronized (lock) {
            this.paused = true;
            return;
        }
    }
    
    public void onSurfaceDestroyed(SurfaceState surface) {
        Utility.trace();
 
        //Stop updates while surface is destroyed
        if (surface == this.renderSurface) {
            // The current render surface is detached and destroyed under bindLock, which waits out
            // any frame in progress. The earlier running state is then restored.
            boolean unpause = !this.paused;
            this.pause();
            
            synchronized (bindLock) {
                this.renderSurface = null;
                egl.eglDestroySurface(display, surface.getSurface());
            }
            
            if (unpause)
                this.resumeRendering();
        } else
            egl.eglDestroySurface(display, surface.getSurface());
        
        // reset is called on every destroyed surface, whether it was current or not.
        surface.reset();
    }
    
    
    /***********************************************************************
     * resume
     *   Resumes the rendering loop.
     ***********************************************************************/
    public void resumeRendering() {
        Utility.trace();
        synchronized (lock) {
            this.paused = false;
            lock.notifyAll();
        }
    }
    
    
    /***********************************************************************
     * setSurface
     ***********************************************************************/
    public void setSurface(SurfaceState newSurface) {
        // Uses the same pause, swap under bindLock, resume pattern as onSurfaceDestroyed. The EGL
        // surface itself is created later by run, once the holder has a size.
        boolean unpause = !this.paused;
        this.pause();
        
        synchronized (this.bindLock) {
            this.renderSurface = newSurface;
        }
        
        if (unpause)
            this.resumeRendering();
    }
    
    
    /***********************************************************************
     * requestExit
     ***********************************************************************/
    public void requestExit() {
        Utility.trace();
        // resumeRendering wakes a loop parked in the pause wait so it can see finished. join then
        // waits for EGL teardown, so this must be called from another thread.
        this.finished = true;
        this.resumeRendering();
        
        //Wait to finish
        try {
            this.join();
        } catch (InterruptedException e) {}
        
        Utility.trace();
    }
    
    /***********************************************************************
     * run
     ***********************************************************************/
    @Override
    public void run() {
        int[] version = new int[2];
        
        //Verify handle
        if (RendererThread.egl == null)
            throw new RuntimeException("Invalid EGL handle");
        if (RendererThread.display == null || EGL10.EGL_NO_DISPLAY == display)
            throw new RuntimeException("Invalid EGL display");
        
        //Initialize EGL
        RendererThread.egl.eglInitialize(RendererThread.display, version);
        // The host's render state picks the config, which is reused for every context and window
        // surface created later.
        this.config = this.host.getRenderState().chooseConfig(RendererThread.egl, RendererThread.display);
        long lastRenderTime = 0;
        
        //Main loop; it ends below, after the clean-up, once finished is seen
        while (true) {
            //Pause
            synchronized (this.lock) {
                // host.onPause runs before every wait, including after a wakeup that leaves paused
                // set; onResume runs once the flag is cleared.
                while (this.paused) {
                    this.host.onPause();
                    try {
                        Utility.trace();
                        this.lock.wait();
                    } catch (InterruptedException e) { }
                    
                    if (!this.paused) {
                        Utility.trace();
                        this.host.onResume();
                    }
                }
            }
            
            
            //Hold the bind lock while creating, binding and drawing.
            synchronized (this.bindLock) {
                //Create context when necessary.
                if (EGL10.EGL_NO_CONTEXT == this.eglContext && !this.finished) {
                    // contextAttribs requests an OpenGL ES 2 context. If creation fails,
                    // eglContext stays empty and creation is retried on the next pass.
                    EGLContext newCtx = RendererThread.egl.eglCreateContext(display, this.config, EGL10.EGL_NO_CONTEXT, contextAttribs);
                    int errorCode = RendererThread.egl.eglGetError();
                    if (EGL10.EGL_NO_CONTEXT != newCtx && null != newCtx && EGL10.EGL_SUCCESS == errorCode) {
                        Utility.trace();
                        this.eglContext = newCtx;
                    }
                }
                
                //Create surface when necessary.
                if ( this.renderSurface != null &&
                     this.renderSurface.getHolder() != null &&
                     this.renderSurface.getWidth() > 0 &&
                     this.renderSurface.getHeight() > 0 &&
                     EGL10.EGL_NO_SURFACE == this.renderSurface.getSurface() &&
                     !this.finished) {
                    // A window surface is created only for a render surface that has a holder, a
                    // positive size and no EGL surface yet. Failures are retried on later passes.
                    EGLSurface newSurface = RendererThread.egl.eglCreateWindowSurface(RendererThread.display,
                                                                                      this.config,
                                                                                      this.renderSurface.getHolder(),
                                                                                      null);
                    int errorCode = RendererThread.egl.eglGetError();
                    if (EGL10.EGL_NO_SURFACE != newSurface && null != newSurface && EGL10.EGL_SUCCESS == errorCode) {
                        Utility.trace();
                        this.renderSurface.setSurface(newSurface);
                    }
                }
                
                //Clean up if requested
                if (this.finished) {
                    // host.initResources is called only if a context is current. The break
                    // releases bindLock and goes on to destroy the context.
                    if (EGL10.EGL_NO_CONTEXT != this.currentContext)
                        this.host.initResources();
                    break;
                }
                
                //Update surface and context states
                EGLSurface newSurface = (null == this.renderSurface) ? EGL10.EGL_NO_SURFACE : this.renderSurface.getSurface();
                // Context and surface are made current together or not at all: if either is
                // missing, the result is no context and no surface.
                EGLContext newContext = (EGL10.EGL_NO_CONTEXT == this.eglContext || EGL10.EGL_NO_SURFACE == newSurface)
                        ? EGL10.EGL_NO_CONTEXT
                        : this.eglContext;
                newSurface = (EGL10.EGL_NO_CONTEXT == newContext) ? EGL10.EGL_NO_SURFACE : newSurface;

                boolean contextChange = (newContext != this.currentContext);
                boolean surfaceChange = (newSurface != this.currentSurface);
                // eglMakeCurrent runs only when something changes, and the current fields move
                // only if it succeeds, so a failed switch is retried on the next pass.
                if ((contextChange || surfaceChange) &&
                    RendererThread.egl.eglMakeCurrent(RendererThread.display, newSurface, newSurface, newContext)) {
        
                    Utility.trace();
                    
                    
                    this.currentContext = newContext;
                    this.currentSurface = newSurface;
                }
                    
                //Initialize rendering
                if (EGL10.EGL_NO_CONTEXT != this.currentContext && this.currentContext != this.initializedContext) {
                    this.host.onSurfaceChanged(this.renderSurface.getWidth(), this.renderSurface.getHeight());
                    Utility.trace();
                    this.host.onContextCreated();
                    Utility.trace();
                    this.initializedContext = this.currentContext;
                }
                
                //Draw a frame.
                if (EGL10.EGL_NO_SURFACE != this.currentSurface && !this.finished && this.renderSurface != null) {
                    // The frame period in nanoseconds is 1/getRenderFrequencyMax seconds. For
                    // example, a value of 30 gives about 33,333,333 ns.
                    long desired = (long)(1.f / this.host.getRenderFrequencyMax() * 1E9);
                    // lastRenderTime starts at 0, so the first frame draws at once. Adding elapsed
                    // sets it to the moment of this check.
                    long elapsed = System.nanoTime() - lastRenderTime;
                    
                    // If the frame period has not passed, nothing is drawn and the loop starts its
                    // next pass straight away.
                    if (elapsed >= desired) {
                        lastRenderTime += elapsed;
                        int threadWidth = this.renderSurface.getWidth();
                        int threadHeight = this.renderSurface.getHeight();
                        // A resize seen on the surface but not yet on the host is forwarded to the
                        // host before drawing.
                        if (this.host.getWidth() != threadWidth ||
                            this.host.getHeight() != threadHeight)
                            this.host.onSurfaceChanged(threadWidth, threadHeight);
                        
                        this.host.drawFrame();
                        if (!RendererThread.egl.eglSwapBuffers(RendererThread.display, this.currentSurface)) {
                            int errorCode = RendererThread.egl.eglGetError();
                            // A lost context clears both context fields, so the next pass creates
                            // a new context and the host reinitializes.
                            if (EGL11.EGL_CONTEXT_LOST == errorCode) {
                                this.eglContext = EGL10.EGL_NO_CONTEXT;
                                this.currentContext = EGL10.EGL_NO_CONTEXT;
                            }
                        }
                    
                        //Sleep for the rest of the frame. Skip if falling behind.
                        elapsed = System.nanoTime() - lastRenderTime;
                        // The remaining time is converted to milliseconds, half a millisecond is
                        // subtracted, and the result is truncated. Desired 33,333,333 ns with
                        // 10,000,000 ns used gives 23.33 - 0.5, so 22 ms. The sleep happens while
                        // holding bindLock.
                        int leftover = (int)((desired - elapsed) * 1e-6 - 0.5);
                        if (leftover > 0) {
                            try { sleep(leftover); } catch (InterruptedException e) { }
                        }
                    }
                }
            }
        }
        
        //Destroy context if necessary
        if (EGL10.EGL_NO_CONTEXT != this.eglContext) {
            // The context is destroyed once the loop ends, and then the shared display is
            // terminated.
            RendererThread.egl.eglDestroyContext(RendererThread.display, this.eglContext);
            this.eglContext = EGL10.EGL_NO_CONTEXT;
        }
        
        RendererThread.egl.eglTerminate(RendererThread.display);
    }
}
