package com.mivorio.dev230101.app279728;

/** One entry of the download cache: where its file is, how big, its status and whether it is kept. */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * An empty path, not null, means no file, and eviction then has nothing to delete.
	 */
	public String filePath = "";
	public int size;
	public Status status = Status.NONE;
	public boolean pinned;

	public static CacheItem empty() {
		return EMPTY;
	}
}
