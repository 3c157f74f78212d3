/*
 * Serves one load request per command. It reads the map from the file named by the FILENAME extra
 * and registers it with AudioCacheService under that name, then broadcasts the result suffix and
 * stops. The reply echoes the filename so a receiver can tell which request it answers.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads the cache map of FILENAME and publishes it under that name (LOADED), or answers
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is handed back with the answer.
 */
public class AudioCacheLoader extends Service {
	private static final String MERGE_AND_DELETE = "com.mivorio.dev230101.app279728.extra.MERGE_AND_DELETE";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String filename = intent.getStringExtra(AudioCacheService.BROADCAST_FILENAME_KEY);
		String result = "FILE_NOT_FOUND";
		// A missing file leaves FILE_NOT_FOUND without calling putCacheMap, so any map already
		// registered under that name stays as it was.
		if (getFileStreamPath(filename).exists()) {
			try {
				AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
				result = "LOADED";
			} catch (IOException | JSONException | IllegalArgumentException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent("com.mivorio.dev230101.app279728.AudioCacheLoader.broadcast." + result);
		reply.putExtra(AudioCacheService.BROADCAST_FILENAME_KEY, filename);
		reply.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		// stopSelf with this startId stops the service only if no later command has arrived in the
		// meantime.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
