/*
 * Lets the user pick an avatar image from the system gallery and returns it to the caller. The
 * picker opens only on a first creation. The picked image is loaded scaled to 200 and cropped
 * square if needed, then saved through UserPrefs and sent back in the "avatarBitmap" extra with
 * RESULT_OK. A cancel, missing data or an unloadable image ends with RESULT_CANCELED.
 */
package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import app.cache.UserPrefs;

import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

public class AvatarSelectionActivity extends Activity
{	
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A recreated screen still has its picker open.
		if (savedInstanceState == null)
		{
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 1002);
		}
	}
	
	/**
	 * Returns null when the Uri yields no file path. Otherwise it returns the scaled bitmap,
	 * replaced by a square crop when it is not already square.
	 */
	private Bitmap loadAvatarBitmap(Uri uri, int desiredSize)
	{
		Bitmap bitmap = null;
		String path = ImageUtils.getRealPathFromUri(this, uri);
		if (path != null)
		{
			bitmap = ImageUtils.loadScaledBitmap(path, desiredSize, false, 1001);
			if (!ImageUtils.isSquare(bitmap))
			{
				Bitmap tempBitmap = bitmap;
				bitmap = ImageUtils.cropToSquare(bitmap);
				// Once the crop exists, the non-square original is recycled to release its pixel
				// memory.
				tempBitmap.recycle();
			}
		}
		return bitmap;
	}
	
	private void returnAvatar(UserPrefs settings, Bitmap bitmap)
	{
		settings.saveAvatar(bitmap);
		Intent result = new Intent();
		Bundle bundle = new Bundle();
		// The same bitmap is both stored in UserPrefs and passed back as a Parcelable in the
		// result bundle.
		bundle.putParcelable("avatarBitmap", bitmap);
		result.putExtras(bundle);
		setResult(RESULT_OK, result);
		finish();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		UserPrefs settings = UserPrefs.getInstance(this);
		// Another request code, a non-OK result or null data falls straight through to the cancel
		// below.
		if (requestCode == 1002 && resultCode == RESULT_OK && data != null)
		{
			Bitmap bitmap = loadAvatarBitmap(data.getData(), 200);
			if (bitmap != null)
			{
				returnAvatar(settings, bitmap);
				return;
			}
			// An image that was picked but could not be loaded shows a toast and then also
			// cancels.
			UiUtils.showShortToastRes(this, R.string.photo_not_found);
		}
		setResult(RESULT_CANCELED);
		finish();
	}
}
