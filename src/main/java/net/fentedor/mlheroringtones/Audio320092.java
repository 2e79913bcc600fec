/*
 * Shows a list of audio tracks and drives an AudioService that plays them, mirroring the service's
 * state in a seek bar, play/pause buttons, a blinking current time and shuffle/repeat icons.
 * onCreate builds the playlist straight from resource arrays, or asks the
 * Audio320092_PlaylistManager service to load or expand it; the answer comes back as broadcasts to
 * PlaylistManagerReceiver. onStart binds AudioService and registers three receivers. onStop may
 * save the playlist, then unbinds and unregisters them, so service broadcasts reach the controls
 * only between those two calls. Each track row's context menu carries its position as item id and
 * its action as group id, and onContextItemSelected dispatches on that group: play, cache, track
 * info, share, or set as ringtone, notification or alarm sound after permission checks. Shuffle
 * and repeat modes are kept in shared preferences and pushed into both the local playlist and the
 * service's playlist.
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
 * The activity is the click listener for its own control buttons and the adapter's item and
 * context menu listener, so PlaylistAdapter calls back into onTrackSelected and onCreateTrackMenu.
 */
public class Audio320092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track info dialog (id 2) is open. It is saved in the bundle so
	 * onPrepareDialog refills the dialog after recreation, and the dialog's OK button and cancel
	 * listener clear it.
	 */
	boolean showingTrackInfo;

	private static boolean sFirstRun = true;
	/**
	 * Static, so all instances share it; in this class it is read only by isParentReachable to
	 * test the theme.
	 */
	private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * The playlist shown in the list. onServiceConnected can swap in the service's own instance,
	 * and PlaylistManagerReceiver replaces it with a loaded one, so code must not hold on to an
	 * old reference. It stays null until it is built or loaded.
	 */
	private Playlist playlist;
	/**
	 * Set when the bind connects and cleared only in onDestroy, not on disconnect or onStop.
	 * Clicks and broadcasts can arrive before the first bind completes, which is why nearly every
	 * use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection; until then cache actions fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheCallback cacheHelper;
	private Toast toast = null;
	/**
	 * -1 means not read yet; onCreate fills it from AppUtils, and the share actions pass it to
	 * getDefaultShareTitle.
	 */
	int regionCode = -1;
	/**
	 * Toolbar swatch color from onToolbarSwatchReady, painted behind the music controls.
	 */
	private int swatchColor;
	/**
	 * Tint for active controls and time texts, and for the shuffle and repeat icons when their
	 * mode is on; applyThemeColors replaces the initial value.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors derives it
	 * from primaryColor.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * These flags gate the context menu entries in onCreateTrackMenu and the matching branches in
	 * onContextItemSelected; showShareIcon decides whether the share item stays in the options
	 * menu.
	 */
	private boolean showRingtoneAction = true;
	private boolean showNotificationAction = true;
	private boolean showAlarmAction = true;
	private boolean showShareAction = true;
	private boolean showShareIcon = true;

	/**
	 * True only when onCreate had no saved state. It allows one automatic playTrack(0), in
	 * onServiceConnected or refreshPlaylistView, whichever first sees both a playlist and a
	 * service, and both clear it afterwards.
	 */
	private boolean needsPlaylistLoad;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The refresh item found in onCreateOptionsMenu, or null when the menu has none.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Re-found by syncSeekBar and nulled in onStop, so it is null whenever the layout may have
	 * been rebuilt.
	 */
	private SeekBar seekBar;
	private boolean retainingInstance;

	/**
	 * The visibility the next blink tick will apply; it flips on each tick.
	 */
	private boolean blinkVisible;

	// handler for posting work to the main thread
	private final Handler handler = new Handler();
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved in
	 * the bundle and reapplied in onCreate, and the Stopped handling compares it with the no_track
	 * text.
	 */
	private String statusText;
	/**
	 * serviceBound is true only while the connection is live. serviceBindRequested is set when
	 * bindService is called and stays set after a disconnect, so onStart doesn't bind twice while
	 * onStop still unbinds.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Tracks the cache connection the same way serviceBound tracks the audio connection.
	 */
	private boolean cacheConnected;

	/**
	 * Created and registered in onStart, unregistered and nulled in onStop; the null checks keep
	 * each one from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Reconciles the two playlists when the service connects. A service with no playlist, or an
	 * empty one, is given ours. If the service already holds a playlist that matches ours, we
	 * take the service's instance, so the activity, adapter and service share one Playlist object.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; the cast assumes the
			// binding intent targets AudioService.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// Runs before the reconciliation below, so the bar reflects whatever playlist the
			// service held at connect time; the receiver and later calls bring it up to date.
			syncSeekBar();

			// The service reports a paused track of this playlist, so the current time starts
			// blinking right away.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// if music is paused, blink the current time
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// A service with nothing to play takes our playlist at queue position 0, with
					// auto start off, so binding alone never starts playback.
					audioService.setPlaylist(playlist);
					audioService.queuePosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					// Sharing the service's instance means changes the service makes, such as its
					// current index, show up directly in the list.
					playlist = currentPlaylist;
					audioService.queuePosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(currentPlaylist);
					}
				}

				// On a fresh start, track 0 plays once the service connects, if it is stopped or
				// paused on a different playlist. The flag is cleared so later reconnects don't
				// restart playback.
				if (needsPlaylistLoad) {
					// Example: the service is paused on another screen's playlist, so
					// isPlayingPlaylist is false and track 0 of this list starts. If it is paused
					// on this same playlist, that session is left alone.
					if (audioService.isIdle() || (audioService.isPaused() && !isPlayingPlaylist())) {
						playTrack(0);
					}
					needsPlaylistLoad = false;
				}
			}

			// Both icons are redrawn from the preference values, not from the service, so they
			// match what the menu shows.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays true, so onStart won't bind again on top of the pending
			// bind; onStop still unbinds it.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is asked to load its state from Audio320092_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheConnected = true;
			cacheService.loadCache("Audio320092_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its last reference; only the flag and the helper are cleared.
			cacheConnected = false;
			cacheHelper = null;
		}
	};
	/**
	 * The item whose info is being looked up. It is non-null from the track info menu action until
	 * the lookup finishes or is cancelled, and it is saved as a parcelable so a recreated activity
	 * restarts the lookup.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog for dialog 2, and saved and restored with
	 * the instance state so the dialog survives rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
	 * applied after the dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup task. It is cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared when a result is shown.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri for which isNewTrackInfo answers false, so no network lookup is started for it;
	 * volatile makes a write from any thread visible to the main thread that reads it.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * Whether the resource arrays call for an expandable playlist. It decides between
	 * manager-based loading and a direct build, and gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	// Blinker
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// This runnable will update the progress indicator and update the progress
	// text.
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 means the service has no position; the text then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the bar up again on each call, because onStop nulls it. With this playlist in the
	 * service, it sets max to the track duration, fills the current and total times, starts the
	 * updater when playing, attaches the drag listener and updates the buttons. Otherwise the bar
	 * is only disabled.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasActiveTrack()) {
					seekBar.setMax(audioService.getDuration());
					// playTrack and onStop null trackTitleView, so after a new play request the
					// title is refilled from the service's now playing text.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00 rather than a formatted negative time.
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// A bound playlist with no active track shows an empty bar but stays enabled.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags (fromUser) seek the service. Programmatic
						// setProgress calls from the updater and the broadcasts don't feed back
						// into seekTo.
						if (fromUser && audioService != null) {
							// The time text follows the drag even when this playlist is not in the
							// service, but only a matching playlist seeks.
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Runs on every sync so the button state catches up with playback that changed
				// while the activity was stopped.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "Band", empty album
	 * and year "1999" give "Song (Band, 1999)". A shareable item then gets " " plus its uri. An empty
	 * title falls back to the uri alone, with no details. A null item, or one with neither title
	 * nor uri, gives an empty text.
	 * The result is always wrapped in R.string.listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			description = audioItem.title;
			if (description != null && description.length() > 0) {
				// append the non-empty details in parentheses, separated by commas
				String[] parts = {
						audioItem.artist,
						audioItem.album,
						audioItem.year };

				// A detail counts only when it is non-null and non-empty, and these flags decide
				// where the ", " separators go.
				boolean hasArtist = parts[0] != null && parts[0].length() > 0;
				boolean hasAlbum = parts[1] != null && parts[1].length() > 0;
				boolean hasYear = parts[2] != null && parts[2].length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder(description + " (");
					if (hasArtist) {
						builder.append(parts[0]);
						if (hasAlbum) {
							builder.append(", ").append(parts[1]);
						}
						if (hasYear) {
							builder.append(", ").append(parts[2]);
						}
					} else if (hasAlbum) {
						builder.append(parts[1]);
						if (hasYear) {
							builder.append(", ").append(parts[2]);
						}
					} else if (hasYear) {
						builder.append(parts[2]);
					}
					builder.append(")");
					description = builder.toString();
				}

				// The url goes after the details, separated by a space; an item that isn't
				// shareable contributes only its text.
				if (audioItem.hasShareableUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.url;
				}
			} else {
				// Without a title the bare uri is used, and the shareable check is skipped.
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					description = audioItem.url;
				} else {
					description = "";
				}
			}
		}

		// An empty description stays empty and is not wrapped, so callers can test its length and
		// fall back to the app's share title.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the context menu
	 * groups. The pending fields keep the request so a permission answer can resume it; they are
	 * cleared on refusal, on dismissal or once the set has started.
	 */
	private void setTrackSound(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the user sees the explanation first. Only OK asks the
			// system, passing pendingRequestCode, so onRequestPermissionsResult gets the same
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio320092.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The answer arrives in onRequestPermissionsResult under this same request code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Storage is already writable. pendingTrackIndex was set from trackIndex above, and a
			// code other than 1 to 3 starts nothing.
			switch (requestCode) {
				case 1:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read Audio320092_playlist.json, passing the caller's
	 * maximum age in milliseconds. onCreate passes 0 when the info dialog is showing or a lookup
	 * is pending, otherwise 86400000 (24 hours). The answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.LOAD", null, this, Audio320092_PlaylistManager.class);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320092_playlist.json");
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the separate
	 * cancel listener covers a dialog dismissed without pressing a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Posts its work to the main-thread handler, so a lookup callback can call it from any thread.
	 * It clears the lookup state at once, then on the main thread drops progress dialog 3, fills
	 * the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// DownloadResult.none() is compared by identity, so only that shared instance
					// or null means no stream data.
					if (downloadResult == null || downloadResult == DownloadResult.none()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						// Example: item "Radio" with song title "Tune" gives "Radio", two line
						// separators, then "Tune".
						if (downloadResult.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum, then bitrate, each from its string resource.
						trackInfoShoutcast = (downloadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
								getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, downloadResult.bitrate);
					}

					// These three are set empty on this path, so onPrepareDialog hides the artist,
					// album and year rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(audioItem.url);
				}
			});
		}
	}

	/**
	 * The lookup is over: forget the task and the item it was for.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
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
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Updates the shuffle indicator icon and caption with the given shuffle mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps whatever drawable is set and only tints it with primaryColor; the other
		// modes reset the shuffle drawable and tint it with secondaryColor.
		final ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which after
	 * onServiceConnected may be the same object. The result is stored in preferences, and a toast
	 * is shown when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the local shuffle already gave the service's playlist the same order, for
				// instance because both are one instance, it is not shuffled a second time, so the
				// list and the playback order agree.
				if ((playlist == null) || (!currentPlaylist.hasSameOrder(playlist))) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// save the new shuffle mode
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the repeat indicator icon and caption with the given repeat mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
		// primaryColor, OFF with secondaryColor.
		final ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told first, then the local playlist, then the preferences, the same order of
	 * sources that getRepeatMode consults.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save the new repeat mode
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Shows exactly one of play and pause. The service's playing flag counts only when it is
	 * playing this playlist, so playback of another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneAction && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationAction) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmAction) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareAction) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * One Toast instance is kept and its text replaced, so repeated messages reuse the same toast;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request, then offers the system screen that grants this package
	 * write-settings access, opened with request code 50. onActivityResult checks canWriteSettings
	 * and resumes through setTrackSound; declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.fentedor.mlheroringtones"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * A null uri never counts as new. A uri equal to lastBadStreamUrl doesn't either.
	 */
	private boolean isNewTrackInfo(String metadataUrl) {
		// Example: with lastBadStreamUrl null, any non-null uri counts as new.
		return metadataUrl != null && !metadataUrl.equals(lastBadStreamUrl);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws.
	 */
	private String getTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * -1 means no text color was supplied, so primaryColor comes from the toolbar theme's style,
	 * or keeps its old value when the theme has no toolbar_theme attribute. secondaryColor starts
	 * equal to primary and is derived from it when the theme exists. Play, pause, prev, next,
	 * title and times get primary; shuffle and repeat get secondary.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int appThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (appThemeId != 0) {
				Context toolbarContext = ThemeUtils.loadStyle(this, appThemeId);
				primaryColor = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int appThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (appThemeId != 0) {
			Context toolbarContext = ThemeUtils.loadStyle(this, appThemeId);
			secondaryColor = ThemeUtils.getSecondaryColor(toolbarContext, primaryColor);
		}

		ImageView playIcon = (ImageView)this.findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(primaryColor);
		}
		TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index with a non-null
	 * item, not a live stream, and for ringtones a telephony device. Each failure shows a long
	 * toast. When all pass, the item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void startSetRingtone(final int trackIndex, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Audio320092.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// ringtones can't be set on devices without telephony
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio320092.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(Audio320092.this, SetRingtoneService.class);
							serviceIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
							serviceIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(Audio320092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio320092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio320092.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Marks the row current, hands the whole playlist to the service, and sends the play action
	 * with the index through startService, so playback continues after unbinding. Nothing is sent
	 * when the adapter has no item at the index or audioService is still null.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (audioItem != null) {
			// start playback of the selected track in the service
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queuePosition = 0;
				audioService.setAutoStart(false);

				Intent serviceIntent = new Intent(audioService.getPlayActionName(), null, Audio320092.this, audioService.getClass());
				serviceIntent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Clearing the cached title view makes the next syncSeekBar refill the title from
				// the service.
				trackTitleView = null;
				// If the bind dropped, it is requested again with the play intent;
				// onServiceConnected then runs syncSeekBar.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					syncSeekBar();
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrack(position);
			String analyticsEvent = getAnalyticsEventName();
			String analyticsTitle = getActivityTitleForAnalytics();
		}
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio320092_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets the current track title text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * The builder is handed over through the static setCurrentPlaylist before the service starts. The
	 * result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 * SAVE_AFTER_EXPANDING has the manager save the result, which is why the EXPANDED branch
	 * doesn't call savePlaylist.
	 */
	private void expandPlaylist() {
		// Asks the playlist manager to expand the playlist; the result arrives as a broadcast.
		Intent serviceIntent = new Intent("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio320092_PlaylistManager.class);
		// The builder carries only id, modes from preferences and owner class; the manager takes
		// the track data from the four resource arrays named in the extras.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio320092/playlist_801358_417767_320092";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		// The static slot must be filled before startService, because the manager reads the
		// builder's result from there rather than from the intent.
		Audio320092_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio320092_track_files);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio320092_track_titles);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio320092_track_descriptions);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio320092_track_types);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320092_playlist.json");
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast whose status
		// is ERROR_EXPANDING, stops it.
		startRefreshAnimation();
	}

	/**
	 * Every broadcast is ignored unless this playlist matches the service's, so playback started
	 * from another screen never drives these controls. STATE_CHANGED updates the buttons, blinker
	 * and seek bar and redraws the rows; the other actions update the position or the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("net.fentedor.mlheroringtones.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("net.fentedor.mlheroringtones.extra.STATE");
					int playerType = intent.getIntExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no known state, so
					// the service must send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						case Paused:
							updatePlayPauseButtons(false);
							if (titleBlinker != null) {
								titleBlinker.start();
							}
							break;

						case Playing:
							syncSeekBar();
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null) {
								// stop blinking and keep the current time visible
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// A new track is starting: the title comes from the service, pause shows,
						// the blinker stops, and progress resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null) {
								// stop blinking and keep the current time visible
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;

						// The bar is looked up here because a stop can arrive before syncSeekBar
						// has found it.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (titleBlinker != null && currentTimeView != null) {
								// stop blinking and keep the current time visible
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					// Rows are redrawn so their per-track play state follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("net.fentedor.mlheroringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("net.fentedor.mlheroringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("net.fentedor.mlheroringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("net.fentedor.mlheroringtones.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. Otherwise, while stopped, a title
					// other than no_track is replaced by "", so a stale title doesn't come back.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("net.fentedor.mlheroringtones.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("net.fentedor.mlheroringtones.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("net.fentedor.mlheroringtones.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	/**
	 * Handles the responses from the playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before updatePlaylist replaces the field, so it compares the service's
				// playlist with the old local one; a service with no playlist also counts.
				boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320092_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					updatePlaylist(repeatMode, shuffleMode, loadedPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back right away through the manager.
					savePlaylist();
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.queuePosition = 0;
					}
					syncSeekBar();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio320092_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					updatePlaylist(repeatMode, shuffleMode, loadedPlaylist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.queuePosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a status name it doesn't know; only ERROR_EXPANDING is
					// acted on, and other statuses leave the spinner alone.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}

		/**
		 * Merges a freshly loaded playlist into this activity and the service. Repeat and shuffle
		 * come from the saved preferences, not from the loaded file. If the service holds a
		 * playlist that is neither identical to nor matches the new one, the method returns early: the
		 * service keeps its own playlist and is not handed this one.
		 */
		private void updatePlaylist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode, Playlist loadedPlaylist) {
			playlist = loadedPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			if (audioService != null && playlist != null) {
				Playlist previousPlaylist = audioService.getPlaylist();
				if (previousPlaylist != null) {
					Playlist.syncState();
					if (!previousPlaylist.isIdentical(playlist)) {
						if (!previousPlaylist.matches(playlist)) {
							return;
						}
						// keep the playing track selected in the new playlist
						int currentIndex = previousPlaylist.getCurrentIndex();
						// The service's old current index is trusted only if it still points at
						// the item the service is playing. Otherwise that item is looked up in the
						// new playlist, first as an item, then by url; -1 means it was not found.
						if (currentIndex == -1 || !AudioItem.isSameItem(previousPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
							AudioItem previousAudioItem = audioService.getCurrentItem();
							if (previousAudioItem != null) {
								currentIndex = playlist.indexOfItem(previousAudioItem);
								if (currentIndex == -1) {
									currentIndex = playlist.indexOfUrl(previousAudioItem.url);
								}
							} else {
								currentIndex = -1;
							}
						}
						// An index that isn't valid leaves the new playlist's own current index
						// untouched.
						if (playlist.isValidIndex(currentIndex)) {
							playlist.setCurrentIndex(currentIndex);
						}
					}
					// Copies the service's playback state into the new playlist before the service
					// is given it.
					playlist.playerState = audioService.getPlaybackState();
				}
				audioService.setPlaylist(playlist);
				audioService.queuePosition = 0;
			}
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only under a theme with "material".
		return activityHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettings uses. If access was granted and a request is
		// pending, setTrackSound runs it, and may still ask for the storage permission; otherwise
		// the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the playlist to the service and plays the playlist's current
					// index, or 0 when there is no playlist, with player type 0.
					audioService.setPlaylist(playlist);
					audioService.queuePosition = 0;

					Intent intent = new Intent(audioService.getPlayActionName(), null, Audio320092.this, audioService.getClass());
					intent.putExtra("net.fentedor.mlheroringtones.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
					String analyticsEvent = getAnalyticsEventName();
					String analyticsTitle = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseActionName(), null, Audio320092.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopActionName(), null, Audio320092.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With this playlist in the service, the service moves to the previous track.
				// Otherwise only the local selection moves and the rows redraw; nothing starts
				// playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousActionName(), null, Audio320092.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.movePrevious();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio320092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextActionName(), null, Audio320092.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL is passed as the reason for the move, the same as a user skip.
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio320092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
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
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id is the action, as set in
	 * onCreateTrackMenu. An item id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean eventHandled = false;

		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Groups 14 and 15 both play the chosen row.
				case 14:
					playTrack(trackIndex);
					String analyticsEvent = getAnalyticsEventName();
					String analyticsTitle = getActivityTitleForAnalytics();
					eventHandled = true;
					break;

				case 15:
					playTrack(trackIndex);
					analyticsEvent = getAnalyticsEventName();
					analyticsTitle = getActivityTitleForAnalytics();
					eventHandled = true;
					break;

				// Downloads a downloadable, non-live track. Without a bound cache service the same
				// request goes to AudioCacheService as an intent; group 11's AUTOPLAY extra is
				// true and group 12's is false, matching the third download argument.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", true);
								startService(intent);
							}
							analyticsEvent = getAnalyticsEventName();
							analyticsTitle = getActivityTitleForAnalytics();
						}
					}
					eventHandled = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								intent.putExtra("net.fentedor.mlheroringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					eventHandled = true;
					break;

				// Cancelling a download needs a bound cache service; there is no intent fallback.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					eventHandled = true;
					break;

				// Deletes the cached copy, through the bound cache service or, failing that, a
				// DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(audioItem.url);
							} else {
								Intent intent = new Intent("net.fentedor.mlheroringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.fentedor.mlheroringtones.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					eventHandled = true;
					break;

				// Groups 16 to 18 act only on the current track of a playlist that matches the
				// service's. Otherwise pause, stop and seek would hit a different track.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.queuePosition = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseActionName(), null, Audio320092.this, audioService.getClass());
							startService(intent);
						}
					}
					eventHandled = true;
					break;

				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.queuePosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopActionName(), null, Audio320092.this, audioService.getClass());
							startService(intent);
						}
					}
					eventHandled = true;
					break;

				case 18:
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.queuePosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							// Seeks to the start and resets the stored cache index to 0. On a row
							// other than the playing one, only the cache index is reset, and only
							// when the cache service is bound.
							if (cacheService != null) {
								cacheService.setIndex(playlist.getUrl(trackIndex), 0);
							}
							eventHandled = true;
						} else if (cacheService != null) {
							cacheService.setIndex(playlist.getUrl(trackIndex), 0);
							eventHandled = true;
						}

						// update list view to display asynchronous iconView changes
						if (eventHandled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					eventHandled = true;
					break;

				// Shares the row's text built by describeTrack, falling back to "listening to"
				// with the app's share title when it is empty.
				case 4:
					if (showShareAction) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								// share the track description as plain text
								Intent intent = null;
								String description = describeTrack(audioItem);
								if (description.length() == 0) {
									String appName = AppUtils.getDefaultShareTitle(this, regionCode);
									description = getString(R.string.listening_to, appName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
								if (intent != null) {
									startActivity(intent);
								}
							} else {
								Toast.makeText(Audio320092.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio320092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					eventHandled = true;
					break;

				// Groups 1 to 3 lead to setTrackSound when settings are writable, otherwise to the
				// write-settings request, which resumes it later.
				case 1:
					if (showRingtoneAction) {
						if (canWriteSettings()) {
							setTrackSound(1, trackIndex);
						} else {
							requestWriteSettings(1, trackIndex);
						}
					}
					eventHandled = true;
					break;

				case 2:
					if (showNotificationAction) {
						if (canWriteSettings()) {
							setTrackSound(2, trackIndex);
						} else {
							requestWriteSettings(2, trackIndex);
						}
					}
					eventHandled = true;
					break;

				case 3:
					if (showAlarmAction) {
						if (canWriteSettings()) {
							setTrackSound(3, trackIndex);
						} else {
							requestWriteSettings(3, trackIndex);
						}
					}
					eventHandled = true;
					break;

				// Stores the item and shows progress dialog 3; onPrepareDialog then starts the
				// lookup for gettingTrackInfo.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					eventHandled = true;
					break;
			}
		}

		// Each known group reports the event as handled even when it did nothing, so only unknown
		// groups reach the superclass.
		if (!eventHandled) {
			eventHandled = super.onContextItemSelected(item);
		}

		return eventHandled;
	}

	private boolean canWriteSettings() {
		// Before Android M, write-settings access is not checked at runtime, so it counts as
		// granted.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio320092_activity_title);

		// set up music controls
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated layout root keeps its own id instead of taking a new one.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedLayout = viewStub.inflate();
			if (inflatedLayout == null) {
				// nothing was inflated, so hide the stub
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// initialize the region code
		if (regionCode == -1) {
			regionCode = AppUtils.getRegionCode(this);
		}

		// Set when the saved state held an unfinished lookup, so the playlist load below uses a
		// maximum age of 0.
		boolean hasPendingLookup = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one onSaveInstanceState writes.
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				hasPendingLookup = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may auto-play track 0; a recreated activity leaves playback as it
		// was.
		needsPlaylistLoad = savedInstanceState == null;

		// load the playlist
		if (!Audio320092_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio320092_track_types, R.array.Audio320092_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// showingTrackInfo or a restored lookup gives a maximum age of 0, otherwise
				// 86400000 ms (24 hours).
				loadPlaylist(showingTrackInfo || hasPendingLookup ? 0 : 86400000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio320092/playlist_801358_417767_320092";
				builder = builder.loadResources(this, R.array.Audio320092_track_files, R.array.Audio320092_track_titles, R.array.Audio320092_track_descriptions, R.array.Audio320092_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				// audioService is still null in a new instance, so refreshPlaylistView skips its
				// auto-play step and onServiceConnected handles it.
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation these flags were already restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio320092_track_types, R.array.Audio320092_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio320092_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// allow volume buttons to change the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize the ads
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the screen rotation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for theme colors until onToolbarSwatchReady supplies real ones.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
				android.support.v7.app.AlertDialog alertDialog = builder.create();
				dialog = alertDialog;
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts a running lookup and discards its
				// state; without a task it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// set up the share action
		if (showShareIcon) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needed; an animation asked for before the menu existed
		// starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		// The reference is dropped only here, so across onStop and onStart the activity keeps its
		// old service reference.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;

		switch (item.getItemId()) {
			case R.id.share:
				String description = "";
				// With an active track, the text is "listening to" plus the service's now playing
				// title, unless it is empty or equals no_track, then a space and the url when
				// shareable. Otherwise the playlist's current item is described.
				if (audioService != null && audioService.hasActiveTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUrl()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					String appName = AppUtils.getDefaultShareTitle(this, regionCode);
					description = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				eventHandled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView returns the list to
				// it after the expansion.
				savePosition();
				expandPlaylist();
				String analyticsEvent = getAnalyticsEventName();
				String analyticsTitle = getActivityTitleForAnalytics();
				eventHandled = true;
				break;

			case R.id.shuffle_mode_off:
				// These two leave eventHandled false, so the superclass also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes apply only when a playlist exists; without one the item falls
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					eventHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					eventHandled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audio320092.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				eventHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopActionName(), null, Audio320092.this, audioService.getClass());
					startService(intent2);
				}
				eventHandled = true;
				break;
		}

		if (!eventHandled) {
			eventHandled = super.onOptionsItemSelected(item);
		}

		return eventHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, player state and current track are written on every pause.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				TextView titleTextView;
				View headingLineView;
				TextView textTextView;
				// Fields are filled only while showingTrackInfo is set. Each of artist, album,
				// year, stream status and description shows its heading, line and text only when
				// its text is non-empty; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					headingLineView = trackInfoView.findViewById(R.id.artist_line);
					textTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoArtist);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					headingLineView = trackInfoView.findViewById(R.id.album_line);
					textTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoAlbum);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					headingLineView = trackInfoView.findViewById(R.id.year_line);
					textTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoYear);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoShoutcast);
							textTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					headingLineView = trackInfoView.findViewById(R.id.description_line);
					textTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textTextView != null) {
							textTextView.setText(trackInfoDescription);
							textTextView.setVisibility(View.VISIBLE);

							// restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textTextView != null) {
							textTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				if (gettingTrackInfo != null) {
					AudioItem audioItem = gettingTrackInfo;
					// Live streams go to ShoutcastInfoTask unless the uri equals lastBadStreamUrl,
					// which gets the title-only dialog at once.
					if (audioItem.type.isLiveStream()) {
						// A live stream whose uri equals lastBadStreamUrl gets no new lookup, only
						// the title-only dialog.
						if (isNewTrackInfo(audioItem.url)) {
							gettingTrackInfo = audioItem;
							Audio320092StreamInfoListener callback = new Audio320092StreamInfoListener(this, audioItem);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, DownloadResult.none());
						}
					} else {
						gettingTrackInfo = audioItem;
						Audio320092TrackInfoCallback callback = new Audio320092TrackInfoCallback(this, audioItem);
						// Assets are opened through the AssetManager; other items are read by
						// FileMetadataTask from their url.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String trackUrl = audioItem.url;
								String audioFolder = playlist != null ? playlist.folder : null;
								// Example: folder "tones" and url "a.mp3" open "tones/a.mp3"; a
								// null or empty folder opens the url as it is.
								if (audioFolder != null && !"".equals(audioFolder)) {
									trackUrl = audioFolder + "/" + trackUrl;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;
								if (handler != null) {
									handler.post(new Audio320092BasicInfoRunnable(this, audioItem));
								}
							}

						} else {
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{audioItem.url});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio320092InfoFailedRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				// The submenu's checked items follow the preferences, so the menu matches the
				// icons.
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setTrackSound; on a grant the stored track is set as that sound
		// type. The pending pair is cleared after every outcome, including codes passed to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads
		// with a 24 hour maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio320092_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		// Marks a configuration-change restart; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Written only when non-null, so onCreate's null check tells whether a lookup was
		// unfinished.
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live dialog only while it is showing; otherwise the earlier
		// value isn't saved again.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewLayout != null) {
				trackInfoScrollY = scrollViewLayout.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read the player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind happens once per start; the START action carries player type 0. The connection
		// callback then reconciles playlists.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("net.fentedor.mlheroringtones.audio.action.START", null, Audio320092.this, AudioService.class);
			serviceIntent.putExtra("net.fentedor.mlheroringtones.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.fentedor.mlheroringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService survives onStop, so after a restart the bar can sync from the old reference
		// before the new bind connects.
		syncSeekBar();
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the save request starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("net.fentedor.mlheroringtones.Audio320092.PlaylistManager.action.SAVE", null, this, Audio320092_PlaylistManager.class);
		serviceIntent.putExtra("net.fentedor.mlheroringtones.PlaylistManager.extra.FILENAME", "Audio320092_playlist.json");
		// Must be set before startService, because the manager takes the playlist from this static
		// slot.
		Audio320092_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio320092_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both flags are cleared together, so the next onStart binds again. A bind that is still
		// connecting, or whose service disconnected, is unbound too.
		if (serviceBound || serviceBindRequested) {
			// Unbinds when a bind was merely requested as well as when it is live, then clears
			// both flags so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no swatch color, in which case only the text colors are reapplied.
		if (primaryColor != -1) {
			swatchColor = primaryColor;

			// repaint the background of the music controls
			LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before the menu exists, the request is only recorded in startProgressWhenReady, which
	 * onCreateOptionsMenu checks and the bundle preserves.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The first call creates the adapter with this activity as its listeners; later calls only
	 * swap in the current playlist. The list then scrolls to the index savePosition stored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio320092);
				recyclerView.setAdapter(playlistAdapter);
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// As in onServiceConnected, track 0 plays on a fresh start only if the service is
			// stopped, or is paused on a different playlist, so a paused session of this same
			// playlist is left alone.
			if (needsPlaylistLoad && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean currentStateSame = playlist.matches(currentPlaylist);
				if (audioService.isIdle() || (audioService.isPaused() && !currentStateSame)) {
					playTrack(0);
				}
				needsPlaylistLoad = false;
			}
		}
	}

	/**
	 * Gets the current shuffle mode for the playlist.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The preference value takes precedence and defaults to SEQUENTIAL. The playlist, service
		// and default fallbacks run only if no preferences object is returned, and valueOf throws
		// on an unknown stored name.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String savedShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Gets the current repeat mode for the playlist.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: preferences with OFF as default, then playlist, service,
		// and OFF.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("net.fentedor.mlheroringtones.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as 0. Player state and current track
			// are saved alongside; only listIndex is read back in this class.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			int firstItem = (position == -1 ? 0 : position);
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * False until the service is bound. The check uses matches, not instance identity.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Its activity field must be set before execute. In the background it walks every playlist
	 * item: it marks cached entries whose file is gone as not loaded, starts queued downloads when
	 * auto-download is on, resets PLAYING and STREAMING on tracks other than the active one to
	 * STOPPED, and copies the service's state onto the current track. It returns whether anything
	 * changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio320092 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// With isCacheEnabled false, isLocalFileCached stays false, so every entry marked
				// cached is set not loaded.
				boolean autoUncache = CachePreferences.isCacheEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist isn't in the service, the placeholder item from
					// AudioItem.empty() stands in for the current item.
					AudioItem current = (isActive ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel ends it between
					// items.
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String audioUri = audioItem.url;
							boolean isCurrent = audioItem.matches(current);

							// update file cache state
							boolean isCached = activity.cacheService.contains(audioUri);
							if (isCached) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);

								if (cacheItem.cached) {
									boolean isLocalFileCached = false;
									if (autoUncache && activity.cacheService != null && audioUri != null && audioUri.length() > 0) {
										File checkFile = new File(activity.cacheService.getPath(audioUri));
										isLocalFileCached = checkFile.exists();
									}
									if (!isLocalFileCached) {
										activity.cacheService.setLoaded(audioUri, false);
										update = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!isActive || !isCurrent)) {
									activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}

							// update active track state
							if (isActive && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
										update = true;
									} else {
										activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
										update = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				} else {
					// only check the cached files
					int size = activity.playlist.size();
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem audioItem = activity.playlist.getItem(position);
						if (audioItem != null) {
							String audioUri = audioItem.url;
							boolean isCached = activity.cacheService.contains(audioUri);
							if (isCached) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.cached) {
									boolean isLocalFileCached = false;
									if (autoUncache && activity.cacheService != null && audioUri != null && audioUri.length() > 0) {
										File checkFile = new File(activity.cacheService.getPath(audioUri));
										isLocalFileCached = checkFile.exists();
									}
									if (!isLocalFileCached) {
										activity.cacheService.setLoaded(audioUri, false);
										update = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return Boolean.valueOf(update);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object updateList) {
			// Rows are redrawn only when the task wasn't cancelled and reported a change.
			if (!isCancelled() && ((Boolean)updateList).booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
