/*
 * Each start request that carries FROM_URI runs one download on its own thread. A CANCEL request
 * only marks the URI in a concurrent set, which the copy loop checks between reads. Bytes go to a
 * sibling ".part" file, which is renamed to TO_PATH only after the whole body has been read, so
 * the target never holds a partial download.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH on a worker thread. Each step goes out as a local
 * broadcast carrying the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED (on a
 * CANCEL for that URI) or ERROR.
 */
public class FileDownloader extends Service {
	private static final String NS = "com.mivorio.dev230101.app279728.FileDownloader.";
	private static final String EXTRA = "com.mivorio.dev230101.app279728.extra.";
	/**
	 * Written on the main thread by onStartCommand and read by the worker threads, hence a
	 * concurrent set. The first loop to see a flag consumes it.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if ((NS + "action.CANCEL").equals(intent.getAction())) {
			if (fromUri != null) cancelled.add(fromUri);
		} else if (fromUri != null) {
			// Drops any CANCEL left over for this URI, which would otherwise stop the new download
			// at its first read.
			cancelled.remove(fromUri);
			new Thread(new Runnable() { @Override public void run() {
				download(intent, fromUri);
			}}).start();
		}
		// If the service is killed, the system does not recreate it to redeliver these requests.
		return START_NOT_STICKY;
	}

	private void download(Intent request, String fromUri) {
		final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the MIME part is compared, lowercased: "text/html; charset=utf-8" is checked as
			// "text/html", so list entries must be lowercase.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + contentType);
			}
			// This is -1 when the server sends no length; progress then reports the bytes so far
			// as the total.
			final long total = connection.getContentLengthLong();
			send(event(request, "DOWNLOADING"));
			target.getParentFile().mkdirs();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled.remove(fromUri)) {
						// Closed before the delete so the file handle is released; the later close
						// by try-with-resources has no further effect.
						out.close();
						part.delete();
						send(event(request, "CANCELLED"));
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// With a 20000-byte body and full 8192-byte reads, this reports 8192, 16384,
					// then 20000. Reads can return fewer bytes.
					send(event(request, "PROGRESS")
							.putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total > 0 ? total : done));
				}
			}
			if (!part.renameTo(target)) throw new IOException("Unable to write " + target);
			send(event(request, "DOWNLOADED"));
		} catch (IOException | RuntimeException e) {
			part.delete();
			send(event(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static Intent event(Intent request, String name) {
		Intent intent = new Intent(NS + "broadcast." + name);
		intent.putExtras(request);
		// Request extras are copied so FROM_URI travels with each event. Because CATEGORY_DEFAULT
		// is added, a receiver's IntentFilter must list that category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
