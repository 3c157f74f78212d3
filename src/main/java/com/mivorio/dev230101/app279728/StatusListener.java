package com.mivorio.dev230101.app279728;

/** Told of each change of a cache item's status. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
