package com.almedor.sja_ma;

/**
 * The cache record of one URI: where its downloaded file lives, what is happening to it, whether
 * the file is downloaded (pinned), and the stored play position in milliseconds.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    public String filePath = "";
    public Status status = Status.NONE;
    public boolean pinned;
    public int progress;

    /**
     * A fresh record with no file, status NONE, not pinned and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = filePath;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
