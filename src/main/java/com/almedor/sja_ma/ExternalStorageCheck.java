package com.almedor.sja_ma;

import android.os.Environment;

import java.io.File;

public class ExternalStorageCheck {

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when storage is available and the cache folder exists or can be made.
     */
    public static boolean isEnabled() {
        if (!isAvailable()) {
            return false;
        }
        File dir = new File(AudioCacheMap.EMPTY.getBaseDir());
        return dir.isDirectory() || dir.mkdirs();
    }
}
