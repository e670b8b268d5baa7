package com.almedor.sja_ma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Reads a StreamInfo in the background and hands it to its listener on the main thread. A null
 * result or a failure reaches the listener as onError; a cancelled task calls neither.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, StreamInfo> {
    private static final String TAG = "InfoTask";

    public interface Listener {
        void onInfoRead(StreamInfo streamInfo);

        void onError();
    }

    private final Listener listener;

    protected InfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the info for param on the worker thread; null or an exception means it could not be
     * read.
     */
    protected abstract StreamInfo read(P param) throws Exception;

    /**
     * The info made of the tags the retriever's source gives: artist, title and album joined by
     * " - ", or StreamInfo.empty() when it has none of them. The retriever is released.
     */
    protected static StreamInfo readTags(MediaMetadataRetriever retriever) {
        try {
            StringBuilder nowPlaying = new StringBuilder();
            int[] keys = {
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM
            };
            for (int key : keys) {
                String value = retriever.extractMetadata(key);
                if (value != null && value.trim().length() > 0) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying.append(" - ");
                    }
                    nowPlaying.append(value.trim());
                }
            }
            return nowPlaying.length() > 0
                ? new StreamInfo(nowPlaying.toString()) : StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "Could not release the retriever", e);
        }
    }

    @Override
    protected StreamInfo doInBackground(P... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        try {
            return read(params[0]);
        } catch (Exception e) {
            Log.w(TAG, "Could not read track info", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        if (isCancelled() || listener == null) {
            return;
        }
        if (result != null) {
            listener.onInfoRead(result);
        } else {
            listener.onError();
        }
    }
}
