/*
 * Loads a playlist from a file, expands the current playlist with tracks from string-array
 * resources, and saves it back to a file, all on the IntentService worker thread. The playlist in
 * use lives in a static field shared by every caller, so EXPAND and SAVE act on whatever the last
 * load, expand or setCurrentPlaylist left there. Each step records a status both in memory and in
 * private SharedPreferences, so other components can poll it through the static readers while the
 * service runs. Results go out as broadcasts carrying the filename, playlist id or status name. A
 * CANCEL intent is handled on the main thread in onStartCommand, which flags the volatile fields
 * that the worker checks once its work returns.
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

public class Audio320097_PlaylistManager extends IntentService {

    /**
     * Replaced only after a successful load or expand; a SAVE intent writes whatever this holds at
     * that moment.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile fields are read by onStartCommand and onDestroy on the main thread while
     * onHandleIntent writes them on the worker thread. This one holds the file being read or
     * written, so a cancel can reach either.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. The stored string is always written by
     * setStatus as an enum name, so valueOf gets a valid constant; any other value would make it
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context){

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "net.fentedor.mlheroringtones.Audio320097.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so an expand reports busy to
        // both checks.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    public Audio320097_PlaylistManager(){
        super("Audio320097_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){

        // A write in progress is left to finish, so only a read is marked cancelled when the
        // service is destroyed.
        if(status != PlaylistStatus.SAVING){
            if(playlistFile != null){
                if(playlistFile.isStarted() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }

        if(playlistExpander != null){
            if(playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL reaches the work
     * already running in onHandleIntent. The CANCEL intent is still passed on to super and later
     * reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();

            if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME");
                /* defaults to one day */
                long maxAgeMillis = intent.getLongExtra(
                        "net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read just before
                    // the cancel is dropped and an error is broadcast instead.
                    if(cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if(playlist != null){
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            setCurrentPlaylist(playlist);
                            i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else { /* no playlist was loaded */

                        Intent i = new Intent();
                        i.setAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the file was cancelled.
                        i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else { /* no filename was supplied, or it's blank */
                    // Reached when the filename extra is missing or empty; no read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist currentPlaylist = Audio320097_PlaylistManager.getCurrentPlaylist();

                if(currentPlaylist != null) {

                    final String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING for it.
                    boolean shouldSave = "".equals(filename)
                            ? false : intent.getBooleanExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {

                        Resources resources = getResources();
                        if(resources != null) {

                            // The builder is kept in a field so a CANCEL arriving during addTracks
                            // can cancel it; the check just below catches a cancel that came in
                            // before it existed.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if(cancelled) {
                                playlistExpander.cancel();
                            }
                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] types = resources.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // The expanded playlist keeps the current playlist's id, title and
                                // metadata, and only the tracks come from resources.
                                builder.metadata = currentPlaylist.metadata;
                                builder.options = currentPlaylist.options;
                                builder.properties = currentPlaylist.properties;
                                builder.extras = currentPlaylist.extras;
                                playlist = builder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder wins over any result, so a partly built playlist is
                    // never published.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {

                        // Once this status is set, a save can move it on to SAVING and then to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }

                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else { /* we don't have a playlist to work with */
                    // Without a loaded playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null playlist or a blank filename makes savePlaylist end in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME"));
            } else if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.CANCEL".equals(action)) {
                /* cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh. Otherwise it returns
     * null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
     * read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if(playlistFile != null) {
            try {

                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();

                playlistFile.read(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.lastModified;

                    // For example, with maxAgeMillis 86400000 and a file last modified 90000000 ms
                    // before now, age exceeds the limit and the result is STALE. A future
                    // timestamp gives a negative age, which is also stale, and a maxAgeMillis of 0
                    // or less turns the check off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // A failure reported by the file overrides the FRESH or STALE set above.
                if(playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not reach a completed write, including a null playlist or a null or
     * empty filename, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){

        boolean saved = false;

        if(playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replacing the field with the writer lets a CANCEL mark this write as cancelled,
            // while onDestroy leaves it alone because the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if(!saved){ /* couldn't save playlist */
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * The status is read when the broadcast is built, so callers set the failing status first.
     */
    private void sendErrorBroadcast(String filename, String playlistId){

        Intent i = new Intent();
        i.setAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus status){

        // The field is set before the preference is written, so sendErrorBroadcast and onDestroy
        // see the new value even while the preference write is still running.
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(
                "net.fentedor.mlheroringtones.Audio320097.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null){
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call right after this returns the
                // new status.
                prefsEditor.commit();
            }
        }
    }
}
