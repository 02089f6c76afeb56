/*
 * Keeps one static loader tied to the Context that made it; a call with a different Context,
 * compared by identity, resets the old one and builds a new one.
 */
package com.lornerex.utilities;

import android.content.Context;

import app.cache.PhotoLoader;

/**
 * One PhotoLoader shared by the views of an activity.
 */
public class PhotoImageLoader {

	private static PhotoLoader instance;
	private static Context owner;

	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null || owner != context) {
			if (instance != null) {
				instance.reset();
			}
			instance = new PhotoLoader(context);
			owner = context;
		}
		return instance;
	}
}
