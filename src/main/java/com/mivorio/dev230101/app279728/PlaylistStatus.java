package com.mivorio.dev230101.app279728;

/** What the playlist manager last did with its playlist. */
public enum PlaylistStatus {
	NONE, LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, SAVED, ERROR_EXPANDING, ERROR_SAVING
}
