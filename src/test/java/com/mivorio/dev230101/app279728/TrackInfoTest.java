/*
 * Opens the track-info dialog from a row's context menu and checks the text it shows. A STREAM
 * track makes the app look up server figures from the stream's server, here a LocalServer with a
 * status page at /7.html. The cases cover a well-formed page, a page that is too short, a stream
 * under another path, and a held page whose progress dialog is cancelled and must leave no info
 * dialog behind. A new server is built for each test and closed after it.
 */
package com.mivorio.dev230101.app279728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	final Host host = new Host();
	final LocalServer server = new LocalServer();

	/**
	 * This empty constructor only declares IOException, which the LocalServer field initialiser
	 * can throw.
	 */
	public TrackInfoTest() throws IOException {
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Chooses Track info for the row and waits for the track-info dialog. */
	private Dialog trackInfo(int row) {
		// The earlier dialog is remembered, so the wait ends only on a new AlertDialog and not on
		// one left from a previous choice.
		final Dialog before = ShadowDialog.getLatestDialog();
		host.choose(row, 6);
		host.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view reads as empty, so a field the dialog hides compares equal to "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private void launchWithStream(String statusPage, int status) throws IOException {
		server.serve("/7.html", status, "text/html", statusPage.getBytes(StandardCharsets.UTF_8), false);
		host.launchWith(server.url("/live"), "Live", "STREAM");
	}

	@Test
	public void assetTrackShowsItsTitleAndDescription() {
		host.launch();
		Dialog dialog = trackInfo(1);
		assertTrue(dialog.isShowing());
		assertEquals("Bell", text(dialog, R.id.title_text));
		assertEquals("A short middle bell.", text(dialog, R.id.description_text));
		assertEquals("", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void streamShowsTheServerFigures() throws IOException {
		// The asserts read the fields in order: 12 listeners, 30 peak, 100 maximum, 9 unique, 128
		// kbps, and Some Song on the title line.
		launchWithStream("<html><body>12,1,30,100,9,128,Some Song</body></html>", 200);
		Dialog dialog = trackInfo(0);
		assertEquals("Live\n\nSome Song", text(dialog, R.id.title_text));
		assertEquals("Server online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void failedOrMalformedStatusPageShowsTheTitleAlone() throws IOException {
		// Only three fields are given, too few for the figures, so the dialog must show the title
		// alone.
		launchWithStream("12,1,30", 200);
		assertEquals("", text(trackInfo(0), R.id.shoutcast_text));
		assertEquals("Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		host.finish();
		// A stream under /unknown must also show no figures.
		host.launchWith(server.url("/unknown/live"), "Live", "STREAM");
		assertEquals("", text(trackInfo(0), R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws IOException {
		// Held, so only the first byte goes out until release, which keeps the lookup running
		// while the progress dialog is cancelled.
		server.serve("/7.html", 200, "text/html", "1,1,1,1,1,1,Late".getBytes(StandardCharsets.UTF_8), true);
		host.launchWith(server.url("/live"), "Live", "STREAM");
		host.choose(0, 6);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		// Releasing lets the held answer finish. The sleep and settle give the late result time to
		// arrive, and it still must not open an info dialog.
		server.release.countDown();
		Host.sleep(200);
		host.settle();
		assertFalse(progress.isShowing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}
}
