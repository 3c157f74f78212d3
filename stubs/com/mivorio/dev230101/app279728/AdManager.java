package com.mivorio.dev230101.app279728;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, and hides the ad's place in the layout.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) container.setVisibility(View.GONE);
	}

	public static void onRestart() {
	}
}
