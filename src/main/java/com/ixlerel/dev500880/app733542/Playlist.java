/*
 * Holds the tracks of one playlist and walks them in list order or a shuffled order, with repeat
 * mode applied to automatic advances. PlaylistExpander gathers tracks from string-array resources,
 * fetching and parsing M3U or PLS files for playlist entries, and build() copies its settings into
 * a new Playlist. PlaylistFile saves a playlist as JSON with a timestamp and reads it back; open
 * must succeed before readPlaylist returns anything. A static application Context, stored by
 * keepContext from whichever of these first receives a context, lets the expander open asset files
 * later.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with its play position, shuffle order and repeat mode. The folder is
 * the asset folder of its tracks: the part of the id before '/'.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistType { AUTOMATIC }

    /**
     * Matches a PLS line such as "File2=a.mp3" or "title2=Song" in any case: group 1 is the key,
     * group 2 the entry number and group 3 the value.
     */
    private static final Pattern PLS_KEY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

    /** Kept so that an expander made without a context can still read asset playlists. */
    private static Context appContext;

    public String id;
    public String name;
    public String author;
    public String artwork;
    public String description;
    public String category;
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String ownerClassName;

    /**
     * A copy of the list passed in, so later changes to the caller's list do not reach the
     * playlist.
     */
    private final List<AudioItem> items;
    /** The list order, and the shuffled order that SHUFFLE mode plays: indexes into items. */
    private final List<Integer> sequence = new ArrayList<>();
    /**
     * Starts as a copy of sequence and is reordered only by shuffle; both lists hold every index
     * exactly once, while sequence stays 0..n-1.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * False until the first shuffle, so switching to SHUFFLE after construction gets a fresh order
     * on the first step.
     */
    private boolean shuffled;
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = new ArrayList<>(items);
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        order.addAll(sequence);
    }

    /** The asset folder of a playlist: the part of its id before '/'. */
    static String folderOf(String id) {
        // For "rock/list" this gives "rock"; a null id or one without '/' gives "", which later
        // means the asset root.
        return id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
    }

    static void keepContext(Context context) {
        if (context != null) {
            // The application context is kept rather than the one passed, so the static field
            // never holds an Activity.
            appContext = context.getApplicationContext();
        }
    }

    public static boolean isRestoreEnabled() {
        return true;
    }

    /**
     * True when any entry, within the shorter of the two arrays, has the PLAYLIST type and so
     * needs expanding; the files array only limits the count, and the context is stored for later
     * asset reads.
     */
    public static boolean hasExpandableTracks(Context context, int typesResId, int filesResId) {
        keepContext(context);
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromValue(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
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

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside 0..size-1 clears the selection instead of being kept, e.g. 5 on a
        // 3-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps "no selection" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches and answers the first hit, or -1.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on uri; items with a null uri are skipped.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The shuffled order in SHUFFLE mode, shuffled now if it has not been yet; else the list order. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return sequence;
        }
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    /** Steps back in play order, from the first track to the last. */
    public int previous() {
        // With no tracks there is nothing to step to: -1, and currentIndex is left as it is.
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> steps = playOrder();
        // indexOf with an int autoboxes, so it finds the position of that value in play order, or
        // -1 when nothing is current.
        int position = steps.indexOf(currentIndex);
        // Both the first position and no current track wrap to the last: with order [2,0,1] and
        // current 2, position 0 becomes 2 and previous gives 1.
        position = position <= 0 ? steps.size() - 1 : position - 1;
        currentIndex = steps.get(position);
        return currentIndex;
    }

    /**
     * Steps on in play order. An automatic advance repeats the track in ONE_TRACK mode and, past
     * the last track, starts again in ALL_TRACKS mode or returns -1 (the end) with repeat off; a
     * manual step always moves on and wraps around.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only on an automatic advance with a valid current track; a manual step
        // or no current track falls through to a normal step.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> steps = playOrder();
        // With no current track indexOf gives -1, so position 0 picks the first track in play
        // order.
        int position = steps.indexOf(currentIndex) + 1;
        // Past the end, an automatic advance with repeat off returns -1 and leaves currentIndex on
        // the last track; otherwise position wraps to 0. E.g. three tracks in list order with
        // current 2: next(AUTOMATIC) gives -1 with OFF and 0 with ALL_TRACKS, and next(MANUAL)
        // gives 0.
        if (position >= steps.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = steps.get(position);
        return currentIndex;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // Every index is shuffled, then the current one is moved to the front; with no current
        // track (-1) nothing is removed and the whole order stays random.
        Collections.shuffle(order);
        // The Integer cast selects remove(Object), which removes the value; remove(int) would
        // remove by position.
        if (order.remove((Integer) currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffled = true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the shuffled orders only; two unshuffled playlists of the same size compare
        // equal.
        return other != null && order.equals(other.order);
    }

    public boolean contentEquals(Playlist other) {
        // Requires the same size, the same current index and pairwise matching items; id, settings
        // and play order are not compared.
        if (other == null || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity by id alone; a null id never matches, even another null.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist from the resource arrays. addTracks with a context takes every entry as it
     * is; addTracks with the arrays themselves also expands "playlist" entries (M3U or PLS, from
     * the asset folder or the web) into the tracks they name.
     */
    public static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String author;
        public String artwork;
        public String description;
        public String category;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Filled in resource order; a playlist entry adds its expanded tracks in its place.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so a cancel from another thread is seen by the loops in addTracks and parse.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            keepContext(context);
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            // files sets the count; missing titles, descriptions or types read as "" through
            // entry. This overload neither checks nor changes state.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i),
                        AudioItem.Type.fromValue(entry(types, i))));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, further calls add nothing.
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.RUNNING;
            // Cancel is checked before each entry and, in parse, before each line, so a cancel
            // stops partway and keeps the tracks already added.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                AudioItem.Type type = AudioItem.Type.fromValue(entry(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    expand(files[i]);
                } else {
                    tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
                }
            }
            // Does not overwrite CANCELLED, so a cancel during the run stays visible to
            // isCancelled.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        private static String entry(String[] array, int index) {
            // A null array or an index past its end gives "" instead of throwing.
            return array != null && index < array.length ? array[index] : "";
        }

        /** Adds the entries of one M3U or PLS file; one that cannot be read adds nothing. */
        private void expand(String file) {
            // Asset paths are relative to this expander's own id folder, e.g. id "rock/x" and file
            // "a.m3u" open "rock/a.m3u".
            String folder = folderOf(id);
            try {
                InputStream in;
                URL base = null;
                // Only http and https go to the network; any other string is taken as an asset
                // path.
                if (file.startsWith("http://") || file.startsWith("https://")) {
                    // The URL is kept as the base for resolving relative locations inside the
                    // playlist.
                    base = new URL(file);
                    HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    in = connection.getInputStream();
                } else {
                    // With no stored context assets cannot be opened, so the entry adds nothing.
                    if (appContext == null) {
                        return;
                    }
                    in = appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
                }
                // Read as UTF-8 whatever the server declares.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    parse(reader, base);
                }
            } catch (IOException e) {
                // The error is printed and swallowed; tracks added before it stay.
                e.printStackTrace();
            }
        }

        /**
         * M3U: "#EXTINF:length,title" before each location. PLS, which starts with "[playlist]":
         * FileN= and TitleN= keys. A location relative to a web playlist is resolved against its
         * URL; one relative to an asset playlist stays relative to the asset folder.
         */
        private void parse(BufferedReader reader, URL base) throws IOException {
            String title = "";
            boolean pls = false;
            // PLS keys are grouped by number and the TreeMap sorts them, so File1 comes before
            // File2 whatever their order in the file; slot 0 holds the location and slot 1 the
            // title.
            Map<Integer, String[]> entries = new TreeMap<>();
            String line;
            while ((line = reader.readLine()) != null && state != ExpanderState.CANCELLED) {
                line = line.trim();
                // After "[playlist]" every later line is read as PLS, and M3U rules no longer
                // apply.
                if (line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                } else if (pls) {
                    Matcher key = PLS_KEY.matcher(line);
                    if (key.matches()) {
                        String[] entry = entries.computeIfAbsent(Integer.valueOf(key.group(2)), n -> new String[] {"", ""});
                        // A TitleN with no FileN leaves an empty location, and that entry is
                        // dropped below.
                        entry[key.group(1).equalsIgnoreCase("file") ? 0 : 1] = key.group(3).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // For "#EXTINF:123,Artist - Song" the title is "Artist - Song"; the length is
                    // ignored.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    addEntry(base, line, title);
                    title = "";
                }
            }
            // PLS entries are added only after the whole file is read, in number order.
            for (String[] entry : entries.values()) {
                if (entry[0].length() > 0) {
                    addEntry(base, entry[0], entry[1]);
                }
            }
        }

        private void addEntry(URL base, String location, String title) throws IOException {
            // A location in a web playlist resolves against its URL, e.g. "b.mp3" in a playlist
            // whose path is /a/list.m3u becomes /a/b.mp3 on the same host, and absolute URLs stay
            // as they are; asset entries keep their text unchanged.
            String uri = base != null ? new URL(base, location).toString() : location;
            // A missing title falls back to the location; expanded entries are always AUDIO with
            // an empty description.
            tracks.add(new AudioItem(title.isEmpty() ? location : title, uri, "", AudioItem.Type.AUDIO));
        }

        public Playlist build() {
            // The Playlist constructor copies the track list, so later addTracks calls do not
            // change a built playlist.
            Playlist playlist = new Playlist(id, tracks);
            playlist.name = name;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.category = category;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; running loops see it at their next check.
            state = ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set CANCELLED and open's read loop sees it
         * between reads.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by open.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set only by open; until then readPlaylist returns null.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; FileNotFoundException when there is none. Content that
         * is not a playlist leaves the file FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            keepContext(context);
            File file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = PlaylistFileState.RUNNING;
            // The whole file is read into one buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            try (InputStream in = new FileInputStream(file)) {
                int read = 0;
                // A cancel between reads stops early, and an end of stream (-1) ends the loop when
                // the file is shorter than expected.
                while (read < data.length && state != PlaylistFileState.CANCELLED) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            }
            // A cancelled open returns before parsing, leaving json and timestamp as they were.
            if (state == PlaylistFileState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // getLong throws when the key is missing or not a number, which marks the file
                // FAILED.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Missing strings read as ""; a missing type means AUDIO, and an unknown type name
                // makes valueOf throw IllegalArgumentException.
                AudioItem item = new AudioItem(object.optString("title"), object.optString("uri"),
                        object.optString("description"), AudioItem.Type.valueOf(object.optString("type", "AUDIO")));
                item.artist = object.optString("artist");
                item.album = object.optString("album");
                item.year = object.optString("year");
                items.add(item);
            }
            // Settings missing from the JSON fall back to null or to the defaults a new Playlist
            // has.
            Playlist result = new Playlist(json.optString("id"), items);
            result.name = json.optString("name", null);
            result.author = json.optString("author", null);
            result.artwork = json.optString("artwork", null);
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
            result.ownerClassName = json.optString("ownerClassName", null);
            // setCurrentIndex turns a stored index that no longer fits the items into -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try {
                JSONObject object = new JSONObject();
                // The stored timestamp is the save time, and this object's field is updated to
                // match.
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                object.put("id", playlist.id);
                // putOpt skips null values, so readPlaylist's null defaults give them back as
                // null.
                object.putOpt("name", playlist.name);
                object.putOpt("author", playlist.author);
                object.putOpt("artwork", playlist.artwork);
                object.putOpt("description", playlist.description);
                object.putOpt("category", playlist.category);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("playerState", playlist.playerState.name());
                object.putOpt("ownerClassName", playlist.ownerClassName);
                // Written as it is, -1 included.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put removes the key for a null value, so a null title or uri
                    // reads back as "".
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("type", item.type.name()));
                }
                object.put("items", array);
                // The file is replaced whole, and only after the JSON has been fully built.
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), filename)), StandardCharsets.UTF_8)) {
                    out.write(object.toString());
                }
                state = PlaylistFileState.DONE;
            } catch (JSONException | RuntimeException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }
    }
}
