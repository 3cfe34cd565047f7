/*
 * Models a playlist, with synchronized access to its tracks, current index and shuffle order. step
 * moves through the tracks and honours the shuffle and repeat modes. order holds a permutation of
 * item indices that is used while shuffling, and currentIndex always points into items, never into
 * order. PlaylistBuilder creates playlists from resource arrays and expands .pls and .m3u entries
 * over HTTP. PlaylistLoader saves a playlist to a JSON file in private storage and restores it,
 * keeping its timestamp, modes, order and current index.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and a play order. One instance is shared by a
 * screen, AudioService and the screen's playlist manager.
 */
public class Playlist {

    public enum ExpandMode { AUTOMATIC }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL steps ignore ONE_TRACK; TRACK_ENDED, the player's own advance, repeats it. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One Random is shared by every instance for shuffling; java.util.Random can be called from
     * several threads.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** Asset folder of the tracks, e.g. "Audio522559/playlist_961748_847049_522559". */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built (expanded), in ms; saving keeps it, so a saved list can age. */
    long timestamp;

    /**
     * Guarded by this instance's lock, together with currentIndex and order. PlaylistLoader.save
     * takes the same lock while it reads them.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex only stores valid indices, so the value is either
     * -1 or a valid index into items.
     */
    private int currentIndex = -1;
    /**
     * When used, this is a permutation of 0 to size-1. step ignores it unless its length equals
     * the item count, so the initial empty array means sequential play.
     */
    private int[] order = new int[0];

    /** No-op hook the screens call before merging a playlist into the service's. */
    static void checkState() {
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // An invalid index is ignored, so this method cannot clear the selection back to -1.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // There is no bounds check, so isCurrentIndex(-1) is true when nothing is selected.
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        // Matches with AudioItem.isSameItem, not by object identity, and returns the first match.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameItem(item))
                return i;
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri == null ? items.get(i).uri == null : uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    public synchronized String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same playlist by id: the same screen's list, whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same instance. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        // Play orders are compared element by element. Two unshuffled lists of the same size both
        // hold identity order and therefore match.
        return other != null && (this == other || Arrays.equals(order, other.order));
    }

    /** Makes a new random play order; the current index stays. */
    public synchronized void shuffle() {
        // Fisher-Yates shuffle over a fresh identity order: each i from the end swaps with a
        // random j between 0 and i. For 3 items, i=2 picks j from 0 to 2, then i=1 picks from 0 to
        // 1. The old order is discarded, and shuffleMode is neither checked nor changed.
        order = identity(items.size());
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** One step back in play order; at the start it wraps only when repeating all tracks. */
    public synchronized boolean previous() {
        return step(-1, AdvanceReason.MANUAL);
    }

    /**
     * One step on in play order. At the end it wraps only when repeating all tracks; a track that
     * ended repeats itself when repeating one track. Returns false when there is no next track.
     */
    public synchronized boolean next(AdvanceReason reason) {
        return step(1, reason);
    }

    /**
     * The shared body of next and previous. It maps the current index to a position in play order,
     * moves that position by direction, applies the repeat rules at either end and maps the result
     * back to an item index.
     */
    private boolean step(int direction, AdvanceReason reason) {
        int size = items.size();
        if (size == 0)
            return false;
        // When a track ends in ONE_TRACK mode, the index stays put and true is returned, so the
        // same track plays again. With no track selected, the advance falls through and picks a
        // starting track.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // The shuffle order is used only when it covers every item; otherwise play walks the items
        // in sequence.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && order.length == size;
        // position is a place in play order: the slot of the current index in order when shuffled,
        // and the index itself otherwise.
        int position = currentIndex == -1 ? -1 : shuffled ? positionInOrder(currentIndex) : currentIndex;
        if (position == -1) {
            // With no current track, moving forward starts at the first position and moving back
            // starts at the last.
            position = direction > 0 ? 0 : size - 1;
        } else {
            position += direction;
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                    return false;
                // Adding size before the modulo wraps both ends. For size 4, position 4 becomes 0
                // and position -1 becomes 3.
                position = (position + size) % size;
            }
        }
        // The position is turned back into an item index. For example, with order {2,0,1},
        // position 1 selects item 0.
        currentIndex = shuffled ? order[position] : position;
        return true;
    }

    private int positionInOrder(int index) {
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        // An index that is not in order gives -1, which step treats like having no current track.
        return -1;
    }

    private static int[] identity(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++)
            result[i] = i;
        return result;
    }

    /**
     * True when some entry is a playlist file (.pls or .m3u) that expanding fetches over the
     * network. Reads only the arrays, so it runs on the main thread.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // The types array may be shorter than the files array; a missing type is passed to
        // TrackType.parse as null.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
            if (isPlaylistFile(files[i], AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i])))
                return true;
        return false;
    }

    static boolean isPlaylistFile(String file, AudioItem.TrackType type) {
        // An ASSET entry is never treated as a playlist file, whatever its extension.
        if (file == null || type == AudioItem.TrackType.ASSET)
            return false;
        // Any query or fragment is stripped and case is ignored before the extension check, so
        // "list.PLS?x=1" counts as .pls.
        String path = file.replaceAll("[?#].*$", "").toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Reads and writes a playlist file in the app's private files, as JSON.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set on another thread is seen by the read loop in load.
         */
        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Kept between load and createPlaylist. It is set only when a read parses as JSON, and
         * cleared when a read fails to parse.
         */
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        private void finish(State result) {
            // A cancel sticks: finishing never overwrites CANCELLED.
            if (state != State.CANCELLED)
                state = result;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException. Content that is not a
         * playlist leaves the loader FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked after every read, so a cancel ends the copy within one 8
                // KB chunk.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                // A cancelled read returns without parsing; the finally block still closes the
                // stream, and the state stays CANCELLED.
                if (isCancelled())
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp reads as 0.
                timestamp = json.optLong("timestamp", 0);
                finish(State.FINISHED);
            } catch (JSONException e) {
                json = null;
                finish(State.FAILED);
            } finally {
                in.close();
            }
        }

        Playlist createPlaylist(Context context) throws IOException {
            // A finished load must have supplied the parsed json before this can build anything.
            if (json == null)
                throw new IOException("No playlist was read");
            try {
                Playlist result = new Playlist();
                // isNull is true both for a missing key and for a JSON null, and either one
                // becomes a Java null here.
                result.id = json.isNull("id") ? null : json.getString("id");
                result.title = json.isNull("title") ? null : json.getString("title");
                result.folder = json.isNull("folder") ? null : json.getString("folder");
                // valueOf throws IllegalArgumentException for an unknown name. The catch below
                // turns that into a "Not a playlist" IOException.
                result.expandMode = json.isNull("expandMode") ? null : ExpandMode.valueOf(json.getString("expandMode"));
                // Missing modes fall back to SEQUENTIAL and OFF.
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.timestamp = timestamp;
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // source is required: a missing key throws JSONException, while the other item
                    // fields may be absent.
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                        AudioItem.TrackType.valueOf(o.getString("source")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    result.items.add(item);
                }
                JSONArray order = json.optJSONArray("order");
                // The saved order is used only when its length matches the item count; otherwise
                // play order starts as the identity.
                result.order = identity(result.items.size());
                if (order != null && order.length() == result.order.length)
                    for (int i = 0; i < order.length(); i++)
                        result.order[i] = order.getInt(i);
                // This goes through setCurrentIndex, so a saved index outside the items leaves the
                // index at -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Every structural problem becomes an IOException, so callers handle a single
                // exception type.
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject o = new JSONObject();
                JSONArray items = new JSONArray();
                JSONArray order = new JSONArray();
                // Holding the playlist's lock copies the fields, order and items as one consistent
                // snapshot, even while other threads use the synchronized methods.
                synchronized (playlist) {
                    o.put("timestamp", playlist.timestamp);
                    // put with a null value leaves the key out, and createPlaylist's isNull reads
                    // a missing key back as null.
                    o.put("id", playlist.id);
                    o.put("title", playlist.title);
                    o.put("folder", playlist.folder);
                    o.put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
                    o.put("shuffleMode", playlist.shuffleMode.name());
                    o.put("repeatMode", playlist.repeatMode.name());
                    o.put("currentIndex", playlist.currentIndex);
                    for (int index : playlist.order)
                        order.put(index);
                    for (AudioItem item : playlist.items) {
                        JSONObject i = new JSONObject();
                        i.put("uri", item.uri);
                        i.put("title", item.title);
                        i.put("description", item.description);
                        i.put("source", item.source.name());
                        i.put("artist", item.artist);
                        i.put("album", item.album);
                        i.put("year", item.year);
                        items.put(i);
                    }
                }
                // The file is written outside the lock, after the snapshot is complete.
                o.put("order", order);
                o.put("items", items);
                // MODE_PRIVATE replaces any existing file with the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(State.FINISHED);
            } catch (JSONException | IOException | RuntimeException e) {
                finish(State.FAILED);
                // JSON and runtime errors are wrapped, so save only throws IOException;
                // IOExceptions pass through unchanged.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String string(JSONObject o, String key) {
            // After the isNull check, optString with a null fallback yields null for an absent
            // value and the text otherwise.
            return o.isNull(key) ? null : o.optString(key, null);
        }
    }

    /**
     * Builds a playlist from the screens' track arrays. With ExpandMode.AUTOMATIC, an entry that
     * is itself a playlist (.pls or .m3u) is fetched and replaced by its tracks.
     */
    static class PlaylistBuilder {
        public String id;
        public String title;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, because cancel may be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        /**
         * The connection that expand currently has open, kept so that cancel can disconnect it and
         * end a blocked read.
         */
        private volatile HttpURLConnection connection;
        /** Set when a playlist file entry could not be fetched. */
        private boolean failed;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays and delegates to the array overload; the arrays need not have the
         * same length.
         */
        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before it starts adds nothing.
            if (isCancelled())
                return this;
            state = PlaylistLoader.State.RUNNING;
            // The files array drives the loop. Shorter title, description or type arrays give null
            // for the missing entries, and a cancel stops the loop between entries.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]);
                List<AudioItem> expanded = null;
                // expand is only called in AUTOMATIC mode and only for a playlist file. A null
                // result marks the whole build as failed.
                if (expandMode == ExpandMode.AUTOMATIC && isPlaylistFile(files[i], type)
                        && (expanded = expand(files[i], description, type)) == null)
                    failed = true;
                // An empty or failed expansion keeps the entry as a single track. For example, a
                // .pls with no FileN lines stays as one item that points at the .pls itself.
                if (expanded != null && !expanded.isEmpty())
                    items.addAll(expanded);
                else
                    items.add(new AudioItem(files[i], title, description, type));
            }
            return this;
        }

        /**
         * Fetches a .pls or .m3u playlist and reads its entries; null when it cannot be had.
         */
        private List<AudioItem> expand(String url, String description, AudioItem.TrackType type) {
            List<AudioItem> result = new ArrayList<AudioItem>();
            try {
                // The connection is stored in the field before connecting, so cancel can reach it.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    List<String> files = new ArrayList<String>();
                    List<String> titles = new ArrayList<String>();
                    String pendingTitle = null;
                    // The format is chosen from the URL's extension, not from the content: .pls is
                    // parsed as key=value lines, and anything else as M3U.
                    boolean pls = url.replaceAll("[?#].*$", "").toLowerCase(Locale.US).endsWith(".pls");
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                        line = line.trim();
                        int eq = line.indexOf('=');
                        // Keys are lowercased, so File1 and file1 both match. A line with no '='
                        // before its end, or one that starts with '=', gets an empty key.
                        String key = eq > 0 ? line.substring(0, eq).toLowerCase(Locale.US) : "";
                        if (pls) {
                            // PLS: FileN=url and TitleN=title, N counting from 1
                            if (key.startsWith("file"))
                                set(files, key.substring(4), line.substring(eq + 1).trim());
                            else if (key.startsWith("title"))
                                set(titles, key.substring(5), line.substring(eq + 1).trim());
                        } else if (line.startsWith("#EXTINF:")) {
                            // In "#EXTINF:duration,title", the text after the first comma becomes
                            // the title of the next URL line.
                            int comma = line.indexOf(',');
                            pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")) {
                            files.add(new URL(new URL(url), line).toString());
                            set(titles, String.valueOf(files.size()), pendingTitle);
                            // A title applies to one URL only.
                            pendingTitle = null;
                        }
                    }
                    // Gaps left by PLS numbering are skipped, and titles are paired with files by
                    // position.
                    for (int i = 0; i < files.size(); i++)
                        if (files.get(i) != null)
                            result.add(new AudioItem(files.get(i), i < titles.size() ? titles.get(i) : null, description, type));
                } finally {
                    reader.close();
                }
            } catch (IOException | RuntimeException e) {
                // Any fetch or parse failure, including a malformed entry URL, gives null, which
                // addTracks counts as a failed build.
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
                // The field is cleared so a later cancel does not disconnect a connection that has
                // already finished.
                connection = null;
            }
            return result;
        }

        /** Sets entry n (1-based, as PLS numbers them) of a list, growing it as needed. */
        private static void set(List<String> list, String number, String value) {
            try {
                // A key with no number after its prefix, such as "title", fails parseInt and is
                // ignored. Zero or negative numbers give an index below 0, so nothing is stored.
                int index = Integer.parseInt(number.trim()) - 1;
                while (list.size() <= index)
                    list.add(null);
                if (index >= 0)
                    list.set(index, value);
            } catch (NumberFormatException e) {
                // not a numbered PLS key
            }
        }

        /** The playlist, or null when building was cancelled or a playlist file could not be fetched. */
        Playlist build() {
            // A failed expansion discards the whole build instead of returning a partial list.
            if (isCancelled() || failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            // The public mode fields may have been set to null, so they fall back to the defaults.
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.items.addAll(items);
            // The playlist starts in identity order, and shuffle replaces it when the mode is
            // SHUFFLE.
            playlist.order = identity(items.size());
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // Stamped at build time; PlaylistLoader.save writes this value and load reads it back.
            playlist.timestamp = System.currentTimeMillis();
            if (state != PlaylistLoader.State.CANCELLED)
                state = PlaylistLoader.State.FINISHED;
            return playlist;
        }

        void cancel() {
            // The state is set before disconnecting, so the reading loops see the cancel and stop.
            // The field is copied to a local because expand may set it to null at the same time.
            state = PlaylistLoader.State.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null)
                open.disconnect();
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
