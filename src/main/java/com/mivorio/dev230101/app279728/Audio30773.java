/*
 * Runs a soundboard screen that lists a fixed set of tracks in a RecyclerView, drives a bound
 * playback service by sending it start-service intents, and keeps a per-track download cache in
 * step with that list. onStart binds the playback and cache services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service calls check for a null
 * service reference first. The playlist is built straight from resource arrays, or it is loaded,
 * expanded and saved as JSON by a playlist manager service that answers by broadcast. Context-menu
 * actions set a track as ringtone, notification or alarm sound after storage and system-settings
 * permission steps, share it, show a track info dialog, or queue, cancel and delete cached
 * downloads.
 */
package com.mivorio.dev230101.app279728;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio30773 extends MivorioActivity
	implements View.OnClickListener
			 , TrackListAdapter.TrackClickListener
			 , TrackListAdapter.TrackMenuListener {
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
	 * on them, so each id needs a case in both.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Cache index file the cache service is switched to once it connects; see cacheConnection.
	 */
	private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
	private static final boolean loggingEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static final MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
	private String statusText;
	/**
	 * Position of this class name in the activity_000_classes array, found in onCreate; stays -1
	 * when the class is not listed. The share actions pass it to Components.getActivityTitle as a
	 * fallback title.
	 */
	int activityIndex = -1;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int toolbarColor;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. The
	 * framework calls that method after onStop in a configuration change, so onDestroy of that
	 * change sees true and keeps playback running, while onUserLeaveHint sees false.
	 */
	private boolean configChanging;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the context-menu and options-menu entries; with shareAllowed and
	 * shareVisible false the share entries are not added or are removed.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private MetadataRequest metadataRequest;
	private Playlist playlist;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
	 * and settings round trips; -1 means nothing is pending, and every dismiss or finish path
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int pendingItemIndex = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
	 * playlist, and kept in the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean blinkPhase = false;
	private final Handler handler = new Handler();
	/**
	 * Runnable that flips the current-time label between visible and invisible on each run.
	 */
	private DelayedRunnable blinkRunnable;
	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to
	 * decide whether to stop playback.
	 */
	private int initialRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; consumed once, by whichever
	 * of onServiceConnected or refreshList first sees both a playlist and the service.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingFirstTrack;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * starts it once the item is created.
	 */
	private boolean startProgressWhenReady;
	private TextView timeCurrentView;
	/**
	 * Text shown in the track info dialog; all are written to and read from the saved instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; cleared by its OK button and cancel listener.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; non-null while the progress dialog is up, and saved so
	 * onCreate can tell that a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri that isNewHtml refuses; a stream whose uri equals it is shown with empty info instead of
	 * being fetched. Written from restored state and read on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Walks the playlist on a background thread and reconciles each cache entry with the files on
	 * storage and with the player's state, returning whether any entry changed so onPostExecute
	 * can redraw the list. A new instance is needed per run because an AsyncTask executes only
	 * once; see startCacheSync.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute; the task reads the activity's playlist and
		 * services through it.
		 */
		Audio30773 owner;
		@Override protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean tasksChanged = false;

			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (ownerPlaylist != null && owner.cacheService != null) {
				String externalStorageStatus = Environment.getExternalStorageState();
				// A read-only mount counts as available because the task only checks whether cache
				// files exist.
				boolean externalAvailable =
						   Environment.MEDIA_MOUNTED.equals(externalStorageStatus)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageStatus);

				boolean online = NetworkUtil.isOnline();

				if (owner.audioService != null) {
					// When the service is not on this playlist, playingItem is AudioItem.empty(),
					// and the isPlaying checks below keep status updates away from every item.
					boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem playingItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) break;

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;

						String itemUri = item.uri;
						// The item counts as the one being played when AudioItem.fileName gives
						// the same result for both uris, compared ignoring case; a null uri on
						// either side gives false.
						boolean isPlayable = playingItem != null
										  && item.uri != null && playingItem.uri != null
										  && AudioItem.fileName(item.uri).equalsIgnoreCase(AudioItem.fileName(playingItem.uri));
						if (owner.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = owner.cacheService.getItem(itemUri);
							// A pinned entry whose file is gone, or whose storage is not mounted,
							// loses its pin.
							if (cacheItem.pinned) {
								// item is pinned
								boolean permanentCacheFilePresent = externalAvailable && owner.hasCacheFile(cacheItem.filePath);
								if (!permanentCacheFilePresent) {
									// unpin item
									owner.cacheService.setItemPinned(itemUri, false);
									tasksChanged = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								// item is not pinned
								boolean permanentCacheFilePresent = externalAvailable && owner.hasCacheFile(cacheItem.filePath);
								// A downloaded but unpinned entry is pinned when its file is
								// present and reset to NONE when it is not; either way the list
								// needs redrawing.
								if (permanentCacheFilePresent) {
									owner.cacheService.setItemPinned(itemUri, true);
								} else {
									// unpinned item in cache, but file is gone - mark item not downloaded
									owner.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
								}
								tasksChanged = true;
							}
							// Queued downloads start only while online, and only for items that
							// are cacheable and not streams.
							CacheItem.Status state = cacheItem.status;
							if (online && state == CacheItem.Status.QUEUED) {
								// online and download task is queued - download now if it's cacheable (don't download streams)
								if (item.isCacheable() && !item.type.isStream()) {
									owner.cacheService.downloadItem(item.uri);
								}
							} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
								// A PLAYING or STREAMING status left over from before becomes
								// STOPPED once the service has moved to another playlist or
								// another track.
								if (!isPlaying || !isPlayable) {
									// item is not presently playing or we've switched items
									owner.cacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
									tasksChanged = true;
								}
							}
						}
						// For the track the service is on, the cache status mirrors the player:
						// STREAMING or PLAYING while it plays, PAUSED while paused. Any other
						// player state skips the item with continue, leaving the flag as it
						// already stands.
						if (isPlaying && isPlayable) {
							if (owner.audioService.isPlaying()) {
								owner.cacheService.setItemStatus(itemUri, owner.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
							} else {
								continue;
							}
							tasksChanged = true;
						}
					}
				} else {
					// Without a playback service only the pin and file checks run; playback
					// statuses are left as they are.
					int playlistSize = owner.playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) break;

						AudioItem item = owner.playlist.getItem(i);
						if (item == null) continue;

						String itemUri = item.uri;
						if (owner.cacheService.hasItem(itemUri)) {
							CacheItem cacheItem = owner.cacheService.getItem(itemUri);
							boolean permanentCacheFilePresent = externalAvailable && owner.hasCacheFile(cacheItem.filePath);
							if (cacheItem.pinned) {
								// A pinned entry whose file is still present needs no change, so
								// it skips the flag.
								if (permanentCacheFilePresent) continue;
								owner.cacheService.setItemPinned(itemUri, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) continue;
								if (permanentCacheFilePresent) {
									owner.cacheService.setItemPinned(itemUri, true);
								} else {
									owner.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
								}
							}
							tasksChanged = true;
						}
					}
				}
			}
			// Autoboxed to Boolean; onPostExecute casts it back.
			return tasksChanged;
		}

		@Override protected final void onPostExecute(Object result) {
			Boolean tasksChanged = (Boolean) result;
			// Redraws the whole list only when an entry changed and the task was not cancelled.
			if (!isCancelled() && tasksChanged && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override protected final void onCancelled() {
		}
	}

	/**
	 * Receives the playback service, shares this activity's playlist with it, and performs any
	 * auto-play that was waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the binder's serviceReference; playerType 1 is
			// the value this activity always hands the service.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's list
				// without starting playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// When both lists are equivalent the UI adopts the service's instance, so the
					// adapter shows which track is current and how it is playing.
					if (playlist.matches(serviceList)) {
						// service playlist & UI playlist are equivalent - use service list for UI
						// so it knows which track is playing (if any)
						playlist = serviceList;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						final TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
						if (trackListAdapter != null) trackListAdapter.setPlaylist(serviceList);
					}
				}

				// The intent's auto-play track wins over pendingFirstTrack; both are cleared so
				// that only one track starts.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingFirstTrack = false;
				} else if (pendingFirstTrack) {
					playTrack(0);
					pendingFirstTrack = false;
				}
			}
		}

		@Override public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service, points it at audio_cache.dat, merges any legacy cache file, and
	 * then starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			if (CACHE_INDEX_FILENAME.length() > 0) {
				// If the service already holds a cache under another file name, that cache is
				// stored and saved before switching; a cache with no file name loads
				// audio_cache.dat with true as the second argument; with no cache at all the file
				// is loaded with false.
				if (cacheService.cache != null) {
					if (!CACHE_INDEX_FILENAME.equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							// Load cache with passed in name
							cacheService.setCurrentFile(CACHE_INDEX_FILENAME, true);
						} else {
							// Save current cache
							AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cache);
							cacheService.saveCache(cacheService.currentFile);
							// Set new cache as current
							cacheService.setCurrentFile(CACHE_INDEX_FILENAME, false);
						}
					}
				} else {
					// No current cache - load cache with passed in name
					cacheService.setCurrentFile(CACHE_INDEX_FILENAME, false);
				}
			}
			// Merge the old Audio30773 cache into the current one and delete it
			String oldCacheFilename = "Audio30773_cache.dat";
			// The legacy "Audio30773_cache.dat" index is merged into the current one and deleted
			// by the AudioCacheLoader service, but only when it exists and is not itself the
			// current file.
			if (oldCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, oldCacheFilename)) {
				if (!oldCacheFilename.equals(cacheService.currentFile)) {
					Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
					mergeIntent.putExtra("com.mivorio.dev230101.app279728.extra.FILENAME", oldCacheFilename);
					mergeIntent.putExtra("com.mivorio.dev230101.app279728.extra.MERGE_AND_DELETE", true);
					cacheService.startService(mergeIntent);
				}
			}
			// Runs after the cache file has been chosen, so the sync reads entries from the right
			// index.
			startCacheSync();
		}

		// Clears the bound flag and the metadata request; cacheService keeps its last value, but
		// hasCacheFile and the context-menu actions still check it for null.
		@Override public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataRequest = null;
		}
	};

	public Audio30773() {
		super();
		// Each run shows the time label if it was hidden and hides it if it was shown, flipping
		// blinkPhase; a missing label makes the run do nothing.
		blinkRunnable = new DelayedRunnable(new Runnable() { @Override public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkPhase ? View.VISIBLE : View.INVISIBLE);
				blinkPhase = !blinkPhase;
			}
		}});
	}

	/**
	 * Builds the share text for one track. Example: title "Boom", artist "X", no album, genre
	 * "Rock" gives "Boom (X, Rock)", with " " and the uri appended for a remote item. With no
	 * title the uri alone is used, and a null item gives an empty name; the result is always
	 * passed through the listening_to format string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			listeningTo = item.title;
			String artist = item.artist;
			String album = item.album;
			String genre = item.genre;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasGenre = genre != null && genre.length() > 0;
			if (hasArtist || hasAlbum || hasGenre) {
				listeningTo += " (";
				if (hasArtist) {
					listeningTo += artist;
					if (hasAlbum) {
						listeningTo += ", " + album;
					}
					if (hasGenre) {
						listeningTo += ", " + genre;
					}
				} else {
					if (hasAlbum) {
						listeningTo += album;
						if (hasGenre) {
							listeningTo += ", " + genre;
						}
					} else if (hasGenre) {
						listeningTo += genre;
					}
				}
				listeningTo += ")";
			}
			if (item.isRemote()) {
				if (listeningTo.length() > 0) listeningTo += " ";
				listeningTo += item.uri;
			}
		} else if (item != null) {
			if (item.uri != null && item.uri.length() > 0) {
				listeningTo = item.uri;
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE and, if granted, applies the sound at once and clears the
	 * pending request. Otherwise it shows a rationale dialog or asks for the permission directly,
	 * using the sound type as the request code so onRequestPermissionsResult can map the answer
	 * back to a ringtone type.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		} else {
			// In the rationale dialog, OK requests the permission with the stored code; Cancel,
			// any other button, or dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// display alert dialog
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// request permission
							ActivityCompat.requestPermissions(
								Audio30773.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load Audio30773_playlist.json with maxAge in milliseconds; the
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.action.LOAD", null, this, Audio30773_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.FILENAME", "Audio30773_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * Cancels any running sync, so that at most one task writes cache statuses at a time, then
	 * starts a new one.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private boolean hasCacheFile(String path) {
		// True only when the cache service is bound and the file at path exists. Null or empty
		// paths count as absent.
		return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * Called from the info task's callback, so the dialog work is posted to the handler to run on
	 * the UI thread. The task and pending item are cleared first, so a later cancel of the
	 * progress dialog has nothing left to stop.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler == null) return;
		handler.post(new Runnable() { @Override public final void run() {
			removeDialog(DIALOG_GETTING_INFO);
			String heading = null;
			// Info that is null or identical to TrackInfo.empty() shows only the item's title,
			// with the listener section left empty so onPrepareDialog hides it.
			if (info != null && info != TrackInfo.empty()) {
				String eol = System.getProperty("line.separator");
				heading = item.title;
				// Example: title "Radio" with song title "Song" gives "Radio", two line
				// separators, then "Song".
				if (info.getSongTitle().length() > 0) {
					heading += eol + eol + info.getSongTitle();
				}
				// A non-zero status is shown as online and zero as offline, followed by the
				// current, unique, peak and maximum listener counts and the bitrate, one per line.
				String listeners = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
								 + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
								 + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
								 + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
								 + getString(R.string.metadata_bitrate, info.bitrate);
				trackInfoShoutcast = listeners;
			} else {
				heading = item.title;
				trackInfoShoutcast = "";
			}
			trackInfoTitle = heading;
			// Artist, album and year are blanked here, so onPrepareDialog hides those sections for
			// every track.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
			isNewHtml(item.uri);
		}});
	}

	/**
	 * Applies the repeat mode to the service and to the playlist, then stores its name under
	 * REPEAT_MODE, where loadRepeatMode reads it back. The single toast is reused, so quick taps
	 * replace its text instead of queuing several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app279728.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons; it tells them apart by the which argument.
	 * Dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev230101.app279728.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev230101.app279728.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces the UI list,
	 * a missing one triggers an expansion from resources, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so the service gets the new
				// list only if it had none or was on the old UI list.
				boolean setFocus = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					setFocus = true;
				}
				// Repeat and shuffle modes come from this activity's settings rather than from the
				// file that was loaded.
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist loadedPlaylist = Audio30773_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = order;
					setItemAsPlaylistEntry(playlist);
					refreshList();
					// A loaded list is saved back straight away; an expanded list is not saved
					// here, because expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					if (setFocus) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setFocus = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
					setFocus = true;
				}
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode order = getShuffleMode();
				Playlist expandedPlaylist = Audio30773_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = order;
					setItemAsPlaylistEntry(playlist);
					refreshList();
					if (setFocus) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				stopRefreshProgress();
			} else if ("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorString = intent.getStringExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.STATUS");
				if (errorString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING is acted on.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(errorString);
					switch (errorCode) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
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

	/**
	 * Reacts to broadcasts from the playback service, but only while that service is playing this
	 * activity's playlist; anything else is dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev230101.app279728.broadcast.STATE_CHANGED".equals(action)) {
				// A state change redraws the list and runs a cache sync, so cache statuses follow
				// the new player state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev230101.app279728.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing; the time label is
					// looked up lazily because onStop drops view references.
					final int position = intent.getIntExtra("com.mivorio.dev230101.app279728.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
					if (timeCurrentView != null) {
						timeCurrentView.setText(formatTime(position));
					}
				}
			} else if ("com.mivorio.dev230101.app279728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev230101.app279728.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev230101.app279728.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the status text unchanged.
				String errorText = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.ERROR_MESSAGE");
				if (errorText != null) setStatusText(errorText);
			}
		}
	}

	/**
	 * Polls the service for the playback position and shows it on the seek bar and time label,
	 * then reschedules itself every 1000 ms while the service is playing. Once playback stops it
	 * stops rescheduling.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public final void run() {
		if (audioService != null && seekBar != null) {
			final int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
				if (timeCurrentView != null) {
					timeCurrentView.setText(formatTime(position));
				}
			} else {
				// A position of -1 is still passed to the seek bar, while the label shows "0:00".
				seekBar.setProgress(position);
				if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
				if (timeCurrentView != null) {
					timeCurrentView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}};

	/**
	 * Binds the services and registers receivers for broadcasts from the playback service, the
	 * ringtone service and the playlist manager; each receiver field is null-checked so a second
	 * onStart registers nothing twice.
	 */
	@Override
	public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound through SoundboardService with player type 1, and only
		// when no bind is active or pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev230101.app279728.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Pick up broadcasts from AudioService foreground service
        if (audioServiceReceiver == null) {
			// All receivers go through LocalBroadcastManager, so they only hear broadcasts sent
			// inside this app's process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
        if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev230101.app279728.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
        if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops playback when the display rotation still matches the one captured in onCreate, while a
	 * changed rotation leaves it running. Then it saves the list scroll position and clears
	 * configChanging.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
    			if (initialRotation == rotation) {
					Intent offIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(offIntent);
    			}
			}
		}
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent offIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(offIntent);
		}
	}

	/**
	 * Saves the track info dialog text, fetch state, refresh flags and status text; onCreate reads
	 * the same keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the dialog is shown;
		// otherwise the last stored offset is written.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an expandable playlist that the manager has not saved yet, cancels the cache sync,
	 * unbinds both services, and unregisters the receivers. View references are dropped so they
	 * are looked up again after the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio30773_PlaylistManager.isSaved(this)) savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbound without checking cacheBound, matching the unconditional bind in onStart.
		unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}
        if (setRingtoneReceiver != null) {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	        playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Stops playback unless the activity is only being recreated for a configuration change, and
	 * cancels any running track info fetch.
	 */
	@Override
	public void onDestroy() {
		if (audioService != null) {
			if (!configChanging) {
				if (audioService.isPlaying()) {
					Intent offIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(offIntent);
				}
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only when the service's playlist matches this activity's; prev and next use it to
	 * choose between the service and the local cursor.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Before API level 23 (M) there is no separate write-settings grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return  tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Request 50 comes back from the system settings screen opened by requestWriteSettings; if
	 * writing is now allowed, the storage-permission step resumes with the stored request,
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks that storage is mounted, that the playlist and index are valid, that the track is not
	 * a stream, and that ringtones are only set on devices with telephony. SetRingtoneService then
	 * does the work and reports by broadcast.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem chosenItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (chosenItem != null) {
				if (chosenItem.type.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev230101.app279728.SetRingtoneService.AUDIO_ITEM", chosenItem);
				intent.putExtra("com.mivorio.dev230101.app279728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev230101.app279728.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {
		int resid = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			resid = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resid = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resid = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return getString(resid);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Only a read-write mount counts here, unlike the cache sync, which also accepts read-only.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress; if the menu is not built yet, the
	 * request is kept until onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later onCreateOptionsMenu does not restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is passed through the manager's static slot before the save intent starts, so
	 * the service finds it there.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.action.SAVE", null, this, Audio30773_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.FILENAME", "Audio30773_playlist.json");
		Audio30773_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Places an empty playlist, with this activity's id, type, modes and class name, in the
	 * manager's static slot, then asks the manager to fill it from the four track resource arrays
	 * and save the result. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.mivorio.dev230101.app279728.Audio30773.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio30773_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio30773/playlist_0";
		builder.type = Playlist.Type.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio30773_PlaylistManager.setPlaylist(builder.build());
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.FILES_RES_ID", R.array.Audio30773_track_files);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio30773_track_titles);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio30773_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio30773_track_types);
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.FILENAME", "Audio30773_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev230101.app279728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshProgress();
	}

	/**
	 * Keeps the share item only when shareVisible is set and the refresh item only for an
	 * expandable playlist; a spinner requested earlier is started once the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio30773_activity_title);
	}

	/**
	 * Sets up the list, finds this activity's index, restores the track info and refresh state,
	 * and gets the playlist in one of three ways, then captures the display rotation for onPause.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio30773_activity_title);

        // Setup list UI
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Compares the full class name with the package name plus "." plus each array entry; with
		// no match activityIndex stays -1.
		if (activityIndex == -1) {
    		final String[] activityList = getResources().getStringArray(R.array.activity_000_classes);
    		final String className = getClass().getName();
    		final String packageName = getPackageName() + ".";
    		final int count = activityList.length;
    		activityIndex = -1;
    		for (int i = 0; i < count; ++i) {
    			if (className.equals(packageName + activityList[i])) {
    				activityIndex = i;
    				break;
    			}
    		}
		}

		// Set when a track info fetch was in progress at save time; it affects the maxAge passed
		// to loadPlaylist.
		boolean backgroundChecked = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				backgroundChecked = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title view straight away.
			if (statusText != null) setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingFirstTrack = false;
		// With no playlist held by the manager, an expandable list is loaded from its JSON file
		// and a fixed list is built from resources; otherwise the manager's playlist is reused.
		if (!Audio30773_PlaylistManager.hasPlaylist(this)) {
			// PlaylistManager currently empty
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when track info was showing or being fetched, otherwise 60 * 60 *
				// 1000 * 24 = 86,400,000 ms, one day.
				final long maxAge = showingTrackInfo || backgroundChecked ? 0 : (60 * 60 * 1000) * 24;
				loadPlaylist(maxAge);
			} else {
				// The fixed list is built in memory from the four resource arrays and shown at
				// once, with no round trip through the manager.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio30773/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(
					  resources.getStringArray(R.array.Audio30773_track_files)
					, resources.getStringArray(R.array.Audio30773_track_titles)
					, resources.getStringArray(R.array.Audio30773_track_descriptions)
					, resources.getStringArray(R.array.Audio30773_track_types));
				builder.type = Playlist.Type.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			playlist = Audio30773_PlaylistManager.getPlaylist();
			refreshList();
			// Expandability is worked out again only on a fresh start; after recreation the
			// restored flags are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// A manager still expanding from an earlier instance shows the spinner again.
			if (Audio30773_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    initialRotation = display.getRotation();
		}
	}

	/**
	 * A background colour of -1 leaves the stored toolbar colour unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
        }
	}

	/**
	 * For an expandable playlist, returning to the screen re-expands when the manager reports
	 * EXPANDED and reloads with a one-day maxAge when it reports SAVED; other states change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus state = Audio30773_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(60 * 60 * 1000 * 24);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index, hands the list to the service and sends the play action
	 * with the track index. If the service is not bound, it is bound again with the same intent;
	 * with no service or no adapter item nothing is played.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev230101.app279728.extra.TRACK_INDEX", position);
			startService(serviceIntent);
			// Dropped so setStatusText looks up the title view again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Handles the transport buttons and the repeat indicator; prev and next are sent to the
	 * service only when it is playing this list, otherwise the local cursor moves and the list is
	 * redrawn.
	 */
	@Override public void onClick(View v) {
		if (v == null) return;
		Intent serviceIntent = null;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the playlist's current index, or index 0 when there is no playlist.
				serviceIntent.putExtra("com.mivorio.dev230101.app279728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYER_TYPE", 1);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			} else {
	    		if (playlist != null) {
	    			playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
	    		} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	    		startService(serviceIntent);
			} else {
	    		if (playlist != null) {
	    			playlist.next(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
	    		} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
				String msg = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
				String msg = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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
	 * Builds a track's context menu; the group id carries the action (1 ringtone, 2 notification,
	 * 3 alarm, 4 share) and the item id carries the track index, which onContextItemSelected reads
	 * back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with telephony.
		if (ringtoneAllowed && hasTelephony()) menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Dispatches a context-menu choice by group id, using the item id as the track index; an item
	 * id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(menuItem);

		// For groups 1 to 3, the system write-settings grant is checked first; without it the
		// settings screen opens and onActivityResult resumes the request.
		switch (menuItem.getGroupId()) {
		case 1:
	    	if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
	    	}
			break;
		case 2:
	    	if (notificationAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
	    	if (alarmAllowed) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		// Shares the chosen track's text through an ACTION_SEND chooser; the share falls back to
		// the activity title when the built text is empty.
		case 4:
	    	if (shareAllowed) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
	            		String item = buildListeningText(audioItem);
						if (item.length() == 0) {
							item = getString(R.string.listening_to, Components.getActivityTitle(this, activityIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, item);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Stores the track and shows the progress dialog; onPrepareDialog starts the fetch for
		// that track.
		case 6:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingTrackInfoItem = item;
					showDialog(DIALOG_GETTING_INFO);
				}
			}
			break;

		// Downloads the track and plays it afterwards. A play intent for AudioService, together
		// with a PendingIntent that reloads the playlist file, is wrapped in a PendingIntent under
		// a fresh notification id and passed to the cache service, or to a DOWNLOAD start intent
		// when the service is not bound.
		case 11:
			if (playlist != null) {
				AudioItem source = playlist.getItem(position);
				if (source != null && source.isCacheable() && !source.type.isStream()) {
					int notificationId = NotificationIds.nextId();
					// This local shadows the playlist field for the rest of the case.
					final Playlist playlist = this.playlist;
					String text = source.title;
					Intent playIntent = new Intent("com.mivorio.dev230101.app279728.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev230101.app279728.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYER_TYPE", 1);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYLIST_MANAGER_PREFIX", Audio30773_PlaylistManager.getPrefix());
					if (text != null && !text.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev230101.app279728.extra.TITLE", text);
					}
					Intent manageIntent = Audio30773_PlaylistManager.getLoadIntent(this, "Audio30773_playlist.json");
					playIntent.putExtra("com.mivorio.dev230101.app279728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), manageIntent, 0));
					PendingIntent downloadIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
					if (downloadIntent != null) {
						if (cacheService != null) {
							cacheService.download(source.uri, false, true, downloadIntent);
						} else {
							Intent i = new Intent("com.mivorio.dev230101.app279728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev230101.app279728.extra.FROM_URI", source.uri);
							i.putExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY_INTENT", downloadIntent);
							startService(i);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Queues a download without playing; streams and items that are not cacheable are skipped.
		case 12:
			if (playlist != null) {
				AudioItem source = playlist.getItem(position);
				if (source != null && source.isCacheable() && !source.type.isStream()) {
					if (cacheService == null) {
						Intent i = new Intent("com.mivorio.dev230101.app279728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev230101.app279728.extra.FROM_URI", source.uri);
						i.putExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", false);
						startService(i);
					} else {
						cacheService.downloadItem(source.uri);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem source = playlist.getItem(position);
				if (source != null) {
					AudioCacheService cacheService = this.cacheService;
					String itemUri = source.uri;
					if (cacheService.cache != null && itemUri != null && itemUri.length() > 0) {
						CacheItem.Status status = cacheService.cache.getStatus(itemUri);
						// Only queued or downloading entries are cancelled, through the file
						// downloader's CANCEL action with the uri, the time and the current cache
						// file name.
						if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
							Intent cancel = new Intent("com.mivorio.dev230101.app279728.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							cancel.putExtra("com.mivorio.dev230101.app279728.extra.FROM_URI", itemUri);
							cancel.putExtra("com.mivorio.dev230101.app279728.extra.TIMESTAMP", System.currentTimeMillis());
							cancel.putExtra("com.mivorio.dev230101.app279728.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
							cacheService.startService(cancel);
						}
					}
				}
			}
			break;

		// Both groups play the chosen track.
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays this list and the chosen track is its
		// current one.
		case 16:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			break;

		// Resets the player when the chosen track is the one playing, and sets the track's stored
		// cache size to 0 in either case; the list is redrawn only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean refresh = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.resetPlayer();
					AudioCacheService cacheService = this.cacheService;
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
					}
					refresh = true;
				} else {
					AudioCacheService cacheService = this.cacheService;
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(position), 0);
						refresh = true;
					}
				}
				if (refresh) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the track's cached file, through the bound service or a DELETE start intent.
		case 19:
			if (playlist != null) {
				AudioItem source = playlist.getItem(position);
				if (source != null) {
					if (cacheService == null) {
						Intent i = new Intent("com.mivorio.dev230101.app279728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.mivorio.dev230101.app279728.extra.FROM_URI", source.uri);
						startService(i);
					} else {
						cacheService.deleteItem(source.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Every matched group reports handled, even when one of its checks blocked the action.
		return true;
	}

	/**
	 * Options items that this method does not handle fall through to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	switch (item.getItemId()) {
		// The scroll position is saved before expanding, so refreshList can restore it when the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		// Prefers the service's now-playing text, unless it is empty or equals the no_track
		// string, and appends the uri of a remote track; otherwise the playlist's current item is
		// used, and last the activity title.
		case R.id.share: {
			Intent shareIntent = null;
			String shareText = "";
			if (audioService != null && audioService.isActive()) {
				final String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
           		shareText = buildListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, Components.getActivityTitle(this, activityIndex));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		// Without a playlist the repeat items are reported as unhandled and passed to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		// Always shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
    	}
		return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF, and any mode not listed,
	 * selects repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu modeMenu = repeatModeItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int modeResId = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS:
					modeResId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					modeResId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				MenuItem modeItem = modeMenu.findItem(modeResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs before each showing of a dialog. The track info dialog is filled from the stored text,
	 * and each section is hidden when its text is empty. The progress dialog starts the fetch for
	 * the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView;
				titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or null title shows the track_has_no_title string.
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeaderView;
				View artistLineView;
				TextView artistTextView;
				artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				artistLineView = trackInfoView.findViewById(R.id.artist_line);
				artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) artistHeaderView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeaderView;
				View albumLineView;
				TextView albumTextView;
				albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				albumLineView = trackInfoView.findViewById(R.id.album_line);
				albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) albumHeaderView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) albumHeaderView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeaderView;
				View yearLineView;
				TextView yearTextView;
				yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				yearLineView = trackInfoView.findViewById(R.id.year_line);
				yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) yearHeaderView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) yearHeaderView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeaderView;
				View shoutcastLineView;
				TextView shoutcastTextView;
				shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeaderView;
				View descriptionLineView;
				TextView descriptionTextView;
				descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after layout
						// has measured the new text.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { @Override public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_INFO:
			// Picks the fetch by track type: a stream goes to StreamTrackInfoTask, a bundled asset
			// to AssetTrackInfoTask through a file descriptor, and anything else to
			// UrlTrackInfoTask. Each reports through showTrackInfo.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isStream()) {
					final String trackInfoUrl = item.uri;
					// A stream uri equal to lastBadHtml is not fetched; the dialog opens with
					// empty info instead.
					if (isNewHtml(trackInfoUrl)) {
						pendingTrackInfoItem = item;
						OnTrackInfoReceived callback = new OnTrackInfoReceived() {
							@Override
							public final void taskFinished(TrackInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{trackInfoUrl});
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					OnTrackInfoReceived callback = new OnTrackInfoReceived() {
						@Override
						public final void taskFinished(TrackInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String parentPath = playlist.folder;
							// Example: folder "sounds" and uri "boom.mp3" open "sounds/boom.mp3";
							// a null or empty folder opens "boom.mp3".
							String fullPath = parentPath != null && !"".equals(parentPath) ? parentPath + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() { @Override public final void run() {
									removeDialog(DIALOG_GETTING_INFO);
								}});
							}
						}
					} else {
						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
						this.trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending track the progress dialog is removed on the next loop, since it
				// cannot be dismissed during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() { @Override public final void run() {
						removeDialog(DIALOG_GETTING_INFO);
					}});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Null is never new; any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Creates each dialog once; later showings reuse it through onPrepareDialog, except when
	 * removeDialog has discarded the progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface di, int which) {
    				showingTrackInfo = false;
				}})
				.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}})
				.create();
			break;

		case DIALOG_GETTING_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running fetch and forgets the pending
			// track, so no info dialog follows.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface di) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackInfoItem = null;
					removeDialog(DIALOG_GETTING_INFO);
				}
			}});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			final TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// A waiting auto-play starts only when the service is stopped, or paused on another list;
		// in either case the request is consumed, so it is not retried.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean setFocus = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !setFocus)) {
		    		playTrack(autoPlayTrack);
    			}
	    		autoPlayTrack = -1;
				pendingFirstTrack = false;
	    	} else if (pendingFirstTrack) {
				boolean setFocus = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !setFocus)) {
					playTrack(0);
				}
	    		pendingFirstTrack = false;
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's place in it and copying
	 * the service's playback state. Nothing happens without a service or a candidate.
	 */
	private void setItemAsPlaylistEntry(Playlist candidate) {
		if (audioService == null || candidate == null) return;
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.ensureLoaded();
			boolean matches = false;
			// A field-by-field comparison, from type through ownerClassName, decides whether the
			// service list and the UI playlist are the same list when they are not the same
			// object.
			if (playlist != serviceList) {
				// A null playlist gives no match.
				if (playlist != null) {
					matches = ObjectUtil.equal(serviceList.type, playlist.type)
						&& ObjectUtil.equal(serviceList.id, playlist.id)
						&& ObjectUtil.equal(serviceList.title, playlist.title)
						&& ObjectUtil.equal(serviceList.folder, playlist.folder)
						&& ObjectUtil.equal(serviceList.shuffleMode, playlist.shuffleMode)
						&& ObjectUtil.equal(serviceList.options, playlist.options)
						&& ObjectUtil.equal(serviceList.repeatMode, playlist.repeatMode)
						&& ObjectUtil.equal(serviceList.extras, playlist.extras)
						&& ObjectUtil.equal(serviceList.items, playlist.items)
						&& ObjectUtil.equal(serviceList.ownerClassName, playlist.ownerClassName);
				} else {
					matches = false;
				}
			} else {
				matches = true;
			}
			// When they differ but the service list matches the candidate, the service's current
			// track is found again in the candidate: first by equals, then by uri ignoring case.
			if (!matches) {
			    if (!serviceList.matches(candidate)) return;
				int position = serviceList.getCurrentIndex();
				// The search runs only when the service list's index is -1 or no longer points at
				// the service's current item.
				if (position == -1 || !AudioItem.same(serviceList.getItem(position), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					int newPosition = -1;
					if (serviceItem != null) {
						if (candidate.items != null) {
							final int count = candidate.items.size();
							for (int j = 0; j < count; ++j) {
								if (serviceItem.equals(candidate.items.get(j))) {
									newPosition = j;
									break;
								}
							}
						}
						// Example: a service item with uri "Boom.mp3" that equals no candidate
						// item matches a candidate item with uri "boom.mp3" at index 2, so index 2
						// is used.
						if (newPosition == -1) {
							String serviceItemUri = serviceItem.uri;
							if (candidate.items != null && serviceItemUri != null) {
								final int count = candidate.items.size();
								for (int j = 0; j < count; ++j) {
									AudioItem item = candidate.items.get(j);
									if (serviceItemUri.equalsIgnoreCase(item.uri)) {
										newPosition = j;
										break;
									}
								}
							}
						}
					}
					position = newPosition;
				}
				// Only a valid index is applied; otherwise the candidate keeps its own current
				// index.
				if (candidate.isValidIndex(position)) {
					candidate.setCurrentIndex(position);
				}
			}
			candidate.playbackState = audioService.getPlaybackState();
		}
		// Runs even when the service had no playlist, so the service always ends up with the
		// candidate.
		audioService.setPlaylist(candidate);
		audioService.playerType = 1;
	}

	/**
	 * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
	 * OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app279728.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}

	/**
	 * The stored preference comes first; the playlist, then the service, and then OFF are used
	 * only when nothing is read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				// Default
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Starts from SEQUENTIAL; expandPlaylist, onCreate and the playlist receiver take their
	 * shuffle order from here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				// Default
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row stored under listIndex in this activity's own preferences, or to row 0
	 * when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int scrollY = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollY);
			}
		}
	}

	/**
	 * Stores the first fully visible row so restoreListPosition can scroll back to it.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;
		int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// With no fully visible row, row 0 is saved.
		if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", firstIndex);
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in the title view, which is looked up
	 * lazily.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/**
	 * Stores the pending request and asks the user to allow system-settings writes. OK opens the
	 * system screen with request code 50, which onActivityResult handles; Cancel, any other
	 * button, or dismissing the dialog drops the request.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// Show System settings screen to enable Modify System Settings option
					Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri sends the settings screen straight to this app's own entry.
					manageWriteSettings.setData(Uri.parse("package:com.mivorio.dev230101.app279728"));
					startActivityForResult(manageWriteSettings, 50);
					break;
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission; a denial or an empty
	 * result applies nothing, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean handled = true;
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The pending request is cleared after every result, granted or not, so a stale index is
		// never reused.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
}
