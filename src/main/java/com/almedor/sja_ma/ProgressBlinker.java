package com.almedor.sja_ma;

import android.os.Handler;

/**
 * Runs a blink step every blinkDelay ms while blinking is set. The owner starts it with
 * view.postDelayed(blinkRunnable, blinkDelay) and stops it with view.removeCallbacks.
 */
public class ProgressBlinker {

    public final Handler view = new Handler();
    public final long blinkDelay = 500L;
    public volatile boolean blinking;
    public final Runnable blinkRunnable;

    public ProgressBlinker(final Runnable step) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (blinking) {
                    view.postDelayed(this, blinkDelay);
                }
            }
        };
    }
}
