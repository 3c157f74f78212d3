/*
 * Declares what clients may ask of the download cache, keyed by item path: starting a download,
 * querying, fetching or deleting an entry, and setting its pin, size or status. The setter names
 * match those of AudioCacheMap.
 */
package com.mivorio.dev230101.app279728;

import android.app.PendingIntent;

/** What clients of the download cache may ask of it. */
public interface AudioCacheApi {
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadItem(String path);

	boolean deleteItem(String path);

	CacheItem getItem(String path);

	boolean hasItem(String path);

	boolean isItemCached(String path);

	String getItemPath(String path);

	String getItemFileName(String path);

	String getCacheDirectory();

	void setItemPinned(String path, boolean pinned);

	void setItemSize(String path, int size);

	void setItemStatus(String path, CacheItem.Status status);

	void setItemSizeAndStatus(String path, int size, CacheItem.Status status);
}
