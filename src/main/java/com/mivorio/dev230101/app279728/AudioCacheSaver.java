/*
 * Saves one cache map per command. It looks the map up in AudioCacheService by the FILENAME extra,
 * writes it while running in the foreground, broadcasts the result and stops. The reply suffix is
 * SAVED, ERROR, or CANCELLED when no map is registered under that name.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Writes the cache map published under FILENAME to the app's private file of that name. */
public class AudioCacheSaver extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The write runs in the foreground under a fresh notification id, and stopForeground(true)
		// removes that notification at the end.
		startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		String filename = intent.getStringExtra(AudioCacheService.BROADCAST_FILENAME_KEY);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// CANCELLED stays only when no map is registered; nothing is written in that case.
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev230101.app279728.AudioCacheSaver.broadcast." + result);
		reply.putExtra(AudioCacheService.BROADCAST_FILENAME_KEY, filename);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast goes out before the service stops, and it echoes the filename so listeners
		// can match the reply to their request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
