/*
 * Drives the "set as sound" choices of the track list's context menu under Robolectric and checks
 * what becomes the system default sound. Each test opens the menu on a row: 0 is the bundled
 * asset, 1 is a file fetched from a local HTTP server and 2 is the live stream. It picks a sound
 * group, lets Host.run() process the queued work, then reads the default back through
 * RingtoneManager. assertCopy follows that default to the file it names and compares its bytes
 * with the source. setUp starts each test with storage mounted, the storage permission granted and
 * write-settings allowed, so a test only switches off what it exercises.
 */
package com.almedor.sja_ma;

import static com.almedor.sja_ma.TrackInfoTest.chooseFromContextMenu;
import static com.almedor.sja_ma.TrackInfoTest.clickMenuItem;
import static com.almedor.sja_ma.TrackInfoTest.openContextMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Menu group ids, not positions: clickMenuItem picks the item whose MenuItem.getGroupId()
     * equals one of these.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the remote-file test creates a server, so tearDown checks for null before stopping it;
     * stopping it also frees port 8000 for later tests.
     */
    private HttpServer server;
    private Audio500452 activity;

    @Before
    public void setUp() throws Exception {
        Host.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
        // The activity is launched only after storage, permission and app-op state are set, so it
        // starts with everything allowed.
        activity = Host.launch().get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void eachSoundTypeMakesTheAssetTrackTheDefault() throws Exception {
        byte[] asset = read(app.getAssets().open("silence.wav"));
        // Each pair holds the menu group to click and the RingtoneManager type that group should
        // change, e.g. {ALARM, TYPE_ALARM}.
        int[][] cases = {
            {RINGTONE, RingtoneManager.TYPE_RINGTONE},
            {NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION},
            {ALARM, RingtoneManager.TYPE_ALARM}
        };
        for (int[] c : cases) {
            chooseFromContextMenu(activity, 0, c[0]);
            // The copy and the settings update only show up after Host.run(), so the default is
            // read after that call.
            Host.run();
            assertCopy(RingtoneManager.getActualDefaultRingtoneUri(app, c[1]), asset);
        }
    }

    @Test
    public void aRemoteFileIsFetchedOverHttp() throws Exception {
        byte[] audio = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};
        // Binds the fixed port that row 1 is fetched from; the handler answers with the exact
        // bytes that assertCopy expects in the copy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/track1.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        chooseFromContextMenu(activity, 1, ALARM);
        Host.run();
        assertCopy(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM),
            audio);
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedAndTheRequestGoesOn() {
        // The op is denied only after launch, so the activity notices the missing permission when
        // the menu item is clicked.
        setCanWriteSettings(false);
        chooseFromContextMenu(activity, 0, NOTIFICATION);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
            shadowOf(explanation).getMessage());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TrackInfoTest.idle();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:com.almedor.sja_ma"), request.intent.getData());
        // Before any result comes back, running the pending work must leave the notification
        // default unset.
        Host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app,
            RingtoneManager.TYPE_NOTIFICATION));

        // Permission is granted before the result is delivered, so resuming the request on
        // RESULT_OK can now write the setting.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app,
            RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedRequestsShowTheirToastAndSetNothing() {
        chooseFromContextMenu(activity, 2, RINGTONE);
        assertToast(activity.getString(R.string.unable_to_set_live_stream,
            activity.getString(R.string.ringtone)));

        AlertDialog menu = openContextMenu(activity, 0);
        // The phone type changes after the menu is open but before the click, so the check runs
        // when the item is chosen.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        clickMenuItem(menu, RINGTONE);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseFromContextMenu(activity, 0, ALARM);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage,
            activity.getString(R.string.alarm_sound)));

        // Runs any queued work so that a request wrongly carried on would show up as a set
        // default.
        Host.run();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    /**
     * The default URI points into the media store; its DATA column gives the path of the copied
     * file, whose bytes must equal the source exactly.
     */
    private void assertCopy(Uri sound, byte[] expected) throws Exception {
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound,
            new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
        }
    }

    private static void assertToast(String text) {
        TrackInfoTest.idle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private void setCanWriteSettings(boolean allowed) {
        // Robolectric stores the mode for this uid and package; MODE_ERRORED is used to deny the
        // op and MODE_ALLOWED to allow it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources closes the stream passed in; it is read in 4096-byte chunks until
        // read returns -1.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
