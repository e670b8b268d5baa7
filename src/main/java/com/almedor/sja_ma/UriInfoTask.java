/*
 * Chooses how MediaMetadataRetriever is given the URI according to its scheme, then hands the
 * retriever to the inherited readTags to build the StreamInfo.
 */
package com.almedor.sja_ma;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its URI: a remote http(s) file or a local path.
 */
public class UriInfoTask extends InfoTask<String> {

    public UriInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo read(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String scheme = Uri.parse(uri).getScheme();
        try {
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else if ("file".equalsIgnoreCase(scheme)) {
                retriever.setDataSource(Uri.parse(uri).getPath());
            } else {
                retriever.setDataSource(uri);
            }
        } catch (RuntimeException e) {
            release(retriever);
            throw e;
        }
        return readTags(retriever);
    }
}
