/*
 * Drives the launched Audio500452 activity by tapping playlist rows, clicking buttons, picking
 * options-menu and context-menu items and moving the main looper's clock. It then checks the
 * AudioService's state and position, the now-playing views, the foreground notification and the
 * progress saved in the cache map. Each helper ends with Host.run before the test reads anything.
 * Positions are compared with assertNear because the clock runs slightly past each requested
 * advance.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Jobs 2 to 6 through the activity's rows, buttons and menus, with the service that plays.
 * Rows: 0 "Silence" (asset), 1 "Track one" (url), 2 "Live stream" (stream).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Audio500452 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        Host.start();
        activity = Host.launch().get();
        service = Host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItInTheForeground() {
        // Row 0 is ten seconds long, as the total time "0:10" shows. After 3000 ms of clock, the
        // current time and the seek bar both read about three seconds.
        tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Silence", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertTrue(row(0).isSelected());
        assertFalse(row(1).isSelected());

        advance(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertNear(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        // The foreground notification's content intent must reopen this activity and mark that it
        // came from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio500452.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeAndStopKeepTheTrackPosition() {
        String uri = service.getPlaylist().getUri(1);
        // Row 1 is a url item, so it plays streaming, and its position is written into the cache
        // map when it is paused.
        tapRow(1);
        assertTrue(service.isStreaming());
        advance(3000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        int paused = service.getPosition();
        assertNear(3000, paused);
        assertEquals(paused, cache().getProgress(uri));
        // Pausing leaves the foreground, and two more seconds of clock must not move the position.
        assertTrue(shadowOf(service).isForegroundStopped());
        advance(2000);
        assertEquals(paused, service.getPosition());

        click(R.id.play);
        advance(1000);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertNear(paused + 1000, service.getPosition());

        // Stop clears the title and the time, and getPosition then reports -1.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(-1, service.getPosition());

        // Played again, the track goes on from where it was stopped.
        int stopped = cache().getProgress(uri);
        assertNear(paused + 1000, stopped);
        tapRow(1);
        assertNear(stopped, service.getPosition());
        // Context group 16 pauses and group 17 stops the track whose item id is given, here row 1.
        contextItem(16, 1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        contextItem(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void nextAndPreviousFollowListThenShuffleOrder() {
        tapRow(0);
        click(R.id.next);
        assertPlaying(1);
        assertEquals("Track one", text(R.id.track_title));
        click(R.id.prev);
        assertPlaying(0);

        // Turning shuffle on puts the current row 0 first in shuffledItems, so next and prev then
        // walk that order rather than the list's.
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service.getPlaylist().shuffledItems;
        assertEquals(0, (int) order.get(0));
        click(R.id.next);
        assertPlaying(order.get(1));
        click(R.id.next);
        assertPlaying(order.get(2));
        click(R.id.prev);
        assertPlaying(order.get(1));
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        String uri = service.getPlaylist().getUri(0);
        tapRow(0);
        // Running 500 ms past row 0's end moves play on to row 1, 500 ms into it, and sets row 0's
        // saved progress back to 0.
        advance(Host.DURATION_MS + 500);
        assertPlaying(1);
        assertEquals(0, cache().getProgress(uri));
        assertEquals("Track one", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        // With repeat single, one more full duration ends row 1 and restarts it, so it is again
        // about 500 ms in.
        advance(Host.DURATION_MS);
        assertPlaying(1);
        assertNear(500, service.getPosition());

        menu(R.id.repeat_mode_all);
        // Row 2 is the last row, so repeat all wraps to row 0, while repeat off stops and leaves
        // no track.
        tapRow(2);
        advance(Host.DURATION_MS + 500);
        assertPlaying(0);

        menu(R.id.repeat_mode_off);
        tapRow(2);
        advance(Host.DURATION_MS + 500);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        assertEquals("", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void seekBarSeeksAndResetPositionClearsIt() {
        String uri = service.getPlaylist().getUri(1);
        tapRow(1);
        advance(2000);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a user's drag to 6000 ms would
        // call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Host.run();
        assertNear(6000, service.getPosition());
        assertEquals("0:06", text(R.id.time_current));
        assertEquals(6000, cache().getProgress(uri));

        // Context group 18 resets row 1's position to 0 in both the player and the cache map,
        // without stopping play.
        contextItem(18, 1);
        assertNear(0, service.getPosition());
        assertEquals(0, cache().getProgress(uri));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void aPlayerErrorStopsAndShowsItsMessage() {
        tapRow(0);
        // A MEDIA_ERROR_UNKNOWN from the shadow player must stop play and show the error string
        // built with the track's title.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.audio_service_error_playing, "Silence"),
            text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    /** A PLAY for a playlist the service does not hold (download and play) loads it first. */
    @Test
    public void playForAnotherPlaylistLoadsItThenPlaysTheTrack() {
        String playlistId = service.getPlaylist().playlistId;
        // Clearing the playlist makes the PLAY intent name a playlist the service does not hold,
        // so the service must send the load PendingIntent before it can start track 1.
        service.setPlaylist(null);
        Intent load = Audio500452_PlaylistManager.createLoadIntent(activity,
            "Audio500452_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
            .putExtra("com.almedor.sja_ma.extra.TRACK_INDEX", 1)
            .putExtra("com.almedor.sja_ma.extra.PLAYLIST_ID", playlistId)
            .putExtra("com.almedor.sja_ma.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(activity, 1, load, PendingIntent.FLAG_IMMUTABLE));
        activity.startService(play);
        Host.run();
        assertEquals(playlistId, service.getPlaylist().playlistId);
        assertEquals("Track one", service.getCurrentTitle());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    /** Positions follow the clock, which the UI's frames move on by a few milliseconds. */
    private static void assertNear(int expected, int actual) {
        // Accepts an actual value from expected up to 99 ms above it, and never below it.
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    private View row(int index) {
        // The list is measured and laid out at 480 x 800 so that its view holders exist before one
        // is looked up by position.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tapRow(int index) {
        row(index).performClick();
        Host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.run();
    }

    /** A track's context menu entry: the group names the action, the item id the track. */
    private void contextItem(int group, int index) {
        TrackInfoTest.chooseFromContextMenu(activity, index, group);
        Host.run();
    }

    /**
     * Moves the main looper's clock forward by millis, running the tasks that fall due in that
     * time.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * This is the map the service writes track progress to, registered under
     * AudioService.CACHE_FILENAME.
     */
    private static AudioCacheMap cache() {
        return AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
    }
}
