/*
 * Fragment counterpart of PermissionActivity for location, avatar storage and photo viewing. It
 * requests through the fragment's own requestPermissions, so answers arrive in this fragment's
 * onRequestPermissionsResult, and a grant runs the matching follow-up. A location grant goes to
 * the registered PermissionGrantedListener, and a storage grant opens avatar selection or
 * photoUri. Request methods return true while the caller must wait for an answer or the user has
 * only seen a rationale.
 */
package com.lornerex.activities.permissions;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.lornerex.activities.AvatarSelectionActivity;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

public class PermissionFragment extends Fragment {

  private static final int CODE_LOCATION_PERMISSION = 19827;
  private static final int CODE_AVATAR_STORAGE_PERMISSION = 19829;
  private static final int CODE_VIEW_PHOTO_PERMISSION = 19830;
  protected static final int RC_AVATAR_IMAGE_PICK = 102;

  /**
   * Set through setListener; with none set, a location grant is silently ignored.
   */
  private PermissionGrantedListener listener = null;

  protected Uri photoUri = null;



  // Returns true when the permission was missing and has been asked for (or explained).
  private boolean requestPermission(String permission, int priority, int rationaleRes) {
    // Needs the fragment attached, since getContext and getActivity return null otherwise.
    if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = new String[]{permission};
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
        UiUtils.showToastRes(getContext(), rationaleRes, Toast.LENGTH_LONG);
      else
        requestPermissions(permissions, priority);
      return true;
    }
    return false;
  }

  /**
   * requestCode is not used, so every location grant gives the same callback.
   */
  private void notifyLocationGranted(int requestCode) {
    if (listener != null)
      listener.onLocationGranted();
  }



  public boolean requestLocationPermission(int rationaleRes) {
    return requestPermission(
      Manifest.permission.ACCESS_FINE_LOCATION,
      CODE_LOCATION_PERMISSION,
      rationaleRes
    );
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults
  ) {
    // an interrupted request delivers empty arrays
    if (permissions.length == 0 || grantResults.length == 0)
      return;
    // A case acts only when the first permission matches and was granted; on a denial nothing
    // happens and the listener is not told.
    switch (requestCode) {
      case CODE_LOCATION_PERMISSION:
        if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          notifyLocationGranted(requestCode);
        }
        break;
      case CODE_AVATAR_STORAGE_PERMISSION:
        if (requestCode == CODE_AVATAR_STORAGE_PERMISSION &&
          permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startAvatarSelection();
        }
        break;
      case CODE_VIEW_PHOTO_PERMISSION:
        if (requestCode == CODE_VIEW_PHOTO_PERMISSION &&
          permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          openPhotoUri();
        }
        break;
    }
  }

  /**
   * Holds one listener: a later call replaces the earlier one, and null removes it.
   */
  protected void setListener(PermissionGrantedListener listener) {
    this.listener = listener;
  }

  public boolean requestAvatarStoragePermission() {
    return requestPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      CODE_AVATAR_STORAGE_PERMISSION,
      R.string.read_external_storage
    );
  }

  protected void startAvatarSelection() {
    Intent intent = new Intent(getActivity(), AvatarSelectionActivity.class);
    startActivityForResult(intent, RC_AVATAR_IMAGE_PICK);
  }

  public boolean requestViewPhotoPermission() {
    return requestPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      CODE_VIEW_PHOTO_PERMISSION,
      R.string.read_external_storage
    );
  }

  /**
   * Same checks as PermissionActivity.openPhotoUri: a null or empty URI is skipped, and failures
   * to start the viewer are dropped.
   */
  public void openPhotoUri() {
    if (photoUri != null && !"".equals(photoUri + "")) {
      try {
        startActivity(ImageUtils.createViewIntent(photoUri.toString(), getContext()));
      }
      catch (Exception e) {}
    }
  }
}
