package com.lornerex.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;

import app.cache.LogSpotDatabase;
import app.cache.UserPrefs;

import com.lornerex.data.Spot;
import com.lornerex.utilities.FileUtils;
import com.lornerex.utilities.ImageUtils;
import com.lornerex.utilities.InternalFiles;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The edit spot activity
 */
public class SpotEditActivity extends EditActivityBase implements SpotEditFragment.OnSpotReadyListener {

    /**
     * The edit fragment
     */
    private SpotEditFragment editorFragment;

    /**
     * Reference to the database
     */
    private LogSpotDatabase database;

    //the spot this activity is editing
    private Spot spot;

    //the snapshot retrieved from the editing fragment
    private Bitmap snapshot;

    //a progress dialog to display during image save
    private ProgressDialog progressDialog;

    /**
     * Listener registered with the fragment before prompting the user, keeps a reference to the latest snapshot
     */
    final SpotEditFragment.OnSnapshotListener bitmapCallback = new SpotEditFragment.OnSnapshotListener() {
        // Keeps the snapshot taken while the save prompt is open, so onRecordSaved can save it
        // without capturing again.
        @Override
        public void onSnapshotReady(Bitmap bitmap) {
            //take reference
            snapshot = bitmap;
        }

    };

    /**
     * Called in case the capture failed to invoke the listener within the timeout
     */
    private final Runnable timeoutRunnable = new Runnable() {

        // Runs only if the snapshot callback has not removed it within the timeout. The activity
        // then closes without an image.
        @Override
        public void run() {
            //dismiss progress dialog if any
            if (progressDialog != null)
                progressDialog.dismiss();
            //show error
            UiUtils.showSeverityToastRes(SpotEditActivity.this, R.string.could_not_save_snapshot, UiUtils.Severity.WARNING);
            //finish activity
            finish();
        }

    };

    /**
     * Save the snapshot to the provided file path as a png file
     *
     * @param bitmap the bitmap to save
     * @param file   the file to save the image to
     */
    private void saveSnapshot(Bitmap bitmap, File file) {
        //convert to 16:9 and save
        int width = bitmap.getWidth();
        // 1.7777778 is 16/9. A width of 1080 gives 607.5, cast to 607, so the centered crop is
        // 1080x607.
        float height = width / 1.7777778f;
        // The finally block dismisses the dialog and finishes whether or not the write succeeded.
        try {
            ImageUtils.saveAsPng(ImageUtils.cropCenter(bitmap, width, (int) height), file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            //dismiss progress dialog if any
            if (progressDialog != null)
                progressDialog.dismiss();
            finish();
        }
    }

    /**
     * Capture activity snapshot and save it to the provided path
     *
     * @param file    destination file object
     * @param timeout timeout in ms before an error message is raised for the user
     */
    private void captureAndSave(File file, long timeout) {
        //retrieve the fragment to get the current activity snapshot from
        final SpotEditFragment fragment = getEditorFragment();
        // The current spot is shown in the fragment before the timeout is armed and the capture
        // starts.
        fragment.moveToSpot(spot, false);
        //define handler to take care of fragment's timeout
        final Handler handler = new Handler();
        //define timeout
        handler.postDelayed(timeoutRunnable, timeout);
        //trigger snapshot
        fragment.requestSnapshot(new SpotEditFragment.OnSnapshotListener() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                //cancel the pending timeout
                handler.removeCallbacks(timeoutRunnable);
                // The timeout is removed before saving, so the error runnable cannot fire after a
                // successful capture.
                saveSnapshot(bitmap, file);
            }

        });
    }

    /**
     * Retrieve the edit fragment
     *
     * @return the edit fragment
     */
    private SpotEditFragment getEditorFragment() {
        // findFragmentById returns null when no fragment sits in the container.
        return (SpotEditFragment) getSupportFragmentManager().findFragmentById(R.id.spot_edit_fragmentContainer);
    }

    @Override
    protected void onRecordSaved(long id, boolean deleted) {
        //define path to save the snapshot to
        final File file = new InternalFiles(this).getFile(id + "");
        // The image file is named after the record id; for example, id 42 uses "42".
        if (deleted) {
            //the spot has been removed, delete its image
            FileUtils.deleteFile(file);
            finish();
        } else {
            //capture snapshot with a timeout of 3s
            progressDialog = UiUtils.createProgressDialogRes(this, R.string.saving);
            // A snapshot from the prompt is saved directly; otherwise one is captured with a 3000
            // ms timeout. Either path ends by dismissing the dialog and finishing.
            if (snapshot == null)
                captureAndSave(file, 3000);
            else
                saveSnapshot(snapshot, file);
        }
    }

    @Override
    protected long deleteRecord(long id) {

        // A spot that still has logs is not removed; 0 is returned and a toast is shown.
        long ret;

        //lock db for writing
        database = LogSpotDatabase.getInstance(this).openWritable();

        //delete record
        if (database.hasNoLogs(id))
            ret = database.removeSpot(id);
        else {
            ret = 0;
            UiUtils.showShortToastRes(this, R.string.cannot_delete_spot);
        }

        //unlock database
        database.close();

        return ret;

    }

    @Override
    public void onSpotReady(Spot newSpot) {
        //spot has been edited
        setDirty(true);
        //take local reference
        spot = newSpot;
    }

    @Override
    protected boolean updateRecord(long id) {

        boolean updated;

        //lock db for writing
        database = LogSpotDatabase.getInstance(this).openWritable();
        //edit spot
        updated = database.editSpot(id, spot);
        //unlock database
        database.close();

        return updated;

    }

    @Override
    protected void showSavePrompt() {
        // The listener is registered before the prompt, so a snapshot taken meanwhile is kept for
        // onRecordSaved.
        final SpotEditFragment fragment = getEditorFragment();
        //register snapshot listener
        fragment.assignSnapshotListener(bitmapCallback);
        //prompt user
        super.showSavePrompt();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //conditionally enforce portrait orientation
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.spot_edit_activity);

        long id = readIdFromIntent();

        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding it again would create a second one.
        if (savedInstanceState == null) {

            //create and init the spot edit fragment
            if (isEditingExisting())
                editorFragment = SpotEditFragment.newUpdateInstance(id);
            else
                editorFragment = SpotEditFragment.newInstance();

            //add the fragment to the container
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.spot_edit_fragmentContainer, editorFragment);
            trans.commit();

        }

        //lock database for reading
        database = LogSpotDatabase.getInstance(this).openReadable();
        //retrieve the spot
        spot = database.getSpot(id);
        //unlock database
        database.close();

        //init bitmap
        snapshot = null;

        //set edit mode UI
        setEditMode(isEditingExisting());

    }

    /**
     * Closes and drops any database reference still held when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        //close database
        if (database != null) {
            database.close();
            database = null;
        }

    }

    @Override
    protected boolean hasValidationErrors() {
        // Saving is blocked while the spot is incomplete, and getErrorMessageId supplies the
        // message.
        return !spot.isComplete();
    }

    @Override
    protected long saveRecord() {
        // New records also set the sync-pending flag before the database is closed.
        long ret;
        //lock db
        database = LogSpotDatabase.getInstance(this).openWritable();
        //save
        ret = database.addSpot(spot);
        //new payload available
        UserPrefs.getInstance(this).setSyncPending(true);
        //unlock db
        database.close();
        return ret;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.cannot_save_without_a_name;
    }

    @Override
    protected int getConfirmDeleteMessageId() {
        return R.string.delete_spot;
    }

}
