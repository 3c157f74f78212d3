package com.mivorio.dev230101.app279728;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Finds a track's info in the background and hands it to its callback, unless cancelled. */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	private final OnTrackInfoReceived callback;

	protected TrackInfoTask(OnTrackInfoReceived callback) {
		this.callback = callback;
	}

	/** The title embedded in the retriever's source, or TrackInfo.empty() when it has none. */
	static TrackInfo embeddedTitle(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			return title != null && !title.isEmpty() ? new TrackInfo(title) : TrackInfo.empty();
		} finally {
			try {
				// Released in finally, so the retriever is freed even when extracting fails.
				// Callers must not use it afterwards.
				retriever.release();
			} catch (IOException e) {
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// AsyncTask runs this on the main thread, and skips it when the task was cancelled.
		callback.taskFinished(info);
	}
}
