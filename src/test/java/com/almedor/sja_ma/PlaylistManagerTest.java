/*
 * Drives the playlist manager the way its worker thread would. onHandleIntent is called directly
 * on an instance built by Robolectric, and the main looper is then idled so the local broadcasts
 * are delivered. Each call is checked for exactly one broadcast, its action, and the static status
 * the manager keeps. The cases are: loading within and beyond a maximum age, saving, expanding
 * with no playlist, and loading after a cancel. saveAt writes a file with a timestamp the test
 * chooses, which makes a stale file possible.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The manager's intents, handed to one instance as the system would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Shared prefix of the manager's actions and broadcasts. Its extras use the separate EXTRA
     * prefix.
     */
    static final String PREFIX = "com.almedor.sja_ma.Audio500452.PlaylistManager.";
    static final String EXTRA = "com.almedor.sja_ma.PlaylistManager.extra.";
    static final String FILE = "Audio500452_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
     */
    static final long DAY = 86400000L;

    private Audio500452_PlaylistManager manager;
    private List<Intent> broadcasts;

    /** Records the manager's broadcasts from now on. */
    static List<Intent> recordBroadcasts() {
        // The list is returned to the caller and filled by the receiver as broadcasts are
        // delivered from the main looper.
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The DEFAULT category lets intents that carry that category match. An intent with no
        // categories matches regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"LOADED", "NOT_LOADED", "SAVED", "EXPANDED"}) {
            filter.addAction(PREFIX + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(PREFIX + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        return broadcasts;
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        broadcasts = recordBroadcasts();
        // The test builds its own instance, separate from Host's, so handle() can call
        // onHandleIntent on the test thread.
        manager = Robolectric.buildService(Audio500452_PlaylistManager.class).create().get();
    }

    /** Handles the intent; checks its one broadcast and the stored status; returns the broadcast. */
    private Intent handle(Intent intent, String broadcast, PlaylistStatus status) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so it has to be idled before the
        // list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one broadcast per handled intent. A missing broadcast or an extra one fails
        // here.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast." + broadcast, broadcasts.get(0).getAction());
        assertEquals(status, Audio500452_PlaylistManager.getStatus(manager));
        return broadcasts.get(0);
    }

    private Intent load(long maxAgeMillis) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /**
     * Writes the Persister's JSON and then replaces its timestamp, so the file's age can be
     * chosen.
     */
    private void saveAt(Playlist playlist, long time) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.Persister(playlist).write(new DataOutputStream(bytes));
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).put("timestamp", time);
        try (OutputStream out = manager.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void loadTakesASavedFileWithinMaxAge() throws Exception {
        // No file has been written yet, so the load reports NOT_FOUND in both the status and the
        // extra.
        Intent sent = handle(load(DAY), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist.Builder(manager).build();
        playlist.playlistId = "saved";
        playlist.items.add(new AudioItem("http://localhost:8000/a.mp3", "A", "", AudioItem.Source.URL));
        Audio500452_PlaylistManager.setCurrentPlaylist(playlist);
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE),
            "PLAYLIST_SAVED", PlaylistStatus.SAVED);
        // The current playlist is cleared, so the FRESH playlist that follows can only have come
        // from the file.
        Audio500452_PlaylistManager.setCurrentPlaylist(null);
        sent = handle(load(DAY), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals("saved", sent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(playlist.items, Audio500452_PlaylistManager.getCurrentPlaylist().items);

        saveAt(playlist, System.currentTimeMillis() - 2 * DAY);
        // The file is two days old and the limit is one day: 172800000 > 86400000, so the load
        // gives STALE.
        sent = handle(load(DAY), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
        // createLoadIntent takes a file of any age
        handle(Audio500452_PlaylistManager.createLoadIntent(manager, FILE), "PLAYLIST_LOADED",
            PlaylistStatus.FRESH);
    }

    @Test
    public void expandWithoutPlaylistFails() {
        Audio500452_PlaylistManager.setCurrentPlaylist(null);
        Intent sent = handle(new Intent(PREFIX + "action.EXPAND"), "ERROR",
            PlaylistStatus.ERROR_EXPANDING);
        assertEquals("ERROR_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadAfterCancelIsCancelled() {
        // The cancel goes through onStartCommand, the path the system uses. The load after it,
        // with a maximum age of 0, then ends in CANCELLED_LOADING, and the error still names the
        // file.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        Intent sent = handle(load(0L), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertEquals(FILE, sent.getStringExtra(EXTRA + "FILENAME"));
    }
}
