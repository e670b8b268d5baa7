/*
 * Checks the track-info dialog that the context menu opens. For the live-stream row, it checks the
 * status that a local HTTP server serves at /7.html. Tests pick TRACK_INFO from the menu on a row
 * and then poll with await until a showing dialog that holds a title_text view appears. The
 * polling is needed because the status page is read over a real socket on another thread. The page
 * each test serves is set in the volatile field page before the menu is used. The static helpers
 * openContextMenu, clickMenuItem, chooseFromContextMenu and idle are shared with SetRingtoneTest.
 */
package com.almedor.sja_ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Menu group id of the track-info item, matched by clickMenuItem against
     * MenuItem.getGroupId().
     */
    static final int TRACK_INFO = 6;
    /**
     * Expected dialog texts join their lines with the platform separator, so comparisons build
     * strings with this value.
     */
    private static final String NL = System.getProperty("line.separator");

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread; volatile makes the
     * latest page visible to the handler.
     */
    private volatile String page;
    private ActivityController<Audio500452> controller;
    private Audio500452 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        controller = Host.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void streamRowShowsTheServerStatus() {
        // Fields are read in order as current listeners 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128. The rest, "Band - Song, live", is the now-playing text with its comma kept.
        // Status 1 gives the online text, and the current-listeners line uses 12 and 9.
        page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>";
        chooseFromContextMenu(activity, 2, TRACK_INFO);
        Dialog info = awaitInfoDialog();
        assertEquals("Live stream" + NL + NL + "Band - Song, live", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + NL
            + activity.getString(R.string.metadata_current_listeners, 12, 9) + NL
            + activity.getString(R.string.metadata_peak_listeners, 40) + NL
            + activity.getString(R.string.metadata_max_listeners, 100) + NL
            + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void assetRowShowsTitleAndDescription() {
        chooseFromContextMenu(activity, 0, TRACK_INFO);
        assertPlainInfo(awaitInfoDialog(), "Silence", "One second of silence");
    }

    @Test
    public void rotationKeepsTheInfoAndTheStatusText() {
        chooseFromContextMenu(activity, 0, TRACK_INFO);
        awaitInfoDialog();
        // recreate() stands in for a rotation; the new instance must still report showingTrackInfo
        // and keep the status text.
        controller.recreate();
        Host.run();
        Audio500452 rotated = controller.get();
        assertTrue(rotated.showingTrackInfo);
        // the platform shows a managed dialog again after a restart; Robolectric's activity
        // shadow keeps no managed dialogs, so the test does that part
        rotated.showDialog(2);
        assertPlainInfo(ShadowDialog.getLatestDialog(), "Silence", "One second of silence");
        assertEquals("No track",
            ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void unreadableOrSilentServerStillEndsInTheInfoDialog() {
        page = "<html><body>Server busy</body></html>";
        chooseFromContextMenu(activity, 2, TRACK_INFO);
        Dialog info = awaitInfoDialog();
        assertPlainInfo(info, "Live stream", "A live radio stream");
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // With the server stopped the fetch fails outright, and the plain info dialog must appear
        // anyway.
        server.stop(0);
        chooseFromContextMenu(activity, 2, TRACK_INFO);
        assertPlainInfo(awaitInfoDialog(), "Live stream", "A live radio stream");
    }

    @Test
    public void cancellingTheProgressDialogLeavesNoDialogAndNoTask() {
        List<Runnable> queued = new ArrayList<>();
        // Task bodies go into this list instead of running, so the progress dialog stays up until
        // the test cancels it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        page = "<html><body>1,1,1,1,1,64,Late</body></html>";
        chooseFromContextMenu(activity, 2, TRACK_INFO);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        InfoTask task = activity.pendingTask;

        progress.cancel();
        idle();
        assertFalse(progress.isShowing());
        assertNull(activity.pendingTask);
        assertTrue(task.isCancelled());

        // The queued fetch runs only after the cancel; the latest dialog must still be the hidden
        // progress dialog, so a cancelled task shows no info dialog.
        queued.forEach(Runnable::run);
        Host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void parsesTheStatusPage() {
        // Spaces around " 0 " are tolerated. Fields map to current 3, status 0, peak 5, max 10,
        // unique 2 and bitrate 64. Everything after the sixth comma, with &amp; decoded, becomes
        // "A, B & C".
        StreamInfo info = UrlInfoTask.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\">"
            + "</head><BODY>3, 0 ,5,10,2,64,A, B &amp; C</BODY></html>");
        assertEquals("A, B & C", info.getNowPlaying());
        assertEquals(3, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(5, info.peakListeners);
        assertEquals(10, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("", UrlInfoTask.parse("<body>1,1,1,1,1,1,</body>").getNowPlaying());

        // Each of these returns null: only six fields, a non-numeric first field, no body tags
        // around the values, and a reply that is not HTML.
        assertNull(UrlInfoTask.parse("<html><body>1,1,1,1,1,128</body></html>"));
        assertNull(UrlInfoTask.parse("<html><body>x,1,1,1,1,128,Song</body></html>"));
        assertNull(UrlInfoTask.parse("12,1,40,100,9,128,Song"));
        assertNull(UrlInfoTask.parse("ICY 200 OK"));
    }

    private static void assertPlainInfo(Dialog info, String title, String description) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        // GONE is expected because non-stream rows and unparsed status pages show no server status
        // block.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view fails the test here, so a field must be both set and visible.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static Dialog awaitInfoDialog() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Requiring title_text tells the info dialog apart from the progress dialog that is
            // showing while the fetch runs.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and returns the context menu it opens. */
    static AlertDialog openContextMenu(Audio500452 activity, int row) {
        RecyclerView list = activity.recyclerView;
        // Returns null if the row is not laid out, and the long click would then throw, so the row
        // must be on screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertTrue(holder.itemView.performLongClick());
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickMenuItem(AlertDialog menu, int group) {
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matching on group id rather than position keeps the helper working if the menu order
            // changes; if no item matches, the test fails.
            if (((MenuItem) adapter.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("no menu item of group " + group);
    }

    static void chooseFromContextMenu(Audio500452 activity, int row, int group) {
        clickMenuItem(openContextMenu(activity, row), group);
    }

    static void idle() {
        // Runs all tasks queued on the main looper, such as dialog shows and click handlers,
        // before the test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 10 seconds; Host.run() between checks lets results from the
        // server thread reach the UI.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Host.run();
        }
    }
}
