/*
 * Shows two buttons that close the screen with result code 2 (existing account) or 3 (new
 * account), which the calling activity tells apart in onActivityResult.
 */
package com.lornerex.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.lornerex.windsurf.R;

public class AccountSelectionActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(R.bool.portrait_only))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.account_selection_activity);
		Button existingAccount = (Button)findViewById(R.id.account_selection_activity_existing_account);
		existingAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by the back key gives neither code, only the default canceled result.
				setResult(2);
				finish();
			}
		});
		Button newAccount = (Button)findViewById(R.id.account_selection_activity_new_account);
		newAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(3);
				finish();
			}
		});
		// super.onCreate runs last, after the layout and both listeners are set.
		super.onCreate(savedInstanceState);
	}

}
