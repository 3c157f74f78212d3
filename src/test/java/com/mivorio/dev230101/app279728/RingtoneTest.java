/*
 * Checks that a track chosen from a row's context menu becomes a default system sound. The file
 * must be written into the matching public directory, inserted into MediaStoreProvider and saved
 * as RingtoneManager's default uri. The other tests serve the track from a LocalServer, walk
 * through a refused write-settings screen and a refused storage permission, and check the error
 * broadcast for an asset that cannot be opened. Each test builds a new Host, which also clears
 * LocalBroadcastManager's instance, so receivers registered in one test do not hear later
 * broadcasts.
 */
package com.mivorio.dev230101.app279728;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	final Host host = new Host();
	/**
	 * Registering under the "media" authority puts this provider where MediaStore uris point, so
	 * the app's inserts land in its rows and can be read back here.
	 */
	final MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

	@Test
	public void setsTheTrackAsEachDefaultSound() {
		// Storage permission is granted before launch, so choosing an item sets the sound with no
		// permission request.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		host.launch();
		// Each case pairs a context-menu group with the RingtoneManager type, the public directory
		// and the MediaStore flag it must set.
		Object[][] cases = {{1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
				{2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
				{3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM}};
		for (Object[] c : cases) {
			host.choose(1, (Integer) c[0]);
			File file = new File(Environment.getExternalStoragePublicDirectory((String) c[2]), "bell.wav");
			assertTrue(file.exists());
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) c[1]);
			// The default uri's id leads to the provider row, and that row's DATA column must hold
			// the written file's path.
			assertEquals(file.getAbsolutePath(), mediaStore.row(uri).getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(mediaStore.row(uri).getAsBoolean((String) c[3]));
		}
	}

	@Test
	public void setsARemoteTrackAsRingtone() throws IOException {
		byte[] sound = "RIFF remote bell".getBytes();
		final List<String> results = new ArrayList<>();
		// The receiver is registered before launch, so a RINGTONE_SET broadcast cannot arrive
		// before anything is listening.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, Host.filter("com.mivorio.dev230101.app279728.SetRingtoneService.RINGTONE_SET"));
		// The body is not held, so the download can finish at once. The server is closed when the
		// block ends, after the wait.
		try (LocalServer server = new LocalServer().serve("/tracks/remote.wav", 200, "audio/x-wav", sound, false)) {
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			host.launchWith(server.url("/tracks/remote.wav"), "Remote bell", "REMOTE");
			host.choose(0, 1);
			// settle keeps running the looper and delivering started services until the receiver
			// has recorded a broadcast, and throws "timed out" after ten seconds.
			host.settle(() -> !results.isEmpty());
		}
		// The file must be named remote.wav, the last segment of the served path, and must hold
		// exactly the bytes the server sent.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "remote.wav");
		assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
		assertEquals(file.getAbsolutePath(), mediaStore.row(uri).getAsString(MediaStore.MediaColumns.DATA));
	}

	@Test
	public void withoutWriteSettingsOrStoragePermissionNothingIsSet() {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings op set to MODE_ERRORED, the app may not change system settings,
		// so choosing the item shows a dialog first.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		host.launch();
		host.choose(1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		// Confirming the dialog must open the system's write-settings screen for a result.
		ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		// The screen is cancelled, and the op is then allowed, so the next choice goes on to the
		// storage-permission check.
		shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		host.settle();
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		host.choose(1, 1);
		// Storage permission was never granted in this test, so the app must ask for it.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
		// The denial is delivered straight to the activity, as the system would after the user
		// refuses.
		host.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		host.settle();
		// Neither refusal may leave a provider row or a default ringtone uri behind.
		assertTrue(mediaStore.rows.isEmpty());
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void missingAssetGivesAnError() throws IOException {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final List<String> errors = new ArrayList<>();
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.mivorio.dev230101.app279728.SetRingtoneService.ERROR_MESSAGE"));
			}
		}, Host.filter("com.mivorio.dev230101.app279728.SetRingtoneService.ERROR"));
		// The playlist's only asset, missing.wav, cannot be opened, as PlaybackTest also shows.
		host.launchWith("missing.wav", "Missing", "ASSET");
		host.choose(0, 3);
		// Exactly one ERROR broadcast is expected, its message naming the file, and no row is
		// inserted.
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("missing.wav"));
		assertTrue(mediaStore.rows.isEmpty());
	}
}
