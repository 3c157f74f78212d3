package com.mivorio.dev230101.app279728;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: `mvn -q test -Dtest=Start` launches Audio30773 and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Host host = new Host();
		host.launch();
		// Prints the toolbar title, the track rows and the status line as screen() builds them.
		System.out.println(host.screen());
	}
}
