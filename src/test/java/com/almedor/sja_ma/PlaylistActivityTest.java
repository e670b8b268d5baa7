/*
 * Runs the activity against a local server on port 8000 that serves list.m3u with one stream and
 * one relative song. The manager's local broadcasts are recorded and read back as short names.
 * Four cases are checked: the broadcast sequence on first start and after a restart, the refresh
 * item's progress view during expansion, the shuffle and repeat modes surviving a recreate, and
 * share intents sent from the menu and from a row's long-press menu. Host.run is called after each
 * step that starts services, so the state has settled before it is checked.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist as the activity gets, shows and keeps it, with list.m3u served locally. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private HttpServer server;
    /**
     * This list is filled by PlaylistManagerTest.recordBroadcasts as broadcasts are delivered.
     * takeBroadcasts empties it.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.start();
        broadcasts = PlaylistManagerTest.recordBroadcasts();
        // Expansion turns the "-1" entry into the "Remote radio" row and resolves the relative
        // "song.mp3" against the list's URL, giving the "Remote song" row.
        server = PlaylistTest.serve(Collections.singletonMap("/list.m3u", "#EXTM3U\n"
            + "#EXTINF:-1,Remote radio\nhttp://localhost:8000/radio\n#EXTINF:60,Remote song\nsong.mp3\n"));
    }

    @After
    public void tearDown() {
        // The server is stopped so that port 8000 is free when the next test binds it.
        server.stop(0);
    }

    /** The manager's broadcasts so far, by the last part of their action; then forgets them. */
    private List<String> takeBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Only the text after the last dot is kept, so an action ending in
            // ".broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return names;
    }

    private static List<String> rowTitles(Audio500452 activity) {
        // Titles are read from the adapter's playlist rather than from views, so rows that are not
        // laid out are counted as well.
        PlaylistAdapter adapter =
            (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void startExpandsAndSavesThenRestartLoadsTheSavedFile() throws Exception {
        ActivityController<Audio500452> controller = Host.launch();
        List<String> rows = Arrays.asList("Silence", "Track one", "Live stream", "Remote radio",
            "Remote song");
        // On the first start there is no saved file, so the load fails first. Expansion then adds
        // the two remote rows, and the result is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
            takeBroadcasts());
        assertEquals(rows, rowTitles(controller.get()));

        // With the server gone the rows cannot be expanded again, so getting the same five rows
        // back after the restart shows that they came from the saved file.
        server.stop(0);
        controller.pause().stop();
        // This drains the work started by stopping the activity before it restarts. The expected
        // sequence shows a save, then a load, then another save.
        Host.run();
        controller.restart().resume();
        Host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"),
            takeBroadcasts());
        assertEquals(rows, rowTitles(controller.get()));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        Audio500452 activity = Host.launch().get();
        takeBroadcasts();
        // a play that waits for the playlist is handed the expanded one
        AudioService service = Host.service(AudioService.class);
        // The service's playlist is removed, so a play request carrying this id has to wait for a
        // playlist to arrive.
        String playlistId = service.getPlaylist().playlistId;
        service.setPlaylist(null);
        // Index 4 is the fifth row, "Remote song", which exists only after list.m3u has been
        // expanded.
        activity.startService(new Intent(service.getPlayAction(), null, activity, AudioService.class)
            .putExtra("com.almedor.sja_ma.extra.TRACK_INDEX", 4)
            .putExtra("com.almedor.sja_ma.extra.PLAYLIST_ID", playlistId));
        Host.run();
        // The refresh item's action view works as the progress indicator: it is expanded while
        // expansion runs and collapsed once it ends.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // This is checked before Host.run, so the expansion started by the click has not finished
        // yet.
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), takeBroadcasts());
        // The waiting play was given the expanded playlist, so index 4 resolved to the remote
        // song.
        assertEquals("Remote song", service.getCurrentTitle());
    }

    @Test
    public void modesChangeShowAndSurviveRestart() throws Exception {
        ActivityController<Audio500452> controller = Host.launch();
        Audio500452 activity = controller.get();
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // The indicator's state shows only through its color filter, so the filters from before
        // and after the click are compared.
        ColorFilter off = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ColorFilter on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        // The menu item sets ONE_TRACK. Tapping the repeat indicator afterwards moves the mode on
        // to ALL_TRACKS.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());

        // recreate gives a new activity instance, and Host.run lets it bind and settle. The modes
        // it shows must match the ones set above.
        activity = controller.recreate().get();
        Host.run();
        assertEquals(on, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // With repeat on, the repeat indicator uses the same "on" filter as shuffle.
        assertEquals(on, ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() throws Exception {
        Audio500452 activity = Host.launch().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 1 is "Track one", and clicking it makes that the track the share menu item refers
        // to.
        list.getChildAt(1).performClick();
        Host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to ", the title, a space, then the item's URL.
        assertEquals("Listening to Track one http://localhost:8000/track1.mp3",
            sent.getStringExtra(Intent.EXTRA_TEXT));

        // A long-press on row 2, "Live stream", opens a dialog with a list of actions. "Share" is
        // found by its label, not by its position.
        assertTrue(list.getChildAt(2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        int share = 0;
        while (!"Share".equals(entries.getItem(share).toString())) {
            share++;
        }
        shadowOf(menu).clickOnItem(share);
        assertEquals("Listening to Live stream http://localhost:8000/stream",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
