/*
 * A Parcelable value holding one track's URI, descriptive strings and type. Two items count as the
 * same when their URIs are equal. Being remote is decided by an http or https prefix rather than
 * by type. fileName derives cache file names from URIs.
 */
package com.mivorio.dev230101.app279728;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file, a remote file or a live stream. */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	/**
	 * A shared instance, so callers must not modify its public fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", Type.ASSET);

	public String uri;
	public String title;
	public String artist;
	public String album;
	public String genre;
	public String description;
	public Type type;

	public AudioItem(String uri, String title, Type type) {
		this.uri = uri;
		this.title = title;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean same(AudioItem a, AudioItem b) {
		// Two nulls are the same through a == b. An item with a null uri is the same only as
		// itself.
		return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
	}

	/** The last path segment of a URI or path, without its query: "http://h/a/b.mp3?x=1" gives "b.mp3". */
	public static String fileName(String uri) {
		String name = uri;
		int query = name.indexOf('?');
		if (query >= 0) name = name.substring(0, query);
		// With no slash, lastIndexOf gives -1 and the whole string is kept, so "b.mp3" stays
		// "b.mp3". A trailing slash gives "".
		return name.substring(name.lastIndexOf('/') + 1);
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		// An ASSET item whose uri is an http(s) URL is treated as remote, not as an asset.
		return type == Type.ASSET && !isRemote();
	}

	public boolean isCacheable() {
		// Only http(s) items can be cached, whatever their type, so a STREAM item with an http URL
		// counts as cacheable.
		return isRemote();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(description);
		// The field order here must match the order createFromParcel reads them in. type goes as
		// its name, so it must not be null.
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// type starts as null and is set last, following the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
