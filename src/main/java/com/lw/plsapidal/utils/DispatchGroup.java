/*
 * Count and runnable are guarded by the object's lock, but the runnable runs after that lock is
 * released, on whichever thread made the last leave().
 */
package com.lw.plsapidal.utils;

/**
 * Counts pending tasks: each enter() adds one, each leave() takes one away, and the runnable given
 * to notify() runs when a leave() brings the count back to zero.
 */
public class DispatchGroup {

    private int count;
    private Runnable runnable;

    public synchronized void enter() {
        count++;
    }

    public void leave() {
        // Reading the runnable under the lock and running it outside keeps a long or reentrant
        // runnable from holding the lock.
        Runnable toRun = null;
        synchronized (this) {
            count--;
            if (count == 0) {
                toRun = runnable;
            }
        }
        if (toRun != null) {
            toRun.run();
        }
    }

    /**
     * Overloads, rather than overrides, Object.notify(), since it takes a Runnable.
     */
    public synchronized void notify(Runnable runnable) {
        this.runnable = runnable;
    }
}
