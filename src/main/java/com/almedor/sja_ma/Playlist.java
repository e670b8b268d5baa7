/*
 * Models one list of AudioItems with a current track and shuffle and repeat modes, and offers
 * three ways to obtain one. Builder makes it directly from parallel resource arrays. Expander
 * first downloads the M3U or PLS files named by "playlist" entries and turns them into items.
 * Persister writes a playlist as JSON and reads it back, after which new Playlist(persister,
 * context) copies the loaded fields. advance and selectPrevious map the current index through
 * shuffledItems, which is rebuilt whenever its size differs from the item count. The expandable
 * flag is a process-wide cache shared by all instances until reset() clears it.
 */
package com.almedor.sja_ma;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one list with the current track and the play modes. Prev and next follow the
 * list order, or the shuffledItems order in shuffle mode; the current index always indexes items.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the next button, AUTOMATIC the end of a track. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /**
     * The answer of isExpandable, read once from the resources and kept until reset().
     */
    private static volatile Boolean expandable;

    public String playlistId;
    public String className;
    public String name;
    public String folder;
    public String title;
    public String creator;
    public String description;
    public String info;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Boolean autoExpand;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Item indices in play order, used only in SHUFFLE mode; when it is null or its size differs
     * from items, the next navigation reshuffles.
     */
    public List<Integer> shuffledItems;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores only -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist that the persister has loaded.
     */
    public Playlist(Persister persister, Context context) {
        // The persister must have finished a successful load, since every field is read from its
        // playlist; the item and order lists are shared with it, not copied, and the context is
        // not used.
        Playlist loaded = persister.playlist;
        playlistId = loaded.playlistId;
        className = loaded.className;
        name = loaded.name;
        folder = loaded.folder;
        title = loaded.title;
        creator = loaded.creator;
        description = loaded.description;
        info = loaded.info;
        loadMode = loaded.loadMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        autoExpand = loaded.autoExpand;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        currentIndex = loaded.currentIndex;
    }

    /**
     * True when the track types hold a "playlist" entry, which the playlist manager expands.
     */
    public static boolean isExpandable(Context context) {
        Boolean answer = expandable;
        if (answer == null) {
            // Read lazily on first use; concurrent first calls may each read the array and store
            // their answer.
            String[] types = context.getResources().getStringArray(R.array.Audio500452_track_types);
            answer = Arrays.asList(types).contains("playlist");
            expandable = answer;
        }
        return answer;
    }

    /**
     * Forgets the stored isExpandable answer, so that it is read again for the next playlist.
     */
    public static void reset() {
        expandable = null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A track counts as playable only when its URI is non-empty.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so two playlists that both lack an id count as the same.
        return other != null && Misc.nullSafeEquals(playlistId, other.playlistId);
    }

    /**
     * A new random order of all items. The current track comes first, so the tracks after it are
     * all the others.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Every index is shuffled first and the current one is then moved to the front, so the
        // rest stay random. Example: with 4 items and current 2, [3,2,0,1] becomes [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex rather than the element at
            // that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffledItems = order;
    }

    /**
     * The play order in shuffle mode (shuffled anew when it does not fit the items), else null.
     */
    private List<Integer> shuffleOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch, such as after items were added or removed, triggers a fresh shuffle,
        // which also puts the current track first.
        if (shuffledItems == null || shuffledItems.size() != items.size()) {
            shuffle();
        }
        return shuffledItems;
    }

    /**
     * Moves to the next track. At a track's end (AUTOMATIC) ONE_TRACK keeps the track,
     * ALL_TRACKS wraps to the first and OFF stops after the last. The next button (MANUAL) always
     * moves on and wraps. Without a current track the first one is selected.
     *
     * @return true when there is a current track to play
     */
    public boolean advance(TrackAdvance how) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one holds only at the end of a track; the next button still moves on, and without
        // a current track this falls through to select the first track.
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = shuffleOrder();
        int position = currentIndex;
        // In shuffle mode the position is the current track's place in the play order, not its
        // item index. Example: with order [2,0,1] and current 0, position is 1, next is 2, and the
        // current index becomes 1. Without a current track the position stays -1, so the first
        // entry in the order is chosen.
        if (order != null && currentIndex >= 0) {
            position = order.indexOf(currentIndex);
        }
        int next = position + 1;
        // Only an automatic advance with repeat OFF stops past the last track, and it leaves the
        // current index unchanged. Example: with 3 items and current 2, AUTOMATIC with OFF returns
        // false, while ALL_TRACKS or MANUAL go to position 0.
        if (next >= count) {
            if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = order != null ? order.get(next) : next;
        return true;
    }

    /**
     * Moves to the previous track, wrapping from the first to the last.
     */
    public boolean selectPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = shuffleOrder();
        int position = currentIndex;
        if (order != null && currentIndex >= 0) {
            position = order.indexOf(currentIndex);
        }
        // Without a current track the position is -1, so -2 wraps to count - 1 and the last track
        // in play order is chosen.
        int previous = position - 1;
        if (previous < 0) {
            previous = count - 1;
        }
        currentIndex = order != null ? order.get(previous) : previous;
        return true;
    }

    /**
     * Builds a playlist from the track arrays of the resources. Entries of type "playlist" are
     * not tracks; the playlist manager's Expander handles them.
     */
    public static class Builder {

        public enum Source { RESOURCES }

        public String playlistId;
        public String className;
        public Source source;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * The tracks come from the arrays given to setResources, so the context is not kept.
         */
        public Builder(Context context) {
        }

        public void setResources(String[] files, String[] titles, String[] descriptions,
            String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Items come only from the RESOURCES source with arrays set; otherwise the playlist is
            // empty. titles, descriptions and types are indexed by the files loop, so each must be
            // at least as long as files.
            if (source == Source.RESOURCES && files != null) {
                for (int i = 0; i < files.length; i++) {
                    // An entry for which fromType gives no source is skipped.
                    AudioItem.Source itemSource = AudioItem.Source.fromType(types[i]);
                    if (itemSource != null) {
                        playlist.items.add(
                            new AudioItem(files[i], titles[i], descriptions[i], itemSource));
                    }
                }
            }
            // The order is made while there is no current track, so any item may come first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file of the app's private files. The file
     * holds the time of the save, every playlist field, the items and the current index.
     */
    public static class Persister {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can read the progress or set CANCELLED; load checks for
         * CANCELLED before starting and keeps it at the end.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in System.currentTimeMillis() time. */
        public long timestamp;
        private Playlist playlist;

        public Persister() {
        }

        public Persister(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the named file; new Playlist(persister, context) then gives its playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or holds no playlist
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(name);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The whole file is read into memory and decoded as UTF-8 before parsing.
                    Misc.copy(in, bytes);
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("No playlist in " + name, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Moves to FINISHED only if the state was not changed during the load, so a CANCELLED
            // set meanwhile is kept, although playlist and timestamp are already filled in.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = toJson(playlist);
                // The timestamp goes into the same object as the fields, and load requires it.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Playlist cannot be written", e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put removes the key when the value is null, so null fields are simply
            // absent; fromJson reads them with isNull, which is also true for absent keys.
            json.put("playlistId", playlist.playlistId);
            json.put("className", playlist.className);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("creator", playlist.creator);
            json.put("description", playlist.description);
            json.put("info", playlist.info);
            json.put("loadMode", nameOf(playlist.loadMode));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("autoExpand", playlist.autoExpand);
            // Stored as is; on load, setCurrentIndex turns an out-of-range value into -1.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                // The source must be non-null; load reads this enum name back with valueOf.
                itemJson.put("source", item.source.name());
                items.put(itemJson);
            }
            json.put("items", items);
            if (playlist.shuffledItems != null) {
                // Written only when present; load keeps it only if its length matches the item
                // count.
                json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = text(json, "playlistId");
            playlist.className = text(json, "className");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.title = text(json, "title");
            playlist.creator = text(json, "creator");
            playlist.description = text(json, "description");
            playlist.info = text(json, "info");
            // Absent modes keep the defaults of a new Playlist: AUTOMATIC, SEQUENTIAL and OFF.
            if (!json.isNull("loadMode")) {
                playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            }
            if (!json.isNull("shuffleMode")) {
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            }
            if (!json.isNull("repeatMode")) {
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            }
            if (!json.isNull("autoExpand")) {
                playlist.autoExpand = json.getBoolean("autoExpand");
            }
            // "items" is required; getJSONArray throws when the key is missing.
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"),
                    text(itemJson, "description"),
                    AudioItem.Source.valueOf(itemJson.getString("source")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffledItems");
            // A stored order of the wrong length is dropped and left null, so the first navigation
            // in shuffle mode reshuffles.
            if (order != null && order.length() == playlist.items.size()) {
                playlist.shuffledItems = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffledItems.add(order.getInt(i));
                }
            }
            // Set after the items are added, because setCurrentIndex checks the index against
            // them; a missing index gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /**
         * Turns an absent key or JSON null into Java null, matching the way toJson drops null
         * fields.
         */
        private static String text(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Expands the "playlist" entries of the track arrays (remote M3U or PLS files) into their url
     * and stream items; the other entries pass through. An entry that cannot be fetched is left
     * out. The expansion fails when nothing at all results.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Moves from PENDING to RUNNING to FINISHED or FAILED, and cancel() can set CANCELLED from
         * any state, after which toPlaylist returns null.
         */
        public volatile State state = State.PENDING;
        public String title;
        public String creator;
        public String description;
        public String info;
        public String className;
        private final String playlistId;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Expander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The check and the set happen under the same lock as cancel(), so a cancel cannot be
         * overwritten by the final move, and expand can start only once.
         */
        private synchronized boolean moveTo(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions,
            String[] types) {
            // A second call, or a call after cancel, returns at once without touching items.
            if (!moveTo(State.PENDING, State.RUNNING)) {
                return this;
            }
            // Cancellation is checked before each entry here, and between lines inside fetch.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if ("playlist".equals(types[i])) {
                    try {
                        // MalformedURLException is also an IOException, so a bad address, or a bad
                        // URL inside the fetched file, drops the whole entry.
                        items.addAll(fetch(files[i], titles[i], descriptions[i]));
                    } catch (IOException e) {
                        Log.w(TAG, "Left out playlist " + files[i], e);
                    }
                } else {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source != null) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
            }
            // If a cancel arrived while running, this move fails and the state stays CANCELLED;
            // otherwise FAILED means that not a single item resulted.
            moveTo(State.RUNNING, items.isEmpty() ? State.FAILED : State.FINISHED);
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion did not finish.
         */
        public Playlist toPlaylist() {
            if (state != State.FINISHED) {
                return null;
            }
            // The play modes and load mode keep their defaults and no track is current; the items
            // list is new, but it holds the same AudioItem objects.
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.className = className;
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.info = info;
            playlist.items.addAll(items);
            return playlist;
        }

        private List<AudioItem> fetch(String address, String title, String description)
            throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 15 seconds with an IOException, which
            // drops the entry.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Only status 200 is accepted; any other code, including other 2xx codes, drops
                // the entry.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    // Stopping on cancel still parses the lines read so far, but the cancelled
                    // state means toPlaylist returns null.
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                } finally {
                    reader.close();
                }
                // The format is chosen by content: a first non-empty line of "[playlist]", in any
                // case, means PLS, and anything else is read as M3U.
                if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                    return parsePls(url, lines, title, description);
                }
                return parseM3u(url, lines, title, description);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * "#EXTINF:length,title" describes the URL line that follows; lines without one are url
         * items.
         */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title,
            String description) throws MalformedURLException {
            List<AudioItem> result = new ArrayList<AudioItem>();
            String length = null;
            String entryTitle = null;
            for (String line : lines) {
                // "#EXTINF:" is 8 characters long, hence substring(8). Example: "#EXTINF:-1,Radio
                // One" gives length "-1" and title "Radio One", so the next URL line becomes a
                // live stream titled Radio One.
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#")) {
                    result.add(createItem(base, line, length, entryTitle, title, description));
                    // Cleared so that an EXTINF describes only the one URL line after it.
                    length = null;
                    entryTitle = null;
                }
            }
            return result;
        }

        /**
         * "FileN=", "TitleN=" and "LengthN=" lines, in the order of N.
         */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title,
            String description) throws MalformedURLException {
            // The TreeMap orders files by their numeric N, so File10 comes after File2 and files
            // listed out of order still play in number order.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new HashMap<Integer, String>();
            Map<Integer, String> lengths = new HashMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are lowercased, so "File1", "FILE1" and "file1" all match.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                // Keys such as "NumberOfEntries" or "Version" match none of the prefixes and are
                // ignored.
                if (key.startsWith("file")) {
                    putNumbered(files, key.substring(4), value);
                } else if (key.startsWith("title")) {
                    putNumbered(titles, key.substring(5), value);
                } else if (key.startsWith("length")) {
                    putNumbered(lengths, key.substring(6), value);
                }
            }
            List<AudioItem> result = new ArrayList<AudioItem>();
            // Only File lines make items; a Title or Length line without a matching File line is
            // ignored.
            for (Map.Entry<Integer, String> entry : files.entrySet()) {
                Integer n = entry.getKey();
                result.add(createItem(base, entry.getValue(), lengths.get(n), titles.get(n),
                    title, description));
            }
            return result;
        }

        private static void putNumbered(Map<Integer, String> map, String number, String value) {
            try {
                // A later line with the same number replaces an earlier one, and a key such as
                // "Title=" with no number is logged and skipped.
                map.put(Integer.parseInt(number), value);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Playlist line without number: " + number);
            }
        }

        /**
         * A negative length marks a live stream. Without its own title an item takes the
         * playlist entry's title.
         */
        private static AudioItem createItem(URL base, String location, String length,
            String entryTitle, String title, String description) throws MalformedURLException {
            boolean live = false;
            if (length != null) {
                try {
                    // Only the first whitespace-separated token counts. "-1" gives a live stream,
                    // "215" gives a plain URL item, and an empty or non-numeric length also gives
                    // a URL item.
                    live = Double.parseDouble(length.trim().split("\\s+")[0]) < 0;
                } catch (NumberFormatException e) {
                    live = false;
                }
            }
            // An empty EXTINF or PLS title also falls back to the playlist entry's title, while
            // the description is always the entry's own.
            String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
            // A relative location is resolved against the playlist file's own URL, so a bare file
            // name points into the same folder as the playlist.
            return new AudioItem(new URL(base, location).toString(), itemTitle, description,
                live ? AudioItem.Source.STREAM : AudioItem.Source.URL);
        }
    }
}
