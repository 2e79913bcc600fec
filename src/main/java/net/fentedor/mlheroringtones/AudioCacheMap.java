/*
 * In-memory cache index keyed by source URI, implementing CacheCallback so a cache worker can
 * record each entry's target path, index, state and saved flag. Writes go through item(), which
 * creates entries on demand, while reads go through getItem(), which never adds one. State changes
 * are passed to a single optional StatusListener. One JSON form, built by toJson and read by
 * fromJson, serves both the file that AudioCacheSaver writes and the Parcel passed between
 * services.
 */
package net.fentedor.mlheroringtones;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import net.fentedor.mlheroringtones.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: a map from source URI to its entry, with the cache folder the files go to.
 * It travels between the cache service and its saver and loader as a Parcelable, and is stored
 * as JSON.
 */
public class AudioCacheMap implements CacheCallback, Parcelable {
    /**
     * The shared empty map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the full source URI string. Because it is a HashMap, toJson writes the entries in
     * no set order.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private String cachePath;
    /**
     * The listener is not part of the JSON or Parcel form, so a map rebuilt by fromJson or from a
     * Parcel starts without one.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
        // This default folder under external storage is replaced by the stored cachePath when the
        // map is loaded with fromJson.
        this.cachePath = new File(Environment.getExternalStorageDirectory(), "Android/data/net.fentedor.mlheroringtones/cache/audio").getPath();
    }

    /**
     * Creates and stores an empty entry the first time a URI is written. As a result, contains()
     * becomes true after any setter call, even setLoaded with false.
     */
    private CacheItem item(String from_uri) {
        CacheItem item = this.items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            this.items.put(from_uri, item);
        }
        return item;
    }

    @Override
    public String getCachePath() {
        return this.cachePath;
    }

    @Override
    public CacheItem getItem(String from_uri) {
        CacheItem item = this.items.get(from_uri);
        // An unknown URI gets CacheItem.empty() and is not added to the map, so isSaved, getState
        // and getPath never create entries.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setIndex(String from_uri, int index) {
        item(from_uri).index = index;
    }

    @Override
    public void setIndex(String from_uri, int index, CacheState state) {
        // The index is written before the state, so it is already stored when setState notifies
        // the listener.
        setIndex(from_uri, index);
        setState(from_uri, state);
    }

    @Override
    public void setPath(String from_uri, String to_path) {
        item(from_uri).path = to_path;
    }

    @Override
    public void setState(String from_uri, CacheState state) {
        item(from_uri).state = state;
        // The listener is told on every call, even when the new state equals the old one.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(from_uri, state);
        }
    }

    @Override
    public void setLoaded(String from_uri, boolean loaded) {
        item(from_uri).cached = loaded;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public boolean contains(String from_uri) {
        return this.items.containsKey(from_uri);
    }

    @Override
    public boolean isSaved(String from_uri) {
        return getItem(from_uri).cached;
    }

    @Override
    public CacheState getState(String from_uri) {
        return getItem(from_uri).state;
    }

    @Override
    public String getPath(String from_uri) {
        return getItem(from_uri).path;
    }

    /**
     * The URI's last path segment, made safe for a file name; "audio" when it has none.
     */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Android decodes the segment first: a path ending in "my%20song.mp3" gives "my song.mp3",
        // and the space becomes "_" to give "my_song.mp3". A URI with no path segments returns
        // null here and falls back to "audio".
        return name != null && name.length() > 0 ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
    }

    /**
     * A path in the cache folder that no file and no other entry uses: the file name, numbered
     * before its extension when taken ("a.mp3", "a-1.mp3", ...).
     */
    @Override
    public String generatePath(String from_uri) {
        String name = getFileName(from_uri);
        int dot = name.lastIndexOf('.');
        // The check dot > 0 keeps a leading dot in the base. For example, ".mp3" gets no extension
        // split and is numbered as ".mp3-1" when taken.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(this.cachePath, name).getPath();
        // Tries the plain name first, then base-1, base-2 and so on. If "a.mp3" exists on disk and
        // "a-1.mp3" is the path of another URI's entry, the result is "a-2.mp3". The caller's own
        // entry never blocks its current path.
        for (int n = 1; new File(path).exists() || isPathTaken(path, from_uri); n++) {
            path = new File(this.cachePath, base + "-" + n + extension).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String path, String from_uri) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // An entry with a null path never matches, because equals is called on the non-null
            // candidate.
            if (!entry.getKey().equals(from_uri) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry is written as an object that carries its URI key, so fromJson can rebuild
            // the map. The state is stored as its enum constant name.
            entries.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path).put("index", item.index)
                    .put("state", item.state.name()).put("cached", item.cached));
        }
        return new JSONObject().put("cachePath", this.cachePath).put("items", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // Replaces the default folder set by the constructor with the saved one.
        map.cachePath = json.getString("cachePath");
        JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // item() creates the entry. If a URI appears twice in the array, the same entry is
            // reused and the later values win.
            CacheItem item = map.item(entry.getString("uri"));
            item.path = entry.getString("path");
            item.index = entry.getInt("index");
            // A name that is not a CacheState constant throws IllegalArgumentException rather than
            // JSONException.
            item.state = CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map travels as one JSON string, the same form saved to disk. A
            // JSONException is wrapped in an unchecked IllegalStateException because writeToParcel
            // cannot throw checked exceptions.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single string written by writeToParcel, so a Parcel goes through
                // the same parsing rules as the saved file.
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
