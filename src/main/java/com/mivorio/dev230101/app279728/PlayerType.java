package com.mivorio.dev230101.app279728;

/** How the player is used. */
public enum PlayerType {
	/**
	 * The "player_type" preference stores this name.
	 */
	STREAM
}
