/*
 * Shows one fixed list of audio tracks with a playback bar and a per-track context menu, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The track list is either built straight from four parallel string-array resources, or, when
 * Playlist.isExpandable says so, obtained from the Audio500452_PlaylistManager service. That
 * service loads, expands and saves a JSON file and reports back through local broadcasts. onStart
 * binds both services and registers four LocalBroadcastManager receivers, and onStop saves,
 * unbinds and unregisters them in turn. Shuffle and repeat modes persist in a named
 * SharedPreferences file. The list scroll position persists in the activity's own preferences.
 */
package com.almedor.sja_ma;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control bar and as the adapter's row-click and
 * row-context-menu listener. Row taps and long presses therefore both come back into playTrackAt
 * and the menu-group switch in onContextItemSelected.
 */
public class Audio500452 extends AndromoActivity 
    implements View.OnClickListener,
    PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    
    private static boolean enabledByDefault = true;
    /**
     * One checker is shared by every instance. isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = 
        new AndromoActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when no title view is found. It is saved
     * and restored across recreation. Several paths compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Every use checks for
     * null first, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Holds the result of bindService and is set again on connect. onStop unbinds only when it is
     * true, then clears it so the next onStart binds again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running reconciliation pass. A new one is started on each cache-service connect and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's description. It is saved when the dialog is open,
     * reset to 0 by showTrackInfo, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track info dialog. It and the fields below are saved and restored, so a
     * recreated activity can redisplay the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. When it is non-null, preparing the progress dialog starts
     * a fetch for it. It is saved as a parcelable, so a fetch cut off by recreation starts again.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo.
     */
    InfoTask pendingTask;
    /**
     * Compared by isNewStreamUri. A live stream with this URI is not queried again and gets empty
     * info instead. It is saved and restored with the instance state.
     */
    volatile String lastStreamUri;
    /**
     * Whether the list comes from the playlist manager, not from resources directly. It decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and both playlist and service are present, track 0 is played once, and the flag is
     * then cleared. onCreate clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view shows progress. It is non-null only when
     * refreshNeeded was true at menu creation, and null otherwise.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was asked for before the menu existed. onCreateOptionsMenu honours it
     * once refreshItem is available.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it. onCreate
     * uses it to avoid loading a stale saved playlist file.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private StatusListener cacheConnectionState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it. It
     * is used to look up the activity's label for share text.
     */
    int activityIndex = -1;
    /**
     * Menu group (ringtone, notification or alarm) waiting for a permission, or -1 when nothing is
     * pending. It is cleared after every permission result or dialog dismissal.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index that goes with pendingPermissionType. onRequestPermissionsResult and
     * onActivityResult read it to finish setting the sound.
     */
    private int pendingPermissionId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Colour for the playback buttons, title and times. applyThemeColors recomputes it from the
     * theme or the swatch.
     */
    private int activeColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their off state. applyThemeColors derives it
     * from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as a bind to AudioService is issued. It keeps onStart from binding twice while a
     * connection is still pending. onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    /**
     * When false, the ringtone entry is left out of the context menu and its selection does
     * nothing.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    /**
     * Whether the share action appears in the toolbar. If it is false, the share item is removed
     * from the options menu.
     */
    private boolean shareOptionVisible = true;
    /**
     * Visibility to apply on the next blink tick. Each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with no looper argument, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog rely on it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed by refreshList or by the audio service connection, whichever runs first with both
     * playlist and service present.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog,
     * id 3, stays up while track info is fetched, and the info dialog, id 2, then replaces it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Identifies this list to Playlist.Builder. Both the resource-built list and the
     * manager-expanded list carry it.
     */
    private static final String PLAYLIST_ID = "Audio500452/playlist_938254_702461_500452";
    /**
     * Four parallel resource arrays. Entry i of the file, title, description and type arrays
     * together describe track i. They are passed to the builder directly and to the manager by
     * resource id.
     */
    private static final int TRACK_FILES_RES_ID = R.array.Audio500452_track_files;
    private static final int TRACK_TITLES_RES_ID = R.array.Audio500452_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID = 
        R.array.Audio500452_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio500452_track_types;
    private static final int ACTIVITY_TITLE_RES_ID = R.string.Audio500452_activity_title;

    /**
     * One day. It is passed as the maximum age of the saved playlist file when loading it.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Named preferences file for the PLAYLIST_MODE and REPEAT_MODE keys. The list scroll index
     * goes into getPreferences instead.
     */
    private static final String PREFS_NAME = "com.almedor.sja_ma.AudioActivity";

    /**
     * Each context-menu entry uses its group id to name the action and its item id to carry the
     * track index. The ringtone, notification and alarm groups also serve as permission request
     * codes in onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_NOTIFICATION = 2;

    private static final int MENU_GROUP_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACK_INFO = 6;

    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int MENU_GROUP_DOWNLOAD = 12;

    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * Play and start-playback share one handler, which calls playTrackAt.
     */
    private static final int MENU_GROUP_PLAY_TRACK = 14;

    private static final int MENU_GROUP_START_PLAYBACK = 15;

    private static final int MENU_GROUP_TRACK_PAUSE = 16;

    private static final int MENU_GROUP_TRACK_STOP = 17;

    private static final int MENU_GROUP_RESET_POSITION = 18;

    private static final int MENU_GROUP_REMOVE_CACHE_ENTRY = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound change.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Row tap from the adapter. It plays the tapped track, and negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row index, so
     * onContextItemSelected can recover the track from getItemId.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An unknown index or a missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        
        AudioItem item = playlist.getItem(index);
        // A null item still gets a generic header and the sound and share entries, but no track
        // info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone radio.
        if (ringtoneMenuEnabled && hasPhone()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareContextEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0,
                R.string.audio_context_menu_share);
        }

        // Playback and cache entries, each offered where its handler would act.
        boolean ownTrack = isOwnPlaylistPlaying() && playlist.getCurrentIndex() == index
            && audioService.hasTrack();
        // Pause replaces Play only for the row that the service is playing from this list. Every
        // other row gets Play.
        if (ownTrack && audioService.isPlaying()) {
            menu.add(MENU_GROUP_TRACK_PAUSE, index, 0, R.string.audio_context_menu_pause);
        } else {
            menu.add(MENU_GROUP_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
        }
        // Stop is offered for this list's current track in any state but Stopped, including Paused
        // and Preparing.
        if (ownTrack && audioService.getState() != AudioService.PlayerState.Stopped) {
            menu.add(MENU_GROUP_TRACK_STOP, index, 0, R.string.audio_context_menu_stop);
        }
        // Cache entries need both services bound. Without them the menu lists no reset or download
        // actions.
        if (item != null && audioService != null && audioCacheService != null) {
            CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
            // A stored progress above zero means a saved resume position, so reset becomes
            // available.
            if (cacheItem.progress > 0) {
                menu.add(MENU_GROUP_RESET_POSITION, index, 0,
                    R.string.audio_context_menu_reset_position);
            }
            // Only remote, non-live tracks can be downloaded. For example, QUEUED or DOWNLOADING
            // gives Cancel, a downloaded file gives Remove, and anything else gives both Download
            // and Download-and-play.
            if (item.isRemote() && !item.source.isLive()) {
                if (cacheItem.status == CacheItem.Status.QUEUED
                    || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                        R.string.audio_context_menu_cancel_download);
                } else if (audioCacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_GROUP_REMOVE_CACHE_ENTRY, index, 0,
                        R.string.audio_context_menu_remove_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                        R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, index, 0,
                        R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id and reads the track index from the item id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items with id -1 carry no track index and are left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        switch (item.getGroupId()) {
            // Shows the progress dialog. Its onPrepareDialog starts the fetch for pendingItem, so
            // pendingItem must be set before showDialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Writing system sounds needs the write-settings permission first. If it is missing,
            // the settings screen is offered and the change resumes in onActivityResult. A
            // disabled entry falls through to the final return true.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_RINGTONE, index);
                    } else {
                        requestSettingsPermission(MENU_GROUP_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_NOTIFICATION, index);
                    } else {
                        requestSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_ALARM, index);
                    } else {
                        requestSettingsPermission(MENU_GROUP_ALARM, index);
                    }
                    return true;
                }
                break;
            // Shares a text/plain description of the chosen track through the system chooser. If
            // the item is missing or there is no playlist, a toast is shown and nothing is
            // started.
            case MENU_GROUP_SHARE:
                if (shareContextEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem =
                            playlist.getItem(index);
                        if (audioItem != null) {

                            String text =
                                getListeningText(audioItem);
                            // An empty result falls back to "listening to" plus this activity's
                            // label from activityIndex.
                            if (text.length() == 0) {
                                String title =
                                    ActivityLabels
                                        .getLabel(
                                            this,
                                            activityIndex);
                                text =
                                    getString(
                                        R.string.listening_to,
                                        title);
                            }

                            // Let the user pick which app to share the text with
                            intent = new Intent(
                                    Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download without playback. A bound cache service is called directly. Otherwise the
            // cache service is started with a DOWNLOAD intent and AUTOPLAY false. The case returns
            // true even when the item does not qualify.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()
                        && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadSimple(
                                audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                            new Intent(
                                "com.almedor.sja_ma.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.AUTOPLAY",
                                false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Download, then play. A PLAY intent for this track is wrapped in a PendingIntent and
            // handed to the cache service, which receives it as the autoplay intent for when the
            // download completes.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote()
                        && !audioItem.source.isLive()) {
                        // Ask the service to download. When the
                        // download completes it will start
                        // playing from the specified
                        // context
                        int requestCode =
                            RequestCodes
                                .next();

                        // Local copy of the field. The null check below and the PLAYLIST_ID extra
                        // use this captured value.
                        Playlist playlist =
                            this.playlist;
                        String title =
                            audioItem.title;
                        Intent playIntent =
                            new Intent(
                                "com.almedor.sja_ma.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.TRACK_INDEX",
                                index);
                        playIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent
                                .putExtra(
                                    "com.almedor.sja_ma.extra.PLAYLIST_ID",
                                    playlist.playlistId);
                        }
                        // The manager key prefix and a PendingIntent that starts the manager's
                        // load of Audio500452_playlist.json travel with the play request, together
                        // with playlist id, track index and title.
                        playIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio500452_PlaylistManager
                                    .getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent
                                .putExtra(
                                    "com.almedor.sja_ma.extra.TITLE",
                                    title);
                        }

                        Intent playlistLoadIntent =
                            Audio500452_PlaylistManager
                                .createLoadIntent(
                                    this,
                                    "Audio500452_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // FLAG_IMMUTABLE stops the holder from filling in or changing the wrapped
                        // intent.
                        playIntent
                            .putExtra(
                                "com.almedor.sja_ma.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent
                                    .getService(
                                        this,
                                        RequestCodes
                                            .next(),
                                        playlistLoadIntent,
                                        PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent =
                            PendingIntent
                                .getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // A bound cache service gets the PendingIntent directly. Otherwise the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY true and
                            // the PendingIntent as an extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri, false,
                                    true,
                                    pendingIntent);
                            } else {
                                Intent downloadIntent =
                                    new Intent(
                                        "com.almedor.sja_ma.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent
                                    .putExtra(
                                        "com.almedor.sja_ma.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent
                                    .putExtra(
                                        "com.almedor.sja_ma.extra.AUTOPLAY",
                                        true);
                                downloadIntent
                                    .putExtra(
                                        "com.almedor.sja_ma.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only if PendingIntent.getService returned null. The user then
                        // sees that the audio service could not be started.
                        Toast toast =
                            Toast
                                .makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                }
                break;
            // Cancels a download only if the service's cacheMap still lists the URI as QUEUED or
            // DOWNLOADING. A menu built earlier therefore cannot cancel a download that has since
            // finished.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = audioItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = service.cacheMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED
                                || status == CacheItem.Status.DOWNLOADING) {
                                // The cancel request goes to FileDownloader with the URI, the
                                // current time and the cache file name the service is using.
                                Intent cancelIntent =
                                    new Intent(
                                        "com.almedor.sja_ma.FileDownloader.action.CANCEL",
                                        null,
                                        service.getApplicationContext(),
                                        FileDownloader.class);
                                cancelIntent.putExtra(
                                    "com.almedor.sja_ma.extra.FROM_URI", uri);
                                cancelIntent.putExtra(
                                    "com.almedor.sja_ma.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra(
                                    "com.almedor.sja_ma.extra.AUDIO_CACHE_FILENAME",
                                    service.currentFilename);
                                service.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Deletes a downloaded copy. It calls the bound cache service, or starts the service
            // with a DELETE intent when it is not bound.
            case MENU_GROUP_REMOVE_CACHE_ENTRY:
                if (playlist != null) {
                    AudioItem audioItem =
                        playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                .deleteDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent =
                            new Intent(
                                "com.almedor.sja_ma.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.almedor.sja_ma.extra.FROM_URI",
                            audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            // Pauses only when the service holds this activity's playlist and the index is
            // playable. startIndex and resetPosition are set before the pause intent goes out.
            case MENU_GROUP_TRACK_PAUSE:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResetPosition(false);
                    Intent serviceIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService
                                .getClass());
                    startService(serviceIntent);
                }

                return true;
            // Stop follows the same checks and preparation as pause but sends the stop action.
            case MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResetPosition(false);
                    Intent serviceIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService
                                .getClass());
                    startService(serviceIntent);
                }

                return true;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_START_PLAYBACK:
                playTrackAt(index);
                
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // For the track the service holds from this list, it seeks to 0 and clears the stored
            // progress. For other tracks it only clears the stored progress. Either change redraws
            // the rows so the saved position disappears.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setResetPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached through break when a sound entry is disabled, when sharing started no intent, or
        // when download-and-play found no suitable item.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(ACTIVITY_TITLE_RES_ID);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The settings screen's result code is not consulted. Permission is re-read with
     * canWriteSettings. If it was granted, the recorded sound change continues through
     * setSoundWithPermission, which may still ask for storage access. Otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean pendingRequest = false;
        boolean granted = false;
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            pendingRequest = true;
            granted = canWriteSettings();
        }
        if (!granted) {
            if (pendingRequest) {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        } else if (pendingRequest) {
            if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                setSoundWithPermission(pendingPermissionType, pendingPermissionId);
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons and the shuffle and repeat indicators registered in
     * onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Hands this playlist to the service and plays its current index, or index 0 when there is
        // no playlist, with player type 0. Nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent =
                    new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra(
                    "com.almedor.sja_ma.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.almedor.sja_ma.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =
                    new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                    new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isOwnPlaylistPlaying()) {
                Intent serviceIntent =
                    new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.selectPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.next) {
            if (isOwnPlaylistPlaying()) {
                Intent serviceIntent =
                    new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleModeSetting();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles the stored repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF. Each step shows its own toast.
            Playlist.RepeatMode mode = getRepeatModeSetting();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(ACTIVITY_TITLE_RES_ID);

        // Inflates the playback controls into the stub once. If inflation returned nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Buttons may already be cached. Lookups happen only when they are still null, and every
        // listener is this activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        // The layout must contain R.id.recycler. Many later paths call recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's entry by prefixing the package name. For example, an entry
        // "Audio500452" becomes "com.almedor.sja_ma.Audio500452", which equals
        // getClass().getName(). If nothing matches, the index stays -1.
        if (activityIndex == -1) {
            Resources res = getResources();
            String[] allClasses = res.getStringArray(R.array.activity_000_classes);

            String prefix = getPackageName() + ".";
            String thisClass = getClass().getName();
            int count = allClasses.length;
            for (int i = 0; i < count; i++) {
                String activityName = prefix + allClasses[i];
                if (thisClass.equals(activityName)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        
        // True when a track info fetch was in progress at save time. The progress dialog then
        // reappears with a restored pendingItem.
        boolean gettingTracks = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTracks = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is pushed back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // A launching intent may ask for a specific track to start once playlist and service
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable list is requested from the manager, and a plain
        // list is built synchronously from the resource arrays with the stored modes and shown at
        // once.
        if (!Audio500452_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                // PLAYLIST_MAX_AGE_MILLIS is passed as the maximum age of the saved playlist file.
                // When a track info dialog is open or being fetched, 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !gettingTracks) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = PLAYLIST_ID;
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources res = getResources();
                builder.setResources(
                    res.getStringArray(Audio500452.TRACK_FILES_RES_ID),
                    res.getStringArray(Audio500452.TRACK_TITLES_RES_ID),
                    res.getStringArray(Audio500452.TRACK_DESCRIPTIONS_RES_ID),
                    res.getStringArray(Audio500452.TRACK_TYPES_RES_ID));
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so the list will arrive through
            // PlaylistManagerReceiver. On a fresh start the expandable flags are recomputed. A
            // running expansion shows progress.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio500452_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to take its colours from the toolbar theme and not from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs once each. removeDialog discards a dialog, so the next
     * showDialog builds it here again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not treat the dialog as open.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling while a fetch runs stops the task, drops the pending item
                            // and removes the dialog, so the next request builds a fresh one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item is forced onto the toolbar with its icon, or removed entirely.
        if (shareOptionVisible) {
            // Turn on share action item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem
                    .setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Turn off share action item
            menu.removeItem(R.id.share);
        }
        
        // Keeps the refresh item only for expandable lists and remembers it for showRefreshItem.
        // Progress requested before the menu existed is shown now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are attached again to the same content container once the delayed load fires.
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any running info fetch so its result does not try to open a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Expand the playlist
                savePlaybackState();
                startPlaylistExpand();
                
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat submenu entries apply their mode only when a playlist exists, without a
            // toast.
            case R.id.repeat_mode_all: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Prefers the service's current track, giving "listening to" plus its title and,
                // when shareable, its URI. Without a service track it uses the local current item.
                // Otherwise, or when this yields nothing, it falls back to the activity label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = getListeningText(playlist.getCurrentItem());
                    }
                }
                
                if (text.length() == 0) {
                    String title = ActivityLabels.getLabel(this, activityIndex);
                    text = getString(R.string.listening_to, title);
                }
                
                // Let the user pick which app to share the text with
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply their mode but report false, so the superclass still sees the
            // selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService
                                .getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        
        return true;
    }

    @Override
    protected void onPause() {
        // Persists the first fully visible row and the current track each time the activity leaves
        // the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call. The info dialog is refilled from the trackInfo fields. For
     * the progress dialog, the fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view. The section is shown
                // only when its value is non-empty and hidden with GONE otherwise. Album, year,
                // stream details and description follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried by URL unless their URI equals lastStreamUri. In that
                // case empty info is shown without a query.
                boolean isStream = item.source.isLive();
                if (isStream) {
                    // A stream whose URI equals lastStreamUri is not queried again.
                    if (isNewStreamUri(item.uri)) {
                        pendingItem = item;
                        InfoTask.Listener listener = new InfoTask.Listener() {
                            @Override
                            public void onInfoRead(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
        
                            @Override
                            public void onError() {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        UrlInfoTask task = new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        // Use cached value
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoTask.Listener listener = new InfoTask.Listener() {
                        @Override
                        public void onInfoRead(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }

                        @Override
                        public void onError() {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    // Asset tracks are opened from the assets, under the playlist folder when it
                    // is non-empty. For example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        
                        try {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets are read by URI.
                        UriInfoTask task = new UriInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to fetch. Removal is posted instead of being called directly, so it runs
                // after this prepare pass has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat settings each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                MenuItem submenu = shuffleSubMenu.findItem(
                    mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenu != null) {
                    submenu.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenu = repeatSubMenu.findItem(id);
                if (submenu != null) {
                    submenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu group numbers passed by setSoundWithPermission, and the track
     * comes from pendingPermissionId. The pending state is cleared after every result, including
     * codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionId,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    /**
     * Coming back to an expandable list resumes ads and resynchronises with the manager: an
     * EXPANDED status expands again and a SAVED status reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio500452_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change. onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads. The dialog scroll offset is read from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds AudioService only once per start. audioBindRequested covers the time between the
        // bind call and onServiceConnected.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            
            Intent intent =
                new Intent("com.almedor.sja_ma.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.almedor.sja_ma.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The bind result is stored, so onStop unbinds only a bind that was accepted.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.almedor.sja_ma.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // them, so start/stop cycles never register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                "com.almedor.sja_ma.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.almedor.sja_ma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.almedor.sja_ma.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.almedor.sja_ma.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.almedor.sja_ma.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter =
                new IntentFilter("com.almedor.sja_ma.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                "com.almedor.sja_ma.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.almedor.sja_ma.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                "com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                "com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                "com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                "com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                "com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        // Brings the controls into line with the current service state. Before the bind completes
        // this shows the disabled no-track state.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The list is saved only for expandable playlists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio500452_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still waiting for its connection, or whose service disconnected, is unbound too.
        // audioBindRequested is reset together with audioBound so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // The title and seek bar are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;
        
        // Any refresh progress is collapsed while the activity is hidden.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background. The text colour is still applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set the main content view to your main layout!
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Redraws the rows when a track's cache status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // recyclerView is set in onCreate, before onStart registers this receiver.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the playback bar from the audio service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (!isOwnPlaylistPlaying()) {
                return;
            }
            if ("com.almedor.sja_ma.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.almedor.sja_ma.extra.STATE");
                intent.getIntExtra("com.almedor.sja_ma.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name. valueOf fails on anything
                // else, including null.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is preparing, so the title changes, the pause button shows and
                    // position and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop may have cleared the cached seek bar, so it is looked up again
                        // before it is reset.
                        if (seekBar == null) {
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        
                        // On stop the title is blanked, except when it already shows the no-track
                        // text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerControls sets duration and position and restarts the
                        // one-second progress polling.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the current time starts blinking, unless it is already
                        // blinking.
                        if (progressBlinker != null && !progressBlinker.blinking) {
                            progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable,
                            progressBlinker.blinkDelay);
                            progressBlinker.blinking = true;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current-track marking follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.almedor.sja_ma.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.almedor.sja_ma.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.almedor.sja_ma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.almedor.sja_ma.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, incoming text blanks the
                // title unless it already shows no_track. For example, title "Song A", state
                // Stopped and incoming "Song B" give an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.almedor.sja_ma.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.almedor.sja_ma.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.almedor.sja_ma.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Applies results from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one. A service with no playlist counts as the same.
                boolean isSamePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService
                            .getPlaylist()
                            .isSamePlaylist(
                                playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode =
                    getShuffleModeSetting();
                Playlist currentPlaylist =
                    Audio500452_PlaylistManager
                        .getCurrentPlaylist();

                // Adopts the manager's playlist with the stored modes, keeps the service's current
                // track selected, redraws and saves it. The service receives the new instance only
                // when it was on this list.
                if (currentPlaylist != null) {
                    playlist =
                        currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService
                            .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerControls();
                    // A paused track of this list starts the current-time blinking again.
                    if (audioService != null && isOwnPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null && !progressBlinker.blinking) {
                            progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable,
                            progressBlinker.blinkDelay);
                            progressBlinker.blinking = true;
                        }
                    }
                }
            } else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist automatically
                startPlaylistExpand();
            } else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist =
                    audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService
                            .getPlaylist()
                            .isSamePlaylist(
                                playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode =
                    getShuffleModeSetting();
                Playlist currentPlaylist =
                    Audio500452_PlaylistManager
                        .getCurrentPlaylist();

                // Same as a load, but not saved here, because the expand request already asked the
                // manager to save after expanding. Progress is hidden in either case.
                if (currentPlaylist != null) {
                    playlist =
                        currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isSamePlaylist) {
                        audioService
                            .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // Nothing to do
            } else if ("com.almedor.sja_ma.Audio500452.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only an expansion error
                // affects the menu, by hiding the progress.
                String status =
                    intent.getStringExtra("com.almedor.sja_ma.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus pStatus =
                    PlaylistStatus.valueOf(status);
                switch (pStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almedor.sja_ma.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.almedor.sja_ma.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    
    /**
     * Reconciles cache entries with the files on storage and with what the service is playing. It
     * works off the main thread on the fields of the activity it is given, and returns true when
     * any entry changed so the rows redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(). cacheConnection sets it to the owning activity.
         */
        Audio500452 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            
            if (activity.playlist != null && activity.audioCacheService != null) {
                // True when external storage is mounted, read-write or read-only. Files can be
                // checked for existence in either case.
                String state = Environment.getExternalStorageState();
                boolean writeable =
                    Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean cacheEnabled = ExternalStorageCheck.isEnabled();
                // With a service bound, sameItem says whether the service holds this list. Only
                // then is its current item used for matching, and an empty placeholder is used
                // otherwise.
                if (activity.audioService != null) {
                    boolean sameItem =
                        activity.playlist
                            .isSamePlaylist(activity.audioService
                                .getPlaylist());
                    AudioItem item;
                    if (sameItem) {
                        item =
                            activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem =
                            activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        boolean sameUri = false;
                        // Track matching uses normalised URIs compared without regard to case.
                        if (item != null && playlistItem.uri != null && item.uri != null) {
                            sameUri =
                                AudioItem
                                    .normalize(playlistItem.uri)
                                    .equalsIgnoreCase(
                                        AudioItem
                                            .normalize(item.uri));
                        }
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A pinned entry whose file is missing or unreadable loses its cache
                            // flag. An unpinned DOWNLOADED entry gets the flag when its file
                            // exists and falls back to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(writeable && activity.cachedFileExists(cacheItem.filePath))) {
                                    // Reset the cache status of the entry
                                    activity.audioCacheService.setCacheFlag(uri, false);
                                    ret = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (writeable && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    // Reset the cache status of the entry
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                ret = true;
                            }
        
                            // The status comes from the cacheItem fetched above, before any
                            // setStatus call in this iteration.
                            CacheItem.Status status = cacheItem.status;
                            // With caching enabled, queued remote non-live downloads are started
                            // again. PLAYING or STREAMING entries that are not the service's
                            // current track from this list are marked STOPPED.
                            if (cacheEnabled &&
                                status == CacheItem.Status.QUEUED) {
                                if (playlistItem.isRemote() 
                                    && !playlistItem.source.isLive()) {
                                    activity.audioCacheService.downloadSimple(playlistItem.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING ||
                                status == CacheItem.Status.STREAMING)
                                && (!sameItem || !sameUri)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                ret = true;
                            }
                        }
                            
                        // The service's current track is marked STREAMING, PLAYING or PAUSED. A
                        // track that is neither playing nor paused is left as it is.
                        if (sameItem && sameUri) {
                            CacheItem.Status status;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.Status.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            ret = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem =
                            activity.playlist.getItem(i);
                        if (playlistItem == null) {
                            continue;
                        }
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (writeable && activity.cachedFileExists(cacheItem.filePath)) {
                                    continue;
                                }
                                // Reset the cache status of the entry
                                activity.audioCacheService.setCacheFlag(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (writeable && activity.cachedFileExists(cacheItem.filePath)) {
                                    activity.audioCacheService.setCacheFlag(uri, true);
                                } else {
                                    // Reset the cache status of the entry
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            ret = true;
                        }
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task changes nothing on screen. A successful pass redraws only when an
            // entry changed.
            if (isCancelled()) {
                return;
            }

            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty path or an unbound service. Otherwise the path is resolved through
     * the cache service and checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
            && new File(audioCacheService.getCachedPath(filePath)).exists();
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable item adds a space and
     * its URI. Without a title the URI alone is used. The result is then wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
            
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
    
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(title).append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
    
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
    
                    builder.append(")");
                    title = builder.toString();
                }

                if (item.isShareable()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True only for a non-null URI that differs from lastStreamUri. For example, with
     * lastStreamUri "x", "x" gives false and "y" gives true, and a null URI always gives false.
     */
    private boolean isNewStreamUri(String uri) {
        boolean ret = false;
        if (uri != null && !uri.equals(lastStreamUri)) {
            ret = true;
        }
        
        return ret;
    }

    private static String getEventName() {
        String eventType = "Audio".toLowerCase();
        
        return eventType + "_event";
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        
        return canWrite;
    }

    /**
     * Sets the track as a system sound through SetRingtoneService. It needs read-write external
     * storage, refuses live streams and refuses ringtones on devices without a phone radio, each
     * with a toast naming the sound type.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
                .makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem =
                playlist
                    .isValidIndex(position) ? playlist
                    .getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast
                        .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // On wifi-only devices, just show a toast about not
                // being able to set the ringtone
                boolean hasPhone = hasPhone();
                if (!hasPhone
                    && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast
                        .makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent =
                        new Intent(this,
                                SetRingtoneService.class);
                    intent
                        .putExtra(
                                "com.almedor.sja_ma.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                    intent
                        .putExtra(
                                "com.almedor.sja_ma.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                    intent
                        .putExtra(
                                "com.almedor.sja_ma.SetRingtoneService.RINGTONE_TYPE",
                                type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the pending request, then checks storage access. If a rationale is due, a dialog
     * comes first, and its OK button requests the permission with the menu group as request code.
     * Otherwise the request goes out at once. Either way the answer arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int menuGroup, int id) {
        boolean granted = true;
        pendingPermissionType = menuGroup;
        pendingPermissionId = id;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            granted = false;
            boolean shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Ask for the WRITE_EXTERNAL_STORAGE permission              
                                    ActivityCompat.requestPermissions(Audio500452.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionId = -1;
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionId = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionId = -1;
                        }
                    });
            } else {
                // Ask for the WRITE_EXTERNAL_STORAGE permission              
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroup);
                return;
            }
        }
        
        // Access was already granted, so the menu group maps straight to its RingtoneManager type
        // and the pending request is cleared. An unknown group only clears it.
        if (granted) {
            int type = -1;
            switch (menuGroup) {
                case MENU_GROUP_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(id, type);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(id, type);
                    break;
                case MENU_GROUP_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(id, type);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package. The answer arrives in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Declining or dismissing clears the
     * pending request.
     */
    private void requestSettingsPermission(int permissionType,
        int id) {
        pendingPermissionType = permissionType;
        pendingPermissionId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almedor.sja_ma"));
                        
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                }
            }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionId = -1;
                }
            });
    }

    /**
     * With -1 the active colour comes from the toolbar theme's default colour, and is left as it
     * was when no toolbar theme is set. The inactive colour is the theme's tint of the active one,
     * or equal to it. Controls get the active colour and the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeHelper.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeHelper.getThemeDefaultColor(
                    ThemeHelper.resolveTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        
        int themeId = ThemeHelper.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeHelper.getThemeTintColor(
                ThemeHelper.resolveTheme(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Handles the AudioService bind. The binder's serviceRef supplies the instance, so
     * audioService may still be null, and each later use checks for that.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlayerControls();
            if (audioService != null && isOwnPlaylistPlaying()
                && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null && !progressBlinker.blinking) {
                    progressBlinker.handler.postDelayed(progressBlinker.blinkRunnable,
                    progressBlinker.blinkDelay);
                    progressBlinker.blinking = true;
                }
            }
            
            // An empty service gets this list. A service already holding the same list is adopted,
            // so activity, adapter and service share one instance and current index. A different
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResetPosition(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResetPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // A track requested by the launching intent takes precedence over a pending play
                // of track 0. Either one runs once and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        // Only audioBound is cleared. audioBindRequested stays set, so onStart does not bind
        // again, and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Once bound, points the cache service at the shared cache file, merges this activity's own
     * cache file into it, and starts the cache sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file
            AudioCacheService service = audioCacheService;
            // Moves the service to the shared cache file. An open file is saved and closed before
            // switching. With no current file, or no cache map at all, the switch happens directly
            // with different second arguments.
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                if (service.cacheMap != null) {
                    if (!filename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.setCurrentFile(filename, true);
                        } else {
                            service.saveFile(service.currentFilename);
                            service.closeFile(service.currentFilename);
                            service.setCurrentFile(filename, false);
                        }
                    }
                } else {
                    service.setCurrentFile(filename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityFilename = "Audio500452_cache.dat";
            // The activity's own file is merged and deleted only if it is not marked as not found
            // and is not already the current file.
            if (activityFilename.length() > 0
                && !AudioCacheService.isMarkedNotFound(service, activityFilename)
                && !activityFilename.equals(service.currentFilename)) {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.almedor.sja_ma.extra.FILENAME", activityFilename);
                intent.putExtra("com.almedor.sja_ma.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Each connection starts a fresh reconciliation pass against the newly bound service.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio500452.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and connection state are cleared. onStop skips unbinding
            // afterwards.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible. Paused states schedule
     * it, and stopBlinking cancels it and leaves the view visible.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(
        new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the seek bar and current time. A
     * position of -1 shows "0:00". Polling stops when playback stops or the seek bar is cleared.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int position = audioService.getPosition();
                String time = null;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    
    /**
     * Hands the current list to the manager through its static current playlist before starting
     * the SAVE request for Audio500452_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almedor.sja_ma.Audio500452.PlaylistManager.action.SAVE",
            null, this, Audio500452_PlaylistManager.class);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME",
            "Audio500452_playlist.json");
        Audio500452_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is sent as the maximum age, in milliseconds, of the saved playlist file.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The outcome comes back as a loaded, not-loaded or error broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.almedor.sja_ma.Audio500452.PlaylistManager.action.LOAD",
            null, this, Audio500452_PlaylistManager.class);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME",
            "Audio500452_playlist.json");
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }


    /**
     * Seeds the manager with a list that has only id, modes and class name. It passes the four
     * resource array ids and asks for the expanded list to be saved. Progress shows until the
     * expanded or error broadcast arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.almedor.sja_ma.Audio500452.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio500452_PlaylistManager.class);
        
        Playlist.Builder builder =
            new Playlist.Builder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.className = getClass().getName();
        Audio500452_PlaylistManager.setCurrentPlaylist(builder
            .build());
            
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILES_RES_ID",
            TRACK_FILES_RES_ID);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.TITLES_RES_ID",
            TRACK_TITLES_RES_ID);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            TRACK_TYPES_RES_ID);
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.FILENAME",
            "Audio500452_playlist.json");
        intent.putExtra("com.almedor.sja_ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * scrolls to the saved row.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay starts only when the service is loading, or is paused on a different list. A
        // requested track index is cleared whether or not it played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || 
                    (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() || 
                    (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state name and
     * current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", 
                            playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks the seek bar up again each time. With this list in the service it sets maximum,
     * position and times, fills an empty title and starts polling while playing. Otherwise every
     * control resets to the no-track state.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isOwnPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getCurrentTitle();
                        setTrackTitle(nowPlayingText);
                    }
            
                    String formattedTime = null;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTimeText(formattedTime);
                    formattedTime = null;
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        formattedTime = TimeFormatter.formatTime(duration);
                    } else {
                        formattedTime = "0:00";
                    }
                    setTotalTimeText(formattedTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        // Only user drags seek, and only while the service holds this list.
                        // Progress set by code leaves playback alone.
                        if (fromUser && audioService != null) {
                            if (isOwnPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The pause button shows only while playing this activity's list. Otherwise the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playOwnPlaylist = isPlaying;
        if (playOwnPlaylist) {
            playOwnPlaylist = isOwnPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOwnPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOwnPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds this activity's playlist, whether or not it is
     * playing.
     */
    private boolean isOwnPlaylistPlaying() {
        boolean ret = false;
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            ret =
                playlist != null &&
                    playlist.isSamePlaylist(servicePlaylist);
        }
        
        return ret;
    }

    /**
     * Selects the track, reads the item from the adapter's playlist and, when a service is bound,
     * sends a PLAY request for that index. The cached title view is dropped. If the service is not
     * bound yet, it binds with the same intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            Playlist adapterList = adapter.playlist;
            if (adapterList != null) {
                item = adapterList.getItem(position);
            }
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResetPosition(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            serviceIntent.putExtra("com.almedor.sja_ma.extra.TRACK_INDEX", position);

            startService(serviceIntent);
            
            trackTitleView = null;

            if (!audioBound) {
                audioBindRequested = true;
                bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist on the service, the new list is handed over as is. Otherwise the lists
        // are compared field by field when they are different instances, and a null local playlist
        // counts as different.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                boolean same = true;
                if (playlist != servicePlaylist) {
                    same = playlist instanceof Playlist
                        && Misc.nullSafeEquals(servicePlaylist.className, playlist.className)
                        && Misc.nullSafeEquals(servicePlaylist.playlistId, playlist.playlistId)
                        && Misc.nullSafeEquals(servicePlaylist.loadMode, playlist.loadMode)
                        && Misc.nullSafeEquals(servicePlaylist.folder, playlist.folder)
                        && Misc.nullSafeEquals(servicePlaylist.shuffleMode, playlist.shuffleMode)
                        && Misc.nullSafeEquals(servicePlaylist.name, playlist.name)
                        && Misc.nullSafeEquals(servicePlaylist.repeatMode, playlist.repeatMode)
                        && Misc.nullSafeEquals(servicePlaylist.autoExpand, playlist.autoExpand)
                        && Misc.nullSafeEquals(servicePlaylist.items, playlist.items)
                        && Misc.nullSafeEquals(servicePlaylist.shuffledItems, playlist.shuffledItems);
                }
                // If the service's list is unrelated to the new one, nothing is handed over.
                // Otherwise the service's current item is looked up in the new list, by equals
                // first and then by case-insensitive URI. For example, "A.mp3" matches "a.mp3" at
                // index 4, and index 4 becomes current.
                if (!same) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int count = newPlaylist.items.size();
                                for (int i = 0; i < count; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int count = newPlaylist.items.size();
                                    for (int i = 0; i < count; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's player state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the local list, then the service's list. The service copies the local shuffled order
     * when its item count matches or it has no items. For example, 12 and 12 copy, while 12 and 10
     * make it shuffle on its own. The mode is stored and an optional toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newList = false;
                if (playlist != null &&
                    playlist.shuffledItems != null &&
                    (servicePlaylist.items == null ||
                        servicePlaylist.items.size() == 0 ||
                        playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                    newList = true;
                }
                if (!newList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, stores the
     * setting and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf fails for a stored name that is not a
     * ShuffleMode constant. The playlist and service fallbacks apply only if the preferences are
     * missing.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return mode;
    }

    /**
     * Same lookup as the shuffle setting, for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL restores the shuffle icon in
     * the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * colour. OFF shows the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.getAttrColor(
                        this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Does nothing until the current-time view has been looked up. Otherwise it cancels the blink
     * and leaves the time visible.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.handler.removeCallbacks(progressBlinker.blinkRunnable);
            progressBlinker.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when no title view exists yet, so it can be saved and shown
     * later.
     */
    private void setTrackTitle(String nowPlayingText) {
        statusText = nowPlayingText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nowPlayingText);
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * With the menu built, the progress view opens now. Otherwise progressWanted defers it to
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Only the three RingtoneManager types used here are accepted, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleId);
    }

    /**
     * Empty or null text is ignored. The one cached Toast is reused.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Clears the fetch state, then on the handler's thread swaps the progress dialog for the info
     * dialog. Stream info adds the now-playing text after a blank line and five lines of listener
     * and bitrate details. Artist, album and year are blanked, and the scroll offset is reset.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    
                    String shoutcast;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                + streamInfo.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = new StringBuilder()
                            .append(getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : 
                                R.string.metadata_status_offline))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, 
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, 
                                streamInfo.peakListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners))
                            .append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate,
                                streamInfo.bitrate))
                            .toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Reports no phone only when the TelephonyManager says PHONE_TYPE_NONE. Without a manager a
     * phone is assumed.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager manager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        
        return hasPhone;
    }

}
