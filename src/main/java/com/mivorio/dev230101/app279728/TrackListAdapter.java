/*
 * Rows are read from a Playlist reference that can be replaced, and titles are bound into the
 * platform's activated list-item layout. Each view holder is an inner class. It forwards taps and
 * context-menu creation to the two listeners with its adapter position, then adds the adapter's
 * own track actions. The group id of a menu item names its action.
 */
package com.mivorio.dev230101.app279728;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, showing its title; the current track's row is activated. A tap
 * plays the track, a long-press opens its context menu (item id = track index).
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int trackIndex);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(android.R.id.text1);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the data is being
			// refreshed; the listener receives that value as is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			final int position = getAdapterPosition();
			// The listener runs first, so its entries come before the adapter's. It runs even when
			// the position has no track.
			menuListener.onCreateTrackMenu(menu, position);
			final AudioItem item = getItem(position);
			if (item == null) return;
			// Group ids 6, 14, 16, 17 and 18 select track info, play, pause, stop and reset.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			menu.add(14, position, 0, R.string.audio_context_menu_play);
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
			// The download entries (groups 11, 12, 13 and 19) appear only for cacheable items that
			// are not streams.
			if (item.isCacheable() && !item.type.isStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, including the activated state of the current track.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// This platform layout supplies the text1 TextView that the holder looks up, and it shows
		// the activated state.
		return new TrackViewHolder(LayoutInflater.from(context)
				.inflate(android.R.layout.simple_list_item_activated_1, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// position is below getItemCount(), so getItem is non-null here.
		holder.titleView.setText(getItem(position).title);
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
