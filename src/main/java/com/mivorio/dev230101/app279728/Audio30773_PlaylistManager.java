/*
 * Runs playlist commands as a started service and keeps one playlist and its progress in static
 * fields. Callers therefore read results through the static getters after the matching broadcast
 * arrives. onStartCommand picks a branch from the action. load parses JSON through fromJson.
 * expand builds a Playlist with Playlist.Builder from four resource arrays named by id extras.
 * save serialises the current playlist through toJson. Each command sets status before and after
 * its work.
 */
package com.mivorio.dev230101.app279728;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Holds the soundboard's playlist. LOAD reads the saved copy (a JSON file in the app's private
 * files), EXPAND fills the seeded playlist from the resource arrays, SAVE writes it; each answers
 * with a local broadcast.
 */
public class Audio30773_PlaylistManager extends Service {
	private static final String PREFIX = "com.mivorio.dev230101.app279728.Audio30773.PlaylistManager";
	private static final String EXTRA = "com.mivorio.dev230101.app279728.PlaylistManager.extra.";
	/**
	 * Static, so the playlist outlives each command and is shared: AudioService reads it through
	 * getPlaylist when PLAYLIST_LOADED arrives.
	 */
	private static Playlist playlist;
	/**
	 * Starts at NONE and is changed only by load, expand and save.
	 */
	private static PlaylistStatus status = PlaylistStatus.NONE;

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public static boolean hasPlaylist(Context context) {
		return playlist != null;
	}

	public static boolean isSaved(Context context) {
		return status == PlaylistStatus.SAVED;
	}

	public static boolean isExpanding(Context context) {
		return status == PlaylistStatus.EXPANDING;
	}

	public static PlaylistStatus getStatus(Context context) {
		return status;
	}

	/**
	 * AudioService builds its PLAYLIST_LOADED filter from a prefix extra, and this value matches
	 * the broadcast names this service sends.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/** A LOAD of the saved playlist whatever its age. */
	public static Intent getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PREFIX + ".action.LOAD", null, context, Audio30773_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A max age of 0 turns off the age check, because load treats any value at or below zero
		// as no limit.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, so no branch runs and nothing is broadcast.
		final String action = intent != null ? intent.getAction() : null;
		final String filename = intent != null ? intent.getStringExtra(EXTRA + "FILENAME") : null;
		if ((PREFIX + ".action.LOAD").equals(action)) {
			load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
		} else if ((PREFIX + ".action.EXPAND").equals(action)) {
			expand(intent, filename);
		} else if ((PREFIX + ".action.SAVE").equals(action)) {
			save(filename);
		}
		return START_NOT_STICKY;
	}

	/** A missing, unreadable or (with maxAge above 0) older file gives PLAYLIST_NOT_LOADED. */
	private void load(String filename, long maxAge) {
		status = PlaylistStatus.LOADING;
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place openFileOutput writes to in save.
		File file = getFileStreamPath(filename);
		// Example: with maxAge 60000 and a file last modified 90000 ms ago, 90000 > 60000, so the
		// file is skipped. With maxAge 0, any existing file is read.
		if (file.exists() && (maxAge <= 0 || System.currentTimeMillis() - file.lastModified() <= maxAge)) {
			try {
				playlist = fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
				status = PlaylistStatus.LOADED;
				broadcast("PLAYLIST_LOADED", null);
				return;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				// A file that cannot be read or parsed is deleted, which includes one with an
				// unknown enum name rejected by valueOf. Later loads then do not fail on it again,
				// and control falls through to NOT_LOADED.
				file.delete();
			}
		}
		status = PlaylistStatus.NOT_LOADED;
		broadcast("PLAYLIST_NOT_LOADED", null);
	}

	private void expand(Intent intent, String filename) {
		status = PlaylistStatus.EXPANDING;
		try {
			Resources resources = getResources();
			Playlist.Builder builder = new Playlist.Builder(this);
			// The builder is seeded from the current playlist, if there is one, so its id, type,
			// modes and owner survive while its tracks are replaced. With no playlist, a fresh
			// Playlist supplies these values.
			Playlist seed = playlist != null ? playlist : new Playlist();
			builder.id = seed.id;
			builder.type = seed.type;
			builder.shuffleMode = seed.shuffleMode;
			builder.repeatMode = seed.repeatMode;
			builder.ownerClassName = seed.ownerClassName;
			builder.source = Playlist.Builder.Source.RESOURCES;
			// An unset id extra reads as 0, and getStringArray(0) throws
			// Resources.NotFoundException. That is a RuntimeException, so the catch turns it into
			// ERROR_EXPANDING.
			builder.setTracks(
				  resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0))
				, resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0))
				, resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0))
				, resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0)));
			// The field is replaced only after build succeeds, so a failed expand leaves the
			// previous playlist in place.
			playlist = builder.build();
		} catch (RuntimeException e) {
			status = PlaylistStatus.ERROR_EXPANDING;
			broadcast("ERROR", status);
			return;
		}
		status = PlaylistStatus.EXPANDED;
		broadcast("PLAYLIST_EXPANDED", null);
		// Saving after the EXPANDED broadcast means listeners hear PLAYLIST_EXPANDED first, and
		// status ends as SAVED or ERROR_SAVING.
		if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false)) save(filename);
	}

	private void save(String filename) {
		// With no playlist, toJson throws NullPointerException, which is caught as a
		// RuntimeException and gives ERROR_SAVING.
		try (FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			status = PlaylistStatus.SAVED;
			broadcast("PLAYLIST_SAVED", null);
		} catch (IOException | JSONException | RuntimeException e) {
			status = PlaylistStatus.ERROR_SAVING;
			broadcast("ERROR", status);
		}
	}

	private void broadcast(String name, PlaylistStatus errorStatus) {
		// Names take the form PREFIX + ".broadcast." + NAME. A receiver's filter must also list
		// the default category added below, or it will not match.
		Intent intent = new Intent(PREFIX + ".broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only error broadcasts carry STATUS, holding the enum name, for example "ERROR_SAVING".
		if (errorStatus != null) intent.putExtra(EXTRA + "STATUS", errorStatus.name());
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Enum fields are stored by name so that fromJson can restore them with valueOf. A null string
	 * field is left out of the JSON rather than stored.
	 */
	private static JSONObject toJson(Playlist list) throws JSONException {
		JSONArray items = new JSONArray();
		for (AudioItem item : list.items) {
			items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
					.put("album", item.album).put("genre", item.genre).put("description", item.description)
					.put("type", item.type.name()));
		}
		return new JSONObject().put("id", list.id).put("title", list.title).put("folder", list.folder)
				.put("type", list.type.name()).put("shuffleMode", list.shuffleMode.name())
				.put("repeatMode", list.repeatMode.name()).put("ownerClassName", list.ownerClassName)
				.put("currentIndex", list.getCurrentIndex()).put("items", items);
	}

	/**
	 * optString with a null fallback keeps absent fields null. type, both modes, items, and each
	 * item's uri and type are required. A missing one throws JSONException, and an unknown enum
	 * name throws IllegalArgumentException, both caught by load.
	 */
	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist list = new Playlist();
		list.id = json.optString("id", null);
		list.title = json.optString("title", null);
		list.folder = json.optString("folder", null);
		list.type = Playlist.Type.valueOf(json.getString("type"));
		list.shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
		list.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
		list.ownerClassName = json.optString("ownerClassName", null);
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); ++i) {
			JSONObject entry = items.getJSONObject(i);
			AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
					AudioItem.Type.valueOf(entry.getString("type")));
			item.artist = entry.optString("artist", null);
			item.album = entry.optString("album", null);
			item.genre = entry.optString("genre", null);
			item.description = entry.optString("description", null);
			list.items.add(item);
		}
		// The index is applied after the items are added because it points into them; an absent
		// value gives -1.
		list.setCurrentIndex(json.optInt("currentIndex", -1));
		return list;
	}
}
