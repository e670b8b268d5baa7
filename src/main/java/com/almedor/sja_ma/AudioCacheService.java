/*
 * Runs an on-device cache of audio downloads for one current cache file. It starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater through intents, and learns how each
 * ended from local broadcasts. Four inner receivers turn those broadcasts into updates of the
 * active AudioCacheMap and into AudioCache.broadcast.* events for the rest of the app. A static
 * registry maps cache filenames to map instances so a map can be found by name. Each download
 * started here adds its URI to a pending set and raises a counter; when the counter drops back to
 * zero, the map is saved if it changed and the service leaves the foreground. The receivers are
 * registered in onCreate and removed in onDestroy, which also starts a final save.
 */
package com.almedor.sja_ma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients that bind get a ServiceBinder wrapping this instance and can call its methods directly.
 * Clients that start it send one of the AudioCache.action.* intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements StatusListener {

    /**
     * Set in onCreate. It creates the channel on Android O and later, and it posts progress
     * updates under the same id that startForeground uses, so each update replaces the foreground
     * notification.
     */
    private NotificationManager notificationManager;

    /**
     * Handles results from AudioCacheUpdater, which records a finished download in a cache file
     * other than the current one. Only SAVED produces a DOWNLOADED broadcast. CANCELLED and ERROR
     * only settle the pending set and the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.almedor.sja_ma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.sja_ma.extra.KEY");
                // A missing or empty key is ignored, so such a broadcast changes no state.
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.almedor.sja_ma.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.almedor.sja_ma.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.sja_ma.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // When the sender has cancelled the PendingIntent, the exception
                                // is swallowed so the bookkeeping below still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter is decremented only for a key still in the pending set. A
                    // repeated SAVED for the same key finds it already removed and cannot
                    // decrement a second time.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                // The set is dropped when it empties; isPending treats null as
                                // empty and addPending recreates it.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        
                        --activeDownloads;
                        // The counter is clamped at zero, because URIs can enter the pending set
                        // without raising it (see DOWNLOADING). When the last download ends,
                        // unsaved changes are written and stopForeground(true) removes the
                        // notification.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else{
                        // A key that is not pending is still broadcast, so listeners learn its
                        // path.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.almedor.sja_ma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.almedor.sja_ma.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.almedor.sja_ma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.almedor.sja_ma.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        --activeDownloads;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each broadcast carries the cache filename that was current
     * when the download started. For that file, the broadcast always applies. For any other file,
     * it applies to the current map only if that map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.almedor.sja_ma.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current, then "b" becomes current.
            // DOWNLOADED then arrives with "a", isCurrentFilename is false, and unless b's map
            // holds the URI, only the handoff to AudioCacheUpdater below runs.
            boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if("com.almedor.sja_ma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.contains(fromUri))){
                    String path = intent.getStringExtra("com.almedor.sja_ma.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // The URI joins the pending set without raising activeDownloads; later
                    // decrements rely on the clamp at zero.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if("com.almedor.sja_ma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFilename || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.almedor.sja_ma.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.almedor.sja_ma.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.sja_ma.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before the URI is removed below, or it would be false
                        // for any other file. For the current file the counter is decremented even
                        // when the URI was never pending.
                        boolean isPendingFromUri = isCurrentFilename || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if(isPendingFromUri) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map holds the URI, so such a download is
                    // recorded both in the current map above and in its own cache file.
                    if(!isCurrentFilename) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.almedor.sja_ma.extra.TO_PATH");
                        // All three values must be non-empty, otherwise the result is not recorded
                        // in the other file.
                        if(audioCacheFilename != null && audioCacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.almedor.sja_ma.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                                    AudioCacheService.this.getApplicationContext(),
                                                                    AudioCacheUpdater.class);
                            if(intent != null) {
                                // Every extra of the downloader broadcast is copied first,
                                // including any autoplay extras; the three puts below then add or
                                // overwrite the filename, KEY and PATH.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.almedor.sja_ma.extra.AUDIO_CACHE_FILENAME",
                                                        audioCacheFilename);
                            updaterIntent.putExtra("com.almedor.sja_ma.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.almedor.sja_ma.extra.PATH", path);
                            // ContextCompat starts it as a foreground service on Android O and
                            // later, and as a plain started service before that.
                            android.support.v4.content.ContextCompat.startForegroundService(
                                                         AudioCacheService.this,
                                                         updaterIntent
                                                         );
                        }
                    }
                }
            }
            else if("com.almedor.sja_ma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.almedor.sja_ma.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.almedor.sja_ma.extra.TOTAL_BYTES", 0);
                    String basePath;
                    String path = intent.getStringExtra("com.almedor.sja_ma.extra.TO_PATH");
                    // Only the file name is shown. For example, "/x/audio/track.mp3" becomes
                    // "track.mp3". A path with no '/' is cut at the last '\\'. A path with neither
                    // separator is shown whole, and a missing path shows an empty text.
                    if(path != null) {
                        basePath = path;
                        int pos = basePath.lastIndexOf('/');
                        if(pos < 0) {
                            pos = basePath.lastIndexOf('\\');
                        }
                        if(pos >= 0) {
                            basePath = basePath.substring(pos + 1);
                        }
                    }
                    else {
                        basePath = "";
                    }
                    // The one shared builder is changed in place for each update. The long byte
                    // counts are narrowed to int for the progress bar.
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(basePath)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            else if("com.almedor.sja_ma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
                // A cancel from the downloader sets the item status but sends no AudioCache
                // broadcast of its own from here.
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.almedor.sja_ma.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.almedor.sja_ma.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is forwarded as is; otherwise listeners get
                    // the generic error with an empty FILE extra.
                    if(error != null && error.length() > 0) {
                        broadcastError(error);
                    }
                    else {
                        broadcastGenericError();
                    }
                    if(isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save named in savingFilename counts; results for
     * any other name, such as a save that a later one replaced, are ignored. On every outcome it
     * clears savingFilename and starts a queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.almedor.sja_ma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // hasPendingChanges stays true and the next saveIfChanged tries again. It
                    // takes the time the save started, so changes made meanwhile stay pending.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // startLoad already clears the queue when it starts that name; the next
                        // line also clears it when startLoad skipped the name because the same
                        // file was already loading.
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if("com.almedor.sja_ma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
            else if("com.almedor.sja_ma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if(queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        startLoad(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, a file other than the current one
     * is folded into the current data and then removed. Without it, only a load of the current
     * file or of loadingFilename is accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.almedor.sja_ma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry. If none is registered
                            // under that name, the broadcast has no effect.
                            AudioCacheMap map = getCacheMap(filename);

                            if (map != null) {
                                // The adopted map gets this service's listeners, so deletes and
                                // status changes on it reach the broadcasts.
                                map.deleteListener = cacheMapListener;
                                map.statusCallback = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // merge is called on the loaded map with the old current map
                                    // as its argument, and the loaded map then becomes the current
                                    // map under the current filename. registerCacheMap ignores the
                                    // call when no current file is set.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCacheMap(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted there in the
                                // background, and the result is ignored.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();

                                if (f.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The name is marked not found whether or not the file still
                                // existed, so isMarkedNotFound reports true for it from now on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Bumping the change time makes hasPendingChanges true, so the
                                // next saveIfChanged writes the merged map under the current
                                // filename.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                        // loadingFilename is cleared only after this call. If setCurrentFile finds
                        // no registered map and calls startLoad for this same name, that call is
                        // skipped rather than starting a second load.
                        setCurrentFile(filename, true);
                        if(filename.equals(queuedLoadFilename)) {
                            queuedLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.almedor.sja_ma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.almedor.sja_ma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                // A merge source that does not exist is marked not found, so later checks can skip
                // it; no error is broadcast.
                if (intent.getBooleanExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
            else if("com.almedor.sja_ma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
                // Errors while loading a merge source are ignored entirely.
                if(!intent.getBooleanExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE", false)
                   && filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Raised only by download and lowered by the receivers, never below zero. The transition to
     * zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Created lazily by getNotificationBuilder and reused, so progress updates change the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Null whenever no URI is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty string means no current file; saveIfChanged then does nothing. download tags each
     * request with this value.
     */
    String currentFilename = "";
    /**
     * Names the one save in flight, or is empty. A second save for the same name is skipped while
     * it is set. A save for a different name overwrites it, so the first save's result broadcast
     * is then ignored. It stays null until onCreate.
     */
    private String savingFilename;
    /**
     * Plays the same role for loads: a load for the same name is skipped while it is set, and only
     * results for this name are accepted.
     */
    private String loadingFilename;
    private String queuedLoadFilename = "";


    /**
     * Replaced by setCurrentFile and by merge loads, and set to null in onDestroy; the accessor
     * methods return defaults when it is null.
     */
    AudioCacheMap cacheMap;

    /**
     * Static, so it outlives any one service instance within the process. It is created lazily as
     * a ConcurrentHashMap, which holds no null keys or values; registerCacheMap therefore turns a
     * null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Wall-clock milliseconds of the last status change or merge. It is compared with lastSaveTime
     * to decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime only when that save reports SAVED.
     */
    private long savingTime;
    /**
     * Set in onCreate. Broadcasts sent through it stay inside this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private StatusCallback statusCallback;
    /**
     * Attached to every map this service creates or adopts. It turns a delete result into a
     * DELETED broadcast or a per-key error message.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String mapKey, String path, boolean success) {
            if(success) {
                broadcastDeleted(mapKey, path);
            }
            else {
                broadcastErrorFor(mapKey, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached as statusCallback to the current map. Every status change counts as an unsaved
     * change and is broadcast as STATUS_CHANGE.
     */
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void setStatus(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if(statusCallback != null) {
                statusCallback.setStatus(key, status);
            }
        }
    };

    public AudioCacheService() {
        // A map exists from construction, so the accessors work before onCreate; its
        // statusCallback is attached in onCreate.
        cacheMap = new AudioCacheMap(cacheMapListener);
    }

    /**
     * Returns null for a null or empty name, when the registry has not been created yet, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A null map removes the entry. An empty or null filename leaves the registry untouched.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Stores a "notfound_" flag for the name in the private "AudioCacheService" preferences. apply
     * updates the in-memory values at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null; an empty name always yields false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if(filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one used in getNotificationBuilder. Low
        // importance with lights, vibration and badge off keeps progress updates silent, and the
        // secret lockscreen visibility hides it on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY instance, is replaced by a fresh map so that writes
        // go to a map of this service's own.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheMapListener);
        }
        cacheMap.statusCallback = statusListener;

        // Each receiver is registered only once. The saving and loading names start as empty
        // strings here, which the receivers and startLoad compare against.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.almedor.sja_ma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.almedor.sja_ma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction(
                    "com.almedor.sja_ma.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                    "com.almedor.sja_ma.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                    "com.almedor.sja_ma.FileDownloader.broadcast.ERROR");
            // Each filter lists the action names the receiver compares against and the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.almedor.sja_ma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.almedor.sja_ma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.almedor.sja_ma.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction(
                    "com.almedor.sja_ma.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        String action = intent.getAction();
        if(action.equals("com.almedor.sja_ma.AudioCache.action.START")) {

        }
        else if(action.equals("com.almedor.sja_ma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // saveFile receives nothing usable and no save starts.
            if((filename == null || filename.length() == 0)
               && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.almedor.sja_ma.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the file is saved unconditionally; with it, only when a
            // change is newer than the last successful save.
            if(!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        }
        else if(action.equals("com.almedor.sja_ma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.almedor.sja_ma.extra.FILENAME");
            if((filename == null || filename.length() == 0)
               && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            startLoad(filename);
        }
        else if(action.equals("com.almedor.sja_ma.AudioCache.action.SET_ITEM")) {

        }
        else if(action.equals("com.almedor.sja_ma.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.almedor.sja_ma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.almedor.sja_ma.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.almedor.sja_ma.extra.AUTOPLAY_INTENT");
            // The overwrite, autoplay and autoplay intent extras are passed on to download as
            // given; a missing AUTOPLAY_INTENT is null.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.almedor.sja_ma.AudioCache.action.DELETE")) {
            deleteDownload(intent.getStringExtra("com.almedor.sja_ma.extra.FROM_URI"));
        }
        return START_NOT_STICKY; // Do not restart the service automatically
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // call onRebind if next call is bind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is detached, so no late broadcast touches a map
        // that has lost its listeners.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while cacheMap is still set, because startSave skips a null map.
        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * It saves under currentFilename, so nothing is written when no file is current.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Example: a change at 1000 and a successful save started at 1200 give false; a further change
     * at 1300 gives true again.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }


    /**
     * The map is registered under the name before the saver starts, so it can be found by
     * getCacheMap(filename). A null or empty name, a null map, or a save of the same name already
     * in flight makes this a no-op.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                             && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * When no map is registered for the name, the current map is discarded without merging,
     * whatever merge says, and a fresh map is registered and loaded. Otherwise the registered map
     * is adopted, and with merge the previous current map is merged into it first.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);

        } else {
            map.deleteListener = cacheMapListener;
            map.statusCallback = statusListener;
            if(merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Stops using filename as the current file. Its registry entry stays, as a save in flight
     * reads it.
     */
    final void closeFile(String filename) {
        if (filename != null && filename.equals(currentFilename)) {
            currentFilename = "";
        }
    }

    /**
     * A cache item's file path as a path on storage.
     */
    final String getCachedPath(String filePath) {
        return AudioCacheMap.toStoragePath(filePath);
    }

    final void startLoad(String filename) {
        // Loads use a plain started service, not a foreground one. A request for the name already
        // loading is skipped.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            if(filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * These accessors delegate to the current map and do nothing, or return a default, when it is
     * null after onDestroy.
     */
    public final void setProgress(String uri, final int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setCacheFlag(String uri, boolean isExplicit) {
        if(cacheMap != null) {
            cacheMap.setDownloaded(uri, isExplicit);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if(cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public final boolean deleteDownload(final String fromUri) {
        // Returns false when there is no map, the URI is empty, external storage is unavailable or
        // the item is not marked downloaded. Otherwise it returns true, including when the
        // recorded path is empty and nothing changes.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0
           && ExternalStorageCheck.isAvailable() && cacheMap.isDownloaded(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // The item is reset only after the file is really removed, in the map it
                    // belongs to.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if(success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                                return;
                            }
                            // On failure the item keeps its downloaded state and listeners get the
                            // unable-to-delete message for this key.
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                    return true;
                }
                // A file already gone is reset at once, without a DELETED broadcast.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    void broadcastSaved(String filename) {
        Intent savedBroadcast = new Intent();
        savedBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.SAVED");
        savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        savedBroadcast.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedBroadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledBroadcast = new Intent();
        cancelledBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.CANCELLED");
        cancelledBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledBroadcast.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledBroadcast);
    }

    /**
     * The message travels in the FILE extra, empty here and the given text in broadcastError.
     * broadcastErrorFor instead puts the text in ERROR_MESSAGE and the key in FILE, so receivers
     * of ERROR must read both.
     */
    final void broadcastGenericError() {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.almedor.sja_ma.extra.FILE", "");
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedBroadcast = new Intent();
        downloadedBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.DOWNLOADED");
        downloadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedBroadcast.putExtra("com.almedor.sja_ma.extra.FROM_URI", fromUri);
        downloadedBroadcast.putExtra("com.almedor.sja_ma.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedBroadcast);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingBroadcast = new Intent();
        downloadingBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.DOWNLOADING");
        downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingBroadcast.putExtra("com.almedor.sja_ma.extra.FROM_URI", fromUri);
        downloadingBroadcast.putExtra("com.almedor.sja_ma.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingBroadcast);
    }

    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusBroadcast = new Intent();
        statusBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.STATUS_CHANGE");
        statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null, since its name is sent as the STATUS extra.
        statusBroadcast.putExtra("com.almedor.sja_ma.extra.STATUS", status.name());
        statusBroadcast.putExtra("com.almedor.sja_ma.extra.FILE", key);
        broadcastManager.sendBroadcast(statusBroadcast);
    }

    void broadcastError(String message) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.almedor.sja_ma.extra.FILE", message);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    final void broadcastErrorFor(String key, String message) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.almedor.sja_ma.extra.ERROR_MESSAGE", message);
        errorBroadcast.putExtra("com.almedor.sja_ma.extra.FILE", key);
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedBroadcast = new Intent();
        loadedBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.LOADED");
        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        loadedBroadcast.putExtra("com.almedor.sja_ma.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedBroadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedBroadcast = new Intent();
        deletedBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.DELETED");
        deletedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        deletedBroadcast.putExtra("com.almedor.sja_ma.extra.FROM_URI", fromUri);
        deletedBroadcast.putExtra("com.almedor.sja_ma.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedBroadcast);
    }

    public final boolean downloadSimple(String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * An already pending URI returns true without a new request. The foreground state and the
     * count are taken only when a download is started.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check runs before the map and argument checks, so a null URI falls through to them
        // and returns false.
        if(isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An item recorded as downloaded whose file is missing is downloaded again. overwrite
            // only decides whether this cached-copy shortcut is skipped.
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if(new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent cachedBroadcast = new Intent();
                    cachedBroadcast.setAction("com.almedor.sja_ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedBroadcast.putExtra("com.almedor.sja_ma.extra.FROM_URI", fromUri);
                    cachedBroadcast.putExtra("com.almedor.sja_ma.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(cachedBroadcast);
                    return true;
                }
            }
            // Without external storage the method returns false and leaves the item's status
            // unchanged.
            if (ExternalStorageCheck.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                String baseDir = cacheMap.getBaseDir();
                File dir = new File(baseDir);
                dir.mkdirs();
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.almedor.sja_ma.extra.FROM_URI", fromUri);
                // The path sent to the downloader is the one read back from the map after setPath,
                // not the raw createPath result.
                toPath = cacheMap.getPath(fromUri);
                downloadIntent.putExtra("com.almedor.sja_ma.extra.TO_PATH", toPath);
                downloadIntent.putExtra("com.almedor.sja_ma.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.almedor.sja_ma.extra.AUTOPLAY", autoplay);
                // The current filename lets FileDownloaderReceiver tell downloads for this file
                // from those for another.
                downloadIntent.putExtra("com.almedor.sja_ma.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.almedor.sja_ma.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra("com.almedor.sja_ma.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                downloadIntent.putExtra("com.almedor.sja_ma.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // A response of type text/html is listed as unacceptable for the downloader.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.almedor.sja_ma.extra.UNACCEPTABLE_MIME_TYPES",
                                                unacceptableMimeTypes);
                Notification progressNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised together with startForeground, so each foreground start is
                // matched by a later decrement that can end it at zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, progressNotification);
                startService(downloadIntent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    private void addPending(String fromUri) {
        if(pendingDownloads == null) {
            // An ArraySet keeps each URI once, so adding a URI that is already pending has no
            // effect.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // A null URI or a missing set counts as not pending.
        return pendingDownloads != null
               && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with the "audio_cache" channel. It is ongoing so it cannot be swiped away
        // during downloads, alerts only once, and shows no timestamp; callers set the content text
        // and progress on the shared instance.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
