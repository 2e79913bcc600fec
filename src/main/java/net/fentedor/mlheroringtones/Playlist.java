/*
 * Keeps a screen's tracks with a current index and a play order, and tells the player which track
 * is current and what comes next or before under the repeat and shuffle modes. PlaylistBuilder
 * builds a list from parallel resource arrays, expanding M3U entries, and can be cancelled from
 * another thread through its volatile state. PlaylistFile saves the tracks and descriptive fields
 * as JSON in app-private storage and rebuilds a list from it. Index arguments are list indices.
 * order maps play positions to list indices and matters only when shuffleMode is SHUFFLE.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat and shuffle
 * modes the player follows.
 */
public class Playlist {
    /**
     * OFF stops after the last track, ONE_TRACK replays the current track when it ends, and
     * ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the user's next; TRACK_ENDED follows the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The application context that expanding an M3U asset reads it with; a builder made from a
     * context sets it.
     */
    private static Context appContext;

    public String id;
    public String title;
    /**
     * The asset folder the tracks' paths are relative to; empty for the assets' root.
     */
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Written by AudioService on every state change; Stopped until a service plays this list.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ExpandMode expandMode;
    public String ownerClass;
    public JSONObject metadata;
    public JSONObject options;
    public JSONObject properties;
    public JSONObject extras;

    /**
     * Fixed when the list is built. A builder passes a copy of its own list, so later builder
     * calls do not change a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * List indices in shuffled play order.
     */
    private int[] order;
    /**
     * False until shuffle() has run once; shuffledOrder() checks it to shuffle on first use.
     */
    private boolean shuffled;
    /**
     * -1 means no track is chosen; moveNext then starts at play position 0.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The play order starts as identity: position i plays track i.
        this.order = new int[items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /**
     * Publishes the lists' state written by other threads (the managers' workers) to the caller.
     */
    public static synchronized void syncState() {
    }

    /**
     * A list is expandable when one of its tracks is an M3U playlist.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than files leaves the remaining entries typed from null, the
            // same as addTracks does.
            if (TrackType.fromName(i < types.length ? types[i] : null) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: an invalid index is stored and simply reads as no current track.
        this.currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // matches compares url and title, so the first track equal in both is returned.
            if (this.items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < this.items.size(); i++) {
            // Matches on url alone, ignoring titles; returns -1 when no track has it.
            if (this.items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: the same id and matching tracks in the same places.
     */
    public boolean matches(Playlist other) {
        // Only id, size and the tracks are compared; order, modes and current index are ignored.
        if (other == null || !android.text.TextUtils.equals(this.id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!this.items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdentical(Object other) {
        // Reference identity, unlike matches, which compares content.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the order arrays; a list never shuffled still holds the identity order.
        return other != null && Arrays.equals(this.order, other.order);
    }

    /**
     * Shuffles the play order; the current track, if any, comes first.
     */
    public void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++) {
            indices.add(i);
        }
        // Collections.shuffle uses its default random source, so each call gives a new order.
        Collections.shuffle(indices);
        if (isValidIndex(this.currentIndex)) {
            // remove(Integer) removes the value, not the element at that position. Example:
            // current track 3 of 5, shuffled [4,3,0,2,1] becomes [3,4,0,2,1].
            indices.remove(Integer.valueOf(this.currentIndex));
            indices.add(0, this.currentIndex);
        }
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = indices.get(i);
        }
        this.shuffled = true;
    }

    /**
     * The shuffled play order; a list whose mode was set to SHUFFLE without a shuffle gets one.
     */
    private int[] shuffledOrder() {
        if (!this.shuffled) {
            shuffle();
        }
        return this.order;
    }

    private int positionInPlayOrder(int index) {
        // In SEQUENTIAL mode the play position equals the list index.
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int i = 0; i < this.order.length; i++) {
            // A linear search. Because order is a permutation of 0..size-1, any in-range index is
            // found.
            if (shuffledOrder()[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAtPosition(int position) {
        // position must lie within 0..size-1, so callers wrap it before calling.
        return this.shuffleMode == ShuffleMode.SHUFFLE ? shuffledOrder()[position] : position;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it, and past the
     * last track only ALL_TRACKS (or the user) wraps to the first. Returns false when there is no
     * track to go to.
     */
    public boolean moveNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        boolean trackEnded = reason == AdvanceReason.TRACK_ENDED;
        // ONE_TRACK holds only at a track's end; a manual NEXT still advances.
        if (trackEnded && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return true;
        }
        // Example: SEQUENTIAL, 4 tracks, current 3 gives position 4, past the end. At a track's
        // end with OFF this returns false; otherwise it wraps to 0.
        int position = isValidIndex(this.currentIndex) ? positionInPlayOrder(this.currentIndex) + 1 : 0;
        if (position >= size()) {
            if (trackEnded && this.repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = indexAtPosition(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public boolean movePrevious() {
        if (size() == 0) {
            return false;
        }
        // With no current track, position 0 is used, so PREVIOUS from nothing picks the first
        // track in play order, not the last.
        int position = isValidIndex(this.currentIndex) ? positionInPlayOrder(this.currentIndex) - 1 : 0;
        if (position < 0) {
            // Example: position 0 of 4 tracks gives -1, which wraps to position 3.
            position = size() - 1;
        }
        this.currentIndex = indexAtPosition(position);
        return true;
    }

    /**
     * Builds a playlist from a screen's arrays, expanding M3U entries into their tracks. A builder
     * can be cancelled from another thread while it expands.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public JSONObject metadata;
        public JSONObject options;
        public JSONObject properties;
        public JSONObject extras;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.NONE;

        public PlaylistBuilder(Context context) {
            // Stores the context in a static field that every later M3U expansion uses, not only
            // this builder's. The application context is kept so no activity is held.
            appContext = context.getApplicationContext();
        }

        /**
         * A builder made this way leaves appContext as it was, so expanding an asset M3U relies on
         * an earlier builder that was given a context.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder loadResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            // The four arrays are parallel by position; a missing title, description or type for a
            // file gets the defaults addTracks applies.
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per entry; an M3U entry adds one track per line of the playlist it names.
         * An M3U that can't be read adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                // A builder cancelled before it starts stays CANCELLED and adds nothing.
                this.state = PlaylistFile.FileState.RUNNING;
            }
            // Cancellation is checked before each entry, so a cancel stops between tracks and
            // entries already added remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                TrackType type = TrackType.fromName(i < types.length ? types[i] : null);
                if (type == TrackType.PLAYLIST) {
                    try {
                        // M3U tracks take their titles from the M3U and share this entry's
                        // description; the entry's own title is not used.
                        addPlaylistEntries(files[i], description);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    this.items.add(new AudioItem(files[i], type, title, description));
                }
            }
            return this;
        }

        /**
         * Reads an M3U file: "#EXTINF:seconds,title" names the entry that follows it. Entries are
         * relative to the M3U: assets beside an M3U asset, remote files beside a remote one.
         */
        private void addPlaylistEntries(String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            if (!remote && appContext == null) {
                throw new IOException("No context to read the asset " + file);
            }
            InputStream in = remote ? new URL(file).openStream() : appContext.getAssets().open(file);
            // The folder keeps its trailing slash: "music/list.m3u" gives "music/", and a name
            // without a slash gives "".
            String folder = file.substring(0, file.lastIndexOf('/') + 1);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Only the text after the first comma is kept: "#EXTINF:123,Song" gives
                        // "Song". The title applies only to the next entry line.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Every entry of a remote M3U is a URL track; in an asset M3U, only http
                        // or https lines are.
                        boolean web = remote || line.startsWith("http://") || line.startsWith("https://");
                        // A line with a scheme is kept as it stands; other lines are joined to the
                        // M3U's folder, so "b.mp3" in "music/list.m3u" becomes "music/b.mp3".
                        String url = line.contains("://") ? line : folder + line;
                        if (entryTitle == null || entryTitle.length() == 0) {
                            // With no EXTINF title, the last path segment names the track:
                            // "music/b.mp3" is titled "b.mp3".
                            entryTitle = url.substring(url.lastIndexOf('/') + 1);
                        }
                        this.items.add(new AudioItem(url, web ? TrackType.URL : TrackType.ASSET, entryTitle, description));
                        // Reset so a title never carries over to a later entry.
                        entryTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The copy keeps later addTracks calls on this builder from changing the built
            // playlist.
            Playlist playlist = new Playlist(this.id, this.title, new ArrayList<AudioItem>(this.items));
            playlist.expandMode = this.expandMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerClass = this.ownerClass;
            playlist.metadata = this.metadata;
            playlist.options = this.options;
            playlist.properties = this.properties;
            playlist.extras = this.extras;
            // A SHUFFLE list gets its shuffled order now, while it has no current track yet.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // DONE is set even when addTracks was never called, so isRunning turns false after any
            // build.
            this.state = PlaylistFile.FileState.DONE;
            return playlist;
        }

        public boolean isStarted() {
            // The builder itself never sets STARTED.
            return this.state == PlaylistFile.FileState.STARTED;
        }

        public boolean isRunning() {
            return this.state == PlaylistFile.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistFile.FileState.CANCELLED;
        }

        public void cancel() {
            // Because state is volatile, a cancel from another thread is seen by the loop checks
            // in addTracks and addPlaylistEntries.
            this.state = PlaylistFile.FileState.CANCELLED;
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder.
     */
    public static class PlaylistFile {
        public enum FileState { NONE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Read by other threads while read() runs; setting it to CANCELLED stops the read between
         * lines.
         */
        public volatile FileState state = FileState.NONE;
        /**
         * The file's modification time, in milliseconds, once read.
         */
        public long lastModified;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Each track's type is saved as its enum name, which toPlaylist reads back
                    // with valueOf.
                    items.put(new JSONObject().put("url", item.url).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // JSONObject.put drops the key for a null value, so a null expandMode or null JSON
                // field is simply absent. Repeat mode, shuffle mode, current index and order are
                // not saved.
                this.json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("ownerClass", playlist.ownerClass)
                        .put("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null)
                        .put("metadata", playlist.metadata).put("options", playlist.options)
                        .put("properties", playlist.properties).put("extras", playlist.extras)
                        .put("items", items);
            } catch (JSONException e) {
                // Turns the checked JSON failure into an unchecked one, so the constructor
                // declares no throws clause.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * A missing file throws FileNotFoundException; a file that isn't a playlist leaves the
         * state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            this.state = FileState.STARTED;
            // A missing file throws here, leaving the state at STARTED.
            InputStream in = context.openFileInput(filename);
            try {
                this.lastModified = context.getFileStreamPath(filename).lastModified();
                this.state = FileState.RUNNING;
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Cancellation is checked per line. A cancel leaves json as it was, with the state
                // CANCELLED.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
                if (!isCancelled()) {
                    // Malformed text throws JSONException, which the catch turns into FAILED.
                    this.json = new JSONObject(text.toString());
                    this.state = FileState.DONE;
                }
            } catch (JSONException e) {
                this.state = FileState.FAILED;
            } finally {
                in.close();
            }
        }

        public void write(Context context, String filename) throws IOException {
            this.state = FileState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                // Needs json to be set, either by the Playlist constructor or by a successful
                // read.
                out.write(this.json.toString().getBytes("UTF-8"));
                this.state = FileState.DONE;
            } catch (IOException e) {
                this.state = FileState.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * Returns null when the stored JSON isn't a playlist.
         */
        public Playlist toPlaylist(Context context) {
            try {
                // items is required, and each entry needs url and type; the other fields fall back
                // to empty strings.
                JSONArray array = this.json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), TrackType.valueOf(entry.getString("type")),
                            entry.optString("title"), entry.optString("description"));
                    item.artist = entry.optString("artist");
                    item.album = entry.optString("album");
                    item.year = entry.optString("year");
                    items.add(item);
                }
                // optString with a null fallback keeps a missing id or title null instead of "".
                Playlist playlist = new Playlist(this.json.optString("id", null), this.json.optString("title", null), items);
                playlist.folder = this.json.optString("folder");
                playlist.ownerClass = this.json.optString("ownerClass", null);
                String expandMode = this.json.optString("expandMode", null);
                // A null expandMode was never written, so optString gives null here and the field
                // stays null.
                playlist.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
                playlist.metadata = this.json.optJSONObject("metadata");
                playlist.options = this.json.optJSONObject("options");
                playlist.properties = this.json.optJSONObject("properties");
                playlist.extras = this.json.optJSONObject("extras");
                return playlist;
            } catch (JSONException e) {
                // A JSON error also marks the file FAILED, so hasFailed reports it.
                this.state = FileState.FAILED;
                return null;
            }
        }

        public boolean isStarted() {
            return this.state == FileState.STARTED;
        }

        public boolean isRunning() {
            return this.state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == FileState.FAILED;
        }
    }
}
