package com.mivorio.dev230101.app279728;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** An ordered list of tracks with a current position and its play modes. */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum Type { MANUAL }

	public enum AdvanceMode { MANUAL }

	public String id;
	public String title;
	public String folder;
	public Type type = Type.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int options;
	public String extras;
	public List<AudioItem> items = new ArrayList<>();
	public String ownerClassName;
	public AudioService.State playbackState;
	/**
	 * -1 means no current track. getItem returns null for it and for any index out of range.
	 */
	private int currentIndex = -1;

	/** Whether the screens build this playlist through the playlist manager (a bool resource). */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Playlists are held whole in memory: nothing is left to load. */
	public static void ensureLoaded() {
	}

	/** The same list: the same id and the same track URIs in the same order. */
	public boolean matches(Playlist other) {
		// Only the id and the URIs count; titles and modes may differ.
		if (other == null || !ObjectUtil.equal(id, other.id) || size() != other.size()) return false;
		for (int i = 0; i < size(); ++i) {
			if (!ObjectUtil.equal(items.get(i).uri, other.items.get(i).uri)) return false;
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even when -1 is passed.
		return index != -1 && index == currentIndex;
	}

	/** Steps back one track, from the first to the last. */
	public int previous() {
		// From -1 or 0 it wraps to the last track: with 3 tracks, 0 gives 2. An empty list keeps
		// the index.
		if (size() > 0) currentIndex = currentIndex <= 0 ? size() - 1 : currentIndex - 1;
		return currentIndex;
	}

	/** Steps on one track, from the last to the first. */
	public int next(AdvanceMode mode) {
		// From -1 it goes to 0. With 3 tracks, 2 wraps to 0. An empty list keeps the index.
		if (size() > 0) currentIndex = (currentIndex + 1) % size();
		return currentIndex;
	}

	public static class Builder {
		public enum Source { RESOURCES }

		public String id;
		public Type type = Type.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public Source source;
		private final List<AudioItem> items = new ArrayList<>();

		public Builder(Context context) {
		}

		/** One track per file name, with the title, description and type ("asset", "remote" or "stream") at the same index. */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces any tracks set before.
			items.clear();
			for (int i = 0; i < files.length; ++i) {
				// The types are upper-cased to match the enum names, and an unknown type throws
				// IllegalArgumentException. titles, descriptions and types must be at least as
				// long as files.
				AudioItem item = new AudioItem(files[i], titles[i],
						AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT)));
				item.description = descriptions[i];
				items.add(item);
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// The list is copied, so a later setTracks leaves this playlist alone. The AudioItems
			// themselves are shared.
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
