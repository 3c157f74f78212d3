/*
 * A started and bound service that drives one MediaPlayer at a time. The last dot-separated
 * segment of an incoming action picks play, pause, stop, previous or next. play may defer itself
 * until the playlist manager reports a load. playTrack then opens the item by URL or from the
 * assets and prepares it asynchronously, and onPrepared starts it. onCompletion advances according
 * to the repeat mode, and setState broadcasts every state change together with playerType.
 */
package com.mivorio.dev230101.app279728;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset files from the app's assets, remote
 * items from their URI. Its state goes out as local broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State { STOPPED, PREPARING, PLAYING, PAUSED }

	static final String EXTRA = "com.mivorio.dev230101.app279728.extra.";
	static final String BROADCAST = "com.mivorio.dev230101.app279728.broadcast.";

	/**
	 * Copied only into STATE_CHANGED broadcasts, so listeners can tell which player a state
	 * belongs to.
	 */
	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.STOPPED;
	/**
	 * Set per track from isRemote; isStreaming also requires an active state.
	 */
	private boolean streaming;
	private boolean autoPlay;
	private LocalBroadcastManager broadcastManager;
	private Intent pendingPlayIntent;
	/**
	 * Non-null while waiting for PLAYLIST_LOADED, and reused so repeated PLAY requests register
	 * only one receiver.
	 */
	private BroadcastReceiver playlistLoadedReceiver;

	/**
	 * Subclasses may override this prefix. onStartCommand dispatches on the last segment only, so
	 * any prefix reaches the same branches.
	 */
	protected String getActionPrefix() {
		return "com.mivorio.dev230101.app279728.audio.action.";
	}

	public String getPlayAction() { return getActionPrefix() + "PLAY"; }

	public String getPauseAction() { return getActionPrefix() + "PAUSE"; }

	public String getStopAction() { return getActionPrefix() + "STOP"; }

	public String getPreviousAction() { return getActionPrefix() + "PREVIOUS"; }

	public String getNextAction() { return getActionPrefix() + "NEXT"; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance, through which clients call
		// the public getters and setters.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (action == null) return START_NOT_STICKY;
		// Example: an action ending in ".NEXT" yields "NEXT". An action without a dot is used
		// whole, so a bare "PLAY" also matches.
		switch (action.substring(action.lastIndexOf('.') + 1)) {
		case "PLAY":
			play(intent);
			break;
		case "PAUSE":
			// PAUSE is ignored unless playing, so a track still preparing cannot be paused, and
			// player is non-null here.
			if (state == State.PLAYING) {
				player.pause();
				setState(State.PAUSED);
			}
			break;
		case "STOP":
			stop();
			break;
		case "PREVIOUS":
			// previous and next only return an index; playTrack stops playback if that index is
			// invalid.
			if (playlist != null) playTrack(playlist.previous());
			break;
		case "NEXT":
			if (playlist != null) playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
			break;
		default:
			break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX, or resumes a paused current track. A PLAYLIST_ID that this service does not
	 * hold is loaded first through PLAYLIST_LOAD_INTENT, and played when the manager (named by
	 * PLAYLIST_MANAGER_PREFIX) reports PLAYLIST_LOADED.
	 */
	private void play(Intent intent) {
		final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		final String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Loading is deferred only when a different playlist id is requested and both the load
		// intent and the manager prefix are present. Otherwise the held playlist is used as it is.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null && managerPrefix != null) {
			// A newer PLAY replaces one already waiting, so only the last request is played once
			// the load finishes.
			pendingPlayIntent = intent;
			if (playlistLoadedReceiver == null) {
				playlistLoadedReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent broadcast) {
						Playlist loaded = Audio30773_PlaylistManager.getPlaylist();
						Intent pending = pendingPlayIntent;
						// A PLAYLIST_LOADED for another id is ignored, and the receiver stays
						// registered.
						if (loaded == null || pending == null || !loaded.id.equals(pending.getStringExtra(EXTRA + "PLAYLIST_ID"))) return;
						broadcastManager.unregisterReceiver(this);
						playlistLoadedReceiver = null;
						pendingPlayIntent = null;
						// setPlaylist may already start the current track when auto-play is on and
						// playback is stopped. play(pending) then finds the ids equal and opens
						// the requested track again.
						setPlaylist(loaded);
						play(pending);
					}
				};
				// The filter name is built from the manager's prefix and must carry the default
				// category that the manager's broadcasts carry.
				IntentFilter filter = new IntentFilter(managerPrefix + ".broadcast.PLAYLIST_LOADED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
			}
			try {
				// The result arrives later through the receiver. A cancelled PendingIntent is
				// reported as an error, and the receiver stays registered.
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
			return;
		}
		// Without a playlist, a PLAY has nothing to open and is dropped without a broadcast.
		if (playlist == null) return;
		final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		// Example: paused on track 2, an absent TRACK_INDEX or index 2 resumes, while index 3
		// opens track 3 from the start.
		if (state == State.PAUSED && (index == -1 || playlist.isCurrentIndex(index))) {
			player.start();
			setState(State.PLAYING);
		} else {
			// With no index given, the current index is used, raised to 0 so that -1 (no current
			// track) starts the first track.
			playTrack(index >= 0 ? index : Math.max(0, playlist.getCurrentIndex()));
		}
	}

	private void playTrack(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// The previous player is released before a new one is made, so only one player exists at a
		// time.
		releasePlayer();
		// The index is set before opening, so even a track that fails to open becomes current, and
		// the two broadcasts below are sent in either case.
		playlist.setCurrentIndex(index);
		final AudioItem item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = item.isRemote();
			if (streaming) {
				player.setDataSource(item.uri);
			} else {
				String folder = playlist.folder;
				// The asset path is folder + "/" + uri when the playlist has a folder, so folder
				// "sounds" and uri "a.mp3" give "sounds/a.mp3". The descriptor is closed once
				// setDataSource has returned.
				try (AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			// PREPARING is broadcast before prepareAsync, so listeners see it before onPrepared
			// moves the state to PLAYING.
			setState(State.PREPARING);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset makes openFd throw IOException. Playback stops and the error names
			// the track's title.
			stop();
			broadcastError(getString(R.string.error_unable_to_open_track, item.title));
		}
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
	}

	private void stop() {
		releasePlayer();
		setState(State.STOPPED);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(State.PLAYING);
	}

	/** A finished track is followed by the repeat mode: again, on with wrap-around, or on until the last. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Example with three tracks and repeat off: finishing index 1 plays the index that next
		// returns, while finishing index 2 stops, since 2 is not below size - 1 = 2.
		switch (getRepeatMode()) {
		case ONE_TRACK:
			playTrack(playlist.getCurrentIndex());
			break;
		case ALL_TRACKS:
			playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
			break;
		default:
			if (playlist.getCurrentIndex() < playlist.size() - 1) {
				playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
			} else {
				stop();
			}
			break;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The item is read before stop for the error text. Returning true marks the error as
		// handled, so MediaPlayer does not go on to call onCompletion.
		AudioItem item = getCurrentItem();
		stop();
		broadcastError(getString(R.string.error_unable_to_open_track, item != null ? item.title : ""));
		return true;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// A receiver still waiting for a load is unregistered so it cannot fire into a destroyed
		// service.
		if (playlistLoadedReceiver != null) broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		super.onDestroy();
	}

	/**
	 * Every call broadcasts, even when the state does not change.
	 */
	private void setState(State newState) {
		state = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes a playlist; with auto-play on, a stopped service starts its current track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Example: a playlist whose current index is 0 or more starts at once. One with index -1
		// is only stored, as is any playlist set while a track is active.
		if (autoPlay && state == State.STOPPED && playlist != null && playlist.getCurrentIndex() >= 0) {
			playTrack(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public boolean isPlaying() { return state == State.PLAYING; }

	public boolean isPaused() { return state == State.PAUSED; }

	public boolean isStopped() { return state == State.STOPPED; }

	public boolean isActive() { return state != State.STOPPED; }

	/**
	 * Streaming stays true after a remote track stops, so the active check keeps the answer false
	 * once playback has stopped.
	 */
	public boolean isStreaming() { return streaming && isActive(); }

	public State getPlaybackState() { return state; }

	public int getCurrentPosition() {
		// Gives -1 unless a track is playing or paused; the player is not asked while preparing or
		// stopped.
		return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// The repeat mode lives on the playlist, so it is lost when the playlist changes, and with
		// no playlist the call does nothing.
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		// While stopped, this shows the no_track string even if a current item exists.
		return isActive() && item != null ? item.title : getString(R.string.no_track);
	}

	/** Drops the player and its prepared track; the next play opens the track anew. */
	public void resetPlayer() {
		stop();
	}
}
