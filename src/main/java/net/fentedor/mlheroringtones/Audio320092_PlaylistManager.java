/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent's action choosing the job. Each job records its progress in a volatile status field,
 * and setStatus copies it into private shared preferences so that readStatus and the is* helpers
 * can query it from other components. Results go out as broadcasts with the default category:
 * loaded, not loaded, expanded, saved, or an error carrying the status name. Successful loads and
 * expansions replace the static currentPlaylist, which expand builds on and save writes out, so
 * both need an earlier load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread and set flags that the worker checks once a job finishes.
 */
package net.fentedor.mlheroringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.fentedor.mlheroringtones.Playlist.PlaylistBuilder;
import net.fentedor.mlheroringtones.Playlist.PlaylistFile;

public class Audio320092_PlaylistManager extends IntentService {

  /**
   * The status is stored under this preferences file and key so that readStatus can read it
   * through any ContextWrapper.
   */
  private static final String PREFERENCES_NAME = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager";
  private static final String PREF_KEY_STATUS = "STATUS";
  /**
   * Default maximum age of a loaded playlist file is 24 hours in milliseconds (24 × 60 × 60 × 1000
   * = 86,400,000), and a LOAD intent may override it.
   */
  private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

  /**
   * Requests handled by onHandleIntent, except CANCEL, which is acted on in onStartCommand.
   */
  private static final String ACTION_LOAD = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.CANCEL";

  /**
   * Result broadcasts sent back to listeners, each with Intent.CATEGORY_DEFAULT.
   */
  private static final String ACTION_ERROR = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_PLAYLIST_SAVED = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_LOADED = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * Extra keys used both in request intents and in the result broadcasts.
   */
  private static final String EXTRA_STATUS = "net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives a single service instance; a successful load or expand writes it, and
   * expand and save read it.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker, and these references let the main thread cancel the file or builder in use.
   */
  private volatile PlaylistBuilder playlistBuilder;
  private volatile PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Returns a playlist only when the read neither failed nor was cancelled and the age check
   * passes. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
   * LOADING left in place when the read was cancelled.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new PlaylistFile();
    if (playlistFile != null) try {
      // The time is taken before the read, so a slow read does not add to the file's measured age.
      long now = System.currentTimeMillis();
      playlistFile.read(this, filename);
      if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
        long age = now - playlistFile.lastModified;
        // A maxAgeMillis of zero or less turns off the age check. A timestamp in the future gives
        // a negative age and also counts as stale. For example, a file saved 25 hours ago with the
        // 24 hour default is STALE and null is returned.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        }
        else { playlist = playlistFile.toPlaylist(this); setStatus(PlaylistStatus.FRESH); }
      }
      // Checked outside the branch above, so a failed read reports ERROR_LOADING even when it was
      // also cancelled.
      if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    } catch (FileNotFoundException x) { setStatus(PlaylistStatus.NOT_FOUND); }
    catch (IOException x) { x.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
   * or empty filename, or an IOException each ends in ERROR_SAVING and an error broadcast naming
   * the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new PlaylistFile(playlist);
      if (playlistFile == null) return;
      try {
        playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
        // Returning here skips the shared error path below, which is reached only when the guard
        // fails or the write throws.
        return;
      } catch (IOException x) { x.printStackTrace(); }
    }
    setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
  }

  /**
   * The status extra comes from the current field, so callers set the failure status first; a null
   * filename or id is left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent);
  }

  /**
   * Keeps the field and the stored preference in step. commit writes synchronously, which blocks
   * only the worker thread because every call comes from onHandleIntent.
   */
  private void setStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_STATUS, value.name());
        editor.commit();
      }
    }
  }

  /**
   * IntentService uses this name for its worker thread.
   */
  public Audio320092_PlaylistManager() {
    super("Audio320092_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the file operation is left to finish; otherwise a started or
    // running file operation is marked cancelled, and a started or running builder is cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) playlistFile.state = PlaylistFile.FileState.CANCELLED;
    if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isStarted())) playlistBuilder.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches the job that is
    // running instead of waiting behind it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) playlistFile.state = PlaylistFile.FileState.CANCELLED;
      if (playlistBuilder != null) playlistBuilder.cancel();
      // stopSelf ends the service, which leads to onDestroy and its own cancellation checks.
      stopSelf();
    }
    // Every intent, CANCEL included, is still passed on so that IntentService queues it;
    // onHandleIntent then ignores CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports true
      // for the whole job.
      if (ACTION_LOAD.equals(action)) { setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to the 24-hour default, and a value of zero or less skips the
        // age check.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
        Playlist playlist;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loading finishes. A cancelled file or builder also
          // counts.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);
          }
          else if (playlist != null) {
            Intent result = null;
            if (playlist != null) {
              result = new Intent();
              result.setAction(ACTION_PLAYLIST_LOADED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast is sent, so receivers can fetch it through
              // getCurrentPlaylist.
              currentPlaylist = playlist;
              result.putExtra(EXTRA_FILENAME, filename);
            }
            if (result != null) sendBroadcast(result);
          } else {
            // Reached for a stale, missing or unreadable file; the status extra tells listeners
            // which.
            Intent result = new Intent();
            result.setAction(ACTION_PLAYLIST_NOT_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_STATUS, status.name());
            result.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(result);
          }
        } else { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); }
      }

      else if (ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING);

        // Builds on the playlist last loaded, expanded or set. With none, ERROR_EXPANDING is
        // broadcast with neither filename nor id.
        final Playlist basePlaylist = currentPlaylist;
        if (basePlaylist != null) {
          String id = basePlaylist.id;

          // Each ID names a string array resource, and the four arrays go to addTracks in this
          // order.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Autosave needs both the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
          boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, basePlaylist.id); }
          else if (basePlaylist != null) {
            Resources r = getResources();
            if (r != null) {
              // Stored in the field before use so that a CANCEL arriving meanwhile can reach it.
              // The check that follows covers a cancel that landed before the builder existed.
              playlistBuilder = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
              if (cancelled) playlistBuilder.cancel();
              if (playlistBuilder != null) {
                String[] files = r.getStringArray(filesResID);
                String[] titles = r.getStringArray(titlesResID);
                String[] descriptions = r.getStringArray(descriptionsResID);
                String[] trackTypes = r.getStringArray(trackTypesResID);
                PlaylistBuilder builder = playlistBuilder;
                // The base playlist's metadata, options, properties and extras carry over, and its
                // id and title went into the constructor.
                builder.metadata = basePlaylist.metadata;
                builder.options = basePlaylist.options;
                builder.properties = basePlaylist.properties;
                builder.extras = basePlaylist.extras;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled builder counts as cancelled, even if a playlist was returned.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, id); }

          else if (playlist != null) {
            // EXPANDED is set before the broadcast so that the status extra of any later save
            // error does not show a stale value.
            setStatus(PlaylistStatus.EXPANDED);
            Intent result = null;
            if (playlist != null) {
              result = new Intent();
              result.setAction(ACTION_PLAYLIST_EXPANDED);
              result.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            }
            if (result != null) sendBroadcast(result);

            // The save runs after the EXPANDED broadcast, so listeners hear about the new playlist
            // before the save result.
            if (autosave) savePlaylist(playlist, filename);
          } else if (!cancelled) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, id); }
        } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); }
      }

      else if (ACTION_SAVE.equals(action)) { setStatus(PlaylistStatus.SAVING);

        // savePlaylist replaces SAVING with SAVED or ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }

      // cancelling is handled in onStartCommand
      else if (ACTION_CANCEL.equals(action)) { }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet, for example before the service has handled
   * any job.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_KEY_STATUS)) result = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Each helper compares the last stored status, so it reflects the most recent setStatus call
   * made by the worker.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

}
