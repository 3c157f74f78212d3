package com.mivorio.dev230101.app279728;

/** What is known of a track: its embedded or broadcast song title and, for streams, the server's figures. */
public class TrackInfo {
	/**
	 * One shared instance. Its public fields must not be changed, or every empty() result would
	 * change with them.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String songTitle;

	public TrackInfo(String songTitle) {
		// A null title is stored as "".
		this.songTitle = songTitle != null ? songTitle : "";
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
