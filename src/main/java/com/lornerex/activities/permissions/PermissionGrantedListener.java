/*
 * Callback a PermissionFragment makes when location access has just been granted.
 */
package com.lornerex.activities.permissions;

public interface PermissionGrantedListener {

  void onLocationGranted();
}
