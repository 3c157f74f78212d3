/*
 * Drives the launched app through Host and checks SoundboardService's state and the screen after
 * taps, toolbar buttons, context-menu choices and track ends. Each test builds its own Host, so
 * every service starts fresh. The service field is set only after launching, so launch must run
 * before current() or any service check. Track ends are produced by advancing the main looper's
 * clock past the one-second duration Host gives every media source.
 */
package com.mivorio.dev230101.app279728;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	final Host host = new Host();
	SoundboardService service;

	private void launch() {
		host.launch();
		service = host.service(SoundboardService.class);
	}

	private void click(int id) {
		host.activity.findViewById(id).performClick();
		host.settle();
	}

	private String current() {
		// An inactive service reads as "stopped", so a single string compare can check either a
		// title or the stopped state.
		return service.isActive() ? service.getCurrentItem().title : "stopped";
	}

	/** Lets the playing track run to its end. */
	private void trackEnds() {
		// 1100 ms is past the 1000 ms duration that Host assigns to each source, so the playing
		// track's completion fires. settle then delivers anything the app starts in response.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.settle();
	}

	private Menu menu() {
		return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void tapPlaysTheTrackAndMarksItsRow() {
		launch();
		host.tap(1);
		assertTrue(service.isPlaying());
		assertEquals("Bell", current());
		assertTrue(host.screen(), host.screen().contains("> Bell"));
	}

	@Test
	public void buttonsAndTrackMenuControlThePlayer() {
		launch();
		host.tap(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("Bell", current());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Buzz", current());
		click(R.id.stop);
		assertTrue(service.isStopped());
		// From the stopped state, each context-menu group on row 1 is followed by the player state
		// it must leave behind.
		host.choose(1, 14);
		assertEquals("Bell", current());
		host.choose(1, 16);
		assertTrue(service.isPaused());
		host.choose(1, 17);
		assertTrue(service.isStopped());
		host.choose(1, 14);
		host.choose(1, 18);
		assertTrue(service.isStopped());
		host.choose(2, 14);
		// The toolbar's stop item is invoked through its menu rather than a view click, so the
		// menu path is checked as well as the button.
		menu().performIdentifierAction(R.id.stop, 0);
		host.settle();
		assertTrue(service.isStopped());
		host.tap(2);
		// Leaving the activity while a track plays must leave the player stopped.
		host.controller.userLeaving();
		host.settle();
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatModeCyclesIsKeptAndRulesTheTrackEnd() {
		launch();
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		host.tap(1);
		trackEnds();
		assertEquals("Bell", current());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		host.tap(2);
		trackEnds();
		assertEquals("Chime", current());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		host.tap(1);
		trackEnds();
		assertEquals("Buzz", current());
		trackEnds();
		assertEquals("stopped", current());
		// Repeat-all is picked from the submenu before finishing, so the relaunch can show that
		// the mode was kept and still applies at a track's end.
		menu().findItem(R.id.repeat_mode).getSubMenu().performIdentifierAction(R.id.repeat_mode_all, 0);
		host.finish();
		launch();
		assertTrue(menu().findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
		host.tap(2);
		trackEnds();
		assertEquals("Chime", current());
	}

	@Test
	public void trackThatCannotBeOpenedShowsTheErrorInTheStatusLine() throws IOException {
		// The saved playlist holds a single asset, missing.wav, which the app cannot open.
		host.launchWith("missing.wav", "Missing", "ASSET");
		service = host.service(SoundboardService.class);
		host.tap(0);
		assertTrue(service.isStopped());
		assertTrue(host.screen(), host.screen().endsWith("status: Unable to open Missing"));
	}
}
