/*
 * Drives a music-player screen for one list of audio tracks: it builds or loads a Playlist, shows
 * it in a RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat actions to a
 * bound AudioService through Intents and direct calls. The service answers with broadcasts, which
 * AudioServiceReceiver turns into title, seek bar, time label and button updates, but only while
 * the service's list matches this screen's playlist. An expandable playlist is loaded, expanded
 * and saved by Audio320089_PlaylistManager, and PlaylistManagerReceiver uses that manager's
 * broadcasts to swap in the new list and resync the service. Context-menu actions set a track as
 * ringtone, notification or alarm sound after write-settings and storage-permission steps, share a
 * description, manage cached copies, or open a track-info dialog filled by background tasks.
 * Shuffle and repeat choices persist in shared preferences, and the receivers and the service
 * binding are created in onStart and released in onStop.
 */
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
 * The one instance serves as the click listener for every control button and as the item-click and
 * context-menu listener that PlaylistAdapter calls back, so all user input comes through the
 * methods below.
 */
public class Audio320089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Turns AudioService broadcasts into UI updates. Each branch sits inside the
	 * isPlayingCurrentPlaylist check, so broadcasts about a list other than this screen's are
	 * ignored. An instance is registered in onStart and unregistered in onStop, so no updates
	 * arrive while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio320089.this.isPlayingCurrentPlaylist()) {
				if ("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("net.fentedor.mlheroringtones.extra.STATE");
					// The player-type extra is read but not used by any branch below.
					intent.getIntExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException when the STATE extra is
					// missing, so the sender must always include a valid state name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// A new track is starting: the title comes from the service, the pause
						// button shows, and progress and the current-time label go back to zero.
						case Preparing:
							if (Audio320089.this.audioService != null) {
								String nowPlaying = Audio320089.this.audioService.getNowPlayingText();
								Audio320089.this.setTrackTitle(nowPlaying);
							}
							Audio320089.this.updatePlayPauseButtons(true);
							// The blinker toggles the label's visibility, so stopping it partway
							// could leave the label hidden; it is forced visible right after
							// stopping.
							if (Audio320089.this.blinker != null && Audio320089.this.currentTimeView != null) {
								Audio320089.this.blinker.stop();
								Audio320089.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Audio320089.this.seekBar != null) {
								Audio320089.this.seekBar.setProgress(0);
							}
							Audio320089.this.setTimeCurrent("0:00");
							break;
						case Playing:
							Audio320089.this.updateSeekBar();
							Audio320089.this.updatePlayPauseButtons(true);
							if (Audio320089.this.blinker != null && Audio320089.this.currentTimeView != null) {
								Audio320089.this.blinker.stop();
								Audio320089.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// While paused the current-time label blinks. It is left in whatever
						// visibility the blinker last gave it until another state stops the
						// blinker.
						case Paused:
							Audio320089.this.updatePlayPauseButtons(false);
							if (Audio320089.this.blinker != null) {
								Audio320089.this.blinker.start();
							}
							break;
						// onStop sets seekBar to null, so the bar is looked up again before it is
						// reset.
						case Stopped:
							if (Audio320089.this.seekBar == null) {
								Audio320089.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (Audio320089.this.seekBar != null) {
								Audio320089.this.seekBar.setProgress(0);
							}
							Audio320089.this.setTimeCurrent("0:00");
							Audio320089.this.updatePlayPauseButtons(false);
							if (Audio320089.this.blinker != null && Audio320089.this.currentTimeView != null) {
								Audio320089.this.blinker.stop();
								Audio320089.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when a real status message is showing. A
							// null status, or one equal to the no_track string, is left as it is.
							if (!(Audio320089.this.statusText == null || Audio320089.this.statusText.equals(getString(R.string.no_track)))) {
								Audio320089.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Every handled state change redraws all rows, so the list's per-track display
					// follows the new playback state.
					RecyclerView.Adapter adapter = Audio320089.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio320089.this.seekBar != null) {
						// The position extra defaults to 0 when missing. It drives both the bar
						// and the formatted label, in the same units as the maximum that
						// updateSeekBar takes from getDuration.
						int seekPosition = intent.getIntExtra("net.fentedor.mlheroringtones.extra.SEEK_POSITION", 0);
						Audio320089.this.seekBar.setProgress(seekPosition);
						Audio320089.this.setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.fentedor.mlheroringtones.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to the no_track string, so the title area
					// is never left blank by this broadcast.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (Audio320089.this.audioService != null) {
							AudioService.PlaybackState playbackState = Audio320089.this.audioService.getPlaybackState();
							if (playbackState == AudioService.PlaybackState.Stopped) {
								if (!(Audio320089.this.statusText == null || Audio320089.this.statusText.equals(getString(R.string.no_track)))) {
									// Ignore temporary now-playing text when we are already displaying
									// a status message
									nowPlayingText = "";
								}
							}
						}
					}
					Audio320089.this.setTrackTitle(nowPlayingText);
				} else if ("net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("net.fentedor.mlheroringtones.broadcast.ERROR".equals(action)) {
					// setTrackTitle also stores the message in statusText, so it is saved and
					// restored with instance state. A null message leaves the current title alone.
					String errorMessage = intent.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio320089.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.fentedor.mlheroringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
	 * and resync the service, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides
	 * the refresh progress. Unlike AudioServiceReceiver it is not gated on which list the service
	 * plays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist before it is replaced. It is true when the
				// service has no list or its list matches the old one, and in that case the
				// service is handed the new list further down.
				boolean isSyncPlaying = false;
				if (Audio320089.this.audioService != null) {
					Playlist playbackList = Audio320089.this.audioService.getPlaylist();
					if (playbackList == null || playbackList.matches(Audio320089.this.playlist)) {
						isSyncPlaying = true;
					}
				}
				// The stored modes are read before the swap and copied onto the new list, so the
				// user's shuffle and repeat choices survive a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio320089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio320089.this.playlist = newPlaylist;
					Audio320089.this.playlist.repeatMode = repeatMode;
					Audio320089.this.playlist.shuffleMode = shuffleMode;
					if (Audio320089.this.audioService != null && Audio320089.this.playlist != null) {
						boolean syncService = true;
						Playlist playbackList = Audio320089.this.audioService.getPlaylist();
						if (playbackList != null) {
							Playlist.syncState();
							// Three outcomes. An identical service list is left alone. A list
							// whose items all match but that is not identical gets the service's
							// current track carried over into the new list. Any other list belongs
							// to something else, and the service is not touched.
							if (playbackList.isIdentical(Audio320089.this.playlist)) {
								// Audio320089.this.playlist and playbackList are identical, don't touch anything
							} else if (playbackList.matches(Audio320089.this.playlist)) {
								// Audio320089.this.playlist and playbackList are different, but all items are
								// matching. Find the current item and play it.
								int trackIndex = playbackList.getCurrentIndex();
								// The service list's own index is trusted only if it points at the
								// item the service reports as current. Otherwise that item is
								// searched in the new list, first as an item and then by URL. For
								// example, if the playing item moved from position 2 to 5, index 5
								// becomes current. A -1 result is applied only if isValidIndex
								// accepts it.
								if (trackIndex == -1 || !AudioItem.isSameItem(playbackList.getItem(trackIndex), Audio320089.this.audioService.getCurrentItem())) {
									AudioItem currentItem = Audio320089.this.audioService.getCurrentItem();
									if (currentItem != null) {
										trackIndex = Audio320089.this.playlist.indexOfItem(currentItem);
										if (trackIndex == -1) {
											trackIndex = Audio320089.this.playlist.indexOfUrl(currentItem.url);
										}
									} else {
										trackIndex = -1;
									}
								}
								if (Audio320089.this.playlist.isValidIndex(trackIndex)) {
									Audio320089.this.playlist.setCurrentIndex(trackIndex);
								}
							} else {
								// The service plays another list, leave it alone
								syncService = false;
							}
							if (syncService) {
								// The service's playback state is copied onto the list so
								// savePlaylistPosition can store its name.
								Audio320089.this.playlist.playerState = Audio320089.this.audioService.getPlaybackState();
							}
						}
						if (syncService) {
							// This also runs when the service had no list at all (playbackList
							// null), so a fresh service receives this list. queuePosition is reset
							// to 0 whenever a list is handed over, as everywhere else in this
							// class.
							Audio320089.this.audioService.setPlaylist(Audio320089.this.playlist);
							Audio320089.this.audioService.queuePosition = 0;
						}
					}
					// Rebinds the adapter to the new list, redraws both indicators and, on this
					// LOADED path only, asks the manager to save the list.
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// Covers the case where the service's list matched the old list but not the
					// new one: syncService was false, yet the service is still moved onto the new
					// list.
					if (isSyncPlaying) {
						Audio320089.this.audioService.setPlaylist(Audio320089.this.playlist);
						Audio320089.this.audioService.queuePosition = 0;
					}
					updateSeekBar();
					// Neither setupAdapter nor updateSeekBar starts the blinker, so a paused track
					// on this list gets its blinking label back here.
					if (Audio320089.this.audioService != null && isPlayingCurrentPlaylist() && Audio320089.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio320089.this.blinker != null) {
							Audio320089.this.blinker.start();
						}
					}
				}
			} else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no usable saved copy, so the list is rebuilt from resources by
				// expansion.
				expandPlaylist();
			} else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same swap as LOADED, with three differences: it does not call savePlaylist,
				// because expandPlaylist already asked the manager to save after expanding; it
				// does not refresh the seek bar; and it hides the refresh progress at the end.
				boolean isSyncPlaying = false;
				if (Audio320089.this.audioService != null) {
					Playlist playbackList = Audio320089.this.audioService.getPlaylist();
					if (playbackList == null || playbackList.matches(Audio320089.this.playlist)) {
						isSyncPlaying = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio320089_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio320089.this.playlist = newPlaylist;
					Audio320089.this.playlist.repeatMode = repeatMode;
					Audio320089.this.playlist.shuffleMode = shuffleMode;
					if (Audio320089.this.audioService != null && Audio320089.this.playlist != null) {
						boolean syncService = true;
						Playlist playbackList = Audio320089.this.audioService.getPlaylist();
						if (playbackList != null) {
							Playlist.syncState();
							if (playbackList.isIdentical(Audio320089.this.playlist)) {
								// Audio320089.this.playlist and playbackList are identical, don't touch anything
							} else if (playbackList.matches(Audio320089.this.playlist)) {
								// Audio320089.this.playlist and playbackList are different, but all items are
								// matching. Find the current item and play it.
								int trackIndex = playbackList.getCurrentIndex();
								if (trackIndex == -1 || !AudioItem.isSameItem(playbackList.getItem(trackIndex), Audio320089.this.audioService.getCurrentItem())) {
									AudioItem currentItem = Audio320089.this.audioService.getCurrentItem();
									if (currentItem != null) {
										trackIndex = Audio320089.this.playlist.indexOfItem(currentItem);
										if (trackIndex == -1) {
											trackIndex = Audio320089.this.playlist.indexOfUrl(currentItem.url);
										}
									} else {
										trackIndex = -1;
									}
								}
								if (Audio320089.this.playlist.isValidIndex(trackIndex)) {
									Audio320089.this.playlist.setCurrentIndex(trackIndex);
								}
							} else {
								// The service plays another list, leave it alone
								syncService = false;
							}
							if (syncService) {
								Audio320089.this.playlist.playerState = Audio320089.this.audioService.getPlaybackState();
							}
						}
						if (syncService) {
							Audio320089.this.audioService.setPlaylist(Audio320089.this.playlist);
							Audio320089.this.audioService.queuePosition = 0;
						}
					}
					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSyncPlaying) {
						Audio320089.this.audioService.setPlaylist(Audio320089.this.playlist);
						Audio320089.this.audioService.queuePosition = 0;
					}
				}
				// Runs even when the manager had no playlist, so the progress indicator never
				// stays spinning after an expansion finishes.
				hideRefreshItem();
			} else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// PlaylistStatus.valueOf throws for a string that is not a constant name. Only
					// ERROR_EXPANDING has an effect, which is to stop the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True only for a fresh create with no saved state. The first of onServiceConnected or
	 * setupAdapter to see both a playlist and a service uses it to decide whether to start track
	 * 0, then clears it.
	 */
	private boolean pendingStart;
	/**
	 * Whether the track resources describe a list the manager must expand. It decides between
	 * manager-driven loading and a static list, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean retainingInstance;
	/**
	 * Records a request to show refresh progress that came before the options menu existed.
	 * onCreateOptionsMenu replays it, and it is kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private View trackInfoView;
	/**
	 * The track-info fields below hold the text of dialog 2. They are saved in onSaveInstanceState
	 * and read back in onCreate, so a rotated dialog shows the same content and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. While non-null, dialog 3 is in progress; it is saved
	 * as a parcelable so a recreated activity can resume the fetch.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Compared in isNewStatusUrl. volatile makes a write from one thread visible to reads on
	 * another.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils once, and the share fallbacks
	 * use it for the default share title.
	 */
	int regionCode = -1;
	/**
	 * Together with pendingTrackIndex, this holds a sound-setting request across the permission
	 * prompts. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The last text given to setTrackTitle. It is saved and restored, and some receiver branches
	 * compare it with the no_track string to tell a status message from an empty title.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	private CacheCallback cacheHelper;

	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Both colours are overwritten by applyToolbarColor from the theme or the toolbar swatch. The
	 * indicators use active for an engaged mode and inactive otherwise.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * serviceBinding marks a bindService call that has been issued and not yet released, so
	 * onStart does not bind a second time.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean showShareAction = true;
	private boolean shareEnabled = true;
	/**
	 * The visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Set once in onCreate from the default display; nothing else in this class reads or changes
	 * it.
	 */
	private int lastRotation = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; the cast assumes the bound
			// service is an AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			Audio320089.this.audioService = (AudioService)binder.serviceReference.get();
			Audio320089.this.serviceBound = true;
			updateSeekBar();
			// If this list's playback is already paused when the service connects, the time label
			// starts blinking at once.
			if (isPlayingCurrentPlaylist() && Audio320089.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (Audio320089.this.blinker != null) {
					Audio320089.this.blinker.start();
				}
			}
			if (Audio320089.this.playlist != null && Audio320089.this.audioService != null) {
				Playlist playbackList = Audio320089.this.audioService.getPlaylist();
				// A service with no list or an empty list takes this one, with auto-start off so
				// receiving the list does not begin playback by itself.
				if (playbackList == null || playbackList.size() == 0) {
					Audio320089.this.audioService.setPlaylist(Audio320089.this.playlist);
					Audio320089.this.audioService.queuePosition = 0;
					Audio320089.this.audioService.setAutoStart(false);
				} else {
					// When the lists match, the activity adopts the service's own instance, so
					// later index and mode changes are made on the one shared object; the adapter
					// is pointed at it too. A non-matching service list is left alone.
					if (Audio320089.this.playlist.matches(playbackList)) {
						Audio320089.this.playlist = playbackList; // Seamlessly switch to the service's list.
						Audio320089.this.audioService.queuePosition = 0;
						Audio320089.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio320089.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playbackList);
						}
					}
				}
				// pendingStart is only true on a fresh create (no saved state). The first track
				// starts once the service is bound, if the service is idle or paused on a different
				// list, and the flag is cleared so this happens once.
				if (Audio320089.this.pendingStart) {
					// && binds tighter than ||, so track 0 starts when the service is idle, or
					// when it is paused on a different list. A service playing anything, or paused
					// on this list, keeps going.
					if (Audio320089.this.audioService.isIdle() || Audio320089.this.audioService.isPaused() && !isPlayingCurrentPlaylist()) {
						playTrackAt(0);
					}
					Audio320089.this.pendingStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; serviceBinding stays true, so onStart will not bind
			// again until onStop releases the connection.
			Audio320089.this.serviceBound = false;
		}
	};
	/**
	 * On connect, selects the named cache file in the cache service; on disconnect, drops
	 * cacheHelper together with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Audio320089.this.cacheService = (AudioCacheService)binder.serviceReference.get();
			Audio320089.this.cacheBound = true;
			Audio320089.this.cacheService.selectCache("Audio320089_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio320089.this.cacheBound = false;
			Audio320089.this.cacheHelper = null;
		}
	};
	/**
	 * Each tick shows the label if blinkVisible is set and hides it otherwise, then flips the
	 * flag, so successive ticks alternate. BlinkTimer decides when the ticks happen.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { // Create blinker
		@Override
		public void run() {
			if (Audio320089.this.currentTimeView != null) {
				if (Audio320089.this.blinkVisible) {
					Audio320089.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio320089.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio320089.this.blinkVisible = !Audio320089.this.blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself on the seek bar every 1000 ms while the service reports playing, so updates
	 * stop on their own once playback halts. updateSeekBar starts the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio320089.this.audioService != null) {
				if (Audio320089.this.seekBar != null) {
					int position = Audio320089.this.audioService.getCurrentPosition();
					// A -1 position from the service shows 0:00 in the label.
					if (position != -1) {
						Audio320089.this.seekBar.setProgress(position);
						Audio320089.this.setTimeCurrent(TimeFormatter.format(position));
					} else {
						Audio320089.this.seekBar.setProgress(position);
						Audio320089.this.setTimeCurrent("0:00");
					}
					if (Audio320089.this.audioService.isPlaying()) {
						Audio320089.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Static, so one theme helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();
	private static boolean sFirstRun = true;
	private int toolbarColor;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 means no swatch colour. The controls background changes only when colorNormal is given,
	 * while applyToolbarColor handles a -1 colorHot by falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorNormal, int colorHot) {
		if (colorNormal != -1) {
			this.toolbarColor = colorNormal;
			LinearLayout controlView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlView != null) {
				controlView.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(colorHot);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return Audio320089.sThemeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320089_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Picks the active colour from colorHot, or from the toolbar theme's primary colour when
	 * colorHot is -1, and the inactive colour from the theme's secondary colour with the active
	 * colour as fallback. Play, pause, prev, next and the text views get the active tint; shuffle
	 * and repeat get the inactive tint until their update methods recolour them by mode. If the
	 * theme attribute resolves to 0 and colorHot is -1, activeColor keeps its previous value and
	 * inactiveColor equals it.
	 */
	private void applyToolbarColor(int colorHot) {
		if (colorHot == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadStyle(this, resId));
			}
		} else {
			this.activeColor = colorHot;
		}
		this.inactiveColor = this.activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadStyle(this, resId), this.activeColor);
		}
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter on the first call and only swaps its list after that, then scrolls to
	 * the position saved by savePlaylistPosition (default 0). Whenever it runs with a playlist and
	 * a service, it also consumes pendingStart.
	 */
	private void setupAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio320089);
				this.recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			// Restore scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// The same start rule as onServiceConnected. An idle service, or one paused on a list
			// that does not match, starts track 0; a playing service is left alone. The flag is
			// cleared either way, so whichever path gets there first acts once.
			if (this.pendingStart && this.playlist != null && this.audioService != null) {
				Playlist playingList = this.audioService.getPlaylist();
				boolean match = this.playlist.matches(playingList);
				if (this.audioService.isIdle()) {
					playTrackAt(0);
				} else {
					if (this.audioService.isPaused() && !match) {
						playTrackAt(0);
					}
				}
				this.pendingStart = false;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF when absent. valueOf throws if the stored
	 * name is not a constant. The playlist, then service, then OFF fallback runs only if no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default and final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (for example an empty
	 * list), plus the playlist's player state and current index. commit writes synchronously, so
	 * the values are on disk before onPause returns.
	 */
	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Save scroll position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Negative indexes from the adapter are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * 50 is the request code that requestWriteSettingsPermission uses to open the system
	 * write-settings screen. If writing is now allowed and a request is pending, the stored pair
	 * goes on to the storage-permission step; otherwise the pair is cleared. super runs for every
	 * code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// The service is handed this screen's list before the play intent, so play always
				// targets this list. The track index is the list's current index, or 0 with no
				// playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.queuePosition = 0;
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					Intent playIntent = new Intent(this.audioService.getPlayActionName(), null, this, this.audioService.getClass());
					playIntent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseActionName(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list, the service moves to the previous track.
				// Otherwise only this list's current index moves and the rows redraw, with nothing
				// played.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousActionName(), null, this, this.audioService.getClass());
					startService(prevIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.movePrevious();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextActionName(), null, this, this.audioService.getClass());
					startService(nextIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, reading the current value from
				// preferences. The toast text names the new mode.
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				Playlist.ShuffleMode newMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = null;
				if (newMode == Playlist.ShuffleMode.SHUFFLE) {
					toastText = this.getString(R.string.audio_shuffle_is_on);
				} else {
					toastText = this.getString(R.string.audio_shuffle_is_off);
				}
				this.setShuffleMode(newMode, toastText);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				Playlist.RepeatMode newMode;
				String toastText;
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						toastText = this.getString(R.string.repeating_current_song);
						newMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(newMode, toastText);
						break;
					case ONE_TRACK:
						toastText = this.getString(R.string.repeating_all_songs);
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(newMode, toastText);
						break;
					case ALL_TRACKS:
						toastText = this.getString(R.string.repeat_is_off);
						newMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(newMode, toastText);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back. The track-info entry needs a non-null item, and the
	 * ringtone entry also needs telephony. An invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					// Track Info
					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (this.ringtoneEnabled && hasTelephony()) {
					menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationEnabled) {
					menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmEnabled) {
					menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id picks the action. Known groups report
	 * handled even when their guard skips the work. An unknown group, or an item id of -1, falls
	 * through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		boolean handled;
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 are ringtone, notification and alarm, and the group number also
				// serves as the request code. When settings can be written they go straight to the
				// storage-permission step; otherwise write-settings access is asked for first.
				case 1:
					if (this.ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (this.notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (this.alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if (this.shareEnabled) {
						Intent shareIntent;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								String badge = buildNowPlayingText(audioItem);
								// An empty badge (an item with neither title nor URL) falls back
								// to the listening_to text built from the default share title.
								String shareText = badge.length() == 0 ? getString(R.string.listening_to, AppUtils.getDefaultShareTitle(this, this.regionCode)) : badge;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Records the item and shows progress dialog 3. onPrepareDialog then
							// starts the matching fetch task.
							this.gettingTrackItem = audioItem;
							Audio320089.this.showDialog(3);
						}
					}
					break;
				case 11:
					// Group 11 downloads with autoplay and group 12 without. Only downloadable,
					// non-live items qualify. A bound cache service gets a direct call; otherwise
					// an intent starts AudioCacheService with the URL.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.url, false, true);
							} else {
								Intent downloadIntent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.url, false, false);
							} else {
								Intent downloadIntent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; with none bound, nothing happens.
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause (16) and stop (17) act only when the service is on this list and the
					// chosen track is the current one. The early break leaves the switch but the
					// item still counts as handled.
					if (this.audioService != null && this.playlist != null) {
						Playlist audioServiceList = this.audioService.getPlaylist();
						if (!(this.playlist.matches(audioServiceList) && this.playlist.isCurrentIndex(trackIndex))) {
							break;
						}
						this.audioService.queuePosition = 0;
						this.audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(this.audioService.getPauseActionName(), null, this, this.audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (this.audioService != null && this.playlist != null) {
						Playlist audioServiceList = this.audioService.getPlaylist();
						if (!(this.playlist.matches(audioServiceList) && this.playlist.isCurrentIndex(trackIndex))) {
							break;
						}
						this.audioService.queuePosition = 0;
						this.audioService.setAutoStart(false);
						Intent stopIntent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					if (this.audioService != null && this.playlist != null) {
						// For the current track, the service seeks to 0 and the cache index
						// resets. For other tracks, only the cache index resets, and only with a
						// bound cache service. Rows redraw only if something was reset.
						boolean reset = false;
						boolean isCurrentTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
						if (isCurrentTrack) {
							reset = true;
							this.audioService.queuePosition = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setIndex(this.playlist.getUrl(trackIndex), 0);
							}
						} else {
							if (this.cacheService != null) {
								this.cacheService.setIndex(this.playlist.getUrl(trackIndex), 0);
								reset = true;
							}
						}
						if (reset) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							// Deletes the cached copy, directly when the cache service is bound
							// and through a DELETE intent otherwise.
							if (this.cacheService != null) {
								this.cacheService.deleteCache(audioItem.url);
							} else {
								Intent deleteIntent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    /**
     * Sets up views before reading saved state, because the restored status text is written into
     * the title view. Then it picks the playlist source: wait for a busy manager, load a saved
     * expandable list, or build a static list from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio320089_activity_title);
		// The stub is replaced by the music_controls layout. NO_ID lets the inflated view keep the
		// id from its own layout, and a failed inflate hides the stub.
		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);
		if (this.regionCode == -1) {
			this.regionCode = AppUtils.getRegionCode(this);
		}
		boolean restoringTrackInfo = false;
		// Parse saved instance args
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when a fetch was in progress or the info dialog was open.
			// It changes the max age passed to loadPlaylist below.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = this.gettingTrackItem != null || this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh create asks for automatic playback of the first track.
		this.pendingStart = savedInstanceState == null;
		boolean loading = Audio320089_PlaylistManager.isLoadingOrExpanding(this);
		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives through PlaylistManagerReceiver. Expandability is worked out here only on a
		// fresh create, because a recreated activity restored it from the bundle.
		if (loading) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320089_track_types, R.array.Audio320089_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio320089_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio320089_track_types, R.array.Audio320089_track_files);
			if (this.playlistExpandable) {
				// Try loading the playlist
				this.needRefreshAction = true;
				// The max age is 86400000 ms, which is 24 hours, on a normal start. It is 0 when
				// track info is showing or being restored.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Use static playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The fixed id and ownerClass identify this list; expandPlaylist builds its proxy
				// with the same values.
				playlistBuilder.id = "Audio320089/playlist_801358_417767_320089";
				playlistBuilder = playlistBuilder.loadResources(
					this,
					R.array.Audio320089_track_files,
					R.array.Audio320089_track_titles,
					R.array.Audio320089_track_descriptions,
					R.array.Audio320089_track_types
				);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClass = getClass().getName();
				this.playlist = playlistBuilder.build();
				// A static list is ready at once, so the adapter can be bound here instead of
				// waiting for a manager broadcast.
				setupAdapter();
			}
		}
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		// Colours the controls from the theme until onToolbarSwatchReady supplies swatch colours.
		applyToolbarColor(-1);
    }

	/**
	 * Dialog 3 is an indeterminate progress dialog, and cancelling it stops the fetch task. Dialog
	 * 2 shows track info from a layout kept in trackInfoView, because onPrepareDialog and
	 * onSaveInstanceState read views from it. Both its OK button and its cancel clear
	 * showingTrackInfo, so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3:
				ProgressDialog alert = new ProgressDialog(this);
				dialog = alert;
				alert.setMessage(this.getString(R.string.getting_track_info));
				alert.setIndeterminate(true);
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the managed dialog, so the next showDialog(3)
						// creates a new one. This runs only when a task exists.
						if (Audio320089.this.trackInfoTask != null) {
							Audio320089.this.trackInfoTask.cancel(true);
							Audio320089.this.trackInfoTask = null;
							Audio320089.this.gettingTrackItem = null;
							Audio320089.this.removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				alertBuilder.setCancelable(true);
				alertBuilder.setView(this.trackInfoView);
				alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Audio320089.this.showingTrackInfo = false;
					}
				});
				alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio320089.this.showingTrackInfo = false;
					}
				});
				dialog = alertBuilder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For dialog 2, each of artist, album, year, stream info and
	 * description shows its heading, line and text only when its string is non-empty, and the
	 * title falls back to track_has_no_title. For dialog 3 it starts the fetch, so each opening
	 * starts a new task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText.setText(this.trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(this.trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the saved scroll position once the text is laid out
							final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, Audio320089.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				AudioItem audioItem = this.gettingTrackItem;
				if (audioItem != null) {
					// Live streams are queried with ShoutcastInfoTask. Assets and other files go
					// through the metadata tasks further down.
					if (audioItem.type.isLiveStream()) {
						String streamUrl = audioItem.url;
						// A live stream whose URL equals lastBadStreamUrl skips the network fetch and
						// shows the basic info right away. A null URL counts as not new.
						if (isNewStatusUrl(streamUrl)) {
							this.gettingTrackItem = audioItem;
							Audio320089StreamInfoListener callback = new Audio320089StreamInfoListener(
								this,
								audioItem
							);
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							this.trackInfoTask = task;
							task.execute(new String[] { streamUrl });
						} else {
							// DownloadResult.none() makes showTrackInfo show only the item's title
							// and description.
							DownloadResult result = DownloadResult.none();
							Audio320089.this.showTrackInfo(audioItem, result);
						}
					} else {
						this.gettingTrackItem = audioItem;
						Audio320089TrackInfoCallback callback = new Audio320089TrackInfoCallback(
							this,
							audioItem
						);
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							this.trackInfoTask = task;
							try {
								String assetName = audioItem.url;
								String assetFolder = this.playlist.folder;
								// A non-empty playlist folder is prefixed, so folder tracks and
								// URL a.mp3 open tracks/a.mp3. A null or empty folder opens the
								// URL as given.
								if (assetFolder != null && !("".equals(assetFolder))) {
									assetName = assetFolder + "/" + assetName;
								}
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException ioe) {
								ioe.printStackTrace();
								this.trackInfoTask = null;
								gettingTrackItem = null;
								if (Audio320089.this.handler != null) {
									Audio320089.this.handler.post(new Audio320089BasicInfoRunnable(
										this,
										audioItem
									));
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(callback);
							this.trackInfoTask = task;
							task.execute(new String[] { audioItem.url });
						}
					}
				} else {
					if (Audio320089.this.handler != null) {
						// With no item to fetch, a failure runnable is posted instead.
						Audio320089.this.handler.post(new Audio320089InfoFailedRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Clears the fetch fields at once, then finishes on the handler's thread: it closes the
	 * progress dialog, fills the info fields and opens dialog 2. With a real result, the title
	 * gains the stream's song after a blank line (Station plus Song becomes Station, a blank line,
	 * then Song), and the stream block lists status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are set empty so those sections hide.
	 */
	void showTrackInfo(AudioItem item, DownloadResult result) {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
		if (Audio320089.this.handler != null) {
			final DownloadResult finalResult = result;
			final AudioItem finalItem = item;
			Audio320089.this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio320089.this.removeDialog(3);
					if (finalResult != null && finalResult != DownloadResult.none()) {
						String newLine = System.getProperty("line.separator");
						if (finalResult.getSongTitle().length() > 0) {
							Audio320089.this.trackInfoTitle = finalItem.title + newLine + newLine + finalResult.getSongTitle();
						} else {
							Audio320089.this.trackInfoTitle = finalItem.title;
						}
						StringBuilder builder = new StringBuilder();
						builder.append((finalResult.online != 0 ? Audio320089.this.getString(R.string.metadata_status_online) : Audio320089.this.getString(R.string.metadata_status_offline)));
						builder.append(newLine);
						builder.append(Audio320089.this.getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.uniqueListeners));
						builder.append(newLine);
						builder.append(Audio320089.this.getString(R.string.metadata_peak_listeners, finalResult.peakListeners));
						builder.append(newLine);
						builder.append(Audio320089.this.getString(R.string.metadata_max_listeners, finalResult.maxListeners));
						builder.append(newLine);
						builder.append(Audio320089.this.getString(R.string.metadata_bitrate, finalResult.bitrate));
						Audio320089.this.trackInfoShoutcast = builder.toString();
					} else {
						Audio320089.this.trackInfoTitle = finalItem.title;
						Audio320089.this.trackInfoShoutcast = "";
					}
					Audio320089.this.trackInfoArtist = "";
					Audio320089.this.trackInfoAlbum = "";
					Audio320089.this.trackInfoYear = "";
					Audio320089.this.trackInfoDescription = finalItem.description;
					Audio320089.this.trackInfoScrollY = 0;
					Audio320089.this.showingTrackInfo = true;
					Audio320089.this.showDialog(2);
					Audio320089.this.isNewStatusUrl(finalItem.url);
				}
			});
		}
	}

	/**
	 * The fetch is over: forget the task and the item it was for.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
		this.gettingTrackItem = null;
	}

	/**
	 * New info always opens at the top; the dialog's views take the fields in onPrepareDialog.
	 */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Redraws the track rows.
	 */
	void refreshRingtoneViews() {
		if (this.recyclerView != null && this.recyclerView.getAdapter() != null) {
			this.recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * lastBadStreamUrl starts as null, so before it is set any non-null URL counts as new.
	 */
	private boolean isNewStatusUrl(String url) {
		return url != null && !url.equals(this.lastBadStreamUrl);
	}

	private boolean isCachedFileAvailable(String url) {
		// True only with a bound cache service, a non-empty URL, and an existing file at the path
		// the service gives for that URL.
		return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item stays
	 * only when needRefreshAction is set, and a progress request made before the menu existed is
	 * replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running info task and drops the service reference; the task's item is forgotten
	 * too.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.share:
				StringBuilder builder = new StringBuilder();
				// Share text, in order of preference: the service's now-playing text (unless empty
				// or no_track) plus a shareable URL after a space; otherwise the badge of this
				// list's current item; otherwise listening_to with the default share title.
				if (this.audioService != null && this.audioService.hasActiveTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						String message = getString(R.string.listening_to, nowPlaying);
						builder.append(message);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (builder.length() > 0) {
							builder.append(" ");
						}
						builder.append(currentItem.url);
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					String badge = buildNowPlayingText(this.playlist.getCurrentItem());
					builder.append(badge);
				}
				if (builder.length() == 0) {
					String message = getString(R.string.listening_to, AppUtils.getDefaultShareTitle(this, this.regionCode));
					builder.append(message);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle entries do not set handled, so super also receives them. The repeat
			// entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopActionName(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback index every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	/**
	 * Each time the menu opens, the submenu entry matching the stored shuffle and repeat modes is
	 * checked. An unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = null;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = null;
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						subItem = subMenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						subItem = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						subItem = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						subItem = subMenu.findItem(R.id.repeat_mode_off);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones setSoundWithPermission passes. A grant sets the sound for
	 * pendingTrackIndex. The pending pair is cleared after every code, including ones handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The request code (1, 2 or 3) is what selects ringtone, notification or
					// alarm.
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable lists: after refreshing ads, the manager's stored status decides what
	 * happens. EXPANDED expands again, SAVED reloads with a 24-hour max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio320089_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause sets it back to
		// false.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The scroll offset is read from the live dialog only while it is showing. Otherwise no
		// offset is written, and onCreate falls back to 0.
		super.onSaveInstanceState(outState);
		if (this.gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player type, binds to AudioService once (guarded by both flags), and registers the
	 * three receivers. onStop sets each receiver to null, so every start registers a new set. The
	 * seek bar is refreshed last.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent startIntent = new Intent("net.fentedor.mlheroringtones.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
				// BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
				// then finishes the setup.
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.fentedor.mlheroringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.fentedor.mlheroringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			// The list is saved only when the manager is not already saving or expanding it.
			boolean saving = Audio320089_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (this.cacheRefreshTask != null) {
			this.cacheRefreshTask.cancel(true);
			this.cacheRefreshTask = null;
		}
		// serviceBinding is reset with serviceBound so the next onStart binds again. A bind that is
		// still connecting, or whose service disconnected, is unbound too.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Clearing the cached views makes the next lookup find them again. A null titleView also
		// makes updateSeekBar re-read the now-playing text when it next finds an active track.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint () {
		// Not processed
	}

	/**
	 * Maps a RingtoneManager type to its label string. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and telephony or a type other than ringtone. Each failure shows a toast. On
	 * success, SetRingtoneService receives the item, the playlist folder and the type, and reports
	 * back through the actions SetRingtoneReceiver listens for.
	 */
	private void setAsSound(int index, int soundType) {
		String state = android.os.Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String soundTypeName = this.getSoundTypeName(soundType);
			String errorText = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast textToast = Toast.makeText(this, errorText, Toast.LENGTH_LONG);
			textToast.show();
		} else {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				boolean validIndex = this.playlist.isValidIndex(index);
				if (validIndex) {
					audioItem = this.playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String soundTypeName = this.getSoundTypeName(soundType);
						String errorText = getString(R.string.unable_to_set_live_stream, soundTypeName);
						Toast textToast = Toast.makeText(this, errorText, Toast.LENGTH_LONG);
						textToast.show();
					} else if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_TYPE", soundType);
						// call set ringtone service
						startService(setRingtoneIntent);
					} else {
						Toast textToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						textToast.show();
					}
				} else {
					Toast textToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					textToast.show();
				}
			} else {
				Toast textToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				textToast.show();
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON file if it is no older than maxAge. The answer comes
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent managerIntent = new Intent("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.LOAD", null, this, Audio320089_PlaylistManager.class);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320089_playlist.json");
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	private void savePlaylist() {
		Intent managerIntent = new Intent("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.SAVE", null, this, Audio320089_PlaylistManager.class);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320089_playlist.json");
		// The list to save goes through the manager's static current-playlist slot, so it must be
		// set before the service starts.
		Audio320089_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(managerIntent);
	}

	/**
	 * Publishes an empty proxy list carrying this screen's id and modes, then gives the manager
	 * the resource array ids to expand from, with a request to save afterwards. The result arrives
	 * as PLAYLIST_EXPANDED; the refresh progress shows until then.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent("net.fentedor.mlheroringtones.Audio320089.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio320089_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio320089/playlist_801358_417767_320089";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClass = getClass().getName();
		Playlist playlistProxy = playlistBuilder.build();
		Audio320089_PlaylistManager.setCurrentPlaylist(playlistProxy);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320089_track_files);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320089_track_titles);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320089_track_descriptions);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320089_track_types);
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320089_playlist.json");
		managerIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		showRefreshItem();
	}

	/**
	 * The list's current index is set first, and the adapter's item at that index decides whether
	 * anything plays. The service receives this list with auto-start off and a play intent for the
	 * index. If it is not bound yet, the same intent is used to bind.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null) {
			// Play The Track At This Position
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.queuePosition = 0;
				this.audioService.setAutoStart(false);
				Intent playIntent = new Intent(this.audioService.getPlayActionName(), null, this, this.audioService.getClass());
				playIntent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", index);
				startService(playIntent);
				// A null titleView makes the next updateSeekBar fetch the now-playing text for the
				// new track.
				titleView = null; // Force text view lookup
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					this.updateSeekBar();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text still survives
		// recreation.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private void setTimeTotal(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setTimeCurrent(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * Looks the bar up again on every call. The bar is enabled only while the service is on this
	 * list. With an active track: the maximum is the duration, the title is set if titleView is
	 * null, position and total labels are set (-1 shows 0:00), and progressUpdater is scheduled if
	 * playing. The play and pause buttons follow.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasActiveTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// Update track title
					if (this.titleView == null) {
						String nowPlaying = this.audioService.getNowPlayingText();
						this.setTrackTitle(nowPlaying);
					}
					// Set position
					int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setTimeCurrent(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTimeTotal(TimeFormatter.format(duration));
					} else {
						this.setTimeTotal("0:00");
					}
					// Start updating seek bar
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// A new listener replaces the old one on each call. A user drag seeks the service
				// only while it is on this list, but the label always follows the drag.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (Audio320089.this.audioService != null) {
								if (Audio320089.this.isPlayingCurrentPlaylist()) {
									Audio320089.this.audioService.seekTo(progress);
								}
								Audio320089.this.setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * A title with extras reads, for example, "Song (Artist, Album)", or "Song (Album)" without an
	 * artist. A shareable URL is added after a space. With no title the URL alone is used. The
	 * result is wrapped in listening_to, or empty when there is nothing to describe.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String badge = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artistName = audioItem.artist;
				String albumName = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The year comes last: title Song, no artist, album A and year Y give Song (A, Y),
				// and a year alone gives Song (Y).
				if (hasArtist || hasAlbum || hasYear) {
					badge += trackTitle + " (";
					if (hasArtist) {
						badge += artistName;
						if (hasAlbum) {
							badge += ", " + albumName;
						}
						if (hasYear) {
							badge += ", " + year;
						}
					} else if (hasAlbum) {
						badge += albumName;
						if (hasYear) {
							badge += ", " + year;
						}
					} else if (hasYear) {
						badge += year;
					}
					badge += ")";
				} else {
					badge = trackTitle;
				}
				if (audioItem.hasShareableUrl()) {
					if (badge.length() > 0) {
						badge += " ";
					}
					badge += audioItem.url;
				}
			} else {
				String fileName = audioItem.url;
				if (fileName != null && fileName.length() > 0) {
					badge = audioItem.url;
				} else {
					badge = "";
				}
			}
		}
		return badge.length() > 0 ? getString(R.string.listening_to, badge) : "";
	}

	/**
	 * Lower-cases the topic type, giving audio_event.
	 */
	private static String getEventName() {
		String eventTopicType = "Audio";
		String eventName = eventTopicType.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * SHUFFLE only tints the button with activeColor. SEQUENTIAL and any other value reset the
	 * shuffle icon and tint it with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates this list and the service's list, then the indicator, the PLAYLIST_MODE preference
	 * and the toast. When the service holds this same list object it was already shuffled above,
	 * and the second shuffle runs only if hasSameOrder says the two orders differ, or if there is
	 * no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist syncList = null;
		if (this.audioService != null) {
			syncList = this.audioService.getPlaylist();
		}
		if (syncList != null) {
			syncList.shuffleMode = shuffleMode;
			boolean shuffleAllowed = (shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist == null || !syncList.hasSameOrder(this.playlist));
			if (shuffleAllowed) {
				syncList.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS applies two colour filters in a row,
	 * and the second replaces the first, so the icon ends up tinted activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applied in order to the service, the local list, the indicator and the REPEAT_MODE
	 * preference, followed by the toast. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service is on this list, so exactly one of the two
		// buttons is visible.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		// Buttons
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service's list matches this one, whatever the playback state. False
	 * without a service or a playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (this.audioService != null && this.playlist != null) {
			playing = this.playlist.matches(this.audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * The pair is kept so onActivityResult can retry once the system settings screen returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		String requestText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface alertDialog, int buttonType) {
				switch (buttonType) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package. The result
						// returns to onActivityResult with code 50. Negative or cancel clears the
						// pending pair.
						String packageName = "net.fentedor.mlheroringtones";
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:" +  packageName));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio320089.this.pendingRequestCode = -1;
						Audio320089.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface alertDialog) {
				Audio320089.this.pendingRequestCode = -1;
				Audio320089.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) there is no runtime check, so writing is reported as allowed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm). Both values are
	 * stored first so the permission callbacks can finish the job later.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String requestText = getString(R.string.file_save_permission_request);
				showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface alertDialog, int buttonType) {
						switch (buttonType) {
							case DialogInterface.BUTTON_POSITIVE:
								// Asks with the stored pending code so onRequestPermissionsResult
								// can map it back to ringtone, notification or alarm.
								ActivityCompat.requestPermissions(Audio320089.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio320089.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio320089.this.pendingRequestCode = -1;
								Audio320089.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface alertDialog) {
						Audio320089.this.pendingRequestCode = -1;
						Audio320089.this.pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
				// onRequestPermissionResult will reset pendingRequestCode and pendingTrackIndex
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// An unknown code sets nothing, but the pending pair is still cleared below.
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * One listener serves both buttons and tells them apart by the button type, while back or
	 * outside-touch cancellation goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClick, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, buttonClick);
		alertBuilder.setNegativeButton(android.R.string.cancel, buttonClick);
		alertBuilder.setOnCancelListener(cancelListener);
		Dialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	/**
	 * A single Toast is reused with new text, so a quick series of messages replaces the shown
	 * text instead of queueing. Empty or null text is skipped.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows its progress. Before the menu exists, the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * The pending request is cleared even when there is no menu item yet.
	 */
	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Reconciles cache entries with disk files and playback on a background thread and reports
	 * whether anything changed; onPostExecute then redraws the rows. The activity field must be
	 * set before execute, because doInBackground dereferences it first.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio320089 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With a service: cached entries lose their loaded flag when the file is gone or
				// caching is off; QUEUED entries download when auto-download is on; PLAYING or
				// STREAMING entries that are not the current track become STOPPED; and the current
				// track on this list becomes STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null) {
					boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, playingList is false, so no entry
					// receives a playing state.
					AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Checking isCancelled on each pass lets the cancel in onStop end the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// Drop cache entries whose file is gone or caching is off
								if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setLoaded(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingList && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the loaded-flag check runs.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setLoaded(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			// The flag is boxed for AsyncTask's untyped result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
			// it is.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
