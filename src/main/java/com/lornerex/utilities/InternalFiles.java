/*
 * Maps names to files under the app's private files directory, fetched once; getFile creates
 * nothing on disk.
 */
package com.lornerex.utilities;

import android.content.Context;

import java.io.File;

/**
 * Files kept in the app's internal storage.
 */
public class InternalFiles {

	private File dir;

	public InternalFiles(Context context) {
		dir = context.getFilesDir();
	}

	public File getFile(String name) {
		return new File(dir, name);
	}
}
