/*
 * Shows the app's info screen: a toolbar titled with the info string, an HTML page built from the
 * site URL and app name, and the installed version name. Both strings are read in onCreate and
 * reused by the toolbar's share action. On each resume it checks the user preferences and shows
 * the EULA dialog again until the info has been marked as read.
 */
package com.lornerex.activities;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.cache.UserPrefs;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Main application info screen.
 */
public class InfoActivity extends FragmentActivity implements ToolbarFragment.ToolbarListener {
    /**
     * Set in onCreate before any toolbar action can arrive, so SHARE always finds it filled.
     */
    private String webSiteUrl;
    private String appName;

    @Override
    public void onToolbarAction(ToolbarFragment.ToolbarAction action) {
        switch (action) {
            case BACK:
                finish();
                break;

            case SHARE:
                // The shared text is the share_info template with the app name and the site URL
                // plus "/app" put in its two placeholders.
                UiUtils.shareText(this, getString(R.string.share_info, appName, webSiteUrl + "/app"));
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.webSiteUrl = getString(R.string.web_site_url);
        this.appName = getString(R.string.app_name);

        // The portrait_only flag comes from resources, so it can differ per device configuration;
        // when it is false the system orientation applies.
        if(getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.info_activity);
        ToolbarFragment toolbar = (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.info_toolbar_fragment);
        toolbar.setTitle(getString(R.string.info));
        final WebView wb = (WebView) findViewById(R.id.info_webView);
        // The info_text template gets the site URL and app name, then is loaded as HTML with no
        // explicit encoding argument.
        wb.loadData(getString(R.string.info_text, webSiteUrl, appName), "text/html", null);

        final TextView aboutVersion = (TextView) findViewById(R.id.info_version);
        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        // Flag 0 asks for basic package data only, enough to read versionName for the app's own
        // package.
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            aboutVersion.setText(info.versionName);
        } catch (final NameNotFoundException e) {
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, not only the first, so leaving and returning before the info is
        // read brings the dialog up again.
        final UserPrefs settings = UserPrefs.getInstance(this);
        // show the EULA dialog as long as the info has not been read
        if(!settings.isInfoRead()) {
            EulaDialog eula = new EulaDialog(this);
            eula.showEulaDialog();
        }
        super.onResume();
    }
}
