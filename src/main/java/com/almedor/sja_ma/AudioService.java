package com.almedor.sja_ma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind to it (ServiceBinder) to
 * read its state and send it the actions below with startService. Every change is sent out as a
 * local broadcast. The position of each track is kept in the shared cache map, so a track goes on
 * where it was left.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Loading lasts until the service is given its first playlist.
     */
    public enum PlayerState {
        Loading, Stopped, Preparing, Playing, Paused
    }

    public static final String CACHE_FILENAME = "audio_cache.dat";

    private static final String ACTION_PLAY = "com.almedor.sja_ma.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.almedor.sja_ma.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.almedor.sja_ma.audio.action.STOP";
    private static final String ACTION_PREV = "com.almedor.sja_ma.audio.action.PREV";
    private static final String ACTION_NEXT = "com.almedor.sja_ma.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.almedor.sja_ma.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.almedor.sja_ma.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.almedor.sja_ma.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.almedor.sja_ma.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
        "com.almedor.sja_ma.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED =
        "com.almedor.sja_ma.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
        "com.almedor.sja_ma.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
        "com.almedor.sja_ma.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
        "com.almedor.sja_ma.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.almedor.sja_ma.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, which the playlist manager's static calls reach from its worker thread.
     */
    private static volatile AudioService runningInstance;

    /**
     * The track played when a PLAY names no playable track.
     */
    public int startIndex;

    private Playlist playlist;
    private PlayerState state = PlayerState.Loading;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean resetPosition;
    private int playerType;
    MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * The TITLE of the last PLAY, shown for a track that has no title of its own.
     */
    private String requestedTitle;
    private int startPosition;
    /**
     * A PLAY for a playlist the service does not hold waits here until the manager hands it over.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called on the manager's worker thread; the playlist is taken on the main thread.
     */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningInstance;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePendingPlaylist(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_service_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        runningInstance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop(true);
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.selectPrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.advance(Playlist.TrackAdvance.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop(true);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningInstance == this) {
            runningInstance = null;
        }
        savePosition();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
            if (state == PlayerState.Loading) {
                setState(PlayerState.Stopped);
            }
        }
    }

    /**
     * While set, tracks start at 0 instead of their stored position.
     */
    public void setResetPosition(boolean reset) {
        resetPosition = reset;
    }

    /**
     * Seeks the loaded track and stores the new position as its progress.
     */
    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
            savePosition(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra("com.almedor.sja_ma.extra.SEEK_POSITION", position));
        }
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getCurrentTitle() {
        return currentItem != null ? nowPlayingText : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * True while a track plays or is being prepared to play.
     */
    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isLoading() {
        return state == PlayerState.Loading;
    }

    /**
     * True when the current track is read from the network rather than from a file.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        requestedTitle = intent.getStringExtra(EXTRA_TITLE);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null
            && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            // The playlist is asked for; takePendingPlaylist plays the track once it arrives.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_service_error_no_playlist));
                }
            }
            return;
        }
        pendingPlaylistId = null;
        play(index);
    }

    private void takePendingPlaylist(Playlist newPlaylist) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.playlistId)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingIndex);
        }
    }

    /**
     * Plays the track at index, or startIndex when index is not playable. The track already
     * loaded is resumed when paused and left alone when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isPlayable(index)) {
            index = startIndex;
            if (!playlist.isPlayable(index)) {
                return;
            }
        }
        if (player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        playTrack(index);
    }

    /**
     * Stores the position of the track that was loaded, then opens the track at index and
     * prepares it. An asset is opened from the assets (inside the playlist's folder when set), a
     * downloaded file from storage; anything else is streamed from its URI.
     */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        savePosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
            : requestedTitle != null ? requestedTitle : item.uri;
        requestedTitle = null;
        streaming = false;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        startPosition = 0;
        if (!resetPosition && !item.source.isLive() && cacheMap != null) {
            startPosition = cacheMap.getProgress(item.uri);
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                String path = cacheMap != null ? cacheMap.getDownloadedPath(item.uri) : "";
                if (path.length() > 0) {
                    player.setDataSource(path);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException e) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
            .putExtra("com.almedor.sja_ma.extra.NOW_PLAYING_TEXT", nowPlayingText));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0 && startPosition < mp.getDuration()) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlayerState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The finished track's position goes back to 0. The playlist then advances by its repeat
     * mode (the same track, the next, the first after the last, or none) and the service plays
     * on or stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        savePosition(0);
        releasePlayer();
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop(false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    private void pause() {
        if (state == PlayerState.Playing && player != null) {
            savePosition();
            player.pause();
            setState(PlayerState.Paused);
            stopForeground(false);
        }
    }

    /**
     * Stops playback, storing the position first when savePosition is true, and drops the track.
     */
    private void stop(boolean savePosition) {
        if (savePosition) {
            savePosition();
        }
        releasePlayer();
        currentItem = null;
        if (state != PlayerState.Loading && state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops without storing the position and reports that the current track could not be played.
     * The ERROR broadcast follows the Stopped one, which blanks the activity's title, so the
     * message stays shown.
     */
    private void fail() {
        String title = nowPlayingText;
        stop(false);
        broadcastError(getString(R.string.audio_service_error_playing, title));
    }

    private void savePosition() {
        if (player != null && prepared) {
            savePosition(player.getCurrentPosition());
        }
    }

    /**
     * Stores position as the current track's progress in the shared cache map. Live streams have
     * no position to keep.
     */
    private void savePosition(int position) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && currentItem != null && !currentItem.source.isLive()) {
            cacheMap.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
            .putExtra("com.almedor.sja_ma.extra.STATE", newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR)
            .putExtra("com.almedor.sja_ma.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the playlist's activity, which learns from "fromNotification" how it
     * was reached.
     */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOngoing(true)
            .setShowWhen(false);
        if (playlist != null && playlist.name != null) {
            builder.setContentText(playlist.name);
        }
        if (playlist != null && playlist.className != null) {
            Intent intent = new Intent().setClassName(this, playlist.className)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
