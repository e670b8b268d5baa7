/*
 * Stand-in for the ad service's front: no ad service is rebuilt here and no ad is shown. It keeps
 * the calls the activity makes and leaves the ad container empty and hidden.
 */
package com.almedor.sja_ma;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public final class AdManager {

    private static WeakReference<LinearLayout> container;

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        container = new WeakReference<>(adLayout);
        resume();
    }

    public static void resume() {
        LinearLayout adLayout = container != null ? container.get() : null;
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }
}
