package com.almedor.sja_ma;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache records of one cache file, by URI. Every method may be called from any thread. A
 * change of a record's status or downloaded flag is told to statusCallback, outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String mapKey, String path, boolean success);
    }

    /**
     * A map that holds nothing, for readers that have no map at hand.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    public volatile DeleteListener deleteListener;
    public volatile StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes the other map's records. Where both hold a key, the other's record wins unless only
     * this one's file is downloaded.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.pinned || entry.getValue().pinned) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the record, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            tell(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.Status status;
        synchronized (this) {
            CacheItem item = getOrAdd(key);
            if (item.pinned == downloaded) {
                return;
            }
            item.pinned = downloaded;
            status = item.status;
        }
        tell(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setProgress(String key, int ms) {
        getOrAdd(key).progress = ms;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    /**
     * The record's file as a path on storage, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath.length() > 0 ? toStoragePath(item.filePath) : "";
    }

    /**
     * The path of the record's downloaded file, or "" when it is not downloaded or its file is
     * gone.
     */
    public String getDownloadedPath(String key) {
        String path = isDownloaded(key) ? getPath(key) : "";
        return path.length() > 0 && new File(path).isFile() ? path : "";
    }

    public synchronized void setPath(String key, String path) {
        getOrAdd(key).filePath = path != null ? path : "";
    }

    /**
     * A file in the cache folder named after the URI, keeping the extension of its last segment.
     */
    public String createPath(String key) {
        String extension = "";
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = name.substring(dot);
        }
        return getBaseDir() + "/"
            + UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))) + extension;
    }

    public String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Android/data/com.almedor.sja_ma/files/audio_cache";
    }

    /**
     * A stored file path as a path on storage: an absolute one stays, a relative one is taken
     * from the cache folder.
     */
    static String toStoragePath(String filePath) {
        return new File(filePath).isAbsolute() ? filePath
            : EMPTY.getBaseDir() + "/" + filePath;
    }

    /**
     * Reads a map written by save from the app's private file. Throws FileNotFoundException when
     * there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version in " + filename);
                }
                AudioCacheMap map = new AudioCacheMap(null);
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = new CacheItem();
                    String key = in.readUTF();
                    item.filePath = in.readUTF();
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                    item.pinned = in.readBoolean();
                    item.progress = in.readInt();
                    map.items.put(key, item);
                }
                return map;
            }
        }
    }

    /**
     * Writes the map to the app's private file. Loads and saves of any file take turns.
     */
    void save(Context context, String filename) throws IOException {
        synchronized (AudioCacheMap.class) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.filePath);
                        out.writeUTF(item.status.name());
                        out.writeBoolean(item.pinned);
                        out.writeInt(item.progress);
                    }
                }
            }
        }
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void tell(String key, CacheItem.Status status) {
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.setStatus(key, status);
        }
    }
}
