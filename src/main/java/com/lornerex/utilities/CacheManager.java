/*
 * Lays out a cache under the app's cache dir, with one subfolder per CacheFolder named after the
 * enum constant in lower case. getCachedFile hands out paths, while clearAll and trim work on the
 * files that listFiles finds in those subfolders.
 */
package com.lornerex.utilities;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Files cached in the app's cache folder, one subfolder each kind of data.
 */
public class CacheManager {

	public enum CacheFolder {
		AVATAR, COMMUNITY_SPOT, COMMUNITY_EXTENDED_INFO, COMMUNITY_LOGS
	}

	/**
	 * Size that trim brings the cache down to.
	 */
	private static final long MAX_BYTES = 8L * 1024 * 1024;

	private static CacheManager instance;
	private File root;

	private CacheManager(Context context) {
		root = new File(context.getCacheDir(), "cache_manager");
	}

	public static synchronized CacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new CacheManager(context);
		}
		return instance;
	}

	/**
	 * The file for a name and version in a folder, which is made when missing. A null name is the
	 * folder's only file; a version keeps older versions of a name apart.
	 */
	public File getCachedFile(CacheFolder folder, String name, Long version) {
		File dir = new File(root, folder.name().toLowerCase());
		dir.mkdirs();
		// Characters other than letters, digits, dot, underscore, at sign and hyphen become
		// underscores: name "a b/c.png" with version 7 gives "a_b_c.png_7".
		String fileName = name == null ? "data" : name.replaceAll("[^A-Za-z0-9._@-]", "_");
		if (version != null) {
			fileName += "_" + version;
		}
		return new File(dir, fileName);
	}

	public void clearAll() {
		for (File file : listFiles()) {
			// Only the files are removed; the folders stay.
			file.delete();
		}
	}

	/**
	 * Deletes the least recently written files until the cache fits its size.
	 */
	public void trim() {
		List<File> files = listFiles();
		long total = 0;
		for (File file : files) {
			total += file.length();
		}
		// Oldest writes come first. With files of 5, 4 and 2 MiB, oldest first, the 11 MiB total
		// drops to 6 MiB after the first delete, which is within the 8 MiB limit, so the loop
		// stops.
		files.sort(Comparator.comparingLong(File::lastModified));
		for (File file : files) {
			if (total <= MAX_BYTES) {
				break;
			}
			total -= file.length();
			file.delete();
		}
	}

	private List<File> listFiles() {
		List<File> files = new ArrayList<File>();
		for (CacheFolder folder : CacheFolder.values()) {
			File[] inFolder = new File(root, folder.name().toLowerCase()).listFiles();
			// listFiles gives null for a missing or unreadable folder, which is skipped. Only each
			// folder's direct entries are gathered.
			if (inFolder != null) {
				files.addAll(Arrays.asList(inFolder));
			}
		}
		return files;
	}
}
