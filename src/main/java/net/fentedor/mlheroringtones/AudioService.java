/*
 * Runs one MediaPlayer for the current track of a Playlist and drives it from intent actions
 * (PLAY, PAUSE, STOP, NEXT and PREVIOUS) delivered through onStartCommand. Bound screens hand it
 * the playlist through setPlaylist and read its state through the getters. Every state change is
 * mirrored into the playlist's playerState and broadcast. Playing a track releases the previous
 * player, prepares a new one asynchronously and starts it in onPrepared. onCompletion then asks
 * the playlist for the next track, while errors stop playback and broadcast a message naming the
 * track.
 */
package net.fentedor.mlheroringtones;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. The screens bind to it, command it with intents
 * and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from play() until onPrepared. Only Playing and Paused have a prepared player
     * whose position and duration can be read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "net.fentedor.mlheroringtones.audio.action.";
    private static final String BROADCAST_PREFIX = "net.fentedor.mlheroringtones.broadcast.";
    private static final String EXTRA_PREFIX = "net.fentedor.mlheroringtones.extra.";

    /**
     * The position, in milliseconds, the next prepared track starts from.
     */
    public int queuePosition;
    /**
     * Whether a playlist handed to an idle service starts playing at once.
     */
    private boolean autoStart;
    /**
     * Shared with the screens: the service moves its current index and writes its playerState.
     * While it is null, every playlist-based action does nothing.
     */
    private Playlist playlist;
    /**
     * Non-null from play() until releasePlayer(). A fresh player is created for every track
     * instead of resetting the old one.
     */
    private MediaPlayer player;
    /**
     * Kept after stop, so the resume check and getCurrentItem still see the last track.
     */
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;

    public String getPlayActionName() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseActionName() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopActionName() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousActionName() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextActionName() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start may arrive with a null intent. With no action, nothing matches and the service
        // just returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayActionName().equals(action)) {
            // -1 means no track was named, so the playlist's current track is used, or the first
            // one in play order.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (this.playlist != null && index == -1) {
                // A list that has not played yet starts at its first track in play order.
                if (!this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    // In SHUFFLE mode this picks the first shuffled index, not necessarily list
                    // index 0.
                    this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                }
                index = this.playlist.getCurrentIndex();
            }
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (isPaused() && this.playlist != null && this.playlist.isCurrentIndex(index) && AudioItem.isSameItem(this.currentItem, this.playlist.getItem(index))) {
                this.player.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                // play() ignores an index outside the list, so PLAY with no playlist, where the
                // index stays -1, does nothing.
                play(index);
            }
        } else if (getPauseActionName().equals(action)) {
            // A pause that arrives while Preparing is ignored, because the player has not started.
            if (isPlaying()) {
                this.player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (getStopActionName().equals(action)) {
            stop();
        } else if (getNextActionName().equals(action)) {
            // moveNext with MANUAL wraps past the last track whatever the repeat mode, so NEXT
            // finds a track in any non-empty list.
            if (this.playlist != null && this.playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(this.playlist.getCurrentIndex());
            }
        } else if (getPreviousActionName().equals(action)) {
            if (this.playlist != null && this.playlist.movePrevious()) {
                play(this.playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        // A bad index returns before the current player is released, so whatever is playing is
        // left untouched.
        if (item == null) {
            return;
        }
        releasePlayer();
        // The index is recorded before preparing, so NEXT and PREVIOUS step from this track even
        // if it fails to load.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // Asset paths are relative to the playlist's folder: folder "tracks" and url
                // "a.mp3" open "tracks/a.mp3". An empty or null folder opens the url as it stands.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference once setDataSource returns, so the asset
                // descriptor is closed right away.
                fd.close();
            } else {
                this.player.setDataSource(item.url);
            }
            setPlaybackState(PlaybackState.Preparing);
            // Screens hear of the new track before preparation ends. getNowPlayingText already
            // returns the title, because the state is now Preparing, not Stopped.
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
            // From here the flow continues in this player's callbacks: onPrepared, onError or
            // onCompletion.
            this.player.prepareAsync();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A source that cannot be opened takes the same path as a player error: stop, then an
            // ERROR broadcast.
            onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // queuePosition is used once. A value of 90000 starts the next prepared track at 1:30, and
        // clearing it makes later tracks start from 0.
        if (this.queuePosition > 0) {
            mp.seekTo(this.queuePosition);
            this.queuePosition = 0;
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist decides what follows, as its repeat and shuffle modes say.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With ONE_TRACK, moveNext returns true without moving, so the same index is replayed from
        // its start.
        if (this.playlist != null && this.playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(this.playlist.getCurrentIndex());
        } else {
            // At the end of the list with repeat OFF, the player is released and the state becomes
            // Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title falls back to empty when no track was ever loaded.
        String title = this.currentItem != null ? this.currentItem.title : "";
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    private void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        if (this.playlist != null) {
            // The playlist carries the state too, so code holding only the playlist can tell
            // whether it is playing.
            this.playlist.playerState = state;
        }
        // Each state broadcast carries the state's enum name and the player type's ordinal, and
        // receivers must decode both the same way.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", state.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PodcastPreferences.getPlayerType(this).ordinal()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast of this service passes through here. Because an intent's categories must
        // all appear in a receiver's filter, that filter must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto start fires only when nothing is loaded. A playlist handed over during playback
        // replaces the list without interrupting the track.
        if (this.autoStart && playlist != null && isIdle()) {
            // A list with no valid current index starts at list index 0, even in SHUFFLE mode.
            play(playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        // Empty while Stopped, even though currentItem still names the last track.
        return this.currentItem != null && hasActiveTrack() ? this.currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return this.playbackState;
    }

    public boolean hasActiveTrack() {
        return this.playbackState != PlaybackState.Stopped;
    }

    public boolean isIdle() {
        return this.playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return this.playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.playbackState == PlaybackState.Playing;
    }

    /**
     * A remote track is streamed; an asset is played from the app.
     */
    public boolean isStreaming() {
        return this.currentItem != null && !this.currentItem.isAsset();
    }

    /**
     * -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped, so the player is read only in the two states in
        // which it has been prepared.
        return isPlaying() || isPaused() ? this.player.getCurrentPosition() : -1;
    }

    /**
     * -1 until the track is prepared, or when it has no length (a live stream).
     */
    public int getDuration() {
        int duration = isPlaying() || isPaused() ? this.player.getDuration() : -1;
        // A non-positive duration, as a live stream may report, also maps to -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            this.player.seekTo(position);
            // The broadcast gives the requested position, not the position the player actually
            // reached.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * With no playlist the mode is dropped, and getRepeatMode then answers OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
