package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ProgressBar;

import app.cache.SplashCache;
import app.cache.UserPrefs;

import com.lornerex.service.ServiceRequest;
import com.lornerex.service.WorkerServiceManager;
import com.lornerex.windsurf.R;

/**
 * The activity that will display the splash screen with a progress bar at app launch
 */
public class SplashActivity extends Activity {

    /**
     * The task that will open the main activity after the specified amount of
     * time. the argument is the total splash time in milliseconds, and a
     * progress bar is updated every 1/100 of total splash time.
     */
    private class SplashTask extends AsyncTask<Long, Integer, Void> {

        //progress update task
        private void sleepAndPublish(int progress, long wait) throws InterruptedException {
            // Object.wait must be called while holding the object's monitor, hence the
            // synchronized block on the task. No code here calls notify, so each step lasts for
            // the timeout.
            synchronized (this) {
                wait(wait);
            }
            //update progress bar
            publishProgress(progress);
        }

        @Override
        protected Void doInBackground(Long... params) {

            //init wait period
            long wait = params[0].longValue() / 100;

            //update progress bar
            for (int i = 0; i < 100; i++) {
                try {
                    sleepAndPublish(i, wait);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Only cancel interrupts the loop, and a cancelled task does not run
                    // onPostExecute, so Main is not opened.
                    break;
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            //launch main activity
            Intent intent = new Intent(SplashActivity.this, Main.class);
            // Main is started before this activity finishes, so the splash does not stay in the
            // back stack.
            startActivity(intent);
            //terminate this activity
            finish();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            //update progress
            progressBar.setProgress(values[0].intValue());

            super.onProgressUpdate(values);

        }

        @Override
        protected void onPreExecute() {
            progressBar.setProgress(0);
            super.onPreExecute();
        }

    }

    //the progress bar used to display update process
    private ProgressBar progressBar;

    // cancelled when the splash goes away, so only the showing splash opens Main
    private SplashTask splashTask;

    /**
     * Retrieve current screen width and height
     *
     * @return a Point object containing current screen width and height as x and y coordinates respectively
     */
    @SuppressLint("NewApi")
    private Point getScreenSize() {

        Point ret = new Point();
        Display display = getWindowManager().getDefaultDisplay();

        // Display.getSize needs API 13; older devices fall back to getWidth and getHeight.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(ret);
        } else {
            ret.x = display.getWidth();
            ret.y = display.getHeight();
        }

        return ret;

    }

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.splash_activity);

        //conditionally enforce portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            // Portrait-only configurations are locked to portrait. Otherwise the screen is
            // landscape, with sensor landscape only from Gingerbread on.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
            // compatibility mode for pre-gingerbread devices
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        //define drawable for the wallpaper
        View mainView = findViewById(R.id.splash_activity_layout);
        Bitmap bitmap = new SplashCache(this).getSplash();
        // A cached splash bitmap takes precedence; the bundled drawable is used when none is
        // cached.
        Drawable splash = bitmap != null ? new BitmapDrawable(getResources(), bitmap) : getResources().getDrawable(R.drawable.splash);

        //set wallpaper
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mainView.setBackground(splash);
        } else {
            mainView.setBackgroundDrawable(splash);
        }

        WorkerServiceManager wsm = WorkerServiceManager.getInstance(this);

        //add request for new splash screen
        Bundle extras = new Bundle();
        Point screenSize = getScreenSize();
        extras.putInt("com.example.logger.screenWidth", screenSize.x);
        extras.putInt("com.example.logger.screenHeight", screenSize.y);
        UserPrefs prefs = UserPrefs.getInstance(this);
        extras.putLong("com.example.logger.splasLastUpdate", prefs.getSplashLastUpdate());
        // Asks for a newer splash image, sending the screen size and last update time. The null
        // listener means no result comes back to this activity.
        ServiceRequest getSplashRequest = new ServiceRequest(ServiceRequest.RequestType.GET_SPLASH_SCREEN,
                extras,
                ServiceRequest.ExecutionOrder.FIFO_SEQUENTIAL);
        wsm.enqueue(getSplashRequest, null);

        //retrieve the progress bar view
        progressBar = (ProgressBar) findViewById(R.id.splash_activity_progress);
        // A max of 100 matches the 100 steps, though the last published value is 99.
        progressBar.setMax(100);

        //execute the progress update task, total splash time in ms
        splashTask = new SplashTask();
        splashTask.execute(2500L);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        splashTask.cancel(true);
        super.onDestroy();
    }

}
