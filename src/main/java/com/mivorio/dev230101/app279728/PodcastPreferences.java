package com.mivorio.dev230101.app279728;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type of the preference "player_type", STREAM by default. */
	public static PlayerType getPlayerType(Context context) {
		// A stored value that is not an exact PlayerType name throws IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
