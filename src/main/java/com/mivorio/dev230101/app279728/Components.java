package com.mivorio.dev230101.app279728;

import android.content.Context;

public final class Components {
	private Components() {
	}

	/** The title of the activity at this index of activity_000_classes (its string NAME_activity_title). */
	public static String getActivityTitle(Context context, int index) {
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// An index out of range gives "".
		if (index < 0 || index >= classes.length) return "";
		int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
		// Example: class "Main" looks up "Main_activity_title". Without that string, the class
		// name itself is shown.
		return resId != 0 ? context.getString(resId) : classes[index];
	}
}
