package com.almedor.sja_ma;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: copies the audio into
 * the public folder of that sound type, adds the copy to the media store and sets it through
 * RingtoneManager. Ends with a local RINGTONE_SET broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public static final String AUDIO_ITEM = "com.almedor.sja_ma.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.almedor.sja_ma.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE =
        "com.almedor.sja_ma.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.almedor.sja_ma.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.almedor.sja_ma.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, -1);
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Could not set the sound", e);
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.uri == null || item.source.isLive()) {
            return false;
        }
        String directoryType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0
            || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
            item.title != null && item.title.length() > 0 ? item.title : fileName);
        String mimeType = getMimeType(fileName);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
            type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri soundUri;
        InputStream in = openAudio(item, folder);
        try {
            soundUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? insertMedia(in, values, directoryType, fileName)
                : insertFile(in, values, directoryType, fileName);
        } finally {
            in.close();
        }
        if (soundUri == null) {
            return false;
        }

        // setActualDefaultRingtoneUri drops a URI it cannot use without telling; reading the
        // default back shows whether it took.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
    }

    /**
     * The item's audio: an asset from the app's assets (inside folder when set), a downloaded
     * file from the audio cache, else the remote file over HTTP.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        String path = cacheMap != null ? cacheMap.getDownloadedPath(item.uri) : "";
        if (path.length() > 0) {
            return new FileInputStream(path);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * From Android 10 on, the media store makes the file in the sound type's public folder and
     * the audio is written through the new entry, which stays pending until it is complete. An
     * entry whose audio could not be written is removed.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri insertMedia(InputStream in, ContentValues values, String directoryType,
        String fileName) throws IOException {
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) {
            return null;
        }
        boolean written = false;
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("No output for " + uri);
            }
            try {
                Misc.copy(in, out);
            } finally {
                out.close();
            }
            ContentValues complete = new ContentValues();
            complete.put(MediaStore.MediaColumns.IS_PENDING, 0);
            written = resolver.update(uri, complete, null, null) == 1;
        } finally {
            if (!written) {
                resolver.delete(uri, null, null);
            }
        }
        return written ? uri : null;
    }

    /**
     * Before Android 10, the file is copied into the sound type's public folder and entered in
     * the media store by its path. A partial copy is deleted.
     */
    private Uri insertFile(InputStream in, ContentValues values, String directoryType,
        String fileName) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        File file = new File(directory, fileName);
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                Misc.copy(in, out);
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            if (!copied) {
                file.delete();
            }
        }

        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A path has one entry: the entry of an earlier copy to the same path goes first.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    /**
     * The MIME type of the file name's extension, or null when it is unknown and the media store
     * is left to work it out.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot == -1) {
            return null;
        }
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
    }
}
