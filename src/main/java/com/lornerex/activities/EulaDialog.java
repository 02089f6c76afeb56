/*
 * Shows a license dialog titled with the app name and installed version name, with the agreement
 * text from resources as its message. Pressing OK stores in the user preferences that the info was
 * read and closes the dialog. Pressing Cancel finishes the owning activity.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.cache.UserPrefs;

import com.lornerex.windsurf.R;

public class EulaDialog {
	private Activity activity;
	
	public EulaDialog(Activity activity)
	{
		this.activity = activity;
	}
	
	private PackageInfo getPackageInfo() {
		// Stays null when the package manager cannot find this app's own package name.
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return pi;
	}
    public void showEulaDialog() {
        PackageInfo packageInfo = getPackageInfo();
        String title = activity.getString(R.string.app_name) + " v" + packageInfo.versionName;
        String buttonText = activity.getString(R.string.eula);
        
        
        new AlertDialog.Builder(activity).setTitle(title).setMessage(buttonText)
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserPrefs.getInstance(activity).setInfoRead(true);
				dialog.dismiss();
			}
              }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining closes the whole activity, not only the dialog.
				activity.finish();
			}
                  }).create().show();
    }

}
