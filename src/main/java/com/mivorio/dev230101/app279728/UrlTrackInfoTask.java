/*
 * Reads the title of the URL's file through MediaMetadataRetriever on the task's background
 * thread.
 */
package com.mivorio.dev230101.app279728;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The embedded title of a remote file. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {
	public UrlTrackInfoTask(OnTrackInfoReceived callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// A URL the retriever cannot open throws IllegalArgumentException, which the catch
			// turns into the empty result.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return embeddedTitle(retriever);
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		}
	}
}
