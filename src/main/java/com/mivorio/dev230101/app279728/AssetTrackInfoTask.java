/*
 * Reads an asset's track info by pointing a MediaMetadataRetriever at the asset descriptor and
 * passing the retriever to the inherited embeddedTitle.
 */
package com.mivorio.dev230101.app279728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** The embedded title of an asset file. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(OnTrackInfoReceived callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		try (AssetFileDescriptor afd = files[0]) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			// The start offset and length limit reading to this asset's slice of the larger file
			// that the descriptor belongs to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return embeddedTitle(retriever);
		} catch (Exception e) {
			return TrackInfo.empty();
		}
	}
}
