package com.mivorio.dev230101.app279728;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: each service is built once, its binder is
 * handed to bindService, started intents are delivered to onStartCommand, and the main looper
 * runs between steps. MediaPlayer is told that every source lasts a second.
 */
public class Host {
	/**
	 * Every service the app starts must be listed here: settle() looks started intents up by class
	 * name, and a class missing from this map gives a NullPointerException there.
	 */
	static final Class<?>[] SERVICES = {SoundboardService.class, AudioService.class, AudioCacheService.class,
			Audio30773_PlaylistManager.class, SetRingtoneService.class, FileDownloader.class, AudioCacheSaver.class,
			AudioCacheLoader.class, AudioCacheUpdater.class};
	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, Service> services = new HashMap<>();
	final File saved = app.getFileStreamPath("Audio30773_playlist.json");
	ActivityController<Audio30773> controller;
	Audio30773 activity;
	private int startId;

	Host() {
		try {
			// Clears the static singleton so that getInstance builds a manager for this test's
			// application instead of returning one left over from an earlier test.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source lasts 1000 ms, so moving the looper on by 1100 ms always passes the end of
		// a track.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		for (Class<?> type : SERVICES) startService(type);
	}

	/** Builds a service as the system would, and lets bindService reach it. */
	@SuppressWarnings("unchecked")
	<T extends Service> T startService(Class<?> type) {
		Service service = Robolectric.buildService((Class<? extends Service>) type).create().get();
		services.put(type.getName(), service);
		// Only these two services are bound. The bind intent must match the app's own intent in
		// action, component and package for the shadow to hand back this binder.
		String action = type == SoundboardService.class ? "com.mivorio.dev230101.app279728.soundboard.action.START"
				: type == AudioCacheService.class ? AudioCacheService.ACTION_START : null;
		if (action != null) {
			Intent bind = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), service.onBind(bind));
		}
		return (T) service;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.get(type.getName());
	}

	/** Starts the app from its launcher intent, in a new process: the playlist manager holds nothing. */
	Audio30773 launch() {
		// The playlist manager keeps its playlist in a static field, so it would otherwise carry
		// over between tests in the same JVM.
		Audio30773_PlaylistManager.setPlaylist(null);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(Audio30773.class, launcher).setup();
		activity = controller.get();
		settle();
		return activity;
	}

	/** Starts from a saved playlist holding these tracks, each given as uri, title, type. */
	Audio30773 launchWith(String... tracks) throws IOException {
		StringBuilder items = new StringBuilder();
		// Tracks come in threes. A length that is not a multiple of 3 throws
		// ArrayIndexOutOfBoundsException. ("a.wav", "Bell", "ASSET") gives the description "About
		// Bell" through %2$s. Values are not JSON-escaped, so a quote in a title breaks the file.
		for (int i = 0; i < tracks.length; i += 3) {
			items.append(i > 0 ? "," : "").append(String.format("{\"uri\":\"%s\",\"title\":\"%s\",\"description\":\"About %2$s\",\"type\":\"%s\"}",
					tracks[i], tracks[i + 1], tracks[i + 2]));
		}
		write(saved, "{\"id\":\"Audio30773/playlist_0\",\"type\":\"MANUAL\",\"shuffleMode\":\"SEQUENTIAL\","
				+ "\"repeatMode\":\"OFF\",\"items\":[" + items + "]}");
		return launch();
	}

	/** A filter for local broadcasts, which carry the default category. */
	static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void finish() {
		controller.pause().stop().destroy();
		settle();
	}

	void settle() {
		settle(null);
	}

	/** Runs the main looper and delivers started services until done holds, or all is quiet. */
	void settle(BooleanSupplier done) {
		// The limit is 10 s of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		while (System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records started services, so they are delivered here with a rising
			// startId. A delivered intent counts as work, which resets the quiet count.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
				services.get(next.getComponent().getClassName()).onStartCommand(next, 0, ++startId);
			}
			// With a condition, it returns as soon as that holds, even on a busy pass. Without
			// one, it returns after six quiet passes in a row.
			if (done != null ? done.getAsBoolean() : (quiet = busy ? 0 : quiet + 1) > 5) return;
			// Waiting on quiet passes gives background threads time to post their results to the
			// main looper.
			if (!busy) sleep(20);
		}
		// Without a condition, running out of time simply returns.
		if (done != null) throw new AssertionError("timed out");
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// A RecyclerView has no children until it is measured and laid out. At 2000 px tall every
		// row fits, so child index equals row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** Runs the click on a track row. */
	void tap(int row) {
		list().getChildAt(row).performClick();
		settle();
	}

	/** The item of this group in a track row's context menu, as a long-press builds it; null when absent. */
	MenuItem menuItem(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); ++i) {
			// Takes the first item in the group. When no item matches, choose() hands null to
			// onContextItemSelected.
			if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
		}
		return null;
	}

	/** Chooses an item of a track row's context menu. */
	void choose(int row, int group) {
		activity.onContextItemSelected(menuItem(row, group));
		settle();
	}

	/** The toolbar title, one line per track row ("> " marks the current one), and the status line. */
	String screen() {
		StringBuilder out = new StringBuilder(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append('\n');
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			out.append(row.isActivated() ? "> " : "  ").append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('\n');
		}
		return out.append("status: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).toString();
	}
}
