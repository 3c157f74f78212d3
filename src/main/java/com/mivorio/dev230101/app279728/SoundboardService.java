package com.mivorio.dev230101.app279728;

/** The soundboard's player: an AudioService answering the soundboard's own actions. */
public class SoundboardService extends AudioService {
	@Override
	protected String getActionPrefix() {
		return "com.mivorio.dev230101.app279728.soundboard.action.";
	}
}
