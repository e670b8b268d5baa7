package com.almedor.sja_ma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packed in the app's assets. The descriptor is closed when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo read(AssetFileDescriptor afd) throws IOException {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            } catch (RuntimeException e) {
                release(retriever);
                throw e;
            }
            return readTags(retriever);
        } finally {
            afd.close();
        }
    }
}
