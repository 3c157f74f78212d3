/*
 * onStartCommand reads the item, the asset folder and the sound type from the intent. It calls
 * set() at once for assets, or on a new thread for remote items. set() reports the outcome as a
 * local RINGTONE_SET or ERROR broadcast, then stops the service for that start id. setSound()
 * copies the file, inserts it into MediaStore and changes the default, in that order, so a failure
 * before the last step leaves the default sound unchanged.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's asset, or its remote file on a worker thread, into the shared folder of its sound
 * type (ringtones, notifications or alarms), registers it in MediaStore and makes it that type's
 * default sound.
 */
public class SetRingtoneService extends Service {
	private static final String NS = "com.mivorio.dev230101.app279728.SetRingtoneService.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// AUDIO_ITEM must be present; a missing item fails at item.isRemote() on the main thread.
		final AudioItem item = intent.getParcelableExtra(NS + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(NS + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(NS + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		if (item.isRemote()) {
			// Network reads are not allowed on the main thread, so remote copies run here.
			new Thread(new Runnable() { @Override public void run() {
				set(item, folder, type, startId);
			}}).start();
		} else {
			set(item, folder, type, startId);
		}
		return START_NOT_STICKY;
	}

	private void set(AudioItem item, String folder, int type, int startId) {
		Intent result = new Intent(NS + "RINGTONE_SET");
		try {
			setSound(item, folder, type);
		} catch (IOException | RuntimeException e) {
			result = new Intent(NS + "ERROR");
			// The exception's message is placed into the unable_to_set_sound string resource.
			result.putExtra(NS + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		// stopSelf(startId) does nothing if a newer start has arrived since.
		stopSelf(startId);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification types pick their own folders; any other type, including the
		// default, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// FileOutputStream truncates an existing file of the same name, so setting the same track
		// again overwrites it.
		File file = new File(dir, AudioItem.fileName(item.uri));
		dir.mkdirs();
		// For an asset, folder "sounds" with uri "chime.wav" opens "sounds/chime.wav"; a null or
		// empty folder opens "chime.wav".
		try (InputStream in = item.isRemote() ? open(item.uri)
				: getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// At most one of the three flags is true; a type outside the three leaves all of them
		// false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		// A null insert result becomes an IOException carrying the file name, which set() reports
		// as ERROR.
		if (uri == null) throw new IOException(file.getName());
		// Changing the default needs the WRITE_SETTINGS permission. A SecurityException here is a
		// RuntimeException and is reported by set().
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	private static InputStream open(String uri) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + uri);
		return connection.getInputStream();
	}
}
