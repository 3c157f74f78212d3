package com.mivorio.dev230101.app279728;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps the application context for the helpers that are called
 * without one (NetworkUtil, AudioCacheMap).
 */
public class MivorioApplication extends Application {
	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once here. NetworkUtil reads it, so onCreate must have run before any call to it.
		context = this;
	}
}
