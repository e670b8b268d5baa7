package com.almedor.sja_ma;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's screens, by their index in activity_000_classes.
 */
public final class ActivityLabels {

    private ActivityLabels() {
    }

    /**
     * The label the manifest gives the activity at index, or the app's name when the index is
     * out of range or the activity is unknown.
     */
    public static String getLabel(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classes[index]);
                return context.getPackageManager().getActivityInfo(name, 0)
                        .loadLabel(context.getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
