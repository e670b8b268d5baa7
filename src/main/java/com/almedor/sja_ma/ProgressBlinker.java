package com.almedor.sja_ma;

import android.os.Handler;

/**
 * Runs a blink step every blinkDelay ms while blinking is set. The owner starts it with
 * handler.postDelayed(blinkRunnable, blinkDelay) and stops it with handler.removeCallbacks.
 */
public class ProgressBlinker {

    public final Handler handler = new Handler();
    public final long blinkDelay = 500L;
    public volatile boolean blinking;
    public final Runnable blinkRunnable;

    public ProgressBlinker(final Runnable step) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (blinking) {
                    handler.postDelayed(this, blinkDelay);
                }
            }
        };
    }
}
