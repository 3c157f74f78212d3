/*
 * Deletes the given paths in doInBackground and hands one combined result to the callback in
 * onPostExecute.
 */
package com.mivorio.dev230101.app279728;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		// The non-short-circuit &= tries every path even after a failure. The result is true only
		// if each delete succeeds, and true when no paths are given.
		for (String path : paths) deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) callback.onDeleted(deleted);
	}
}
