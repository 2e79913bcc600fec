package net.fentedor.mlheroringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the six control buttons wired in onCreate, row taps through
 * onTrackSelected, and row context menus through onCreateTrackMenu; the adapter built in
 * refreshTrackList is given this activity for both callbacks.
 */
public class Audio320097 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * The dialog ids are passed to showDialog and come back in onCreateDialog and onPrepareDialog.
     * The request code tags the system write-settings screen started in
     * requestWriteSettingsPermission and is matched in onActivityResult.
     */
    private static final int
            DIALOG_ID_TRACK_INFO = 2,
            DIALOG_ID_GETTING_TRACK_INFO = 3,
            REQUEST_CODE_WRITE_SETTINGS = 50;

    // permission request codes, one per kind of sound
    private static final int
            PERMISSION_REQUEST_RINGTONE = 1,
            PERMISSION_REQUEST_NOTIFICATION_SOUND = 2,
            PERMISSION_REQUEST_ALARM_SOUND = 3;

    // context menu groups
    private static final int
            MENU_GROUP_RINGTONE = 1,
            MENU_GROUP_NOTIFICATION_SOUND = 2,
            MENU_GROUP_ALARM_SOUND = 3,
            MENU_GROUP_SHARE = 4,
            MENU_GROUP_TRACK_INFO = 6,
            MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
            MENU_GROUP_DOWNLOAD = 12,
            MENU_GROUP_REDOWNLOAD = 13,
            MENU_GROUP_PLAY = 14,
            MENU_GROUP_PLAY_AGAIN = 15,
            MENU_GROUP_PAUSE = 16,
            MENU_GROUP_STOP = 17,
            MENU_GROUP_RESET = 18,
            MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Freshness limit handed to loadPlaylist: 86,400,000 ms is 24 hours. onCreate passes 0 instead
     * when a track info dialog is pending or showing after recreation, and onRestart uses this
     * value when the manager reports a saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. The track info keys in
     * those two methods are plain literals, so a renamed key has to change in both places.
     */
    private static final String            // for saved instance state
            NEED_REFRESH_ACTION = "NeedRefreshAction",
            PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable",
            LAST_BAD_HTML = "LastBad7Html",
            STATUS_TEXT = "StatusText",
            START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, which setRepeatMode and
     * setShuffleMode write. The list scroll position is stored elsewhere, in the activity's own
     * getPreferences file.
     */
    private static final String PREFERENCES_NAME = "net.fentedor.mlheroringtones.AudioActivity";

    ////////// static fields //////////

    private static boolean firstRun = true;

    /**
     * Static, so one helper serves every instance of the screen; isParentReachable asks it whether
     * the theme matches "material".
     */
    private static AndromoActivity.ActivityHelper
            parentReachability = new AndromoActivity.ActivityHelper();

    ////////// inner classes //////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground dereferences this on its first line, so it has to be assigned before
         * execute; every playlist and service lookup in the task goes through it.
         */
        Audio320097 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks every playlist item on a worker thread and brings the cache service's per-URI
         * records in line with the preferences and the player. Files that may no longer be cached,
         * or are missing on disk, are marked unloaded; queued items start downloading when
         * auto-download is on; the current item gets PLAYING, STREAMING or PAUSED. The result is
         * Boolean true when any record changed, which decides whether onPostExecute redraws the
         * rows.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean somethingChanged = false;
            // Both services are needed; with either one missing the task changes nothing and
            // returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean doCache = CachePreferences.isCacheEnabled(),
                        doStream = CachePreferences.isAutoDownloadEnabled();

                // Two passes exist: with the playback service bound, cache clean-up plus playback
                // states; without it only cache clean-up, since a stream cannot be stopped without
                // the player.
                if (activity.audioService != null)
                {
                    // serviceIsCurrent is false when the service holds a different playlist;
                    // AudioItem.empty() is then used in place of the service's current item when
                    // itemIsCurrent is computed for each row.
                    boolean serviceIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = serviceIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // go through each audio item
                    int trackCount = activity.playlist.size();
                    // The loop re-checks isCancelled on each pass, so a cancel(true), such as the
                    // one onStop makes on cacheSyncTask, ends the walk at the next item rather
                    // than after the whole list.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex += 1)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean itemIsCurrent = item.matches(currentTrack);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An item may stay cached only when caching is enabled, its URI is
                                // non-empty and the file at the cache path exists. Example: with
                                // caching switched off in the preferences, every item marked
                                // cached is set unloaded and somethingChanged becomes true.
                                boolean mayCache = doCache && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();

                                // if it is not allowed to be cached, but is
                                if (cacheItem.cached && !mayCache)
                                {
                                    // it should be de-cached
                                    activity.cacheService.setLoaded(uri, false);
                                    somethingChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only queued items are started, and only with auto-download on;
                                // live streams and items that are not downloadable stay queued.
                                // The download call passes false for both of its flags.
                                if (doStream && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // the item is queued and streaming is allowed
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // so go ahead and start streaming it (without autoplaying)
                                        activity.cacheService.download(item.url,
                                                false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // the item is cued, yet it is not the current item
                                    if (!serviceIsCurrent || !itemIsCurrent)
                                    {
                                        // stop playing or streaming it
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // Runs after the clean-up above, so for the current item the state set
                            // here wins: playing while streaming gives STREAMING, playing
                            // otherwise gives PLAYING, paused gives PAUSED, and an idle or stopped
                            // player leaves the record as it was.
                            if (serviceIsCurrent && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // go through each audio item
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex += 1)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean mayCache = doCache && activity.cacheService != null
                                        && uri != null && uri.length() > 0
                                        && new File(activity.cacheService.getPath(uri)).exists();

                                // if it is not allowed to be cached, but is
                                if (cacheItem.cached && !mayCache)
                                {
                                    // it should be de-cached
                                    activity.cacheService.setLoaded(uri, false);
                                    somethingChanged = true;
                                }
                            }

                            // ignore streaming; cannot stop without audio service
                        }
                    }

                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return new Boolean(somethingChanged);
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled,
         * reported a change, and a list with an adapter exists.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean somethingChanged = (Boolean)result;
            if (!isCancelled())
            {
                if (somethingChanged && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for five playback actions and unregistered in onStop, so broadcasts
     * sent while the screen is stopped are not seen here; the display is resynced through
     * updateSeekBar in onStart and in onServiceConnected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // isPlayingThisPlaylist is false while the service is unbound or holds another
            // playlist, so broadcasts about other playback change nothing on this screen.
            if (isPlayingThisPlaylist() == false)
            {
                // don't care
                return;
            }

            if ("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.fentedor.mlheroringtones.extra.STATE");
                intent.getIntExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);

                // The STATE extra has to carry an exact PlaybackState constant name; enum valueOf
                // throws on any other string and on null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    // Preparing resets the seek bar and time to zero and shows the pause button,
                    // so a new track starts from a clean display.
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                // required when the cache service tells us it is ready to
                                // play the track, but track title text was not set.
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;
                    case Stopped:
                        {
                            // seekBar is cleared in onStop, so it is looked up again before being
                            // reset.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A title that already reads the no_track text is kept; any other
                            // title is cleared when playback stops.
                            if (statusText != null && statusText.equals(
                                    Audio320097.this.getString(R.string.no_track)) == false)
                            {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        {
                            // updateSeekBar sets the new duration, installs a fresh seek listener
                            // and posts progressUpdater, which keeps polling only while the
                            // service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        {
                            // Paused starts the blink that toggles the time label on each tick;
                            // the Preparing, Stopped and Playing cases stop it and force the label
                            // visible so it is not left hidden.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // update play/pause actions based on the overall state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each row's play and pause actions
                // follow the overall state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions use the same unit as getDuration, which updateSeekBar set as the
                    // bar's maximum, so the value goes to setProgress unchanged and is formatted
                    // for the label.
                    int position = intent.getIntExtra("net.fentedor.mlheroringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.fentedor.mlheroringtones.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string, and that string is
                // what the Stopped case and the share action compare titles against.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // if the audio service is stopped,
                    //   and if there is already predetermined text describing the track
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(
                                    Audio320097.this.getString(R.string.no_track)) == false)
                    {
                        // do not overwrite it with text about the cache service
                        text = "";
                    }
                }
                setTrackTitleText(text);
            }
            else if (!"net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED".equals(action)
                    && "net.fentedor.mlheroringtones.broadcast.ERROR".equals(action))
            {
                // TRACK_CHANGED is in the filter but takes no branch here; an ERROR broadcast
                // without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for five playlist manager actions. LOADED and EXPANDED both adopt the
     * manager's current playlist; NOT_LOADED starts an expansion, which later answers with
     * EXPANDED or an ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // if a playlist was already playing
                boolean wasPlaying = false;
                // wasPlaying is true when the service has no playlist yet or holds one matching
                // the old playlist; the new playlist is then handed to the service after the swap.
                if (audioService != null)
                {
                    // and if the user had been playing
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                    {
                        wasPlaying = true;
                    }
                }

                // resume at the snapshot instant
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // The manager keeps the loaded playlist in a static slot; the stored shuffle and
                // repeat modes are applied over whatever it carried, so the user's last choice
                // wins.
                Playlist savedPlaylist = Audio320097_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Syncing comes before refreshTrackList so the index of the track the service
                    // is playing is already set on the new playlist when the rows redraw.
                    syncServicePlaylist(playlist);

                    // refresh playlist to reflect the updated information
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // update the cached playlist
                    savePlaylist();

                    // if the user had been playing the old playlist
                    if (wasPlaying)
                    {
                        // play the new one
                        audioService.setPlaylist(playlist);
                        // Every hand-off of a playlist to the service here resets queuePosition
                        // to 0.
                        audioService.queuePosition = 0;
                    }
                    updateSeekBar();

                    // in case we were paused, maybe we need to start blinking
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved file could not be used, so the playlist is rebuilt from the resource
                // arrays; expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if ("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // if a playlist was already playing
                boolean wasPlaying = false;
                if (audioService != null)
                {
                    // and if the user had been playing
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                    {
                        wasPlaying = true;
                    }
                }

                // resume at the snapshot instant
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // Unlike the LOADED branch, this one does not call savePlaylist, because the
                // expand request was sent with SAVE_AFTER_EXPANDING set.
                Playlist savedPlaylist = Audio320097_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    // refresh playlist to reflect the updated information
                    refreshTrackList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // if the user had been playing the old playlist
                    if (wasPlaying)
                    {
                        // play the new one
                        audioService.setPlaylist(playlist);
                        audioService.queuePosition = 0;
                    }
                }
                // Called even when the manager had no playlist, so the refresh spinner stops after
                // every EXPANDED broadcast.
                stopRefreshAnimation();    // will animate the always-showing refresh action item

            }
            else if (!"net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the refresh animation; other statuses leave
                // it as it is. The status extra has to be an exact PlaylistStatus name, or valueOf
                // throws.
                String playlistStatusArg = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS");

                // if the error could be that an expanded playlist cannot be found
                if (playlistStatusArg != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusArg);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();    // will animate the always-showing refresh action item
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.fentedor.mlheroringtones.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ////////// fields //////////

    AudioItem gettingTrackInfo;

    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled; saved across
     * recreation, where onCreate uses it to pick the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * Filled by showTrackInfo and read by onPrepareDialog; a null or empty value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum,
            trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Set when onCreateDialog inflates the info layout; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo when the dialog is
     * prepared and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup: set in onPrepareDialog, cleared when a result is shown or the
     * progress dialog is cancelled, and cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds a URI compared in isDifferentFromLastBadUrl; when a live stream's URI equals it, the
     * stream lookup is skipped and an empty result is shown.
     */
    volatile String lastBadStreamUrl;

    /**
     * serviceBound follows the connection callbacks; serviceStarting is set before each
     * bindService call and cleared only in onStop, so onStart binds again only after onStop has
     * cleared both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Taken from the binder in onServiceConnected, kept after a disconnect and cleared only in
     * onDestroy, so most callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors the title text and is saved in the instance state, so a recreated screen shows the
     * same title before the service reconnects.
     */
    private String statusText;
    /**
     * These views are looked up lazily and cached; trackTitleView and seekBar are cleared in
     * onStop, and trackTitleView also in playTrackAt, so the next use looks them up again.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist shown in the list and handed to the service; replaced wholesale by the manager
     * receiver and, on connect, by the service's own matching playlist object.
     */
    private Playlist playlist;
    /**
     * needsInitialLoad is true only when onCreate had no saved state and is cleared once the
     * initial play decision is made; playlistExpandable decides whether the manager service owns
     * loading and saving.
     */
    private boolean needsInitialLoad, playlistExpandable;

    private int toolbarColor;
    /**
     * Usually replaced by applyToolbarColors before the controls show; highlightColor tints active
     * controls and normalColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int highlightColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and when the menu has none;
     * startRefreshAnimation falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh animation requested before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu; retainedForConfig is
     * raised during a configuration change and lowered in onPause.
     */
    private boolean startProgressWhenReady, needRefreshAction,
            retainedForConfig;
    private CacheCallback cacheListener;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder in cacheConnection; when it is null, the download and delete actions
     * fall back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Switches for the context menu entries and the toolbar share action; onContextItemSelected
     * checks each menu switch again before acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * -1 means the region code has not been read yet; onCreate fills it from AppUtils.
     */
    int regionCode = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no request is waiting; otherwise a PERMISSION_REQUEST value and the row it applies
     * to, kept while the user is on a permission dialog or the system settings screen.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created on first use and reused by showToast.
     */
    private Toast toast = null;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built it;
     * showTrackInfo and the info lookup failures post their dialog work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the cast assumes the bound service is
            // an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // catch up to state of service
            updateSeekBar();
            // Reconnecting to a paused playback of this playlist restarts the blinking time label.
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // if audio is cuing or playing and the passed playlist exists
            if (playlist != null && audioService != null)
            {
                // if a playlist was already cued
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist matching ours, its object is
                // adopted so the screen and the service share one current index; when the service
                // holds none, ours is handed over; a different non-empty playlist is left playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // if the playlist cued is the same as the passed playlist
                    if (playlist.matches(servicePlaylist))
                    {
                        // set current playlist to the playlist cued
                        playlist = servicePlaylist;
                        // Every hand-off resets queuePosition to 0 and turns autostart off, so
                        // binding alone does not begin playback.
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);

                        // refresh, as the currently playing track may have changed
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist); // notifies datasetchanged
                        }
                    }
                }
                else
                {
                    // cue the passed playlist
                    audioService.setPlaylist(playlist);
                    audioService.queuePosition = 0;
                    audioService.setAutoStart(false);
                }

                // needsInitialLoad is true only on a fresh start (no saved state). Track 0 plays
                // once, here or in refreshTrackList, whichever runs while the service is bound,
                // when the service is stopped or paused on a different playlist; clearing the flag
                // keeps later rebinds from restarting playback.
                if (needsInitialLoad)
                {
                    // Reads as isIdle() || (isPaused() && !isPlayingThisPlaylist()). Example: a
                    // service paused on another playlist gives true and track 0 starts here; a
                    // service paused on this playlist gives false and the pause is kept.
                    if (audioService.isIdle() || audioService.isPaused() && !isPlayingThisPlaylist())
                    {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // The indicators take the stored modes, not the service's, so they show the user's
            // last choice after every connect.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once connected, the cache records are loaded from this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // load this media list into the cache
            cacheService.loadCache("Audio320097_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the time label's visibility, making it blink while paused; the tick rate is
     * decided inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the position once a second and reschedules itself through the seek bar only while the
     * service reports playing, so the loop ends at the first tick after a pause or stop. A
     * position of -1 means none is known, and the label then reads 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar == null)
            {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L); // 1s
            }
        }
    };

    ////////// methods //////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio320097_activity_title);

        // The control strip is inflated from its stub before the buttons are looked up. NO_ID
        // keeps the id of the inflated layout's root, which onToolbarSwatchReady looks up as
        // R.id.music_controls; a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Every control button routes to onClick; a missing view is skipped, so layouts without
        // some controls still work.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list view is assumed to exist here, unlike the other views, which are null-checked.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance and used for the default share title.
        if (regionCode == -1)
        {
            regionCode = AppUtils.getRegionCode(this);
        }

        // whether a track info dialog is pending or showing
        boolean trackInfoPending;
        // trackInfoPending is true when a lookup was running (gettingTrackInfo was saved) or the
        // info dialog was showing, and it decides the max age passed to loadPlaylist below.
        if (savedInstanceState != null)
        {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = gettingTrackInfo != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        // Only a fresh start may auto-play track 0; a recreated screen does not.
        needsInitialLoad = savedInstanceState == null;

        // When the manager is already loading, no new request is made; its broadcast will deliver
        // the playlist to PlaylistManagerReceiver.
        if (!Audio320097_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320097_track_types,
                    R.array.Audio320097_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is passed while track info is pending or showing, otherwise 24
                // hours. Example: rotating the device while the info dialog is up ends in
                // loadPlaylist(0).
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes. The playback service is bound later, in onStart, so the
                // initial play decision usually happens in onServiceConnected rather than in
                // refreshTrackList here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio320097/playlist_801358_417767_320097";
                Playlist.PlaylistBuilder resourceBuilder = builder.loadResources(this,
                        R.array.Audio320097_track_files,
                        R.array.Audio320097_track_titles,
                        R.array.Audio320097_track_descriptions,
                        R.array.Audio320097_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start with the manager busy, the flags are recomputed here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio320097_track_types, R.array.Audio320097_track_files);
            }
            // Shows the spinner again for an expansion still running; the menu may not exist yet,
            // and startRefreshAnimation records that for later.
            if (Audio320097_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks for colors taken from the toolbar theme; onToolbarSwatchReady repeats this with
        // a real text color when one arrives.
        applyToolbarColors(-1);
    }

    /**
     * Looks up the bar on every call and drives it from the service: enabled only when the service
     * holds this playlist, maximum set to the track duration, position and time labels filled,
     * polling started when playing, and a fresh seek listener installed each time. With no service
     * or another playlist, the bar is disabled and nothing else changes.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasActiveTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // during playback, the audio service informs this screen when the playing
                    // track changes. this may not occur before the user interacts
                    if (trackTitleView == null)
                    {
                        // trackTitleView is null after onStop and playTrackAt, so the title is
                        // pulled from the service here in case no text broadcast has arrived
                        // since.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // -1 means no duration is known, and the total label then reads 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls from the poller and the receivers also
                        // arrive here with fromUser false and are ignored, so only drags seek.
                        if (fromUser == false)
                        {
                            return;
                        }
                        if (audioService == null)
                        {
                            return;
                        }

                        // Seeking happens only while the service holds this playlist, but the time
                        // label follows the drag either way.
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Runs only in the enabled branch, where audioService is known to be set.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * When both views exist exactly one is visible: pause only when isPlaying is true and the
     * service holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (thisPlaylistIsPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (thisPlaylistIsPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped; false while unbound or with no playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // Stored before the view check, so the saved state keeps the text even when the title view
        // is absent.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to read the saved playlist file with the given freshness limit. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent managerIntent = new Intent(
                "net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.LOAD",
                null, this, Audio320097_PlaylistManager.class);
        managerIntent.putExtra(
                "net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME",
                "Audio320097_playlist.json");
        managerIntent.putExtra(
                "net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Places a playlist with this screen's id and stored modes, built without the resource arrays,
     * in the manager's static slot before starting the manager, then passes the four resource
     * array ids and the file name in the intent. The spinner started at the end stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent(
                "net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio320097_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id        = "Audio320097/playlist_801358_417767_320097";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode     = getSavedShuffleMode();
        builder.repeatMode      = getSavedRepeatMode();
        builder.ownerClass   = getClass().getName();
        Audio320097_PlaylistManager.setCurrentPlaylist(builder.build());

        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio320097_track_files);
        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio320097_track_titles);
        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio320097_track_descriptions);
        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio320097_track_types);
        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME",
                "Audio320097_playlist.json");
        managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist reaches the manager through its static slot rather than the intent, so
     * setCurrentPlaylist has to come before startService.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent(
                "net.fentedor.mlheroringtones.Audio320097.PlaylistManager.action.SAVE",
                null, this, Audio320097_PlaylistManager.class);
        managerIntent.putExtra(
                "net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME",
                "Audio320097_playlist.json");
        Audio320097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    // hands the given playlist to the audio service, keeping the track that is playing current
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens; with a service that holds no
        // playlist, the new one is simply handed over below.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // The identity test below compares with the playlist field, not newPlaylist; both
                // receiver callers assign the field to newPlaylist just before calling. Identical
                // playlists skip the index repair but still copy the player state.
                Playlist.syncState();

                // if the playlists are not identical
                if (servicePlaylist.isIdentical(playlist) == false)
                {
                    // if the playlists are not equivalent either, leave the service alone
                    if (servicePlaylist.matches(newPlaylist) == false)
                    {
                        // A non-matching playlist in the service is left untouched: no index copy,
                        // no player state, no hand-off.
                        return;
                    }

                    // if the current item index exists, and
                    //   the item it points to is the same as
                    //   the item currently loaded into media player
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it points at the item loaded
                    // in the player; otherwise that item is searched in the new playlist, first as
                    // an item and then by URL. Example: the player is on the fifth item of the old
                    // list, which is third in the new one, so indexOfItem returns 2 and that
                    // becomes the current index. Not found gives -1, and the new playlist keeps
                    // its own index.
                    if (currentIndex == -1 || AudioItem.isSameItem(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false)
                    {
                        // find the index of the item playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            currentIndex = newPlaylist.indexOfItem(item);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist carries the service's playback state, which
                // savePlaylistPosition later stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // the audio service always gets the most current version of playlist
            audioService.setPlaylist(newPlaylist);
            audioService.queuePosition = 0;
        }
    }

    /**
     * Creates the adapter once, with this activity as both click and menu listener, and afterwards
     * only swaps its playlist. It then scrolls to the row stored by savePlaylistPosition and, on a
     * fresh start with the service reference set, may start track 0; without it, needsInitialLoad
     * stays set for onServiceConnected.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this, this,
                        playlist,
                        R.layout.audio_list_row_audio320097));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to saved position in track list
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // 0, the top of the list, when no position was stored.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // on the initial load of this activity, start playing if needed
            if (needsInitialLoad)
            {
                if (playlist != null && audioService != null)
                {
                    // if the passed playlist is different from the cued playlist
                    boolean passedIsCued = playlist.matches(audioService.getPlaylist());

                    // if the playlist must be started
                    if (audioService.isIdle() ||
                            audioService.isPaused() && passedIsCued == false)
                    {
                        // Same rule as in onServiceConnected: an idle service, or one paused on
                        // another playlist, starts track 0, while a pause on this playlist is
                        // kept.
                        playTrackAt(0);
                    }

                    needsInitialLoad = false;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int playlistIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (playlistIndex >= 0)
        {
            playTrackAt(playlistIndex);

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        // "Audio" lower-cased plus "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return Audio320097.this.getString(R.string.Audio320097_activity_title);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so a preferences object yields a constant, or
     * valueOf throws on an unknown stored name. The fallbacks to the playlist, then the service,
     * then OFF run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            String repeatModeName = settings.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default and the playlist, the service
     * and SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            String shuffleModeName = settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Defers to the shared helper's theme check.
        return parentReachability.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Raised when the framework collects data to carry over a configuration change; onPause
        // lowers it again.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row (NO_POSITION
     * becomes 0) plus the playlist's player state and current index; commit writes synchronously,
     * so the values are stored before the caller goes on.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // store it
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the playlist to the service before sending the play intent, so the service
        // plays this screen's list at its current index, or 0 with no playlist. PLAYER_TYPE 0 is
        // sent as in onStart.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queuePosition = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayActionName(),
                        null, this, audioService.getClass());
                playIntent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go out as intents to the service's own class and action names;
                // nothing happens while audioService is null.
                startService(new Intent(
                        audioService.getPauseActionName(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(
                        audioService.getStopActionName(),
                        null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist, previous and next go to the service;
            // otherwise only the local current index moves and the rows redraw to move the
            // highlight, without starting playback.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(
                        audioService.getPreviousActionName(),
                        null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // bypass audio service and just move backwards in the playlist
                    playlist.movePrevious();

                    // notify adapter that data has changed (for highlight icon)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(
                        audioService.getNextActionName(),
                        null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    // bypass audio service and just move forwards in the playlist
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    // notify adapter that data has changed (for highlight icon)
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other stored mode becomes SEQUENTIAL; the
            // toast text follows the new mode.
            Playlist.ShuffleMode nextPlaylistMode =
                    getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            int messageId = nextPlaylistMode == Playlist.ShuffleMode.SHUFFLE ?
                    R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
            setShuffleMode(nextPlaylistMode, getString(messageId));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with a
            // toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs each time the menu opens and checks the radio items matching the stored modes; an
     * unknown repeat mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                int shuffleMenuId = getSavedShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMenuId);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int repeatMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
                switch (playlistRepeatMode)
                {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatMenuId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from both the toolbar and the overflow.
        if (showShareAction)
        {
            // show share option in top toolbar
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // this option will not show in the top toolbar, or in the overflow toolbar
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, which onCreate does for
        // expandable playlists; a spinner requested before the menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // processed decides whether the base class handler is also tried. Shuffle items set it
        // false, so the base handler runs after the mode is applied; repeat items do so only when
        // no playlist exists, and then the mode is left unchanged.
        boolean processed = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    processed = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList returns to it
                // when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopActionName(),
                            null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // The message comes from the service's now-playing text plus the track URI when
                // shareable; without an active service track, from the local current item; and
                // with nothing at all, from the listening_to format around the default share title
                // for the region.
                String shareMessage = "";

                // if the audio service exists and has a track
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String playing = audioService.getNowPlayingText();
                    if (playing != null && playing.length() > 0
                            && playing.equals(getString(R.string.no_track)) == false)
                    {
                        shareMessage = getString(R.string.listening_to, playing);
                    }

                    // append the track URI, if it is a web address
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUrl())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = getNowPlayingText(playlist.getCurrentItem());
                }

                // ensure it contains at least something
                if (shareMessage.length() == 0)
                {
                    shareMessage = getString(R.string.listening_to,
                            AppUtils.getDefaultShareTitle(Audio320097.this, regionCode));
                }

                // send the intent to share the text
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means there is no swatch color; the strip keeps its background, but the text colors
        // are still reapplied.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
            if (root != null)
            {
                root.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Tints play, pause, previous, next, the title and both time labels with highlightColor, and
     * the shuffle and repeat indicators with normalColor. highlightColor comes from textColor, or
     * from the toolbar theme's primary color when textColor is -1, keeping its previous value if
     * the theme attribute does not resolve.
     */
    private void applyToolbarColors(int textColor)
    {
        // pick the text color from the toolbar theme unless one is given
        if (textColor == -1)
        {
            int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0)
            {
                highlightColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.loadStyle(this, toolbarAttr));
            }
        }
        else
        {
            highlightColor = textColor;
        }

        // normalColor starts equal to highlightColor and becomes the theme's secondary color when
        // the toolbar theme resolves, with highlightColor passed as that lookup's fallback.
        normalColor = highlightColor;
        {
            int toolbarAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0)
            {
                normalColor = ThemeUtils.getSecondaryColor(
                        ThemeUtils.loadStyle(this, toolbarAttr), highlightColor);
            }
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(highlightColor);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-owned playlists are refreshed here: an EXPANDED status triggers a fresh
        // expansion, SAVED a reload with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio320097_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind the audio service to the activity
        if (serviceBound == false && serviceStarting == false)
        {
            // Binding starts only when no connection exists and none is pending; BIND_AUTO_CREATE
            // creates the service if needed, and audioConnection receives it.
            serviceStarting = true;

            Intent serviceIntent = new Intent(
                    "net.fentedor.mlheroringtones.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // create the audio service receiver
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only when null; onStop unregisters and nulls
            // all of them, so each start registers one of each.
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // create set ringtone service receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.fentedor.mlheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resyncs the bar with whatever the service did while the screen was stopped; while
        // audioService is still null this only disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The position is saved on every pause so refreshTrackList can scroll back to it later.
        savePlaylistPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A save already in progress is not started a second time.
        if (playlistExpandable && Audio320097_PlaylistManager.isSaving(this) == false)
        {
            // save even if the playlist has not been edited, because shuffle mode may
            // have changed
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the worker, and the task's loops stop at their next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // note: the service will stop itself when music ends
        // unbind from service, also while still connecting or after a disconnect
        if (serviceBound || serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null; // so it is refreshed when intent comes in
        seekBar = null;

        // stop animating the refresh action item
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Binding and receivers are already released in onStop; here the info lookup is cancelled
        // and the service reference dropped.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the return from the write-settings screen is handled. resultCode is not consulted;
        // canWrite is checked again, and with permission the pending request resumes at the
        // storage-permission step, otherwise it is dropped.
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_SETTINGS:
                {
                    // if the user granted permission to write settings
                    if (canWriteSystemSettings())
                    {
                        // if the app is waiting to set ringtone with this permission
                        if (pendingSoundType != -1 && pendingTrackIndex != -1)
                        {
                            setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                        }
                    }
                    else
                    {
                        // no action
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is saved only while a lookup is running, and onCreate treats its
        // presence as a pending dialog.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * For the info dialog, fills trackInfoView from the trackInfo fields, showing each of the five
     * optional sections only when its text is non-empty. For the progress dialog, starts the
     * lookup that matches the track kind, so a new lookup begins each time that dialog is
     * prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO)
        {
            // trackInfoView exists only after onCreateDialog has inflated it, which happens before
            // the first preparation.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText
                                .setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, divider and text of a section are shown or hidden together; the same
                // pattern repeats for album, year, stream data and description.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it applies once the dialog has laid out the
                        // description text.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // Live streams are fetched with ShoutcastInfoTask unless their URI equals lastBadStreamUrl,
            // in which case an empty result is shown at once. Assets and files use their own
            // tasks; every path ends in the info dialog, or the failure toast.
            final AudioItem trackToGet = this.gettingTrackInfo;
            if (trackToGet != null)
            {
                if (trackToGet.type.isLiveStream())
                {
                    if (isDifferentFromLastBadUrl(trackToGet.url))
                    {
                        this.gettingTrackInfo = trackToGet; // for dialog creation
                        Audio320097StreamInfoListener listener = new Audio320097StreamInfoListener(this, trackToGet);
                        ShoutcastInfoTask workerTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = workerTask;
                        workerTask.execute(new String[]{trackToGet.url});
                    }
                    else
                    {
                        showTrackInfo(trackToGet, DownloadResult.none());
                    }
                }
                else
                {
                    this.gettingTrackInfo = trackToGet; // for dialog creation
                    Audio320097TrackInfoCallback listener = new Audio320097TrackInfoCallback(this, trackToGet);
                    // Assets are opened through the asset manager, prefixed by the playlist folder
                    // when one is set. Example: folder "tones" and url "a.mp3" open "tones/a.mp3";
                    // with no folder, "a.mp3" is opened. Other items go to the file metadata task
                    // with their URL.
                    if (trackToGet.isAsset())
                    {
                        AssetInfoTask workerTask = new AssetInfoTask(listener);
                        trackInfoTask = workerTask;
                        try
                        {
                            String assetName = trackToGet.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetName : assetName;
                            workerTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the lookup is abandoned and a
                            // runnable posted through handler shows basic info for the track
                            // instead.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Audio320097BasicInfoRunnable(this, trackToGet));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask workerTask = new FileMetadataTask(listener);
                        trackInfoTask = workerTask;
                        workerTask.execute(new String[]{trackToGet.url});
                    }
                }
            }
            else
            {
                // there is no track to get data about
                if (handler != null)
                {
                    handler.post(new Audio320097InfoFailedRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_ID_TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll; OK and cancel both end the showing state.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_ID_GETTING_TRACK_INFO:
            {
                // Cancelling the spinner cancels the running lookup and removes the dialog, so the
                // next showDialog creates a new one; with no task running, the dialog just closes.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel the running task
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // then remove the progress dialog
                            Audio320097.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Every entry uses the playlist index as its item id and the action as its group id, which
     * onContextItemSelected decodes. Invalid indexes get no entries, a null track gets a generic
     * header and no info entry, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int playlistIndex)
    {
        if (playlist != null && playlist.isValidIndex(playlistIndex))
        {
            AudioItem track = playlist.getItem(playlistIndex);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                menu.add(MENU_GROUP_TRACK_INFO, playlistIndex, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu)
            {
            if (hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, playlistIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            }

            if (showNotificationMenu)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, playlistIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, playlistIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(MENU_GROUP_SHARE, playlistIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index; an id of -1 goes to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case MENU_GROUP_RINGTONE:
                {
                    // Each sound entry goes straight to the storage-permission step when system
                    // settings can be written, and through the write-settings screen otherwise;
                    // the request is kept in the pending fields in both cases.
                    if (showRingtoneMenu)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_RINGTONE, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_RINGTONE, playlistIndex);
                        }
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (showNotificationMenu)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_NOTIFICATION_SOUND, playlistIndex);
                        }
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                {
                    if (showAlarmMenu)
                    {
                        if (canWriteSystemSettings())
                        {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_ALARM_SOUND, playlistIndex);
                        }
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                {
                    if (showShareMenu)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(playlistIndex);
                            if (track != null)
                            {
                                // use the app name if there is nothing about the track
                                String shareMessage = getNowPlayingText(track);
                                // An empty description of the track falls back to the listening_to
                                // text around the default share title.
                                if (shareMessage.length() == 0)
                                {
                                    shareMessage = this.getString(R.string.listening_to,
                                            AppUtils.getDefaultShareTitle(Audio320097.this, regionCode));
                                }

                                // send the intent to share the text
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem trackToGet = playlist.getItem(playlistIndex);
                        if (trackToGet != null)
                        {
                            trackToGet.type.isLiveStream();
                            // The progress dialog's preparation in onPrepareDialog starts the
                            // lookup for this stored track.
                            this.gettingTrackInfo = trackToGet; // for dialog creation
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    // download and play the given track (if it is downloadable)
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(playlistIndex);
                        // Only downloadable items that are not live streams are handled; without a
                        // bound cache service, the request goes to the service by intent with
                        // autoplay set.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.url, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", track.url);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                {
                    // download the given track (if it is downloadable)
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(playlistIndex);
                        // Same as download-and-play, with autoplay off on both paths.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.url, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", track.url);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_REDOWNLOAD:
                {
                    // Needs both a playlist and a bound cache service; cancelDownload is called
                    // with the track URL.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(playlistIndex);
                        if (track != null)
                        {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                {
                    // play the track at the given position
                    playTrackAt(playlistIndex);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case MENU_GROUP_PLAY_AGAIN:
                {
                    // play the track at the given position
                    playTrackAt(playlistIndex);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case MENU_GROUP_PAUSE:
                {
                    // if the indicated action applies to the current track
                    boolean indicatedTrackPlaying = audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex);
                    // Pause and stop act only on the row that is the current index of the playlist
                    // the service holds; other rows are ignored.
                    if (indicatedTrackPlaying)
                    {
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getPauseActionName(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_STOP:
                {
                    // if the indicated action applies to the current track
                    boolean indicatedTrackPlaying = audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(playlistIndex);
                    if (indicatedTrackPlaying)
                    {
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getStopActionName(),
                                null, this, audioService.getClass()));
                    }
                }
                break;
            case MENU_GROUP_RESET:
                {
                    if (audioService != null && playlist != null)
                    {
                        // changed records whether the reset reached the player or the cache, and
                        // only then are rows redrawn. The current track is rewound in the player
                        // and its cache index set to 0; another track is reset in the cache only.
                        boolean changed;

                        // if the indicated action applies to the current track
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(playlistIndex))
                        {
                            audioService.queuePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setIndex(playlist.getUrl(playlistIndex), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setIndex(playlist.getUrl(playlistIndex), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }

                        // refresh the visual state
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(playlistIndex);
                        if (selectedItem != null)
                        {
                            // Without a bound cache service, the delete goes to the service by
                            // intent.
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(selectedItem.url);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent(
                                        "net.fentedor.mlheroringtones.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI",
                                        selectedItem.url);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pending fields are set before the dialog so onActivityResult can resume the request
     * after the system screen. OK opens the write-settings screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS; cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
    {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                // no further action is required
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // show system screen that allows the user to enable setting ringtone
                                Intent systemIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                systemIntent.setData(Uri.parse(
                                        "package:net.fentedor.mlheroringtones"));
                                startActivityForResult(
                                        systemIntent,
                                        REQUEST_CODE_WRITE_SETTINGS);
                            }
                            break;
                            default:
                            {
                                // no further action is required
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // no further action is required
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The local playlist takes the mode and reshuffles on SHUFFLE. The service's playlist takes
     * the same mode and is reshuffled only when its order differs from the local list, or when
     * there is no local list. The mode is then stored for later rebuilds; a toast shows only when
     * a message is given, which the menu path does not do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // the audio service playlist follows the same shuffle mode
        Playlist servicePlaylist =
                audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (servicePlaylist.hasSameOrder(playlist) == false)
                    {
                        // generate a new random list
                        servicePlaylist.shuffle();
                    }

                    // otherwise, use the already randomized list

                }
                else
                {
                    // generate a new random list
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // store the shuffle mode in a central place, so that the playlist keeps
        // it with each refresh action
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Applied to the service and the local playlist, then stored for later rebuilds; as with
     * shuffle, the menu path passes no message, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // if there is an active audio service
        if (audioService != null)
        {
            // set the repeat mode on the active playlist
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // store the repeat mode in a central place, so that the playlist keeps
        // it with each refresh action
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with highlightColor; every other mode resets
     * the plain shuffle icon and tints it with normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator
                            .setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator
                            .setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in normalColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in highlightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playlistMode)
    {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            switch (playlistMode)
            {
                case OFF:
                    {
                        repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                        repeatModeIndicator
                                .setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK:
                    {
                        repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                        repeatModeIndicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS:
                    {
                        repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                        repeatModeIndicator.setColorFilter(
                                ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        repeatModeIndicator.setColorFilter(
                                highlightColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    {
                        repeatModeIndicator.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                        repeatModeIndicator
                                .setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * With the menu item available, the spinner starts and the deferred flag clears; without it,
     * the flag is set so onCreateOptionsMenu starts it later, and the flag survives recreation
     * through the saved state.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a spinner stopped before the menu existed does not start
     * later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for a ringtone, with a toast for each failure. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type, and answers with a
     * broadcast that SetRingtoneReceiver is registered for.
     */
    private void setTrackAsSound(int playlistIndex, int soundType)
    {
        // if there is sdcard access
        boolean writable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (writable)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(playlistIndex) ?
                        playlist.getItem(playlistIndex) : null;
                if (item != null)
                {
                    // if the audio item requested is a live stream
                    if (item.type.isLiveStream())
                    {
                        // ringtones cannot use live streaming
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }

                    else if (hasTelephony() == false
                            && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // the device does not have telephony for ringing
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }

                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setTrackAsSound's callers pass, and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = null;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * With a title the result reads like "Song (A, B)" plus the URI when it is a web address;
     * without a title, only the URI. The text is wrapped in the listening_to format, or empty
     * when there is nothing to describe.
     */
    private String getNowPlayingText(AudioItem item)
    {
        // Example: title "Song", no album, artist "A", year "B" gives "Song (A, B)"; album "X"
        // with no artist gives "Song (X, B)"; with none of the three, the parentheses are left
        // out.
        String message = "";

        if (item != null)
        {
            String name = item.title;
            if (name != null && name.length() > 0)
            {
                message += name;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    message += " (";
                    if (hasAlbum)
                    {
                        message += album;

                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }

                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;

                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }

                // The URI is appended only in the titled branch and only when shareable; the
                // untitled branch below uses any non-empty URI as the whole message.
                if (item.hasShareableUrl())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.url;
                }
            }
            else
            {
                String link = item.url;
                if (link != null && link.length() > 0)
                {
                    message += item.url;
                }
            }
        }

        // An empty message returns "", which both share paths replace with the default share
        // title.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * The current index moves first, even with no service, so the highlight follows the tap.
     * Playback starts only when the adapter has a track at that index and audioService is set, and
     * the playlist is handed over before the play intent.
     */
    private void playTrackAt(int playlistIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter == null ?
                null : (AudioItem) adapter.getItem(playlistIndex);
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.queuePosition = 0;
            audioService.setAutoStart(false);

            // play this instance of the service
            Intent playIntent = new Intent(
                    audioService.getPlayActionName(),
                    null, this, audioService.getClass());
            playIntent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", playlistIndex);
            startService(playIntent);

            // Clearing the cached title view makes the next updateSeekBar pull the new track's
            // title from the service.
            trackTitleView = null;

            // bind to the service if not bound already
            if (!serviceBound)
            {
                // serviceBound can be false here while audioService is still set, after a
                // disconnect or onStop, so the play intent is reused to bind again; otherwise the
                // bar is refreshed at once.
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }

    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing telephony manager counts as having
     * it.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * One Toast object is reused with its text replaced, so repeated mode changes update a single
     * toast rather than creating new ones.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSystemSettings()
    {
        // Below Android M there is no write-settings grant to check, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second gate after write settings: storage permission. The request code passed to the system
     * is the sound type (1 ringtone, 2 notification, 3 alarm), which onRequestPermissionsResult
     * maps back. When the permission is already granted, the sound is set at once and the pending
     * request cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // if write permission has not been granted,
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // request the permission from the user by explaining
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                // no further action is required
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case Dialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio320097.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                            }
                            break;
                            default:
                            {
                                // no further action is required
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // no further action is required
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // request the permission from the user directly.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

        }
        else
        {
            // the permission is granted
            switch (pendingSoundType)
            {
                // Maps the request value to the RingtoneManager type; pendingSoundType was just
                // set from soundType, so this follows the caller's choice.
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the PERMISSION_REQUEST value, so each case knows its sound type; an
        // empty grantResults array, as from an interrupted request, counts as denied.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                // if the permission is not granted,
                //   then no further action is required
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                // if the permission is not granted,
                //   then no further action is required
            }
            break;

            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                // if the permission is not granted,
                //   then no further action is required
            }
            break;

            default:
            {
                // otherwise, this call is probably not for this screen.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the base class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Takes the lookup result for item and, on the handler's thread, closes the progress dialog,
     * fills the trackInfo fields and opens the info dialog. A null result or DownloadResult.none()
     * shows only the item title and description; otherwise the stream's song title is added under
     * the track title and a status block is built.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        Handler activityHandler = handler;
        if (activityHandler != null)
        {
            activityHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // if there is stream information
                    if (result != null && result != DownloadResult.none())
                    {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and stream title "Tune" give "Radio", two
                        // line separators, then "Tune".
                        if (result.getSongTitle().length() > 0)
                        {
                            // store the current title got from the current stream
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // store the current listener information got from the current stream
                        trackInfoShoutcast =
                                (result.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        // show nothing about the current stream's listeners
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared for every result, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result opens at the top, whatever offset the previous track's dialog
                    // had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_ID_TRACK_INFO);

                    isDifferentFromLastBadUrl(item.url);
                }
            });
        }
    }

    /**
     * The lookup is over: forget the task and the item it was for.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * New info always opens at the top; the dialog's views take the fields in onPrepareDialog.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Redraws the track rows.
     */
    void refreshRingtoneViews()
    {
        if (recyclerView != null && recyclerView.getAdapter() != null)
        {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Example: with lastBadStreamUrl "a", an incoming "a" gives false and "b" gives true.
     */
    private boolean isDifferentFromLastBadUrl(String incoming)
    {
        // A null URI is never different. A null lastBadStreamUrl makes every non-null URI count as
        // different.
        return incoming != null && incoming.equals(lastBadStreamUrl) == false;
    }
}
