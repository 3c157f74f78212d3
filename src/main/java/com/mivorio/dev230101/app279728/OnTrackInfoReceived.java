/*
 * Callback through which a finished track-info task delivers its result.
 */
package com.mivorio.dev230101.app279728;

public interface OnTrackInfoReceived {
	void taskFinished(TrackInfo info);
}
