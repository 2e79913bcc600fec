/*
 * Runs playlist work one request at a time on the IntentService worker thread. LOAD reads a
 * playlist file and accepts it only if it is recent enough, EXPAND builds a new playlist from the
 * current one plus tracks from string-array resources, and SAVE writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * components can poll it through readStatus, isExpanding and the similar helpers. Results reach
 * the app as broadcasts, and a produced playlist goes into the static currentPlaylist before its
 * success broadcast. CANCEL is caught in onStartCommand on the main thread, where it sets volatile
 * flags that the worker checks.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio320089_PlaylistManager
extends IntentService {
    /**
     * Shared by every caller in the process. It is the input to EXPAND and SAVE and the output of
     * LOAD and EXPAND.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Nothing here resets it, so once set it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio320089_PlaylistManager() {
        super("Audio320089_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the read finished without cancel or failure and the
     * file is fresh. Otherwise it returns null and the status names the reason. A cancelled read
     * leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist res = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                this.playlistFile.read(this, filename);

                if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
                    long age = now - this.playlistFile.lastModified;

                    // A maxAge of 0 or less disables the age check. With the default of 86,400,000
                    // ms, a file modified 25 hours ago is STALE. A negative age, from a
                    // modification time later than now, is also STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        res = this.playlistFile.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                if (this.playlistFile.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return res;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN when nothing was stored. valueOf
     * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.fentedor.mlheroringtones.Audio320089.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();

            if (prefs.contains("STATUS")) {
                statusStr = prefs.getString("STATUS", statusStr);
                res = PlaylistStatus.valueOf(statusStr);
            }
        }
        return res;
    }

    /**
     * Sends the current status name so receivers can tell which step failed. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error status and
        // broadcast at the end.
        if (playlist == null ||
                filename == null || "".equals(filename)) {
        } else {
            this.setStatus(PlaylistStatus.SAVING);

            this.playlistFile = new Playlist.PlaylistFile(playlist);

            if (null == this.playlistFile)
                return;

            try {
                this.playlistFile.write(this, filename);

                this.setStatus(PlaylistStatus.SAVED);

                // Notify the app of the save
                Intent intent = new Intent();
                intent.setAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);

                // Returning here keeps a successful save away from the ERROR_SAVING lines below.
                // Those lines run only for bad input or an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the field for this instance and persists the status name under STATUS. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences("net.fentedor.mlheroringtones.Audio320089.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Any other file operation that has started is
        // marked CANCELLED, and an active expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistFile != null && (this.playlistFile.isStarted() || this.playlistFile.isRunning())) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isStarted() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.LOAD".equals(action)) {
                boolean loaded = false;

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long filePlaylistTTL = intent.getLongExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000l);

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, filePlaylistTTL);

                    // Any of the three cancel signals overrides the load result, so a playlist
                    // read before CANCEL arrived is dropped rather than published.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            loaded = loadedPlaylist != null;
                            if (loaded) {
                                Intent mainIntent = new Intent();
                                mainIntent.setAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers can
                                // fetch it through getCurrentPlaylist when they handle
                                // PLAYLIST_LOADED.
                                Audio320089_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                                mainIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(mainIntent);
                            }
                        } else {
                            // Notify the main application we couldn't load the file.
                            Intent mainIntent = new Intent();
                            mainIntent.setAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why loading failed, such as NOT_FOUND,
                            // STALE or ERROR_LOADING, or LOADING if the read was cancelled.
                            mainIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS", this.status.name());
                            mainIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(mainIntent);
                        }
                    }
                } else {
                    // Notify the invoker we don't know the filename to load.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                boolean didExpand = false;

                // Takes one snapshot of the shared playlist, so the whole expansion uses the same
                // object even if currentPlaylist is replaced meanwhile.
                final Playlist original = currentPlaylist;
                final String originalId = original != null ? original.id : null;

                if (original != null) {
                    Playlist expanded = null;

                    // These are the resource ids of the string arrays that hold the added tracks'
                    // files, titles, descriptions and types. A missing extra reads as 0.
                    int filesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;

                    String filename = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, since "".equals(null) is false.
                    // savePlaylist then turns it into ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                    } else if (original != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(original.id, original.title);
                            // Covers a CANCEL that arrived after the check above but before the
                            // builder was assigned, when onStartCommand had no builder to cancel.
                            if (this.cancelled) {
                                this.playlistExpander.cancel();
                            }
                            if (this.playlistExpander != null) {
                                String[] playlistFiles = res.getStringArray(filesResId);
                                String[] playlistTitles = res.getStringArray(titlesResId);
                                String[] playlistDescriptions = res.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes = res.getStringArray(trackTypesResId);

                                this.playlistExpander.metadata = original.metadata;
                                this.playlistExpander.options = original.options;
                                this.playlistExpander.properties = original.properties;
                                this.playlistExpander.extras = original.extras;

                                expanded = this.playlistExpander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence over a built result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        didExpand = expanded != null;
                        if (didExpand) {
                            // Notify the main app
                            Intent mainIntent = new Intent();
                            mainIntent.setAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio320089_PlaylistManager.setCurrentPlaylist(expanded);
                            mainIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.sendBroadcast(mainIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelled) {
                        // If cancelled was set before the builder was made, CANCELLED_EXPANDING
                        // was already broadcast above. The !cancelled test skips a second error
                        // broadcast in that case.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.SAVE".equals(action)) {
                // Marks SAVING before savePlaylist checks its input. With a null playlist or
                // filename, the status changes straight to ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio320089_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME"));
            } else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because IntentService queues intents for the worker, so a queued
        // CANCEL would only run after the work it should stop. This method runs on the main thread
        // while the worker may be busy.
        if (intent != null &&
                "net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy and its own cancel steps.
            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);

    }
}
