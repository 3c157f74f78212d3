/*
 * Robolectric tests that drive the app through Host, which launches a two-track playlist whose
 * remote track is served by LocalServer. They check AudioCacheService state, files on disk and
 * posted notifications. Actions are chosen by track index and context-menu group, and tests wait
 * with Host.settle until a cache item reaches a status. Other tests check the order of index saves
 * and loads, the merge of an older index, and the size limit of AudioCacheMap.
 */
package com.mivorio.dev230101.app279728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	static final byte[] SOUND = new byte[20000];
	final Host host = new Host();
	final LocalServer server = new LocalServer();
	/**
	 * Fields initialize in textual order, so server must be declared before this line.
	 */
	final String uri = server.url("/tracks/bell.wav");
	final List<String> broadcasts = new ArrayList<>();
	AudioCacheService cache;

	public CacheTest() throws IOException {
		// Called with null here and again before the restart below, so the service must take its
		// index from the file.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The action is cut to its last segment and followed by the
				// BROADCAST_ERROR_KEY_FILE extra, giving entries such as "ERROR HTTP 404 Not
				// Found".
				broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(AudioCacheService.BROADCAST_ERROR_KEY_FILE));
			}
		}, Host.filter(AudioCacheService.BROADCAST_ERROR));
	}

	@After
	public void stopServer() {
		server.close();
	}

	private void launch(boolean held) throws IOException {
		// A held response waits for server.release.countDown(), so a download can be observed in
		// DOWNLOADING before it ends.
		server.serve("/tracks/bell.wav", 200, "audio/x-wav", SOUND, held);
		// Track 0 is the remote bell at uri; track 1 is the asset chime.wav.
		host.launchWith(uri, "Remote bell", "REMOTE", "chime.wav", "Chime", "ASSET");
		cache = host.service(AudioCacheService.class);
	}

	private void awaitStatus(String key, CacheItem.Status status) {
		// The second settle lets work started when the status is reached run out before the test
		// asserts.
		host.settle(() -> cache.getItem(key).status == status);
		host.settle();
	}

	private int notifications() {
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void downloadKeepsTheFileUntilDeleted() throws IOException {
		launch(false);
		// Group 12 is Download; the asset track gets no such entry.
		assertNull(host.menuItem(1, 12));
		host.choose(0, 12);
		awaitStatus(uri, CacheItem.Status.DOWNLOADED);
		File file = new File(cache.getItemPath(uri));
		assertEquals(new File(host.app.getFilesDir(), "audio_cache/bell.wav"), file);
		assertEquals(SOUND.length, file.length());
		assertTrue(cache.getItem(uri).pinned);
		assertEquals(0, notifications());
		host.tap(1);
		host.settle();
		assertTrue(cache.getItem(uri).pinned);
		// Downloading an item that is already cached leaves it READY at once.
		host.choose(0, 12);
		assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
		assertEquals(0, notifications());
		// Group 19 deletes the download: the file is removed and the pin is cleared.
		host.choose(0, 19);
		host.settle(() -> !file.exists());
		host.settle();
		assertFalse(cache.getItem(uri).pinned);
		assertFalse(cache.isItemCached(uri));
	}

	@Test
	public void cacheIndexOutlivesTheService() throws IOException {
		launch(false);
		host.choose(0, 12);
		awaitStatus(uri, CacheItem.Status.DOWNLOADED);
		assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
		// Finishing the screen, destroying the service and clearing the static map together mimic
		// a restart; the cache must come back from audio_cache.dat.
		host.finish();
		cache.onDestroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		cache = host.startService(AudioCacheService.class);
		host.launch();
		assertTrue(cache.isItemCached(uri));
		assertEquals(SOUND.length, new File(cache.getItemPath(uri)).length());
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws IOException {
		launch(false);
		host.choose(0, 11);
		AudioService player = host.service(AudioService.class);
		host.settle(player::isPlaying);
		assertEquals("Remote bell", player.getCurrentItem().title);
		assertTrue(cache.isItemCached(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws IOException {
		launch(true);
		host.choose(0, 12);
		awaitStatus(uri, CacheItem.Status.DOWNLOADING);
		// Group 13 cancels. Releasing the held response afterwards lets the download run on and
		// notice the cancel.
		host.choose(0, 13);
		server.release.countDown();
		awaitStatus(uri, CacheItem.Status.CANCELLED);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertEquals(0, notifications());
	}

	@Test
	public void httpErrorsAndWebPagesAreErrors() throws IOException {
		// /gone.wav is never served, so it answers 404; /page.wav answers with an HTML type that
		// the download refuses.
		server.serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), false);
		host.launchWith(server.url("/gone.wav"), "Gone", "REMOTE", server.url("/page.wav"), "Page", "REMOTE");
		cache = host.service(AudioCacheService.class);
		host.choose(0, 12);
		awaitStatus(server.url("/gone.wav"), CacheItem.Status.ERROR);
		host.choose(1, 12);
		awaitStatus(server.url("/page.wav"), CacheItem.Status.ERROR);
		// These messages match the ones FileDownloader builds for a bad status and for a refused
		// content type.
		assertTrue(broadcasts.toString(), broadcasts.contains("ERROR HTTP 404 Not Found"));
		assertTrue(broadcasts.toString(), broadcasts.contains("ERROR Unacceptable content type text/html; charset=utf-8"));
		assertFalse(new File(cache.getItemPath(server.url("/gone.wav"))).exists());
	}

	@Test
	public void changeMadeWhileASaveIsReplyingIsSavedNext() throws Exception {
		launch(false);
		// saveCache starts AudioCacheSaver. The test runs the saver by hand, then changes a status
		// while that save is still replying.
		cache.saveCache("audio_cache.dat");
		host.service(AudioCacheSaver.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		Host.sleep(5);
		cache.setItemStatus(uri, CacheItem.Status.STOPPED);
		host.settle();
		// onDestroy must save the later change, so the file ends with STOPPED.
		cache.onDestroy();
		host.settle();
		assertEquals(CacheItem.Status.STOPPED, AudioCacheMap.read(host.app, "audio_cache.dat").getItem(uri).status);
	}

	@Test
	public void loadRequestedDuringASaveWaitsForIt() throws IOException {
		launch(false);
		cache.saveCache("audio_cache.dat");
		cache.loadCache("audio_cache.dat");
		Intent save = shadowOf(host.app).getNextStartedService();
		// Only the save has been started; the load is held back until the save ends.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.service(AudioCacheSaver.class).onStartCommand(save, 0, 1);
		// The load starts only after the saver's work has run and the main looper has idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void oldIndexIsMergedAndDeleted() throws Exception {
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setItemSizeAndStatus("http://old/a.wav", 5, CacheItem.Status.STOPPED);
		// An index is written under an older file name before launch. The service merges its item,
		// deletes the file and records the name as not found.
		old.write(host.app, "Audio30773_cache.dat");
		launch(false);
		host.settle(() -> !host.app.getFileStreamPath("Audio30773_cache.dat").exists());
		assertTrue(cache.hasItem("http://old/a.wav"));
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio30773_cache.dat"));
	}

	@Test
	public void downloadForAnotherIndexIsHandedToTheUpdater() throws Exception {
		launch(true);
		host.choose(0, 12);
		awaitStatus(uri, CacheItem.Status.DOWNLOADING);
		// The service switches to another index mid-download; the result must still reach
		// audio_cache.dat, downloaded and pinned.
		cache.setCurrentFile("other_cache.dat", false);
		server.release.countDown();
		host.settle(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
		host.settle();
		CacheItem item = AudioCacheMap.read(host.app, "audio_cache.dat").getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertTrue(item.pinned);
		assertEquals(0, notifications());
	}

	@Test
	public void fullMapDropsTheOldestUnpinnedItemWithItsFile() throws IOException {
		final List<String> dropped = new ArrayList<>();
		// With capacity 2, adding a third key drops the oldest unpinned one, "old", and deletes
		// its file. The listener therefore sees "old true", while "pinned" and "new" remain.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + " " + deleted));
		File old = new File(host.app.getFilesDir(), "old.wav");
		Files.write(old.toPath(), SOUND);
		map.setItemPinned("pinned", true);
		map.setItemPath("old", old.getPath());
		map.setItemStatus("new", CacheItem.Status.QUEUED);
		assertEquals("[old true]", dropped.toString());
		assertFalse(old.exists());
		assertTrue(map.hasItem("pinned") && map.hasItem("new"));
	}
}
