/*
 * Maps integer ids to drawable resource ids, read from two parallel resource arrays once, when the
 * singleton is first built. As in getInstance, the static context must be set before Holder loads,
 * because the constructor reads resources through it.
 */
package com.evnotra.qaplatform.utils;

import android.content.Context;
import android.content.res.TypedArray;

import com.evnotra.qaplatform.R;

import java.util.LinkedHashMap;

public class PlatformConfigurator {

	private static Context CONTEXT;

	public static PlatformConfigurator getInstance(Context context) {
		CONTEXT = context.getApplicationContext();
		return Holder.INSTANCE;
	}

	private LinkedHashMap<Integer, Integer> mVolumesResources;

	private static class Holder {
		static final PlatformConfigurator INSTANCE = new PlatformConfigurator();
	}

	private PlatformConfigurator() {
		// Read the config values
		readValuesFromResources();
	}

	public int getVolumeHeroBackgroundResourceIdById(int id) {
		// The map holds Integer values, so an id with no entry gives null, and unboxing it throws
		// NullPointerException.
		return mVolumesResources.get(id);
	}

	private void readValuesFromResources() {
		int[] ids = CONTEXT.getResources().getIntArray(
				R.array.config_hero_bg_keys);
		final TypedArray bgs = CONTEXT.getResources().obtainTypedArray(
				R.array.config_hero_bg_values);

		mVolumesResources = new LinkedHashMap<Integer, Integer>();
		int resId = -1;
		for (int i = 0; i < ids.length; ++i) {
			// Keys and values pair by index, and an entry without a resource reference yields -1
			// and is left out of the map.
			resId = bgs.getResourceId(i, -1);
			if (resId != -1) {
				mVolumesResources.put(ids[i], resId);
			}
		}
		bgs.recycle();
	}
}
