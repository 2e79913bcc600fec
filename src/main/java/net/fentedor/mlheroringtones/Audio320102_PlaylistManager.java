/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. It
 * keeps the resulting playlist in a static field shared by the whole process and reports each
 * outcome by broadcast. Status lives in a volatile field and is mirrored into private shared
 * preferences, so other components can poll it through readStatus and the is… helpers. Cancel
 * requests are caught in onStartCommand on the main thread, which sets flags that the worker
 * checks between steps.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 * @see IntentService
 */
public class Audio320102_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file and the key holding the status enum's name as written by
     * setStatus.
     */
    private static final String PREFERENCES = "net.fentedor.mlheroringtones.Audio320102.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String BASE_NAMESPACE = "net.fentedor.mlheroringtones";
    private static final String APP_NAMESPACE = BASE_NAMESPACE + ".Audio320102";
    private static final String BCAST_NAMESPACE = APP_NAMESPACE + ".PlaylistManager.broadcast";

    private static final String ACTION_LOAD = APP_NAMESPACE + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = APP_NAMESPACE + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = APP_NAMESPACE + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = APP_NAMESPACE + ".PlaylistManager.action.SAVE";

    public static final String BCAST_PLAYLIST_LOADED = BCAST_NAMESPACE + ".PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_NAMESPACE + ".PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = BCAST_NAMESPACE + ".PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_ERROR = BCAST_NAMESPACE + ".ERROR";

    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_NAMESPACE + ".PLAYLIST_NOT_LOADED";

    /**
     * Extra keys are built from BASE_NAMESPACE without the Audio320102 segment used by the
     * actions, so senders must use these constants rather than derive keys from an action string.
     */
    public static final String EXTRA_FILES_RES_ID = BASE_NAMESPACE + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = BASE_NAMESPACE + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_NAMESPACE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = BASE_NAMESPACE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = BASE_NAMESPACE + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = BASE_NAMESPACE + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = BASE_NAMESPACE + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = BASE_NAMESPACE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_NAMESPACE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default load age limit when the intent carries none: 86,400,000 ms.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives this service instance within the process; replaced only after a
     * successful load or expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader during a load and the writer during a save; onDestroy relies on status to
     * tell the two apart.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio320102_PlaylistManager() {
        super("Audio320102_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three helpers read the persisted status rather than the instance field, so they work
     * from any component, even with no service running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string names no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return newStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the loader is the writer, so it is left alone; otherwise a read that has
        // started or is running is marked CANCELLED. The expander is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isStarted())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to ONE_DAY; zero or a negative value later disables
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist newPlaylist = null;
                // A null or empty filename skips reading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers calling
                            // getPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Snapshot of the static field, so a setPlaylist call during expansion does not
                // change which playlist is expanded or which id is reported.
                final Playlist thisPlaylist = currentPlaylist;
                final String playlistId = thisPlaylist != null ? thisPlaylist.id : null;
                if (thisPlaylist != null) {
                    // Each of the four IDs must name a string-array resource; a missing extra
                    // yields 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                    } else if (thisPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field first so onStartCommand can cancel it; the
                            // recheck below covers a cancel that arrives after the first check but
                            // before this assignment.
                            expander = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.title);
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the source playlist's metadata, options, properties and
                                // extras references over to the builder, so only the track list
                                // differs.
                                expander.metadata = thisPlaylist.metadata;
                                expander.options = thisPlaylist.options;
                                expander.properties = thisPlaylist.properties;
                                expander.extras = thisPlaylist.extras;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reaches the builder takes priority over any result build
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: the error carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while another
     * request is being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared, so it stays set for the rest of this service instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued as well; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before reading, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example with the default limit: lastModified 1,000 and now 90,000,000 give
                    // an age of 89,999,000, which exceeds 86,400,000, so the result is STALE. A
                    // negative age, from a timestamp in the future, is also STALE unless the limit
                    // is zero or less.
                    long age = now - loader.lastModified;
                    // a non-positive max age accepts any stored playlist
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // A failure overrides FRESH or STALE. A cancelled, unfailed read leaves status at
                // LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Sends status.name() from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared loader field; because status is SAVING, onDestroy will not mark
            // this writer cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, then persisted. commit writes synchronously, so readStatus in
        // any component sees the new value once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
