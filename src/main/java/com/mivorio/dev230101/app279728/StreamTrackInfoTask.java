/*
 * doInBackground runs on the AsyncTask worker thread. The TrackInfo it returns is passed to the
 * callback on the main thread by TrackInfoTask.onPostExecute. Each failure path returns the shared
 * empty instance rather than null.
 */
package com.mivorio.dev230101.app279728;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A stream's figures from its SHOUTcast server's status page, 7.html beside the stream URL. Its
 * body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title"; a failed or malformed fetch gives TrackInfo.empty().
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
	public StreamTrackInfoTask(OnTrackInfoReceived callback) {
		super(callback);
	}

	/** "http://host:8000/live" and "http://host:8000" give "http://host:8000/7.html". */
	static String statusPageUrl(String streamUrl) {
		// Searches for '/' only after "://", so the slashes of the scheme never count as a path.
		int pathStart = streamUrl.indexOf('/', streamUrl.indexOf("://") + 3);
		if (pathStart < 0) return streamUrl + "/7.html";
		return streamUrl.substring(0, streamUrl.lastIndexOf('/') + 1) + "7.html";
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(statusPageUrl(urls[0])).openConnection();
			// Ten seconds each, so an unresponsive server ends the task with the empty result.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return TrackInfo.empty();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// A cancel stops the read early, and the partial body is still parsed.
				for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) body.write(buffer, 0, n);
			}
			// Tags are stripped first. The limit of 7 then keeps commas inside the title:
			// "5,1,9,100,4,128,A, B" gives the title "A, B".
			String[] fields = body.toString(StandardCharsets.UTF_8.name()).replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) return TrackInfo.empty();
			TrackInfo info = new TrackInfo(fields[6].trim());
			// A non-numeric field throws NumberFormatException, which the catch below handles as a
			// RuntimeException.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (IOException | RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
