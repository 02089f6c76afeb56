/*
 * Bitmap helpers for photos: saving as PNG, decoding with power-of-two subsampling, scaling and
 * center cropping, resolving file paths from URIs, and building a viewer intent or a media scan.
 * Sampled decoding goes through sampleSize, which reads only the image bounds first, so the
 * full-size pixels are never loaded just to measure them.
 */
package com.lornerex.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

	/**
	 * Writes the bitmap as PNG; false for a null bitmap or a failed write.
	 */
	public static boolean saveAsPng(Bitmap bitmap, OutputStream out) {
		if (bitmap == null) {
			return false;
		}
		try {
			// PNG is lossless, so the quality value of 100 has no effect. The stream is closed
			// here after compressing, so the caller must not reuse it; a null bitmap returns
			// earlier and leaves the stream open.
			boolean done = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return done;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean saveAsPng(Bitmap bitmap, File file) throws FileNotFoundException {
		// A null bitmap returns false before the FileOutputStream is created, so the file is
		// neither created nor emptied.
		return bitmap != null && saveAsPng(bitmap, new FileOutputStream(file));
	}

	public static boolean saveAsPng(Bitmap bitmap, Uri uri) throws FileNotFoundException {
		File file = new File(uri.getPath());
		// The URI's path is used as a local file path, and its parent folders are created so the
		// stream can open.
		file.getParentFile().mkdirs();
		return saveAsPng(bitmap, file);
	}

	/**
	 * Returns null when the file is missing or is no image.
	 */
	public static Bitmap decodeFile(String path) {
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}

	public static Bitmap decodeFile(File file) {
		return decodeFile(file.getAbsolutePath());
	}

	/**
	 * Decodes the file behind a file URI, sampled down to about the given size.
	 */
	public static Bitmap decodeSampledBitmap(Uri uri, int width, int height) throws FileNotFoundException {
		if (uri == null || uri.getPath() == null || !new File(uri.getPath()).exists()) {
			// Missing input is reported as FileNotFoundException, with the message "null" when uri
			// itself is null.
			throw new FileNotFoundException(uri + "");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The larger requested side becomes the target for the image's shorter side. For example,
		// a 4000x3000 photo requested at 800x600 gets size 800 and sample 2, and decodes at about
		// 2000x1500.
		options.inSampleSize = sampleSize(uri.getPath(), Math.max(width, height));
		return BitmapFactory.decodeFile(uri.getPath(), options);
	}

	/**
	 * Loads a picture scaled to size: with fitInside its longer side is size, else its shorter
	 * side, ready for a square crop. The request code names the caller in the log when it fails.
	 */
	public static Bitmap loadScaledBitmap(String path, int size, boolean fitInside, int requestCode) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(path, size);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			Log.w("ImageUtils", "request " + requestCode + ": cannot decode " + path);
			return null;
		}
		// For a decoded 2000x1500 bitmap and size 500, fitInside gives 500x375 and otherwise about
		// 667x500. Math.max keeps each side at least one pixel.
		int side = fitInside ? Math.max(bitmap.getWidth(), bitmap.getHeight()) : Math.min(bitmap.getWidth(), bitmap.getHeight());
		float scale = size / (float) side;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	private static int sampleSize(String path, int size) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sample = 1;
		// The sample doubles while the shorter side divided by the next sample still reaches size.
		// For a shorter side of 3000 and size 1000, 1500 passes and 750 fails, so the sample is 2.
		// A size of 0 or less, or unreadable bounds, leaves the sample at 1.
		while (size > 0 && Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		return sample;
	}

	public static void addToMediaStore(Uri uri, Context context) {
		// The path is scanned as image/png whatever the file holds, and no completion callback is
		// given.
		MediaScannerConnection.scanFile(context, new String[] {uri.getPath()}, new String[] {"image/png"}, null);
	}

	/**
	 * A photo's file is handed to the viewer as a content URI of the app's FileProvider, with a
	 * read grant.
	 */
	public static Intent createViewIntent(String uri, Context context) {
		Uri data = Uri.parse(uri);
		// A URI with no scheme or the file scheme is turned into a FileProvider URI; other
		// schemes, such as content, pass through unchanged. The authority is the package name plus
		// .fileprovider, and getUriForFile throws IllegalArgumentException for a file outside that
		// provider's configured paths.
		if (data.getScheme() == null || "file".equals(data.getScheme())) {
			data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(data.getPath()));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(data, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * The file path behind a file or media URI, or null when there is none.
	 */
	public static String getRealPathFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A URI without a scheme is taken as a plain path.
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		String path = null;
		// The cursor is closed by try-with-resources. A missing row, or a RuntimeException from
		// the query or the column lookup, gives null.
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (RuntimeException e) {
			path = null;
		}
		return path;
	}

	public static boolean isImageFile(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// Only the bounds are decoded, so no pixel memory is used. A missing or non-image file
		// leaves the sizes not positive and gives false.
		BitmapFactory.decodeFile(path, bounds);
		return bounds.outWidth > 0 && bounds.outHeight > 0;
	}

	/**
	 * The middle part of the bitmap with the proportions of width by height, scaled to that size.
	 */
	public static Bitmap cropCenter(Bitmap bitmap, int width, int height) {
		// The largest window with the target proportions is taken from the middle. For example, a
		// 1000x600 bitmap cut to 200x200 has scale 3 and a 600x600 window at x 200, which is then
		// scaled down to 200x200; a bitmap smaller than the target is scaled up instead.
		float scale = Math.min(bitmap.getWidth() / (float) width, bitmap.getHeight() / (float) height);
		int w = Math.round(width * scale);
		int h = Math.round(height * scale);
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
		return Bitmap.createScaledBitmap(cropped, width, height, true);
	}

	public static boolean isSquare(Bitmap bitmap) {
		return bitmap.getWidth() == bitmap.getHeight();
	}

	public static Bitmap cropToSquare(Bitmap bitmap) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The longer side is trimmed equally at both ends: a 1000x600 bitmap keeps 600x600
		// starting at x 200.
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
	}
}
