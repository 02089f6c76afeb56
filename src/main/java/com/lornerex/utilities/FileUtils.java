/*
 * Small file helpers that report failure as null or false instead of throwing.
 */
package com.lornerex.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtils {

	/**
	 * Returns the file's bytes, or null when it cannot be read.
	 */
	public static byte[] readBytes(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	public static boolean deleteFile(File file) {
		return file != null && file.delete();
	}
}
