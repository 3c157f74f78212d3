/*
 * Keeps entries in a LinkedHashMap in insertion order and evicts from the front whenever an add
 * pushes the count past maxSize. The setters create missing entries through item, so setting a
 * field on an unknown key adds that key and may evict others. Status changes notify itemListener
 * outside the lock, and evictions notify deleteListener inside it. write and read convert the
 * entries to and from a JSON array of objects.
 */
package com.mivorio.dev230101.app279728;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: items keyed by URI, oldest first. Past its size the oldest unpinned item is
 * dropped with its file. It is saved as JSON in the app's private file of its name.
 */
public class AudioCacheMap {
	public interface MapDeleteCallback {
		void mapDeleted(String mapKey, String filePath, boolean deleted);
	}

	public static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, null);

	private final int maxSize;
	/**
	 * Insertion order only: putting an existing key again keeps its place, so "oldest" means first
	 * added, not least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	StatusListener itemListener;
	MapDeleteCallback deleteListener;

	public AudioCacheMap(int maxSize, MapDeleteCallback deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets the shared empty item rather than null, so getStatus gives NONE and
		// getItemPath gives "". Callers must not modify that shared instance.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/** A file is kept for the item: it is pinned, or downloaded. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && (item.pinned || item.status == CacheItem.Status.DOWNLOADED);
	}

	public synchronized String getItemPath(String key) {
		return getItem(key).filePath;
	}

	public synchronized String getItemFileName(String key) {
		// For an unknown key the path is "", and its name is "" too.
		return new File(getItemPath(key)).getName();
	}

	public synchronized void setItemPath(String key, String path) {
		item(key).filePath = path;
	}

	public synchronized void setItemPinned(String key, boolean pinned) {
		item(key).pinned = pinned;
	}

	public synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	/**
	 * Not synchronized as a whole, so another thread may see the new size before the new status.
	 */
	public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	public void setItemStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(key);
			// An unchanged status returns early, so the listener hears only real changes.
			if (item.status == status) return;
			item.status = status;
		}
		// The listener runs after the lock is released, so it can call back into the map. The
		// field is read once into a local so a concurrent change cannot slip in between the check
		// and the call.
		StatusListener listener = itemListener;
		if (listener != null) listener.onStatusChanged(key, status);
	}

	public String getDirectory() {
		// This only builds the path; nothing here creates the directory.
		return new File(MivorioApplication.context.getFilesDir(), "audio_cache").getPath();
	}

	/** The cache file for a URI: its file name in the cache directory. */
	public String makeItemPath(String uri) {
		return new File(getDirectory(), AudioItem.fileName(uri)).getPath();
	}

	/** Adds the other map's items that this one lacks. */
	public void mergeFrom(AudioCacheMap other) {
		List<Map.Entry<String, CacheItem>> entries;
		// The other map is copied under its own lock and then added under this one, so the two
		// monitors are never held together. The CacheItem objects end up shared by both maps.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// Entries are added through add, so a merge can evict this map's older unpinned
				// entries.
				if (!items.containsKey(entry.getKey())) add(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Callers hold the lock. A missing key is created here, so setters never fail on unknown keys.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : add(key, new CacheItem());
	}

	private CacheItem add(String key, CacheItem item) {
		items.put(key, item);
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		// Example: with maxSize 2, entries A (pinned) and B, then adding C: size 3 > 2, A is
		// skipped as pinned, B is removed, and size 2 ends the loop. If every other entry is
		// pinned, the iterator runs out and the map stays over size.
		while (items.size() > maxSize && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			// The key just added is never evicted, even when it is the only unpinned entry.
			if (entry.getValue().pinned || entry.getKey().equals(key)) continue;
			oldest.remove();
			String path = entry.getValue().filePath;
			// An empty path or an already missing file counts as deleted; otherwise the result of
			// File.delete is reported.
			boolean deleted = path.isEmpty() || !new File(path).exists() || new File(path).delete();
			// This callback runs while the map's lock is held, because add is only reached from
			// synchronized code.
			if (deleteListener != null) deleteListener.mapDeleted(entry.getKey(), path, deleted);
		}
		return item;
	}

	/**
	 * Entries are written in map order, so read restores the same oldest-first order.
	 */
	public synchronized void write(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().put("key", entry.getKey()).put("filePath", item.filePath)
					.put("size", item.size).put("status", item.status.name()).put("pinned", item.pinned));
		}
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		JSONArray array = new JSONArray(new String(Files.readAllBytes(context.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
		// A read map is sized by defaultCacheSize() rather than any stored value, and it has no
		// delete callback.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		for (int i = 0; i < array.length(); ++i) {
			JSONObject entry = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.filePath = entry.getString("filePath");
			item.size = entry.getInt("size");
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.pinned = entry.getBoolean("pinned");
			// Entries go straight into items, bypassing add, so a file with more entries than the
			// limit loads without eviction until the next add.
			map.items.put(entry.getString("key"), item);
		}
		return map;
	}
}
