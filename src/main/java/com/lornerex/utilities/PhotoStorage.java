/*
 * Resolves server photo paths to files in one flat local folder and hands the folder to the media
 * scanner. The folder is created in the constructor, so getUriFor and scanFolder expect it to
 * exist.
 */
package com.lornerex.utilities;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * The folder that keeps the photos downloaded from the server, made when first used.
 */
public class PhotoStorage {

	private Context context;
	private File folder;

	public PhotoStorage(Context context) {
		this.context = context;
		File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// getExternalFilesDir gives null when shared storage is not available; the private files
		// directory is used then.
		folder = new File(pictures != null ? pictures : context.getFilesDir(), "photos");
		folder.mkdirs();
	}

	/**
	 * The local file for a photo stored on the server under remotePath.
	 */
	public Uri getUriFor(String remotePath) {
		// Slashes become underscores so every photo sits directly in the folder: "a/b.jpg" becomes
		// "a_b.jpg".
		return Uri.fromFile(new File(folder, remotePath.replace('/', '_')));
	}

	/**
	 * Tells the media scanner about every photo in the folder.
	 */
	public void scanFolder() {
		File[] files = folder.listFiles();
		// listFiles gives null when the folder cannot be read; an empty folder skips the scan.
		if (files != null && files.length > 0) {
			String[] paths = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				paths[i] = files[i].getAbsolutePath();
			}
			MediaScannerConnection.scanFile(context, paths, null, null);
		}
	}
}
