/*
 * Runs a task once after a given delay with no reset, on the Handler of the thread that built it.
 * The constructor arms it, reset restarts the delay, and dismiss cancels it and drops the handler
 * so later resets do nothing.
 */
package eu.dranotro.android.neutralizer.controller;

import android.os.Handler;

public class IdlenessTimer {

    private final Runnable runnable;
    private final long time;
    private Handler handler = new Handler();

    public IdlenessTimer(long milis, Runnable runnable) {
        this.time = milis;
        this.runnable = runnable;

        reset();
    }

    public void reset() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, time);
        }
    }

    public void dismiss() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }
    }
}
