/*
 * Runs a fixed-rate loop on its own thread: run calls onFrame with the nanoseconds since the
 * previous frame began, then sleeps out the rest of a 1/60-second frame. Other threads call
 * setPaused and halt. The volatile flags and pauseLock carry those requests into run, which checks
 * them only at the top of each iteration, so they take effect after the current frame.
 */
package valrarix._engine20;

/***************************************************************************
 * GameLoopThread
 *
 * A simple routine for setting up a game loop.
 ***************************************************************************/
abstract public class GameLoopThread extends Thread
{
    private volatile boolean stopRequested = false;
    private volatile boolean paused        = false;
    private final Object pauseLock = new Object();
    private double frameSeconds = 1.0 / 60.0;
    private long frameNanos = (long)(frameSeconds * 1E+9);
    
    
    /***********************************************************************
     * constructor
     ***********************************************************************/
    public GameLoopThread(String name) {
        super(name);
    }
    
    
    /***********************************************************************
     * halt
     ***********************************************************************/
    final public synchronized void halt() {
        // Unpausing wakes a run loop parked in pauseLock.wait so it can see the stop flag. join
        // then waits for run to return, so halt must be called from a thread other than this one.
        this.stopRequested = true;
        this.setPaused(false);
        try { this.join(); }
        catch (InterruptedException e) { }
    }
    
    
    /***********************************************************************
     * onFrame
     *   Abstract method that should be overridden to handle the start of a
     *   frame.
     ***********************************************************************/
    abstract protected void onFrame(long nanos);
    
    
    /***********************************************************************
     * setPaused
     ***********************************************************************/
    final public void setPaused(boolean pause) {
        // notifyAll is needed only on unpause, to wake the wait in run.
        if (pause != this.paused) {
            synchronized (this.pauseLock) {
                this.paused = pause;
                if (!pause)
                    this.pauseLock.notifyAll();
            }
        }
    }
    
    
    /***********************************************************************
     * run
     ***********************************************************************/
    @Override
    public final void run() {
        this.stopRequested = false;
        this.paused = false;
        
        long targetTime = System.nanoTime();
        while (!this.stopRequested) {
            //Handle pause
            synchronized (this.pauseLock) {
                while (this.paused) {
                    try {
                        this.pauseLock.wait();
                    } catch (InterruptedException ex) { }
                }
            }
            
            //Pass the time delta to the frame event
            long now = System.nanoTime();
            // The first delta is the time since run began; later ones span frame start to frame
            // start.
            this.onFrame(now - targetTime);
            
            //Sleep if there's time remaining in the frame   
            long sleepMillis = (this.frameNanos - (System.nanoTime() - now)) / 1000000;
            // Sleep time is the frame length minus the time onFrame took, truncated to
            // milliseconds. A 5 ms frame gives (16,666,666 - 5,000,000) / 1,000,000 = 11 ms; a
            // frame that overruns gets no sleep.
            if (sleepMillis > 0 && !this.stopRequested) {
                try {
                    sleep(sleepMillis);
                    targetTime = now;
                } catch (InterruptedException e) { }
            }
            targetTime = now;
        }
    }
}
