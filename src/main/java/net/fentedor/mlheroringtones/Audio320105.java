/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives an AudioService, bound in onStart and released in onStop, through play, pause, next,
 * previous and stop intents. Receivers registered in onStart carry service state, playback
 * position and playlist manager results back into the seek bar, time labels, title and list rows.
 * A row's context menu can set a track as ringtone, notification or alarm sound after the
 * write-settings and storage permission steps, or open a track info dialog that a background task
 * fills. Shuffle, repeat and list position persist in shared preferences, and dialog state
 * survives recreation through the instance bundle.
 */
package net.fentedor.mlheroringtones;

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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Activity that shows an audio playlist with playback controls
 */
public class Audio320105 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;

    /**
     * Static, so one helper instance serves every instance of this activity; isParentReachable
     * asks it about the current theme.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar color
     */
    private int toolbarSwatch;

    /**
     * -1 means the region code has not been read yet, and onCreate fills it from AppUtils.
     */
    int regionCode = -1;

    /**
     * Status text
     */
    private String statusText;

    /**
     * Permission request code
     */
    private int permissionRequestCode = -1;

    /**
     * Pending track index
     */
    private int pendingTrackIndex = -1;

    /**
     * Type of audio player to use.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast used to present feedback messages
     */
    private Toast toast = null;

    /**
     * Text color to use for toolbar colors
     */
    private int textColor = 0xdfffffff;

    /**
     * Icon color to use for toolbar icons
     */
    private int iconColor = 0xdfffffff;

    /**
     * Service for handling audio
     */
    private AudioService audioService;

    /**
     * Service for caching audio
     */
    private AudioCacheService audioCacheService;

    /**
     * Cache callback, cleared when the cache service disconnects
     */
    private CacheCallback cacheCallback;

    /**
     * True while service is bound to this activity
     */
    private boolean serviceBound = false;

    /**
     * True while binding to the service is in progress
     */
    private boolean serviceBinding = false;

    /**
     * True while audio cache service is connected
     */
    private boolean cacheConnected;

    /**
     * Main playlist
     */
    private Playlist currentPlaylist;

    /**
     * True if ringtone context menu item is enabled
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * True if notification context menu item is enabled
     */
    private boolean notificationMenuEnabled = true;

    /**
     * True if alarm context menu item is enabled
     */
    private boolean alarmMenuEnabled = true;

    /**
     * True if share context menu item is enabled
     */
    private boolean shareMenuEnabled = true;

    /**
     * True if share action item should be shown
     */
    private boolean showShareAction = true;

    /**
     * True when the current time view is shown on the next blink
     */
    private boolean blinkVisible = false;

    /**
     * Seek bar used for tracking playback position
     */
    private SeekBar seekBar;

    /**
     * View for current time
     */
    private TextView currentTimeView;

    /**
     * View for total time
     */
    private TextView totalTimeView;

    /**
     * View for track title
     */
    private TextView titleView;

    /**
     * Audio service receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set ringtone receiver
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Playlist Manager service receiver
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache sync task
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All purpose handler
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation at creation time
     */
    private int displayRotation = -1;

    /**
     * Layout manager for scrolling list contents
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Recycler view for showing items in a list
     */
    protected RecyclerView recyclerView;

    /**
     * Indicator the playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * Indicates whether this activity can be reached from the parent activity
     * @return True if the parent activity can be reached
     */
    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the helper reports the "material" theme for this
        // activity; under any other theme this returns false.
        return activityHelper.hasTheme(this, "material");
    }

    /**
     * Indicates whether this is a detail activity
     * @return True if this activity is not a top level activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True on first creation, so the first track is played once playlist and service are ready
     */
    private boolean needsRefresh;

    /**
     * Gets an array of strings specifying the class hierarchy of the activity in reverse order
     * @return An array of strings containing the class names of the activity hierarchy
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the activity type name for analytics
     * @return Activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns true if this activity has a toolbar
     * @return True if this activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns false because we handle the custom window color ourselves
     * @return True if this activity applies custom window colors
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns the activity title for analytics
     * @return The activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio320105_activity_title);
    }

    /**
     * Called to get the event name for analytics
     * @return The event name for analytics
     */
    private static String getEventName()
    {
        // The type name is lowercased before the suffix is appended, so the result is
        // "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handle item clicks
     * @param position Position of the item clicked
     */
    @Override
    public final void onTrackSelected(int position) {
        // A negative position is ignored, so playTrack receives only zero or more from this path;
        // playTrack itself does no range check beyond the adapter lookup.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Set the current time
     * @param time String value for current time
     */
    private void setCurrentTime(String time) {
        // The view is looked up once and cached in the field; a layout without time_current leaves
        // the field null, and the call then changes nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the total time
     * @param time String value for total time
     */
    private void setTotalTime(String time) {
        // Same lazy lookup as setCurrentTime, cached in totalTimeView until onStop or the next
        // recreation.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets up the controls, restores saved state and loads the playlist
     * @param bundle Saved instance state
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio320105_activity_title);

        /**
         * Inflate music controls
         */
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // After a stub inflates it leaves the view tree, so a second lookup finds nothing and this
        // block is skipped; a layout without the stub skips it too.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout file gives it,
            // instead of replacing that id with one from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayButtons toggles their
        // visibility later; the other controls only need this activity as click listener and stay
        // local.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        /**
         * Set up the playlist view
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip relaying out itself when the adapter reports content
        // changes, which happens often here through notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of an instance reads the region code; the share paths later pass
        // it to AppUtils for the default share title.
        if (regionCode == -1) {
            regionCode = AppUtils.getRegionCode(this);
        }

        /**
         * Restore from persisted state
         */
        boolean gettingTrackInfo = false;
        // Every key read here pairs with a write in onSaveInstanceState; renaming a key on one
        // side alone silently loses that value after rotation.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBadStreamUrl = bundle.getString("LastBad7Html");

            // A non-null item means a track info fetch was in flight when state was saved;
            // gettingTrackInfo then forces a zero max age on the playlist load below.
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The restored status text goes straight to the title view, so the last message shows
            // before the service reconnects and sends a new one.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags drive the refresh action: whether the options menu keeps the refresh
            // item, and whether its progress must start once the menu exists.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // A restored bundle means recreation, and recreation does not start track 0 again; only a
        // launch without saved state can auto-play.
        needsRefresh = bundle == null;

        /**
         * Make sure we have a playlist
         */
        if (!Audio320105_PlaylistManager.isLoading(this))
        {
            // Expandability is decided from the track type and file arrays; an expandable playlist
            // is requested from the playlist manager service, whose answer arrives as a broadcast
            // for PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio320105_track_types, R.array.Audio320105_track_files);
            if (playlistExpandable)
            {
                // Marking the refresh action as needed makes onCreateOptionsMenu keep the refresh
                // item for this playlist.
                needRefreshAction = true;
                // The max age is one day. When a track info dialog is open or being fetched, it
                // drops to 0.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable playlist is built at once from the four string-array resources
                // and shown; its id is the same one startExpandPlaylist gives the expanded
                // playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio320105/playlist_801358_417767_320105";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.loadResources(this, R.array.Audio320105_track_files, R.array.Audio320105_track_titles, R.array.Audio320105_track_descriptions, R.array.Audio320105_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from shared preferences, so the modes chosen in an
                // earlier session carry over to the new playlist.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                currentPlaylist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still loading, a fresh launch recomputes expandability and the
            // refresh flag; a recreation keeps the values restored from the bundle.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio320105_track_types, R.array.Audio320105_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the refresh progress is shown now or, if the menu item
            // does not exist yet, deferred through startProgressWhenReady.
            if (Audio320105_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        /**
         * Volume rocker should control music
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        /**
         * Remember our rotation
         */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A null display leaves displayRotation at its -1 default.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }


        // Color.WHITE is the int -1, the value applyColors reads as a request to take text and
        // icon colors from the toolbar theme.
        applyColors(Color.WHITE);
    }

    /**
     * Called to set the content view for the activity
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles button clicks
     * @param view View clicked
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's playlist to the service even if the service held another
            // one, and starts at the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    // queuePosition 0 drops any saved position before the play intent goes out, so
                    // the track is not resumed mid-way.
                    audioService.queuePosition = 0;
                    Intent intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseActionName(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopActionName(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, navigation goes through the service so
                // playback follows; otherwise only the local cursor moves and the rows are redrawn
                // to show the new current track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousActionName(), null, this, audioService.getClass()));
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio320105.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextActionName(), null, this, audioService.getClass()));
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio320105.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL; each change toasts its message.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode on each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
    }

    /**
     * Checks whether the app may write system settings
     * @return True if system settings can be written
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23; earlier versions have no runtime check
        // for this permission, so true is returned.
        if (Build.VERSION.SDK_INT < 23)
        {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Asks the user to allow writing system settings
     * @param action Action to take if permission is granted
     * @param trackIndex Track index
     */
    private void requestWriteSettings(int action, int trackIndex)
    {
        // The action and track are kept in fields because the answer arrives later, in
        // onActivityResult, after the user returns from the system settings screen.
        permissionRequestCode = action;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive one opens
                        // settings, and every other outcome clears the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 50 is the value onActivityResult checks to resume
                                // the pending action.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:net.fentedor.mlheroringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Permission callback from settings
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Return data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip uses 50; any other request code goes straight to the
        // superclass.
        if (requestCode == 50)
        {
            // The result code is not consulted; canWriteSettings is asked again and decides
            // whether to continue.
            if (canWriteSettings())
            {
                // Both pending values must still be set, since the cancel paths reset them to -1;
                // the action then continues with the storage permission step.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setAsTypeWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // The permission is still missing, so the pending action is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests a playlist loading
     * @param maxAgeMillis Maximum age of the file to load in milliseconds
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager service performs the load; its outcome arrives as broadcasts handled by
        // PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.LOAD", null, this, Audio320105_PlaylistManager.class);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320105_playlist.json");
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Display a prompt to the user to grant a permission
     * @param msg Message to display to the user
     * @param onClickListener On click listener
     * @param onCancelListener On cancel listener
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        // Positive and negative buttons share one click listener that tells them apart by its
        // which argument; dismissing with back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Sets the track as ringtone, notification or alarm once storage permission is granted
     * @param type Type of requested action
     * @param trackIndex Track index
     */
    private void setAsTypeWithPermission(int type, int trackIndex)
    {
        // The action is stored first so the rationale dialog's positive button and
        // onRequestPermissionsResult can find it after the asynchronous permission flow.
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked before the track is handed to SetRingtoneService; without
        // it the method requests it and returns.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an explanation dialog comes first;
            // otherwise the system permission prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The action code doubles as the permission request code,
                                        // which is how cases 1, 2 and 3 of
                                        // onRequestPermissionsResult know which sound type to set.
                                        ActivityCompat.requestPermissions(Audio320105.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

            // The pending fields stay set on this path; onRequestPermissionsResult or a dialog
            // cancel clears them.
            return;
        }

        // Action 1 is ringtone, 2 notification and 3 alarm, matching the context menu group ids
        // and the permission request codes; any other value sets nothing and only the reset below
        // runs.
        switch (permissionRequestCode) {
            case 1:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Callback for permission request
     * @param requestCode Request code indicating what action
     * @param permissions Permissions requested
     * @param grantResults Granted permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Each granted case reuses pendingTrackIndex stored before the request; an empty
        // grantResults array, as on cancellation, is treated like a denial.
        switch (requestCode)
        {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending action is cleared after every result, granted or not, including request
        // codes passed on to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when item context menu is requested
     * @param menu Menu to be populated
     * @param position Position of the item
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for a position outside it, so stale positions
        // produce no menu items.
        if (currentPlaylist != null) {
            if (!currentPlaylist.isValidIndex(position)) {
                return;
            }
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                // Every entry's item id is the track position and its group id names the action, 6
                // for track info; onContextItemSelected decodes both.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; the notification, alarm and share entries
            // depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Determines if this activity has telephony capabilities
     * @return True if this activity has telephony capabilities
     */
    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // hides the ringtone entry and blocks setting a ringtone.
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Notifies the activity that an item in the context menu has been selected
     * @param item Selected item
     * @return True if handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Starts true, so each recognised group reports handled even when its guard skips the
        // work, and the superclass does not see it.
        boolean handled = true;

        // The item id carries the track position, as added in onCreateTrackMenu. -1 means there
        // is no position, and such items go to the superclass. The group id selects the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Each sound type first checks write-settings permission; when it is missing,
                    // requestWriteSettings keeps the action and sends the user to system settings
                    // before the storage step.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsTypeWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        // Share builds the now-playing text for the chosen track and falls back to
                        // the region's default share title when that text is empty; a missing
                        // playlist or item only toasts and sends nothing.
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String shareTitle = AppUtils.getDefaultShareTitle(this, regionCode);
                                    nowPlayingText = getString(R.string.listening_to, shareTitle);

                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast toast = Toast.makeText(Audio320105.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio320105.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem audioTrack = currentPlaylist.getItem(position);
                        if (audioTrack != null) {
                            audioTrack.type.isLiveStream();
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads pendingTrackItem to
                            // choose and start the info task.
                            pendingTrackItem = audioTrack;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    /**
                     * Download track and play it
                     */
                    if (currentPlaylist != null) {
                        AudioItem audioTrack = currentPlaylist.getItem(position);
                        // Live streams and items not marked downloadable are skipped; the autoplay
                        // flag true is passed both in the direct call and in the intent fallback.
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            // With a connected cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service and carries the URL
                            // and autoplay flag.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioTrack.url, false, true);
                            } else {
                                Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioTrack.url);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    /**
                     * Download track for later playback
                     */
                    if (currentPlaylist != null) {
                        AudioItem audioTrack = currentPlaylist.getItem(position);
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioTrack.url, false, false);
                            } else {
                                Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioTrack.url);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    /**
                     * Stop track downloading
                     */
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioTrack = currentPlaylist.getItem(position);
                        if (audioTrack != null) {
                            audioCacheService.cancelDownload(audioTrack.url);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; for any other row nothing is sent.
                    boolean isServiceTrack = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            isServiceTrack = true;
                        }
                    }
                    if (isServiceTrack) {
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseActionName(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    boolean isServiceTrack = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            isServiceTrack = true;
                        }
                    }
                    if (isServiceTrack) {
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopActionName(),
                                null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    /**
                     * Reset the saved position of the track
                     */
                    boolean updatePlaylist = false;
                    // For the playing track the service seeks to 0 and the cache index is zeroed;
                    // for any other track only the cache index is reset, which needs the cache
                    // service. Rows redraw only when something changed.
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                            audioService.queuePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(currentPlaylist.getUrl(position), 0);
                            }
                            updatePlaylist = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(currentPlaylist.getUrl(position), 0);
                                updatePlaylist = true;
                            }
                        }
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    /**
                     * Delete track from cache
                     */
                    if (currentPlaylist != null) {
                        AudioItem audioTrack = currentPlaylist.getItem(position);
                        if (audioTrack != null) {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // connected, as downloads do.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioTrack.url);
                            } else {
                                Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioTrack.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown group ids pass to the superclass, whose answer becomes the return
                    // value.
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            // An item id of -1 carries no track position, so such items go to the superclass.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Build now playing text
     * @param item Audio item to use
     * @return Now playing text for the language/locale
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                msg = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The details list the non-empty fields in album, artist, year order, comma
                // separated: with album empty, artist "Band" and year "1999", title "Song" becomes
                // "Song (Band, 1999)".
                if (showAlbum || showArtist || showYear) {
                    String details = msg + " (";
                    if (showAlbum) {
                        details += album;
                        if (showArtist) {
                            details += ", " + artist;
                        }
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showArtist) {
                        details += artist;
                        if (showYear) {
                            details += ", " + year;
                        }
                    } else if (showYear) {
                        details += year;
                    }
                    msg = details + ")";
                }
                // A shareable URL is appended after a space, so the example becomes "Song (Band,
                // 1999)" followed by a space and the item URL.
                if (item.hasShareableUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // Without a title the URL alone is used, without checking hasShareableUrl; with
                // neither title nor URL the result is empty.
                msg = item.url;
            } else {
                msg = "";
            }
        } else {
            msg = "";
        }

        // Non-empty text is wrapped in the listening_to format; an empty string comes back as is
        // so callers can detect it and use a default title.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Tracks the playlist shuffle mode
     * @param shuffleMode Shuffle mode to use
     * @param toastMessage Message to show to the user
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;

        if (currentPlaylist != null) {
            // The activity's playlist is reshuffled on every switch to SHUFFLE, so repeated
            // toggles produce a new order each time.
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist gets the same mode; it is reshuffled only when hasSameOrder
        // reports an order different from the activity's list, or when the activity has no list.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.hasSameOrder(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, and getShuffleMode reads this key, so the next menu
        // preparation or indicator update already sees the new mode.
        SharedPreferences preferences = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator buttons pass a
        // message and show it as a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tracks the playlist repeat mode
     * @param repeatMode Repeat mode to use
     * @param toastMessage Message to show to the user
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service is told first so a playing track follows the new mode; then the activity's
        // list and the indicator change and the mode is stored.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the state of the play/pause buttons
     * @param isPlaying True if the service is playing a track
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A playing service counts only when it plays this activity's playlist; while another list
        // plays, this screen shows the play button.
        boolean playing = isPlaying;
        if (isPlaying) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Play and pause are exclusive: when both views exist, exactly one is visible.
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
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
     * Detects whether a stream URL differs from the last one whose server gave a bad answer
     * @param url Stream URL to check
     */
    private boolean isNewStreamUrl(String url) {
        // A null URL counts as not new, so a live stream without a URL does not start a fetch and
        // goes straight to showing info with an empty result.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    /**
     * Creates and displays modal dialogs
     * @param id Dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Dialog 2 is the track info sheet; its content view is inflated afresh each time the
            // dialog is created, and onPrepareDialog fills it.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            /**
                             * Clears the showing flag when the dialog button is pressed
                             * @param dialog Dialog instance
                             * @param which Which button pressed
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from recording the
                                // dialog as open and stops onPrepareDialog from filling it again.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            /**
                             * Tracks when the dialog is cancelled so we don't try to re-show it on rotation
                             * @param dialog Dialog instance
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Dialog 3 is the indeterminate progress shown during a fetch; onPrepareDialog starts
            // the fetch each time the dialog is prepared.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            /**
                             * Cancels the track info download in progress
                             * @param dialogInterface Dialog instance
                             */
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running fetch and removes the dialog so the
                                // next showDialog(3) creates a new one; with no task running, only
                                // the cancel itself happens.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Prepares modal dialogs before they are presented
     * @param id Dialog ID
     * @param dialog Dialog instance
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section below shows its heading, divider and text only when its field is
                // non-empty and hides all three otherwise; an empty title shows track_has_no_title
                // instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the description
                            // has its height and the saved trackInfoScrollY can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item comes from the context menu or the restored bundle; without one, an
                // info-failed runnable is posted instead of a task.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose URI equals lastBadStreamUrl skips the fetch and shows the
                        // info with an empty result.
                        if (isNewStreamUrl(item.url)) {
                            pendingTrackItem = item;
                            // Live streams get their server status through ShoutcastInfoTask,
                            // whose result goes to Audio320105StreamInfoListener.
                            Audio320105StreamInfoListener taskCallback = new Audio320105StreamInfoListener(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskCallback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, DownloadResult.none());
                        }
                    } else {
                        // Other tracks get file details through a callback shared by both tasks:
                        // assets through an AssetFileDescriptor, other URLs through
                        // FileMetadataTask.
                        pendingTrackItem = item;
                        Audio320105TrackInfoCallback taskCallback = new Audio320105TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(taskCallback);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and URL "a.mp3" open "audio/a.mp3"; a null or empty folder
                                // leaves the URL unchanged.
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                assetTask.execute(fd);
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and a basic info runnable is posted for the item
                                // instead.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio320105BasicInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask metadataTask = new FileMetadataTask(taskCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.url);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Audio320105InfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * This method is called after onStart when the activity is being re-initialized
     * from a previously saved state, given here in savedInstanceState.
     * @param savedInstanceState Previously saved instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Stores current state in outState
     * @param outState Bundle in which to save state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so its absence on restore tells onCreate no
        // fetch was running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Each key here must match its read in onCreate.
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is open; otherwise the last stored
        // value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being retained across a configuration change
     * @return Retained instance from the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework retains the instance across a configuration change; onPause
        // resets it to false at the next pause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Activity pauses. Save list scroll position
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the current track are stored on every pause, so
        // refreshPlaylistView can scroll back to that row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reloads or re-expands the playlist when the activity restarts
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An expanded playlist is expanded
        // again, and a saved one is reloaded with a max age of one day.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio320105_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * URL of the last stream whose server gave a bad answer
     */
    volatile String lastBadStreamUrl;

    /**
     * Track info contents, re-inflated every time the dialog is created
     */
    private View trackInfoView;

    /**
     * Title text to show in track info
     */
    String trackInfoTitle;

    /**
     * Album text to show in track info
     */
    String trackInfoAlbum;

    /**
     * Artist text to show in track info
     */
    String trackInfoArtist;

    /**
     * Year text to show in track info
     */
    String trackInfoYear;

    /**
     * Shoutcast server info text to show in track info
     */
    String trackInfoShoutcast;

    /**
     * Description to show in track info
     */
    String trackInfoDescription;

    /**
     * Tracks whether we are showing track info
     */
    boolean showingTrackInfo;

    /**
     * Tracks whether the instance is being retained across a configuration change
     */
    private boolean retainingInstance;

    /**
     * Tracks whether we need to start a progress animation when the activity action is available
     */
    private boolean startProgressWhenReady;

    /**
     * Tracks last known Y position of the scrollview so we can restore that position on device rotate
     */
    int trackInfoScrollY;

    /**
     * Track information task
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item we are downloading information about
     */
    AudioItem pendingTrackItem;

    /**
     * The fetch is over: forget the task and the item it was for.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info always opens at the top; the dialog's views take the fields in onPrepareDialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Redraws the track rows.
     */
    void refreshRingtoneViews() {
        // Does nothing before the list has an adapter.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Called to show track info
     */
    void showTrackInfo(AudioItem audioTrack, DownloadResult downloadResult) {
        // The task and item are cleared at once, while the dialog swap is posted to mainHandler so
        // it runs on the main thread whatever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            // none() is compared by identity and marks a fetch without server
                            // data; that path shows only the track title and description.
                            if (downloadResult != null && downloadResult != DownloadResult.none()) {
                                String lineSeparator = System.getProperty("line.separator");
                                String songTitle = downloadResult.getSongTitle();
                                if (songTitle.length() > 0) {
                                    // A known song title follows the track title after a blank
                                    // line: station title, empty line, then the current song.
                                    trackInfoTitle = audioTrack.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                                }
                                else {
                                    trackInfoTitle = audioTrack.title;
                                }
                                // The server section stacks online state, current and unique
                                // listeners, peak listeners, maximum listeners and bitrate, one
                                // per line.
                                trackInfoShoutcast = (downloadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                        + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator
                                        + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator
                                        + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator
                                        + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                            }
                            else {
                                trackInfoTitle = audioTrack.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are blanked, which hides their sections when
                            // onPrepareDialog fills the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioTrack.description;

                            // New info opens at the top, and showingTrackInfo lets onPrepareDialog
                            // fill the views and onSaveInstanceState keep them.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewStreamUrl(audioTrack.url);
                        }
                    }
            );
        }
    }

    /**
     * Updates the shuffle indicator
     * @param shuffleMode Shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on tints the icon with textColor; off and unknown modes reset the drawable and
        // use iconColor, so the two states differ by tint.
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Updates the repeat indicator
     * @param repeatMode Repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
        // drawable and end with different tints, iconColor for off and textColor for all tracks.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {

            switch (repeatMode) {
                case OFF: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Save the first visible item position in the list view for later restoration
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // With no fully visible row, as in an empty list, the manager returns -1, which is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        // playerState and currentTrack are written beside the list index;
                        // refreshPlaylistView reads only listIndex back.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets the stored repeat mode
     * @return Repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // The stored name must be a RepeatMode constant, or valueOf throws
            // IllegalArgumentException; a missing key yields OFF, and the fallbacks below run only
            // when preferences are null.
            String repeatModeText = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the stored shuffle mode
     * @return Shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            // As in getRepeatMode, an unknown stored name makes valueOf throw, and a missing key
            // yields SEQUENTIAL.
            String playlistModeText = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Shows a toast message
     * @param msg Message to show
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // One toast is kept and reused, so a quick second message replaces the text of the
            // first instead of queueing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Applies custom colors to theme elements
     * @param primaryColor Primary toolbar color, or -1 to use the toolbar theme
     */
    private void applyColors(int primaryColor) {
        // Color.WHITE equals -1, so both white and the documented -1 take the toolbar theme's
        // primary color; when the theme attribute is missing, textColor keeps its previous value,
        // initially 0xdfffffff.
        if (primaryColor == Color.WHITE) {
            /**
             * Apply toolbar colors based on style
             */
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadStyle(this, toolbarTheme));
            }
        }
        else {
            textColor = primaryColor;
        }

        // Icons default to the text color and take the theme's secondary color, derived from
        // textColor, when a toolbar theme is resolved.
        iconColor = textColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadStyle(this, toolbarTheme), textColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(textColor);
        }
    }

    /**
     * Called when the activity starts. Binds to and starts the service
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a changed preference applies once the
        // activity is shown again.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags keep a second bind from starting while one is pending or active; onStop
        // clears them after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.fentedor.mlheroringtones.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection callback then adopts
            // its playlist or gives it this one.
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        /**
         * Register the service broadcast receiver
         */
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, so a start without a stop
            // cannot register it twice; onStop unregisters and nulls each one.
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED");
            filter.addAction("net.fentedor.mlheroringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        /**
         * Set ringtone service broadcast receiver
         */
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.fentedor.mlheroringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        /**
         * Set Playlist Manager service broadcast receiver
         */
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /**
         * Update the seek bar
         */
        updateSeekBar();
    }

    /**
     * Called when the user leaves an activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity stops. Unbinds from the service and unregisters receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        /**
         * Save playlist
         */
        if (playlistExpandable && !Audio320105_PlaylistManager.isSaving(this)) {
            // An expandable playlist is written out on every stop unless a save is already
            // running; savePlaylistFile hands the current list to the manager first.
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            // The task is cancelled with interruption; doInBackground checks isCancelled between
            // tracks and onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /**
         * Unbind from the service, also while still connecting or after a disconnect
         */
        if (serviceBound || serviceBinding) {
            // unbindService releases the bind made in onStart or playTrack even when
            // onServiceConnected has not arrived yet.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        /**
         * Unregister the audio service broadcast receiver
         */
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        /**
         * Unregister the set ringtone service broadcast receiver
         */
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        /**
         * Unregister the playlist manager service broadcast receiver
         */
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Called when activity is ready to show a swatch color
     * @param backgroundColor Primary background color
     * @param titleTextColor Title color based on background swatch color
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 leaves the controls' background unchanged; the title color is applied
        // either way, and -1 there selects the theme colors.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(titleTextColor);
    }

    /**
     * Creates the options menu
     * @param menu Menu instance
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the refresh action is needed; a progress request made
        // before the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles menu item selection
     * @param item Selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Repeat items act only with a playlist; without one, handled stays false and the
            // superclass gets the item.
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // Shuffle items change the mode but leave handled false, so the superclass also
                // receives the selection.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopActionName(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so the refreshed list scrolls back
                // to the same row.
                saveListPosition();
                startExpandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                    handled = true;
                    break;
            }
            case R.id.share: {
                String text = "";
                // With an active track, the service's now-playing text is used unless it equals
                // the no_track placeholder, and a shareable URL is appended; otherwise the current
                // playlist item is described, and empty text falls back to the default share
                // title.
                if (audioService != null	&& audioService.hasActiveTrack()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioTrack.url;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String shareTitle = AppUtils.getDefaultShareTitle(this, regionCode);
                    text = getString(R.string.listening_to, shareTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Prepares the options menu before it is shown
     * @param menu Menu instance
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The checked submenu items mirror the stored modes, so the menu matches what the
                // buttons last set.
                MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Tracks whether we need the refresh icon in the action bar or overflow
     */
    private boolean needRefreshAction;

    /**
     * Called when the activity is being shut down
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so it stops with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // The service reference is dropped; the binding itself was released in onStop.
        audioService = null;
    }

    /**
     * ServiceConnection passed to bindService and called when service binding is established.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        /**
         * Called when service connection is established
         * @param className Component name
         * @param service Service interface
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // serviceBound must be set before playTrack below, which binds again when it finds
            // serviceBound false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            /**
             * Make sure seek bar is current
             */
            updateSeekBar();

            // A service that is already paused on this playlist when the connection arrives gets
            // the same blinking time a Paused broadcast would give.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                /**
                 * Blink the current time while paused
                 */
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds this playlist, the activity adopts the
                    // service's object so both share one current index and state, and the adapter
                    // is pointed at it.
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.queuePosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // A service with no playlist or an empty one is given the activity's list; a
                    // different non-empty playlist is left in the service.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.queuePosition = 0;
                    audioService.setAutoStart(false);
                }
                // needsRefresh is true only on a fresh create. Whichever of this callback and
                // refreshPlaylistView first finds both the playlist and the service starts track
                // 0, and clearing the flag keeps that to once. Both require the service to be
                // stopped, or paused on another playlist.
                if (needsRefresh) {
                    if (audioService.isIdle() || audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        /**
         * Called when service connection is broken
         * @param className Component name
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound changes here; audioService is replaced on the next connection and
            // cleared in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; it records the service in audioCacheService, which the
     * download, cache reset and sync paths check for null before use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when service connection is established
         * @param className Component name
         * @param service Service interface
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.loadCache("Audio320105_cache.dat");
        }


        /**
         * Called when service connection is broken
         * @param className Component name
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheCallback = null;
        }
    };

    /**
     * Show the refresh progress on the refresh action item
     */
    private void showRefreshItem() {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu starts the
        // progress when it builds the menu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the refresh progress on the refresh action item
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even without a menu item, so a deferred start is dropped too.
        startProgressWhenReady = false;
    }

    /**
     * Runnable used to update position when the player is playing
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The updater reschedules itself every 1000 ms only while the service reports
                    // playing, so the loop ends at the first tick after playback pauses or stops.
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means none is available; the label then shows 0:00 while
                    // the bar receives the raw value.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Blink timer
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick alternates visibility; the flag starts false, so the first tick hides the
            // current time.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the seek bar progress based on current audio position
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean handled = false;
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    handled = true;
                    seekBar.setEnabled(true);
                    // The bar's maximum is the track duration, so progress and positions share the
                    // unit the service reports.
                    if (audioService.hasActiveTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is fetched from the service only when no title view is cached,
                        // as after a start or a new track cleared titleView.
                        if (titleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormatter.format(duration));
                        }
                        else {
                            setTotalTime("0:00");
                        }
                        // The once-a-second updater starts only while playing.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(seekBarUpdater, 1000L);
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {
                                /**
                                 * Indicates seek bar progress changing
                                 * @param seekBar Seek bar instance
                                 * @param progress Progress value
                                 * @param fromUser True if seek started by user
                                 */
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // A user drag seeks only when this playlist is the one
                                    // playing; the time label follows the thumb either way.
                                    if (fromUser && audioService != null) {
                                        if (isPlayingCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }

                                /**
                                 * Indicates seek starting
                                 * @param seekBar Seek bar instance
                                 */
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                /**
                                 * Indicates seek ending
                                 * @param seekBar Seek bar instance
                                 */
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            }
                    );
                    updatePlayButtons(audioService.isPlaying());
                }
            }
            // In every other case, with no service or another playlist playing, the bar is
            // disabled.
            if (!handled) {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Returns whether the service is currently playing the playlist displayed by the activity
     * @return True if the service is playing the playlist that the activity is displaying
     */
    private boolean isPlayingCurrentPlaylist() {
        // Needs the service, the activity's playlist and a match between it and the service's
        // playlist; false as soon as either object is missing.
        return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
    }

    /**
     * Plays the selected track
     * @param index Index of track in the playlist
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            // The current index is set even without a service, so the list's current track changes
            // even when nothing is played.
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioAdapter != null) {
            // A missing adapter or a null item stops here without contacting the service.
            audioItem = (AudioItem) audioAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                /**
                 * Forget about any position we may have saved
                 */
                audioService.queuePosition = 0;
                audioService.setAutoStart(false);
                /**
                 * Play the track
                 */
                Intent intent = new Intent(audioService.getPlayActionName(), null, this, audioService.getClass());
                intent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next updateSeekBar fetch the now-playing title
                // again.
                titleView = null;
                // If the binding was lost, the play intent is reused to bind again and the seek
                // bar updates from onServiceConnected; otherwise it updates at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the current track title
     * @param msg Message to show
     */
    private void setTrackTitle(String msg) {
        // statusText is saved in onSaveInstanceState and compared with no_track by the service
        // receiver.
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * Sets the selected audio track as ringtone, notification sound or alarm sound
     * @param position Position of selected track
     * @param type Ringtone type
     */
    private void setTrackAs(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED stops here with a toast naming the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(storageState))
        {
            Toast toast = Toast.makeText(Audio320105.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
        else
        {
            AudioItem audioItem = null;
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    audioItem = currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams are refused before the telephony check, and only the ringtone
                    // type needs telephony; notification and alarm sounds proceed on any device.
                    boolean isLiveStream = audioItem.type.isLiveStream();

                    /**
                     * Live streams can't be set as ringtones/notifications
                     */
                    if (isLiveStream)
                    {
                        Toast toast = Toast.makeText(Audio320105.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        /**
                         * Devices without phone capability can't set a ringtone
                         */
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(Audio320105.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; SetRingtoneReceiver listens for its
                            // RINGTONE_SET and ERROR broadcasts.
                            Intent intent = new Intent(Audio320105.this, SetRingtoneService.class);
                            intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                            String folder = currentPlaylist.folder;
                            intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_FOLDER", folder);
                            intent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast toast = Toast.makeText(Audio320105.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(Audio320105.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Gets a type name given a ringtone/notification/alarm type
     * @param type Ringtone type
     * @return Type name
     */
    private String getTypeName(int type) {
        String typeStr = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeStr = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeStr = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeStr = getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Only the three RingtoneManager types used by setTrackAs are valid; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeStr;
    }

    /**
     * Checks whether the cached copy of a track exists on storage
     * @param uri Track URI
     * @return True if the cached file exists
     */
    private boolean isCachedFilePresent(String uri) {
        // False without a connected cache service or a URI; otherwise checks the file at the cache
        // path. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected
     * @param playlist Playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // An identical service list skips the index search and only hands over the
                // playback state; a list that does not match returns early, and the service keeps
                // its own playlist.
                if (!servicePlaylist.isIdentical(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // If the service's index still points at its current item, that index is
                    // reused; otherwise the item is searched in the new list, first as an item,
                    // then by URL. Example: index -1 and a current track at position 4 of the new
                    // list give 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unresolved index of -1 leaves the new playlist's current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.queuePosition = 0;
        }
    }

    /**
     * Receives status from the AudioService and adjusts the activity UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called when an intent is broadcast
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another list's updates do not touch these views.
            if (isPlayingCurrentPlaylist()) {
                if ("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.fentedor.mlheroringtones.extra.STATE");
                    intent.getIntExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; valueOf throws for
                    // anything else, including a missing extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Paused starts the blinking time; Playing, Stopped and Preparing stop it
                        // and leave the time visible.
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayButtons(true);
                            /**
                             * Stop blinking the current time
                             */
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            /**
                             * Stop blinking the current time
                             */
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each reflects the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The bar and label move to the SEEK_POSITION extra, or 0 when it is
                        // absent.
                        int position = intent.getIntExtra("net.fentedor.mlheroringtones.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.fentedor.mlheroringtones.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while the service is stopped, non-empty text is
                    // blanked unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("net.fentedor.mlheroringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives status from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Called when an intent is broadcast
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives status from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Called when an intent is broadcast
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.fentedor.mlheroringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives status from the playlist manager service
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called when an intent is broadcast
         * @param context The context
         * @param intent The intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService is decided before currentPlaylist is replaced: false with no service
            // or when the service holds a different non-null playlist; a service without a
            // playlist is updated.
            boolean updateService = true;
            String action = intent.getAction();

            if ("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio320105_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands a matching list to the service itself;
                    // updateService repeats the hand-off for the case decided above.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only a loaded playlist is saved here; the expand request asks the manager to
                    // save with SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queuePosition = 0;
                    }
                    updateSeekBar();
                    // A service already paused on the loaded list gets the blinking time at once.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                startExpandPlaylist();
            } else if ("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED, decided before the playlist is swapped.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio320105_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.queuePosition = 0;
                    }
                }
                // The refresh progress ends once expansion is reported, whether or not a playlist
                // came back.
                hideRefreshItem();
            } else if ("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // STATUS must be a PlaylistStatus constant name for valueOf. Only
                    // ERROR_EXPANDING has any effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cached play and pause buttons, looked up lazily in onCreate and updatePlayButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Save the playlist file so it is persisted for later expansion
     */
    private void savePlaylistFile() {
        // The manager reads the list set through setCurrentPlaylist, which therefore happens
        // before the SAVE intent starts.
        Intent intent = new Intent("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.SAVE", null, this, Audio320105_PlaylistManager.class);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320105_playlist.json");
        Audio320105_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh progress
     */
    private void startExpandPlaylist() {
        Intent intent = new Intent("net.fentedor.mlheroringtones.Audio320105.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320105_PlaylistManager.class);
        // A playlist built without tracks, carrying the same id, modes and owner, is registered
        // for the manager; the track data travels as resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio320105/playlist_801358_417767_320105";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio320105_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320105_track_files);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320105_track_titles);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320105_track_descriptions);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320105_track_types);
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320105_playlist.json");
        intent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Refreshes the list view from the current playlist
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created on the first call and reused after that, with only its
            // playlist swapped.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio320105.this, Audio320105.this, Audio320105.this, currentPlaylist, R.layout.audio_list_row_audio320105));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row saved by saveListPosition, or 0 if none was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && currentPlaylist != null && audioService != null) {
                boolean playingThisPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Brings the cache state of the playlist tracks in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio320105 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Runs on a background thread and reads the activity's fields directly; with no
            // playlist or cache service nothing changes.
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaying = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the current item is AudioItem.empty(), so
                    // isCurrent is false for rows that do not match it.
                    AudioItem currentItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is marked not loaded.
                                if (cacheItem.cached && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                    activity.audioCacheService.setLoaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download when auto download is allowed; entries
                                // left playing or streaming that are not the service's current
                                // track become STOPPED, as track 3 does after the service moved to
                                // track 4.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaying || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (servicePlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-presence check runs.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(storageAvailable && activity.isCachedFilePresent(uri))) {
                                activity.audioCacheService.setLoaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // changed starts false on each branch and is boxed for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows redraw only for a run that completed and changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
