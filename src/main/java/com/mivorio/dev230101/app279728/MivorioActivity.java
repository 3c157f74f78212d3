package com.mivorio.dev230101.app279728;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: it sets the content view, makes the layout's Toolbar the action bar
 * and hands the toolbar colours to the screen.
 */
public abstract class MivorioActivity extends Activity {
	private Toolbar toolbar;

	/** Tells whether a screen has a parent screen in the app's activity list to go up to. */
	public static class ParentReachability {
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof MivorioActivity)) return false;
			// Parent names are relative to the app's package, so each one is prefixed before it is
			// compared with the screen's own class.
			final String self = activity.getClass().getName();
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				if (!self.equals(activity.getPackageName() + "." + name)) return true;
			}
			return false;
		}
	}

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must exist before the toolbar is looked up in it.
		setContentView();
		toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
		if (toolbar != null) {
			setActionBar(toolbar);
			// The Up arrow shows only when the subclass reports a reachable parent.
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			// -1 marks a background that is not a plain colour. Opaque white is also -1 as an int
			// and is treated the same way: the status bar is left alone and -1 is passed for both
			// colours.
			final int background = toolbar.getBackground() instanceof ColorDrawable
					? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
			if (getHandleCustomWindowColor() && background != -1) getWindow().setStatusBarColor(background);
			onToolbarSwatchReady(background, background != -1 ? Color.WHITE : -1);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		if (toolbar != null) toolbar.setTitle(resId);
	}

	/** Called instead of onRetainNonConfigurationInstance when the screen is recreated. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Final, so subclasses keep state through onRetainCustomNonConfigurationInstance instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}
}
