/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast. The playlist in use is kept in a static field that outlives any single
 * service instance in the process. A load sets it. An expand reads it, builds the full playlist
 * from string-array resources and replaces it. A save writes whatever it holds. Every status
 * change is also written to shared preferences so other components can poll progress through
 * readStatus and the is* helpers. Cancel intents are caught in onStartCommand on the main thread
 * and signal the running job through volatile fields.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320105_PlaylistManager extends IntentService {

    /**
     * onHandleIntent routes load, save and expand intents by these actions. Cancel is acted on
     * before queuing, in onStartCommand.
     */
    public static final String ACTION_LOAD = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.CANCEL";

    /**
     * This is the name of the private shared-preferences file where setStatus stores the latest
     * status and readStatus reads it back.
     */
    private static final String FINISHED_STATUS_PREFERENCE_FILENAME = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager";

    private static final String STATUS_PREFERENCE_NAME = "STATUS";

    private static final String EXTRA_FILENAME = "net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS";

    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast";

    /**
     * Every result broadcast is sent with CATEGORY_DEFAULT. Error broadcasts carry EXTRA_STATUS,
     * and the others carry a filename or a playlist id.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".ERROR";
    public static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    /**
     * A load or an expand sets this, and an expand or a save reads it. The service must have
     * loaded a playlist before an expand can succeed.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. A save reuses loader for writing.
     */
    private volatile Playlist.PlaylistFile loader;

    /**
     * A cancel intent sets this flag, and nothing in this class clears it for the rest of the
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * This mirrors the persisted status and supplies EXTRA_STATUS for the error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistBuilder expander;

    public Audio320105_PlaylistManager() {
        super("Audio320105_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone, so destroying the service does not
        // cancel a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            // Handling the cancel here lets it reach the job already running instead of waiting
            // behind it in the queue. The intent still goes to super and reaches onHandleIntent,
            // where it does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The method returns a playlist only when the status becomes FRESH and returns null in every
     * other case. For example, with maxAge of one day (86400000 ms) and a file modified two hours
     * ago, age is 7200000, which lies within range, so the result is FRESH. A lastModified later
     * than now gives a negative age, which counts as STALE unless maxAge is zero or negative.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        try {
            if (loader != null) {
                // The time is taken before the read, so time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled load returns null without changing the status, so the caller's
                // LOADING remains. A failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The status ends as SAVED, together with a saved broadcast that carries the filename, or as
     * ERROR_SAVING, together with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Putting the writer in loader while status is SAVING is what makes onDestroy skip
        // cancelling it.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent si = new Intent();
            si.setAction(ACTION_PLAYLIST_SAVED);
            si.addCategory(Intent.CATEGORY_DEFAULT);
            si.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(si);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The method returns UNKNOWN when nothing has been stored yet. If the stored string matches no
     * constant name, valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(FINISHED_STATUS_PREFERENCE_FILENAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_PREFERENCE_NAME)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE_NAME, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Receivers can tell the cause of the error from the status name carried in EXTRA_STATUS.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent si = new Intent();
        si.setAction(ACTION_PLAYLIST_ERROR);
        si.addCategory(Intent.CATEGORY_DEFAULT);
        si.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            si.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            si.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(si);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so the stored status is up to date before any broadcast that
     * follows it is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(FINISHED_STATUS_PREFERENCE_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_NAME, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, since an expand may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before the filename is checked, so pollers see the request
                // start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When no max age is given, the limit is one day. Zero or a negative value accepts
                // a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // over from an earlier expand in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // if cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) { // read success
                        if (playlist != null) {
                            Intent si = new Intent();
                            si.setAction(ACTION_PLAYLIST_LOADED);
                            si.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio320105_PlaylistManager.setCurrentPlaylist(playlist);
                            si.putExtra(EXTRA_FILENAME, playlistFileName);
                            sendBroadcast(si);
                        }
                    } else {
                        // broadcast not loaded message
                        Intent si = new Intent();
                        si.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        si.addCategory(Intent.CATEGORY_DEFAULT);
                        si.putExtra(EXTRA_STATUS, status.name());
                        si.putExtra(EXTRA_FILENAME, playlistFileName);
                        sendBroadcast(si);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) { // action expand

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist shellPlaylist = Audio320105_PlaylistManager.getCurrentPlaylist();
                if (shellPlaylist != null) {
                    final String playlistId = shellPlaylist.id;
                    // A missing resource-id extra defaults to 0, which Resources.getStringArray
                    // rejects with NotFoundException, so callers must supply all four ids.
                    int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shellPlaylist.id);
                    } else if (shellPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(shellPlaylist.id, shellPlaylist.title);
                            // Cancellation is checked again here because a cancel may have arrived
                            // between the first check and the creation of the builder.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filenamesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the shell's id, title and attached
                                // data, and its tracks come from four parallel resource arrays.
                                expander.metadata = shellPlaylist.metadata;
                                expander.options = shellPlaylist.options;
                                expander.properties = shellPlaylist.properties;
                                expander.extras = shellPlaylist.extras;
                                playlist = expander
                                        .addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // onStartCommand can cancel the builder while addTracks or build is running,
                    // so cancellation is checked before the result is trusted.
                    if (expander != null && expander.isCancelled()) { // if cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) { // expand success
                            Intent si = new Intent();
                            si.setAction(ACTION_PLAYLIST_EXPANDED);
                            si.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio320105_PlaylistManager.setCurrentPlaylist(playlist);
                            si.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(si);
                        }
                        // The expanded broadcast goes out first, and a saved or error broadcast
                        // for the file may follow it.
                        if (save) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // When the current playlist is null or the filename is missing, savePlaylist turns
                // this status into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio320105_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
