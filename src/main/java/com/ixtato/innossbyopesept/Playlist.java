/*
 * Holds a section's tracks, a current index and a play order, and moves through them for the
 * player under the repeat and shuffle modes. PlaylistBuilder gathers tracks from resource arrays,
 * fetching m3u files for remote entries, and is the only way to construct a Playlist.
 * PlaylistLoader writes a playlist as JSON in app storage and reads one back into a builder. Both
 * helpers share the PlaylistLoaderMode states and can be cancelled from another thread through a
 * volatile mode they check between steps.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's tracks in list order, the current track, and the order they play in (shuffled or
 * not) under the repeat mode. Built by PlaylistBuilder, saved and loaded by PlaylistLoader.
 */
public class Playlist {
    /**
     * OFF stops at either end; ONE_TRACK replays a track that ends by itself; ALL_TRACKS wraps
     * around at both ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadPolicy {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        /**
         * The player moves on by itself at the end of a track.
         */
        AUTOMATIC
    }

    /**
     * Shared by all playlists and created lazily under the class lock by ensureInitialized.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String author;
    public String genre;
    public String description;
    public String website;
    public String info;
    /**
     * The assets sub-folder that holds the asset tracks.
     */
    public String folder;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    /**
     * Mirrors AudioService's state; its setState writes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed once built; a track's list index is what currentIndex and order refer to.
     */
    private final List<AudioItem> items;
    /**
     * The list indexes in shuffled play order; only followed while shuffleMode is SHUFFLE.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex stores any other value only when it is in range.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        // A screen's playlist is named by its guid, "<asset folder>/playlist_...", and the name is
        // what an expansion keeps besides the id, so the folder is read from it.
        name = builder.name != null ? builder.name : builder.guid;
        // Name "jazz/playlist_1" gives folder "jazz"; a name without a slash, or one starting with
        // a slash, gives null.
        folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : null;
        title = builder.title;
        author = builder.author;
        genre = builder.genre;
        description = builder.description;
        website = builder.website;
        info = builder.info;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Copied, so later additions to the builder don't change this playlist.
        items = new ArrayList<>(builder.tracks);
        // currentIndex is still -1 here, so a shuffle has no current track to put first.
        shuffle();
    }

    /**
     * Sets up the random source that shuffle uses.
     */
    public static synchronized void ensureInitialized() {
        // Lazy, and synchronized so threads calling at once create a single Random.
        if (random == null)
            random = new Random();
    }

    /**
     * True when the section has a remote playlist entry, which only the manager's expansion can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        // Pairs the arrays by position and stops at the shorter; the files array only bounds the
        // loop.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.parse(types[i]) == TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * The same playlist (same id), whatever its tracks; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same, because TextUtils.equals treats two nulls
        // as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The very same object, so that nothing need be carried over to it.
     */
    public boolean isIdentical(Object other) {
        return other == this;
    }

    /**
     * The same tracks play in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares position by position in play order, not list order, matching the tracks with
        // AudioItem.matches.
        if (other == null || other.size() != size())
            return false;
        for (int position = 0; position < size(); position++) {
            if (!items.get(trackAt(position)).matches(other.items.get(other.trackAt(position))))
                return false;
        }
        return true;
    }

    /**
     * Lays out the play order again: a new random order under SHUFFLE, led by the current track,
     * else list order.
     */
    public void shuffle() {
        ensureInitialized();
        order.clear();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The current track is swapped into first place, so the play order starts from it:
            // order [3,1,0,2] with current 0 becomes [0,1,3,2].
            Collections.shuffle(order, random);
            if (isValidIndex(currentIndex))
                Collections.swap(order, 0, order.indexOf(currentIndex));
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex is -1 when there is no current
        // track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        // Compares references, so an equal item from another copy of the playlist gives -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when two tracks share an address; a null url matches nothing.
            if (url != null && url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /**
     * The track's key in the offline cache: its address.
     */
    public String getTrackKey(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /**
     * Moves to the next track in play order. Returns false, staying put, at the end with repeat off.
     * Repeating one track keeps it when the player moves on by itself; a manual next moves on.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (currentIndex == -1) {
            // With no current track, the first track in play order is taken, even with repeat off.
            currentIndex = trackAt(0);
            return true;
        }
        // Checked before the end test, so ONE_TRACK never ends playback on its own.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
            return true;
        // With 3 tracks in sequence and current 2, next becomes 3, the size: OFF returns false,
        // while ALL_TRACKS, and a manual next under ONE_TRACK, wrap to 0.
        int next = positionOf(currentIndex) + 1;
        if (next == items.size()) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            next = 0;
        }
        currentIndex = trackAt(next);
        return true;
    }

    /**
     * Moves to the previous track in play order; from the first one only while repeating.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty())
            return false;
        // With no current track, previous starts at position 0, the first in play order.
        int previous = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            // Wraps to the last position in play order.
            previous = items.size() - 1;
        }
        currentIndex = trackAt(previous);
        return true;
    }

    private int trackAt(int position) {
        // Maps a play position to a list index; the two are the same while sequential.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // Maps a list index to its play position, by a linear search under SHUFFLE.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    /**
     * Builds a playlist from a section's resource arrays, or, as the managers' expander, from the
     * same arrays with each remote playlist entry fetched and replaced by the tracks it lists.
     */
    public static class PlaylistBuilder {
        public String guid;
        public String id;
        public String name;
        public String title;
        public String author;
        public String genre;
        public String description;
        public String website;
        public String info;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled by addTracks, or directly by PlaylistLoader.load.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile because cancel writes it from another thread while the loops read it between
         * steps.
         */
        private volatile PlaylistLoader.PlaylistLoaderMode mode = PlaylistLoader.PlaylistLoaderMode.PENDING;
        /**
         * The fetch in progress, published so cancel can disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * The playlist of the screen (or other component) given: its class names it.
         */
        public PlaylistBuilder(Context context) {
            // The id is the class's fully qualified name and name stays null, so the Playlist
            // takes its name from guid.
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Adds a track per entry; a remote playlist entry is fetched over HTTP and adds the tracks it
         * lists instead. A failed fetch fails the build; cancel() stops it from another thread.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder cancelled before it started adds nothing, and build() then returns null.
            if (!start())
                return this;
            try {
                // The arrays are paired by position, so titles, descriptions and trackTypes must
                // be at least as long as files; the loop stops early once mode leaves RUNNING.
                for (int i = 0; i < files.length && mode == PlaylistLoader.PlaylistLoaderMode.RUNNING; i++) {
                    TrackType type = TrackType.parse(trackTypes[i]);
                    if (type == TrackType.PLAYLIST)
                        addRemoteTracks(files[i]);
                    else
                        tracks.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
                // finish leaves a CANCELLED mode alone, so a cancel during the loop still makes
                // build() return null.
                finish(PlaylistLoader.PlaylistLoaderMode.DONE);
            } catch (IOException | RuntimeException e) {
                // A connection cut off by cancel() can end the fetch in any exception.
                if (isCancelled())
                    return this;
                // Outside a cancel, runtime failures are rethrown as they are, while I/O failures
                // mark the build FAILED.
                if (e instanceof RuntimeException)
                    throw (RuntimeException) e;
                e.printStackTrace();
                finish(PlaylistLoader.PlaylistLoaderMode.FAILED);
            }
            return this;
        }

        /**
         * Reads an m3u file: one address per line (relative to the file's own), # lines are
         * comments, and an #EXTINF line gives the next entry's title (length -1: a live stream).
         */
        private void addRemoteTracks(String address) throws IOException {
            URL base = new URL(address);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // Bounds the wait of a fetch that a cancel reached before it was connected.
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            connection = c;
            try {
                // Connects explicitly, so the mode can be checked between connecting and reading.
                c.connect();
                // A cancel that came while connecting could not cut the connection off.
                if (mode != PlaylistLoader.PlaylistLoaderMode.RUNNING)
                    return;
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String line, trackTitle = null;
                TrackType type = TrackType.FILE;
                while ((line = in.readLine()) != null && mode == PlaylistLoader.PlaylistLoaderMode.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Radio One" gives the title "Radio One" and a STREAM;
                        // "#EXTINF:120," gives no title and a FILE.
                        trackTitle = comma < 0 || comma == line.length() - 1 ? null : line.substring(comma + 1).trim();
                        type = line.startsWith("#EXTINF:-1") ? TrackType.STREAM : TrackType.FILE;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line resolves against the m3u file's own address and an
                        // absolute one stays as it is; the pending title and type apply to this
                        // entry only, then reset.
                        tracks.add(new AudioItem(trackTitle, new URL(base, line).toString(), null, type));
                        trackTitle = null;
                        type = TrackType.FILE;
                    }
                }
                in.close();
            } finally {
                // Cleared before disconnecting, so cancel no longer reaches a finished fetch.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * The playlist, or null when adding the tracks failed or was cancelled.
         */
        public Playlist build() {
            // PENDING and RUNNING still build, with whatever tracks were added.
            if (mode == PlaylistLoader.PlaylistLoaderMode.FAILED || mode == PlaylistLoader.PlaylistLoaderMode.CANCELLED)
                return null;
            return new Playlist(this);
        }

        /**
         * Called from another thread: the running addTracks stops at its next entry or line, and a
         * fetch waiting on the network is cut off.
         */
        public synchronized void cancel() {
            // Synchronized with start and finish, so neither of them can overwrite a cancel.
            mode = PlaylistLoader.PlaylistLoaderMode.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.PlaylistLoaderMode.CANCELLED;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.PlaylistLoaderMode.RUNNING;
        }

        public boolean isPending() {
            return mode == PlaylistLoader.PlaylistLoaderMode.PENDING;
        }

        /**
         * A cancel before start sticks, and the build stays CANCELLED.
         */
        private synchronized boolean start() {
            if (mode == PlaylistLoader.PlaylistLoaderMode.CANCELLED)
                return false;
            mode = PlaylistLoader.PlaylistLoaderMode.RUNNING;
            return true;
        }

        private synchronized void finish(PlaylistLoader.PlaylistLoaderMode end) {
            if (mode == PlaylistLoader.PlaylistLoaderMode.RUNNING)
                mode = end;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoaderMode {
            PENDING,
            RUNNING,
            FAILED,
            CANCELLED,
            DONE
        }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile PlaylistLoaderMode mode = PlaylistLoaderMode.PENDING;
        /**
         * When the loaded file was saved, in epoch milliseconds.
         */
        public long dateModified;

        /**
         * The playlist that write saves; null for a loader made only to load.
         */
        private final Playlist playlist;
        /**
         * The builder that load filled, kept for createPlaylist.
         */
        private PlaylistBuilder loaded;

        public PlaylistLoader() {
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when there is none, another IOException when it
         * can't be read; content that is no saved playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before it began: nothing is read and the mode stays CANCELLED.
            if (mode == PlaylistLoaderMode.CANCELLED)
                return;
            mode = PlaylistLoaderMode.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the reading early; whatever follows, finish leaves the mode
                // CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && mode == PlaylistLoaderMode.RUNNING; )
                    bytes.write(buffer, 0, n);
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // Marks the load FAILED, unless it was cancelled, before passing the error on.
                finish(PlaylistLoaderMode.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // id, repeatMode, shuffleMode, tracks, each track's url and type, and saved are
                // required: a missing one throws JSONException, an unknown enum name throws
                // IllegalArgumentException, and either way the load fails.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null));
                builder.title = json.optString("title", null);
                builder.author = json.optString("author", null);
                builder.genre = json.optString("genre", null);
                builder.description = json.optString("description", null);
                builder.website = json.optString("website", null);
                builder.info = json.optString("info", null);
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && mode == PlaylistLoaderMode.RUNNING; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.getString("url"),
                            track.optString("description", null), TrackType.valueOf(track.getString("type")));
                    item.location = track.optString("location", null);
                    item.region = track.optString("region", null);
                    item.details = track.optString("details", null);
                    builder.tracks.add(item);
                }
                dateModified = json.getLong("saved");
                loaded = builder;
                finish(PlaylistLoaderMode.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistLoaderMode.FAILED);
            }
        }

        /**
         * The playlist load read.
         */
        public Playlist createPlaylist(Context context) {
            // The loaded builder was never started, so its PENDING mode lets build() return the
            // playlist; load must have succeeded first.
            return loaded.build();
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void write(Context context, String filename) throws IOException {
            mode = PlaylistLoaderMode.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Each track's type is saved by name, which load maps back through
                // TrackType.valueOf.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("type", item.trackType.name())
                            .put("location", item.location).put("region", item.region).put("details", item.details));
                }
                // JSONObject.put drops a key whose value is null, so null fields are absent from
                // the file and load's optString brings them back as null.
                JSONObject json = new JSONObject().put("saved", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("genre", playlist.genre)
                        .put("description", playlist.description).put("website", playlist.website)
                        .put("info", playlist.info).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(PlaylistLoaderMode.DONE);
            } catch (JSONException | IOException e) {
                finish(PlaylistLoaderMode.FAILED);
                // JSON errors are wrapped, so callers handle a single IOException type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isCancelled() {
            return mode == PlaylistLoaderMode.CANCELLED;
        }

        public boolean isFailed() {
            return mode == PlaylistLoaderMode.FAILED;
        }

        public boolean isRunning() {
            return mode == PlaylistLoaderMode.RUNNING;
        }

        public boolean isPending() {
            return mode == PlaylistLoaderMode.PENDING;
        }

        private void finish(PlaylistLoaderMode end) {
            // A cancel set meanwhile stays.
            if (mode == PlaylistLoaderMode.RUNNING)
                mode = end;
        }
    }
}
