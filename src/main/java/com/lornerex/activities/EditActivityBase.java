/*
 * Provides the shared save, delete and leave flow for screens that add or edit one record, and
 * leaves the storage work to subclasses through the abstract hooks. readIdFromIntent chooses
 * between adding and editing, and setDirty marks unsaved changes. Toolbar SAVE, DELETE and BACK
 * actions then lead to validation, an insert or update, a delete confirmation, or a discard
 * confirmation. Outcomes reach the caller as result codes: 2 after an insert, 5 after an update, 3
 * after a delete, and RESULT_FIRST_USER when nothing was written.
 */
package com.lornerex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lornerex.activities.permissions.PermissionActivity;
import com.lornerex.utilities.UiUtils;
import com.lornerex.windsurf.R;

/**
 * Base class with the common logic of screens that create, edit and delete a record.
 */
public abstract class EditActivityBase extends PermissionActivity implements ToolbarFragment.ToolbarListener {

    /**
     * Holds -1 until readIdFromIntent runs. Any value of 0 or below makes SAVE insert, and after
     * an insert it holds the new id so that a later SAVE updates instead.
     */
    private long recordId = -1;
    // set once the record has unsaved changes; leaving then asks for confirmation
    private boolean dirty = false;
    /**
     * True only when the intent carried an id above 0. Unlike recordId, it does not change after
     * an insert.
     */
    private boolean hasExistingId = false;

    /**
     * The dialog can only be closed through its buttons, and No leaves the screen as it was.
     */
    private void confirmDelete(final long id) {
        new AlertDialog.Builder(EditActivityBase.this)
                .setMessage(getConfirmDeleteMessageId())
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        long rowsDeleted = deleteRecord(id);
                        // deleteRecord returns a row count. A count of 0 means nothing was
                        // deleted, and the screen just closes with RESULT_FIRST_USER.
                        if (rowsDeleted > 0) {
                            Intent data = new Intent();
                            data.putExtra("id", id);
                            setResult(3, data);
                            // This branch does not call finish, so closing the screen after a
                            // delete is left to onRecordSaved with deleted set to true.
                            onRecordSaved(id, true);
                        } else {
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked No.
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void confirmDiscard() {
        new AlertDialog.Builder(EditActivityBase.this)
                .setMessage(R.string.confirm_discard)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked No.
                    }
                })
                .setCancelable(false)
                .show();
    }

    protected abstract void onRecordSaved(long id, boolean deleted);

    @Override
    public void onToolbarAction(ToolbarFragment.ToolbarAction toolbarAction) {
        switch (toolbarAction) {
            case SAVE:
                // Validation comes first, so an invalid form never reaches saveRecord or
                // updateRecord and the user only sees the subclass error toast.
                if (hasValidationErrors()) {
                    UiUtils.showShortToastRes(this, getErrorMessageId());
                } else if (!dirty) {
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    Intent data = new Intent();
                    // Example: opened without an id extra, recordId is -1, so saveRecord runs. Its
                    // returned id is sent back with result 2 and kept for later saves.
                    if (recordId <= 0) {
                        recordId = saveRecord();
                        data.putExtra("id", recordId);
                        setResult(2, data);
                        onRecordSaved(recordId, false);
                    } else {
                        // Result 5 with the id if the update found the record, otherwise
                        // RESULT_FIRST_USER. onRecordSaved is called either way.
                        if (updateRecord(recordId)) {
                            data.putExtra("id", recordId);
                            setResult(5, data);
                        } else {
                            setResult(RESULT_FIRST_USER);
                        }
                        onRecordSaved(recordId, false);
                    }
                }

                break;
            case DELETE:
                // In add mode the id is -1, and setEditMode(false) hides the delete button, so
                // this path is normally reached only for an existing record.
                confirmDelete(recordId);
                break;
            // Follows the same rule as onBackPressed, so the toolbar back control and the system
            // back key both ask before changes are dropped.
            case BACK:
                if (dirty) {
                    confirmDiscard();
                } else {
                    finish();
                }
                break;
        }
    }

    protected void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    protected abstract long deleteRecord(long id);

    protected void setEditMode(boolean edit) {
        ToolbarFragment toolbarFragment = getToolbar();
        if (edit) {
            toolbarFragment.setTitle(getString(R.string.edit));
            toolbarFragment.setDeleteVisible(true);
        } else {
            toolbarFragment.setTitle(getString(R.string.add));
            toolbarFragment.setDeleteVisible(false);
        }
    }

    abstract protected boolean updateRecord(long id);

    /**
     * Called before the user is asked to save; subclasses prepare what saving needs.
     */
    protected void showSavePrompt() {
    }

    @Override
    public void onBackPressed() {
        if (dirty) {
            confirmDiscard();
        } else {
            super.onBackPressed();
        }
    }

    abstract protected boolean hasValidationErrors();
    abstract protected long saveRecord();
    abstract protected int getErrorMessageId();
    abstract protected int getConfirmDeleteMessageId();


    /**
     * Both fields are reset first, so a missing extras bundle or id leaves the screen in add mode.
     * Example: an id extra of 0 gives recordId 0 and hasExistingId false, and SAVE then inserts.
     */
    protected long readIdFromIntent() {
        hasExistingId = false;
        recordId = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            recordId = extras.getLong("id", -1);
            if (recordId > 0) {
                hasExistingId = true;
            }
        }
        return recordId;
    }

    protected ToolbarFragment getToolbar() {
        // Looked up by layout id, so it returns null unless the subclass layout contains that
        // fragment; setEditMode depends on it being there.
        return (ToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.abstract_edit_activity_toolbar_fragment);
    }

    protected boolean isEditingExisting() {
        return hasExistingId;
    }

}
