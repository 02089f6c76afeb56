/*
 * Base activity that asks for runtime permissions and, once the user grants one, goes on with the
 * action that needed it: start location tracking, pick a background image, open avatar selection,
 * or view a photo. Each request method checks the permission first and returns true when the
 * caller must wait, because either the system dialog is up or only a rationale toast was shown.
 * The answer comes back to onRequestPermissionsResult, which matches the request code and runs the
 * follow-up. Subclasses set locationHandler and photoUri before asking. Image results come back
 * under RC_BACKGROUND_IMAGE_PICK or RC_AVATAR_IMAGE_PICK.
 */
package com.lornerex.activities.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.lornerex.activities.AvatarSelectionActivity;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.LocationTracker;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

public class PermissionActivity extends FragmentActivity {

  /**
   * Request codes that route a permission answer back to its follow-up; PermissionFragment uses
   * the same values for location, avatar storage and photo viewing.
   */
  private static final int CODE_LOCATION_PERMISSION = 19827;
  private static final int CODE_PICK_IMAGE_PERMISSION = 19828;
  private static final int CODE_AVATAR_STORAGE_PERMISSION = 19829;
  private static final int CODE_VIEW_PHOTO_PERMISSION = 19830;
  /**
   * Codes for startActivityForResult, kept apart from the permission request codes above.
   */
  protected static final int RC_BACKGROUND_IMAGE_PICK = 101;
  protected static final int RC_AVATAR_IMAGE_PICK = 102;

  /**
   * Started only when the location permission is granted through this activity and this field is
   * not null at that moment.
   */
  protected LocationTracker locationHandler = null;
  /**
   * Opened by openPhotoUri; a subclass sets it before requesting the view-photo permission so that
   * a grant can open it.
   */
  protected Uri photoUri = null;

  /**
   * Skips a null URI or one whose string form is empty. Any exception while building or starting
   * the view intent is dropped, so nothing opens and no error is shown.
   */
  protected void openPhotoUri() {
    if (photoUri != null && !"".equals(photoUri + "")) {
      try {
        startActivity(ImageUtils.createViewIntent(photoUri.toString(), this));
      }
      catch (Exception e) {}
    }
  }

  /**
   * Static so that other code can ask on behalf of any activity. The answer goes to that
   * activity's onRequestPermissionsResult, and tracking starts on it only if that activity is a
   * PermissionActivity with a locationHandler. A false result means the permission is already
   * granted and the caller can go on at once.
   */
  public static boolean requestLocationPermission(
    int rationaleRes,
    Context context,
    Activity activity
  ) {

    return requestPermissionFor(
      Manifest.permission.ACCESS_FINE_LOCATION,
      CODE_LOCATION_PERMISSION,
      rationaleRes,
      context,
      activity
    );
  }

  // Returns true when the permission was missing and has been asked for (or explained).
  private boolean requestPermission(String permission, int priority, int rationaleRes) {
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = new String[]{permission};
      // When the system says a rationale is due, only the toast is shown and no dialog is raised,
      // so no result arrives for this call. The caller still gets true and must ask again later.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        UiUtils.showToastRes(this, rationaleRes, Toast.LENGTH_LONG);
      else
        ActivityCompat.requestPermissions(this, permissions, priority);
      return true;
    }
    return false;
  }

  /**
   * Same logic as requestPermission, but the grant check uses context, while the rationale test
   * and the request use activity, which receives the answer.
   */
  private static boolean requestPermissionFor(
    String permission,
    int priority,
    int rationaleRes,
    Context context,
    Activity activity
  ) {
    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = new String[]{permission};
      if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        UiUtils.showToastRes(context, rationaleRes, Toast.LENGTH_LONG);
      else
        ActivityCompat.requestPermissions(activity, permissions, priority);
      return true;
    }
    return false;
  }

  /**
   * The three storage requests ask for the same permission and differ only in request code, which
   * decides whether a grant opens avatar selection, the image picker or the photo.
   */
  public boolean requestAvatarStoragePermission() {
    return requestPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      CODE_AVATAR_STORAGE_PERMISSION,
      R.string.read_external_storage
    );
  }

  public boolean requestPickImagePermission() {
    return requestPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      CODE_PICK_IMAGE_PERMISSION,
      R.string.read_external_storage
    );
  }

  public boolean requestViewPhotoPermission() {
    return requestPermission(
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      CODE_VIEW_PHOTO_PERMISSION,
      R.string.read_external_storage
    );
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    String[] permissions,
    int[] grantResults) {
    // FragmentActivity hands the results of its fragments' requests on to them.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Each case acts only when the first result is a grant for the expected permission. A denial,
    // or an empty result array, does nothing.
    switch (requestCode) {
      case CODE_LOCATION_PERMISSION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]) && locationHandler != null) {
          locationHandler.start();
        }
        break;
      }
      case CODE_PICK_IMAGE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
          startImagePick();
        }
        break;
      case CODE_AVATAR_STORAGE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
          Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
          startAvatarSelection();
        }
        break;
      case CODE_VIEW_PHOTO_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
          Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
          openPhotoUri();
        }
        break;
    }
  }

  /**
   * The avatar screen's result comes back to onActivityResult under RC_AVATAR_IMAGE_PICK.
   */
  protected void startAvatarSelection() {
    Intent intent = new Intent(this, AvatarSelectionActivity.class);
    startActivityForResult(intent, RC_AVATAR_IMAGE_PICK);
  }

  /**
   * Asks a gallery app for one image from shared media; the chosen item comes back under
   * RC_BACKGROUND_IMAGE_PICK.
   */
  protected void startImagePick() {
    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    intent.setType("image/*");
    startActivityForResult(intent, RC_BACKGROUND_IMAGE_PICK);
  }
}
