/*
 * Keeps two boolean app flags, first launch and drawer visibility, in the private
 * SharedPreferences file "flags" behind a lazily built singleton. getInstance stores the
 * application context in a static field before touching Holder, so the instance is constructed
 * once with the context of the first call. Later contexts are stored but not used by that
 * instance.
 */
package com.evnotra.qaplatform.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class FlagsManager {

	private static Context CONTEXT;

	public static FlagsManager getInstance(Context context) {
		CONTEXT = context.getApplicationContext();
		return Holder.INSTANCE;
	}

	private Editor mEditor;
	private SharedPreferences mPreferences;

	/**
	 * Both flags read as true until a setter has written them.
	 */
	private final String FLAG_FIRST_LAUNCH = "first_launch";
	private final String FLAG_SHOW_DRAWER = "show_drawer";

	private static class Holder {
		static final FlagsManager INSTANCE = new FlagsManager(CONTEXT);
	}

	private FlagsManager(Context context) {
		mPreferences = context.getSharedPreferences("flags",
				Context.MODE_PRIVATE);
		// One editor serves the whole lifetime of the instance, and each setter applies it at
		// once, so the write happens asynchronously.
		mEditor = mPreferences.edit();
	}

	public boolean isShowDrawer() {
		return mPreferences.getBoolean(FLAG_SHOW_DRAWER, true);
	}

	public void setShowDrawer(boolean show) {
		mEditor.putBoolean(FLAG_SHOW_DRAWER, show);
		mEditor.apply();
	}

	public boolean isFirstLaunch() {
		return mPreferences.getBoolean(FLAG_FIRST_LAUNCH, true);
	}

	/**
	 * Marks that the app has already been launched
	 */
	public void setNotFirstLaunchAnymore() {
		mEditor.putBoolean(FLAG_FIRST_LAUNCH, false);
		mEditor.apply();
	}
}
