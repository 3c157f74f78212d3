/*
 * Handles one completed download per command. It finds the map for the named index file in
 * AudioCacheService, or else reads it from disk or creates an empty one and registers it, then
 * updates the entry and writes the file back. It runs in the foreground meanwhile and broadcasts
 * the result before stopping.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH, pinned) in the cache map of another index
 * file, AUDIO_CACHE_FILENAME, and saves that file. It answers SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends Service {
	private static final String EXTRA = "com.mivorio.dev230101.app279728.extra.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(file);
			// A map already held by AudioCacheService is updated in place, so its other users see
			// the change at once. Only a map not yet held is read from disk or created.
			if (map == null) {
				map = getFileStreamPath(file).exists() ? AudioCacheMap.read(this, file)
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				AudioCacheService.putCacheMap(file, map);
			}
			// setItemPath creates the entry through item if needed, which may evict older unpinned
			// entries. Pinning before the status change means a status listener, if one is set,
			// sees an already pinned entry.
			map.setItemPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setItemPinned(key, true);
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, file);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.mivorio.dev230101.app279728.AudioCacheUpdater.broadcast." + result);
		// putExtras copies every extra of the request, so the reply carries KEY, PATH and the
		// filename back to the listener.
		reply.putExtras(intent);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
