/*
 * Runs the audio cache as an Android service: it holds one current AudioCacheMap named by
 * currentFile, takes commands through onStartCommand or the public AudioCacheApi methods, and
 * hands the downloading, saving, loading and updating to other services whose results come back as
 * local broadcasts. Four receivers registered in onCreate turn those replies into item status
 * changes, bookkeeping and this service's own broadcasts. A download raises activeDownloads and
 * holds a foreground notification; finishing replies lower the count, and at zero the map is saved
 * if it changed and the notification is removed. Saves and loads are serialized through
 * savingFile, loadingFile and queuedFile, and maps are shared by name through a static registry.
 */
package com.mivorio.dev230101.app279728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handled by onStartCommand with no work of its own, so sending it only brings the service up.
     */
    public static final String ACTION_START = "com.mivorio.dev230101.app279728.AudioCache.action.START";

    /**
     * Passed to every AudioCacheMap this class constructs, through defaultCacheSize().
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;

    public static final String BROADCAST_FILENAME_KEY = "com.mivorio.dev230101.app279728.extra.FILENAME";

    /**
     * Every service broadcast action is this prefix plus a suffix, so a listener can tell them
     * apart from the FileDownloader and AudioCacheLoader actions handled below.
     */
    public static final String CACHE_BROADCAST_NS = "com.mivorio.dev230101.app279728.AudioCache.broadcast.";
    public static final String BROADCAST_DOWNLOADED = CACHE_BROADCAST_NS + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = CACHE_BROADCAST_NS + "DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = CACHE_BROADCAST_NS + "ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = CACHE_BROADCAST_NS + "DELETED";
    public static final String BROADCAST_ERROR_KEY_ERROR_MESSAGE = "com.mivorio.dev230101.app279728.extra.ERROR_MESSAGE";
    public static final String BROADCAST_ERROR_KEY_FILE = "com.mivorio.dev230101.app279728.extra.FILE";
    public static final String BROADCAST_ERROR = CACHE_BROADCAST_NS + "ERROR";
    public static final String BROADCAST_STATUS_CHANGE = CACHE_BROADCAST_NS + "STATUS_CHANGE";
    /**
     * Same extra name as BROADCAST_ERROR_KEY_FILE, so both broadcasts carry the item under one
     * key.
     */
    public static final String BROADCAST_STATUS_CHANGE_KEY_FILE = "com.mivorio.dev230101.app279728.extra.FILE";
    public static final String BROADCAST_STATUS_CHANGE_KEY_STATUS = "com.mivorio.dev230101.app279728.extra.STATUS";

    public static final String ACTION_DOWNLOAD = "com.mivorio.dev230101.app279728.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE = "com.mivorio.dev230101.app279728.AudioCache.action.DELETE";

    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev230101.app279728.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.mivorio.dev230101.app279728.AudioCache.action.SET_ITEM";

    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev230101.app279728.AudioCache.action.LOAD_CACHE";

    /**
     * Package-private actions sent when a load, save or load/save cancellation finishes for a
     * cache file name.
     */
    static final String BROADCAST_LOADED = CACHE_BROADCAST_NS + "LOADED";
    static final String BROADCAST_CANCELLED = CACHE_BROADCAST_NS + "CANCELLED";
    static final String BROADCAST_SAVED = CACHE_BROADCAST_NS + "SAVED";

    /**
     * Boolean extra on ACTION_SAVE_CACHE; when true the save runs only if hasUnsavedChanges()
     * reports activity since the last save.
     */
    public static final String ACTION_SAVE_CACHE_KEY_ONLY_IF_CHANGED = "com.mivorio.dev230101.app279728.extra.ONLY_IF_CHANGED";

    public static final String BROADCAST_KEY_FROM_URI = "com.mivorio.dev230101.app279728.extra.FROM_URI";
    public static final String BROADCAST_KEY_TO_PATH = "com.mivorio.dev230101.app279728.extra.TO_PATH";

    /**
     * Static registry of maps by cache file name, created lazily by putCacheMap and shared by all
     * instances; a ConcurrentHashMap, so null keys and values are kept out by the guards in
     * putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads holding the foreground notification; it is clamped at zero and, on
     * reaching zero, triggers a save-if-changed and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs whose downloader replies are still awaited; set to null whenever it empties, so
     * isPending must handle null.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file whose map is in cache; empty until setCurrentFile runs, and stamped
     * on each download so replies can be matched to it.
     */
    String currentFile = "";
    /**
     * Stamp of the start of the last save that completed; compared with lastActivityMillis to
     * detect unsaved changes.
     */
    private long lastSaveMillis;
    private long saveStartMillis;
    private long lastActivityMillis;
    /**
     * Name being saved right now, or empty; a second save of the same name is refused and a load
     * of it is queued until the saver replies.
     */
    private String savingFile;
    /**
     * A load deferred because its file was being saved; the saver receiver starts it when that
     * save ends in any way.
     */
    private String queuedFile = "";
    /**
     * Name the loader is working on; a repeat load of it is ignored, and only replies for this
     * name count for CANCELLED, FILE_NOT_FOUND and ERROR.
     */
    private String loadingFile;

    /**
     * Turns the map's own file deletions into service broadcasts: DELETED on success, or an error
     * carrying the map key and a localized message naming the path.
     */
    private AudioCacheMap.MapDeleteCallback mapDeleteListener = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void mapDeleted(String mapKey, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(mapKey, filePath);
            } else {
                broadcastErrorMessage(mapKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built at field initialisation, which works only because mapDeleteListener is declared above
     * it; cacheItemListener is initialised later in declaration order, so it is attached in
     * onCreate instead.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);

    /**
     * Each status change counts as activity for hasUnsavedChanges, is broadcast as STATUS_CHANGE
     * with the status enum name and key, and is passed on to statusListener when one is set.
     */
    private StatusListener cacheItemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastActivityMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_STATUS_CHANGE_KEY_STATUS, status.name());
            intent.putExtra(BROADCAST_STATUS_CHANGE_KEY_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Each call raises activeDownloads by one; download pairs it with a later decrement from
     * endDownload or a receiver. The same notification id is reused by PROGRESS, so progress
     * updates replace this notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so later calls only change content text and progress; the
     * "audio_cache" channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles replies from AudioCacheUpdater, which stores downloads that finished for a map other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED reply stands for a finished download: autoplay fires first, then the
            // downloaded broadcast goes out whether or not the key was pending.
            if ("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.PATH");
                    // A cancelled PendingIntent is ignored, so a stale autoplay request cannot
                    // stop the bookkeeping below.
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key held a foreground count, so only then is the count
                    // lowered; a non-pending key just gets the broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Binding hands out a ServiceBinder wrapping this instance, so bound clients call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel is low importance, hidden
        // on the lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or shared defaultMap is replaced by a new map first, so the listener below is
        // never attached to the shared defaultMap instance.
        if (cache == null || cache == AudioCacheMap.defaultMap)
            cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        cache.itemListener = cacheItemListener;
        // Each receiver is registered only when its field is null and unregistered in onDestroy,
        // so registrations stay one per receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev230101.app279728.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev230101.app279728.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting with an empty savingFile means no save is treated as running and the first
            // save of any name is accepted.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Handles FileDownloader replies. A reply counts for this service when it was stamped with the
     * current cache file name, or when the current map already has an item for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fromCurrentFile = false;
            // The cache file name download stamped on the request; a null or different name means
            // the download was started for another map.
            String file = intent.getStringExtra("com.mivorio.dev230101.app279728.extra.AUDIO_CACHE_FILENAME");
            if (file != null && file.equals(currentFile)) {
                fromCurrentFile = true;
            }
            // Written as a separate if, not part of the chain below; this is harmless because the
            // action values differ.
            if ("com.mivorio.dev230101.app279728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item downloading and pending even if this service did not start
                    // it, so the later DOWNLOADED or CANCELLED reply lowers the count.
                    if (fromCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(BROADCAST_KEY_TO_PATH);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev230101.app279728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(BROADCAST_KEY_TO_PATH);
                        // A finished download is pinned before its status is set, so listeners
                        // reacting to DOWNLOADED already see it pinned.
                        cache.setItemPinned(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count is lowered for the current file's downloads and for pending
                        // ones; isPending is checked before the entry is removed below, since
                        // afterwards it would always be false.
                        boolean decrementNotification = fromCurrentFile;
                        if (!fromCurrentFile && isPending(fromUri)) {
                            decrementNotification = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementNotification) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Reached even when the current map has no such item; forwarding needs a cache
                    // file name, a URI and a target path, all non-empty.
                    if (!fromCurrentFile) {
                        // the download belongs to another cache map: let the updater store it there
                        String toPath = intent.getStringExtra(BROADCAST_KEY_TO_PATH);
                        if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies every downloader extra, including autoplay, then sets the
                            // file name, key and path names the updater and the SAVED reply use.
                            Intent updaterIntent = new Intent("com.mivorio.dev230101.app279728.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev230101.app279728.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.mivorio.dev230101.app279728.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev230101.app279728.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentFile || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app279728.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app279728.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(BROADCAST_KEY_TO_PATH);
                        // Keeps just the file name for display: "/cache/audio/track.mp3" becomes
                        // "track.mp3"; a backslash is tried only when there is no slash, and a
                        // path with neither is shown whole.
                        String shortPath = "";
                        if (toPath != null) {
                            shortPath = toPath;
                            int lastSlash = shortPath.lastIndexOf('/');
                            if (lastSlash < 0) lastSlash = shortPath.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                shortPath = shortPath.substring(lastSlash + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentFile || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (fromCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentFile || cache.hasItem(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra(BROADCAST_ERROR_KEY_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            broadcastError(error);
                        } else {
                            broadcastError();
                        }
                        if (fromCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver replies; only a reply for the name in savingFile counts, so replies
     * for older saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                if (file != null && file.equals(savingFile)) {
                    // Saved time is the save's start, not now: a save started at 1000 with a
                    // status change at 1200 and a reply at 1500 leaves lastSaveMillis 1000, so the
                    // 1200 change still counts as unsaved.
                    lastSaveMillis = saveStartMillis;
                    broadcastSaved(file);
                    savingFile = "";
                    // Each of the three outcomes clears savingFile before starting the queued
                    // load, because loadCache would queue the load again if the name were still
                    // being saved.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A load with the MERGE_AND_DELETE extra adopts another
     * file's map under the current name; a plain load installs the current file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                if (loadedFile != null && loadedFile.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean mergeAndDelete = false;
                        // Merging a file into itself is skipped, as is a file with no map in the
                        // registry, so no LOADED broadcast goes out for either.
                        if (loadedFile != null && loadedFile.length() > 0 && !loadedFile.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCacheMap(loadedFile);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = mapDeleteListener;
                                loadedCache.itemListener = cacheItemListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes the current one and is registered under currentFile
                                // rather than its own name.
                                if (loadedCache != cache && cache != null)
                                    loadedCache.mergeFrom(cache);
                                cache = loadedCache;
                                AudioCacheService.putCacheMap(currentFile, cache);
                                // The source file is deleted in the background with its result
                                // ignored, marked not found in preferences, and dropped from the
                                // registry, so its contents live on only under the current name.
                                File file = getFileStreamPath(loadedFile);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
                                if (loadedFile != null && loadedFile.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loadedFile);
                                }
                                mergeAndDelete = true;
                            }
                        }
                        if (mergeAndDelete) {
                            lastActivityMillis = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    } else if (loadedFile.equals(currentFile)) {
                        setCurrentFile(loadedFile, true);
                        if (loadedFile.equals(queuedFile))
                            queuedFile = "";
                        lastActivityMillis = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFile = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFile = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
                } else {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFile = intent.getStringExtra(BROADCAST_FILENAME_KEY);
                boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Receivers are unregistered first so no reply arrives while the service is torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cache is still set, since saving reads the current map; the listeners are
        // then cleared because the map can stay in the static registry after this instance is
        // gone.
        saveIfChanged();
        if (cache != null) {
            cache.itemListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasUnsavedChanges() {
        // Compares wall-clock stamps. Activity in the same millisecond as a save's start counts as
        // saved.
        return lastActivityMillis > lastSaveMillis;
    }

    /**
     * Saves the current map under currentFile only when activity is newer than the last completed
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Refuses an empty name, a null map, or a name already being saved; a refused call leaves
     * savingFile and saveStartMillis untouched.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null
                || filename.length() <= 0
                || map == null
                || filename.equals(savingFile)
                ) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is put in the static registry
        // under that name before the saver starts.
        putCacheMap(filename, map);
        saverIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
        savingFile = filename;
        // Taken before the saver starts, so activity during the save stays newer than the save
        // stamp.
        saveStartMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null map removes the entry for the path; an empty or null path changes nothing.
     */
    public static void putCacheMap(String path, AudioCacheMap map) {
        if (path == null || path.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(path, map);
        } else {
            cacheMaps.remove(path);
        }
    }

    /**
     * Returns null for an empty or null path, when no map was ever registered, or when the name is
     * not registered.
     */
    public static AudioCacheMap getCacheMap(String path) {
        if (path == null || path.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(path);
    }

    /**
     * Preference file and key prefix for not-found flags; the key for "a.cache" is
     * "notfound_a.cache".
     */
    static final String NOTFOUND_PREFS = "AudioCacheService";
    static final String NOTFOUND_KEY = "notfound_";

    /**
     * Reports whether markNotFound has flagged this name; false for an empty name or no flag.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean(NOTFOUND_KEY + filename, false);
    }

    /**
     * apply() writes asynchronously, so the flag is visible in memory at once but may reach disk
     * later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(NOTFOUND_KEY + filename, true);
        editor.apply();
    }

    /**
     * Dispatches on the intent action; ACTION_START and ACTION_SET_ITEM do nothing beyond the
     * service being started, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A save without a name falls back to currentFile; if both are empty, startSaving
            // refuses the empty name.
            String filename = intent.getStringExtra(BROADCAST_FILENAME_KEY);
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = false;
            if (intent.getBooleanExtra(ACTION_SAVE_CACHE_KEY_ONLY_IF_CHANGED, false)) {
                onlyIfChanged = true;
            }
            // Without the only-if-changed flag the save is unconditional, though startSaving still
            // skips a name already being saved.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as for saving; loadCache ignores an empty name.
            String filename = intent.getStringExtra(BROADCAST_FILENAME_KEY);
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(BROADCAST_KEY_FROM_URI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means Android will not recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under any name without checking for changes.
     */
    void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The item setters below delegate to the current map and do nothing once onDestroy has cleared
     * it.
     */
    public void setItemPinned(String path, boolean pinned) {
        if (cache != null)
            cache.setItemPinned(path, pinned);
    }

    /**
     * Returns true once a download is started, already pending, or the file is already cached on
     * disk; false for no map, an empty URI or no network.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns before the count is raised, so a repeated request does not
        // unbalance activeDownloads.
        if (isPending(fromUri)) {
            // already downloading
            return true;
        }
        // The foreground notification is shown before any check, so every early exit below must go
        // through endDownload to lower the count again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return endDownload(false);
        // The shortcut applies only when the map says cached and the file still exists; a missing
        // file falls through to a fresh download.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getItemPath(fromUri);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return endDownload(true);
            }
        }
        // Fails when NetworkUtil reports no network, after the count has been raised, which
        // endDownload undoes.
        if (!NetworkUtil.isAvailable()) return endDownload(false);
        cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
        // The cache directory is created before the target path is made and stored on the item,
        // and the intent reads that stored path back.
        File path = new File(cache.getDirectory());
        path.mkdirs();
        String toPath = cache.makeItemPath(fromUri);
        cache.setItemPath(fromUri, toPath);
        Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra(BROADCAST_KEY_FROM_URI, fromUri);
        downloaderIntent.putExtra(BROADCAST_KEY_TO_PATH, cache.getItemPath(fromUri));
        downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY", autoplay);
        // Stamps the current cache file name so FileDownloaderReceiver can tell whether the reply
        // belongs to the map still current when it arrives.
        downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader is always sent false here; the caller's overwrite flag only decides
        // whether the cached-file shortcut above is skipped.
        downloaderIntent.putExtra("com.mivorio.dev230101.app279728.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.mivorio.dev230101.app279728.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloaderIntent);
        // Marked pending after the downloader starts; the count raised above is lowered by the
        // matching receiver reply.
        addPendingDownload(fromUri);
        return true;
    }

    /** The finish path of a download that ends at once: it lowers the count that download raised. */
    private boolean endDownload(boolean result) {
        // Unlike the receivers' finish paths, this does not save, since nothing about the item
        // finished downloading.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return result;
    }

    public void setItemSize(String path, int size) {
        if (cache != null)
            cache.setItemSize(path, size);
    }

    public void setItemStatus(String path, CacheItem.Status status) {
        if (cache != null)
            cache.setItemStatus(path, status);
    }

    public void setItemSizeAndStatus(String path, int size, CacheItem.Status status) {
        if (cache != null)
            cache.setItemSizeAndStatus(path, size, status);
    }

    /**
     * Plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean downloadItem(String path) {
        return download(path, false, false, null);
    }

    /**
     * Returns false when there is no map, the path is empty, there is no network, or the item is
     * not cached; otherwise true, even before the background delete finishes.
     */
    public boolean deleteItem(final String path) {
        if (cache == null || path == null || path.length() <= 0 || !NetworkUtil.isAvailable() || !cache.isCached(path))
            return false;
        final String toPath = cache.getItemPath(path);
        if (toPath != null && toPath.length() > 0) {
            File toFile = new File(toPath);
            if (toFile.exists()) {
                // Deletion runs in the background; on success the item is unpinned, reset to READY
                // and DELETED is broadcast, otherwise an error naming the path goes out.
                FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                    @Override
                    public void onDeleted(boolean deleted) {
                        if (deleted) {
                            cache.setItemPinned(path, false);
                            cache.setItemStatus(path, CacheItem.Status.READY);
                            broadcastDeleted(path, toPath);
                        } else {
                            broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }
                });
                deleter.execute(toPath);
            } else {
                cache.setItemPinned(path, false);
                cache.setItemStatus(path, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Optional extra receiver of item status changes, called by cacheItemListener after its
     * broadcast; null means none.
     */
    private StatusListener statusListener;

    /**
     * The getters below fall back to an empty item, false or empty strings when no map is set.
     */
    public CacheItem getItem(String path) {
        if (cache != null)
            return cache.getItem(path);
        return CacheItem.empty();
    }

    public boolean hasItem(String path) {
        if (cache != null)
            return cache.hasItem(path);
        return false;
    }

    public boolean isItemCached(String path) {
        if (cache != null)
            return cache.isCached(path);
        return false;
    }

    public String getItemPath(String path) {
        if (cache != null)
            return cache.getItemPath(path);
        return "";
    }

    public String getItemFileName(String path) {
        if (cache != null)
            return cache.getItemFileName(path);
        return "";
    }

    public String getCacheDirectory() {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Makes filename the current cache. With no registered map, an empty map is registered at once
     * and a load of the file is started; otherwise the registered map is adopted, absorbing the
     * old current map when addOrRename is true.
     */
    void setCurrentFile(String filename, boolean addOrRename) {
        AudioCacheMap existing = getCacheMap(filename);
        if (existing == null) {
            cache = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            cache.itemListener = cacheItemListener;
            AudioCacheService.putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            existing.deleteListener = mapDeleteListener;
            existing.itemListener = cacheItemListener;
            if (addOrRename && cache != null && existing != cache)
                existing.mergeFrom(cache);
            cache = existing;
        }
        currentFile = filename;
    }

    /**
     * Ignores empty names and the name already loading.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
        // A load of the file being saved waits in queuedFile until the saver replies.
        if (filename.equals(savingFile)) {
            queuedFile = filename;
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(BROADCAST_FILENAME_KEY, filename);
        loadingFile = filename;
        startService(loaderIntent);
        // A queued load that starts here is no longer queued.
        if (filename.equals(queuedFile)) queuedFile = "";
    }

    /**
     * Uses a lazily made ArraySet, which removeal sets back to null once empty.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(path);
    }

    /**
     * False for a null path or when nothing is pending.
     */
    boolean isPending(String path) {
        if (pendingDownloads != null && path != null && pendingDownloads.contains(path))
            return true;
        return false;
    }

    /**
     * Each broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that category, as
     * this service's own filters do, because every category on an intent must appear in the filter
     * for it to match.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_KEY_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_KEY_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_KEY_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_KEY_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_KEY_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_KEY_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both map deletions and deleteItem; the item key goes under the FROM_URI extra even
     * though it is a path.
     */
    void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_KEY_FROM_URI, fromPath);
        intent.putExtra(BROADCAST_KEY_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error broadcast with empty text.
     */
    void broadcastError() {
        broadcastError("");
    }

    /**
     * Carries the message and the item key in separate extras.
     */
    void broadcastErrorMessage(String path, String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_ERROR_KEY_ERROR_MESSAGE, error);
        intent.putExtra(BROADCAST_ERROR_KEY_FILE, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String error) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_ERROR_KEY_FILE, error);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
