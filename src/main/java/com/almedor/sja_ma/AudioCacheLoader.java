/*
 * Runs on the IntentService's single worker thread, one request at a time: it loads one cache
 * file, registers the resulting map with AudioCacheService, and reports the outcome by local
 * broadcast. The result goes in the action's suffix, and the extras echo the file name and the
 * caller's flag.
 */
package com.almedor.sja_ma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.almedor.sja_ma.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
        // Defaults to false when the request lacks it; the loader only passes it back to the
        // listener.
        broadcast.putExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
