/*
 * Tests Playlist's own logic apart from any activity. The first part is track advance under each
 * repeat and shuffle mode, checked with next(), which gives -1 when advance refuses to move. The
 * second is the Expander, which turns m3u, plain and pls lists served by serve() into items, while
 * failed or cancelled runs give no playlist. The last is the Persister, which writes a playlist to
 * a JSON file and reads it back into an equal one. urls() builds a small playlist of URL items
 * from resource-style arrays.
 */
package com.almedor.sja_ma;

import static com.almedor.sja_ma.Playlist.TrackAdvance.AUTOMATIC;
import static com.almedor.sja_ma.Playlist.TrackAdvance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;

    /** Serves the given bodies by path on 127.0.0.1:8000; other paths answer 404. */
    static HttpServer serve(final Map<String, String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means the response has no body. A length of 0 would mean a chunked
            // body, so both a 404 and an empty body send -1.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length > 0 ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @After
    public void stopServer() {
        // Only the expander test starts a server, so the field is null in the other tests.
        if (server != null) {
            server.stop(0);
        }
    }

    private static Playlist urls(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8000/" + i + ".mp3";
            types[i] = "url";
        }
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.playlistId = "test";
        builder.source = Playlist.Builder.Source.RESOURCES;
        builder.setResources(files, files, files, types);
        return builder.build();
    }

    private static int next(Playlist playlist, Playlist.TrackAdvance how) {
        return playlist.advance(how) ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void advanceFollowsRepeatAndShuffleModes() {
        Playlist playlist = urls(3);
        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF, automatic advance stops and returns -1. A manual
        // advance wraps round to 0.
        assertEquals(-1, next(playlist, AUTOMATIC));
        assertEquals(0, next(playlist, MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps track 0 on automatic advance, but a manual advance still moves on to 1.
        assertEquals(0, next(playlist, AUTOMATIC));
        assertEquals(1, next(playlist, MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 automatically, and selectPrevious wraps from 0 back to 2.
        assertEquals(0, next(playlist, AUTOMATIC));
        playlist.selectPrevious();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffledItems);
        // The shuffled order starts with the current track, 2, and advances follow the order.
        // After its third entry, repeat OFF gives -1, and selectPrevious steps back to the order's
        // second entry.
        assertEquals(2, (int) order.get(0));
        assertEquals((int) order.get(1), next(playlist, AUTOMATIC));
        assertEquals((int) order.get(2), next(playlist, AUTOMATIC));
        assertEquals(-1, next(playlist, AUTOMATIC));
        playlist.selectPrevious();
        assertEquals((int) order.get(1), playlist.getCurrentIndex());
    }

    @Test
    public void expanderExpandsM3uAndPlsEntries() throws IOException {
        Map<String, String> bodies = new HashMap<>();
        // Lengths of -1 become STREAM items and other lengths become URL items. The relative
        // "song.mp3" is resolved against the list's URL. Each item's third value is the title of
        // the entry that listed it.
        bodies.put("/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost:8000/radio\n"
            + "#EXTINF:123,Song\nsong.mp3\n");
        // A plain list has no EXTINF line, so its item takes the entry's own title "P".
        bodies.put("/plain.m3u", "http://localhost:8000/a.mp3\n");
        // The pls has no Title2, so the second item falls back to the entry title "L".
        bodies.put("/list.pls", "[playlist]\nFile1=http://localhost:8000/live\nTitle1=Live\n"
            + "Length1=-1\nFile2=http://localhost:8000/b.mp3\nLength2=60\nNumberOfEntries=2\n");
        server = serve(bodies);
        String base = "http://localhost:8000/";
        // gone.m3u answers 404 and adds no items, so six items come from five entries.
        String[] files = {"silence.wav", base + "list.m3u", base + "plain.m3u", base + "list.pls",
            base + "gone.m3u"};
        String[] titles = {"S", "M", "P", "L", "G"};
        String[] types = {"asset", "playlist", "playlist", "playlist", "playlist"};

        Playlist playlist = new Playlist.Expander("id", null).expand(files, titles, titles, types)
            .toPlaylist();
        assertEquals(Arrays.asList(
            new AudioItem("silence.wav", "S", "S", AudioItem.Source.ASSET),
            new AudioItem(base + "radio", "Radio", "M", AudioItem.Source.STREAM),
            new AudioItem(base + "song.mp3", "Song", "M", AudioItem.Source.URL),
            new AudioItem(base + "a.mp3", "P", "P", AudioItem.Source.URL),
            new AudioItem(base + "live", "Live", "L", AudioItem.Source.STREAM),
            new AudioItem(base + "b.mp3", "L", "L", AudioItem.Source.URL)), playlist.items);

        // nothing fetched, or cancelled: no playlist
        Playlist.Expander failing = new Playlist.Expander("id", null);
        String[] gone = {base + "gone.m3u"};
        String[] list = {base + "list.m3u"};
        String[] type = {"playlist"};
        // When the only entry fails there is no playlist, and the state records FAILED.
        assertNull(failing.expand(gone, type, type, type).toPlaylist());
        assertEquals(Playlist.Expander.State.FAILED, failing.state);
        Playlist.Expander cancelled = new Playlist.Expander("id", null);
        // A cancel before expand gives no playlist, even though list.m3u is being served.
        cancelled.cancel();
        assertNull(cancelled.expand(list, type, type, type).toPlaylist());
    }

    @Test
    public void persisterRoundTripsThroughJsonFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = urls(3);
        // Each field below is set to a value other than its default, so every one of them has to
        // survive the round trip.
        playlist.className = "com.almedor.sja_ma.Audio500452";
        playlist.folder = "music";
        playlist.autoExpand = true;
        playlist.items.get(1).artist = "Band";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();

        // Taken before writing, so the stored timestamp must be this time or later.
        long before = System.currentTimeMillis();
        Playlist.Persister writer = new Playlist.Persister(playlist);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            writer.write(out);
        }
        Playlist.Persister reader = new Playlist.Persister();
        reader.load(context, "p.json");
        Playlist loaded = new Playlist(reader, context);

        // The reader's timestamp equals the writer's, which shows the file carries the time it was
        // written.
        assertTrue(reader.timestamp >= before && reader.timestamp == writer.timestamp);
        assertEquals(playlist.items, loaded.items);
        assertEquals("Band", loaded.items.get(1).artist);
        assertEquals(playlist.shuffledItems, loaded.shuffledItems);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Arrays.asList("test", playlist.className, "music", Playlist.RepeatMode.ALL_TRACKS,
            Playlist.ShuffleMode.SHUFFLE, true), Arrays.asList(loaded.playlistId, loaded.className,
            loaded.folder, loaded.repeatMode, loaded.shuffleMode, loaded.autoExpand));
    }
}
